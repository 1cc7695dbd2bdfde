/*
 * Supplies station items to a gallery dial, drawing each item either as a caption with station art
 * or as a fixed-width caption alone. getView inflates or reuses item views and keeps a
 * per-position ItemData holding the fetched bitmap and the ImageView last bound to that position.
 * When images are shown it asks the art handler for each position's art once. The handler callback
 * stores the returned bitmap and draws it only if that view still shows the same position.
 * getItemWidth sizes items from the measured image height, and shutdown stops the art handler.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.music.AlbumArtHandler;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.ImageTypeSize;
import com.rendador.util.Server;
import com.rendador.widget.Gallery;
import com.rendador.widget.GalleryDial;
import com.rendador.widget.ImageViewCorrected;

import java.util.List;

public class StationGalleryAdapter extends BaseAdapter implements GalleryDial.GalleryAdapter {
	private static final int MSG_ART_READY = 1;
	
	private final List<Station> stations;
	/**
	 * One slot per station, sized at construction and filled lazily by getView.
	 */
	private final ItemData [] itemData;
	private final LayoutInflater inflater;
	// Art responses carry the item position as their id.
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final AlbumArtHandler.ArtResponse response = (AlbumArtHandler.ArtResponse)msg.obj;
			// The id is the position that getView passed to the ArtRequest.
			final int index = (int)response.id;
			final ItemData itemData = StationGalleryAdapter.this.itemData[index];
			// On error the bitmap stays null and only artRequested is cleared, so the next getView
			// for this position requests the art again.
			if (response.result != AlbumArtHandler.ResultCode.ALBUM_ART_ERROR) {
				final Bitmap bitmap = (response.result == AlbumArtHandler.ResultCode.DEFAULT_ART)? itemData.imageType.getDefaultImage(): response.bitmap;
				itemData.bitmap = bitmap;
				final ImageView image = itemData.image;
				// The view may have been recycled for another position while the request was
				// pending, so the art is drawn only if the tag still matches; the bitmap is cached
				// either way for the next bind.
				if (((Integer)image.getTag()).intValue() == index) {
					image.setImageBitmap(bitmap);
				}
			}
			itemData.artRequested = false;
		}
	};
	private AlbumArtHandler artHandler;
	/**
	 * Set only in text-only mode; in image mode it stays 0.
	 */
	private int textItemWidth;
	// Fixed height? Use 0 if variable height.
	private int height;
	/**
	 * Stays 0 until getItemWidth finds a bound image with a nonzero measured height.
	 */
	private float itemWidthScaleFactor;
	private boolean showImages;
	
	/**
	 * showImages decides which of artHandler and textItemWidth is set; the other keeps its
	 * default.
	 */
	public StationGalleryAdapter(Activity activity, List<Station> stations, boolean showImages, int height) {
		this.stations = stations;
		this.showImages = showImages;
		this.height = height;
		itemData = new ItemData[stations.size()];
		inflater = activity.getLayoutInflater();
		if (showImages) {
			artHandler = AlbumArtHandler.get(activity, handler, MSG_ART_READY, 0, false);
		} else {
			Resources res = activity.getResources();
			textItemWidth = res.getDimensionPixelSize(R.dimen.galleryTextItemWidth);
		}
	}
	@Override
	public void shutdown() {
		if (artHandler != null) artHandler.quit();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ImageView iv;
		TextView tv;
		if (convertView == null) {
			view = inflater.inflate(RendaDorR.layout.station_gallery_item, null);
			// A height of 0 keeps whatever layout params the inflated layout has.
			if (height != 0) view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
			final ViewData viewData = new ViewData();
			tv = (TextView)view.findViewById(R.id.caption);
			viewData.caption = tv;
			iv = (ImageView)view.findViewById(R.id.image);
			// In text-only mode viewData.image stays null, which is never read because all image
			// code is guarded by showImages.
			if (showImages) {
				viewData.image = iv;
				((ImageViewCorrected)iv).setParent(view);
			} else {
				iv.setVisibility(View.GONE);
				// Fixed text width, with height 0 and weight 1 so the caption fills the vertical
				// space the hidden image would use.
				final LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(
						textItemWidth, 0, 1.0f);
				tv.setLayoutParams(captionParams);
				tv.setPadding(tv.getPaddingLeft(), 0, tv.getPaddingRight(), 0);
			}
			view.setTag(viewData);
		} else {
			view = convertView;
			final ViewData viewData = (ViewData)view.getTag();
			iv = viewData.image;
			tv = viewData.caption;
		}
		ItemData itemData = this.itemData[position];
		if (itemData == null) {
			itemData = new ItemData();
			this.itemData[position] = itemData;
		}
		final Station station = stations.get(position);
		tv.setText(station.getName());
		if (showImages) {
			Bitmap bitmap = itemData.bitmap;
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				// Records which view the art callback should update.
				itemData.image = iv;
				// artRequested stops duplicate requests while one is pending; a rebind during that
				// time just shows the default image.
				if (!itemData.artRequested) {
					itemData.artRequested = true;
					final ImageTypeSize type = getImageType(station);
					itemData.imageType = type;
					// Set default, then the real art.
					iv.setImageBitmap(type.getDefaultImage());
					final String coverArtUrl = type.getUrl(station.getImageId());
					final AlbumArtHandler.ArtRequest artRequest = new AlbumArtHandler.ArtRequest(position, coverArtUrl);
					artHandler.requestAlbumArt(artRequest, false);
				} else {
					iv.setImageBitmap(itemData.imageType.getDefaultImage());
				}
			}
			// The handler compares this tag with the response id.
			iv.setTag(Integer.valueOf(position));
		}
		return view;
	}
	public int getCount() { return stations.size(); }
	public Object getItem(int position) { return stations.get(position); }
	public long getItemId(int position) { return stations.get(position).getId(); }
	public List<Station> getStations() { return stations; }
	
	/**
	 * Any station type other than these three throws, so every station shown with images must be
	 * one of them.
	 */
	private static ImageTypeSize getImageType(Station station) {
		final Server.PlaylistType type = station.getType();
		if (type == Server.PlaylistType.VENDOR_STATION) return ImageTypeSize.StationDial;
		if (type == Server.PlaylistType.ARTIST_STATION) return ImageTypeSize.ArtistDial;
		if (type == Server.PlaylistType.SONG_STATION) return ImageTypeSize.AlbumDial;
		throw new RuntimeException("Invalid station: " + station);
	}
	/**
	 * Returns 0 for an out-of-range position. The scale is the first bound image's measured height
	 * over the StationDial height: a measured 150 over 100 gives 1.5, so a type 120 wide gives
	 * (int)(0.5 + 180) = 180.
	 */
	public int getItemWidth(int pos) {
		int width = 0;
		if (pos >= 0 && pos < stations.size()) {
			if (showImages) {
				float scaleFactor = this.itemWidthScaleFactor;
				if (scaleFactor == 0) {
					for (ItemData itemData : itemData) {
						if (itemData != null && itemData.image != null) {
							int measuredHeight = itemData.image.getMeasuredHeight();
							scaleFactor = measuredHeight / (float)ImageTypeSize.StationDial.getHeight();
							// If the measured height is still 0 (not laid out yet), 0 is stored
							// and the search runs again on the next call.
							this.itemWidthScaleFactor = scaleFactor;
							break;
						}
					}
				}
				// Without a measurement, art widths are used unscaled.
				if (scaleFactor == 0) scaleFactor = 1.0f;
				final Station station = stations.get(pos);
				width = (int)(0.5f + (scaleFactor * getImageType(station).getWidth()));
			} else {
				width = textItemWidth;
			}
		}
		return width;
	}

	private static class ViewData {
		private ImageView image;
		private TextView caption;
	}
	private static class ItemData {
		private boolean artRequested;
		private Bitmap bitmap;
		private ImageView image;
		private ImageTypeSize imageType;
	}
}
