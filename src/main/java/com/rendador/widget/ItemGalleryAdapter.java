/*
 * Builds gallery item views for a list of Items, each showing the item's name and, when images are
 * enabled, a bitmap fetched in the background. A per-position ItemData array caches which item id
 * a slot belongs to, whether art was requested for it, and the fetched bitmap. getView fills these
 * records and files art requests with an AlbumArtHandler. The handler field receives the replies,
 * stores each bitmap in its record, and paints it only if the target ImageView still shows that
 * position. Call shutdown to stop the art handler once the adapter is no longer used.
 */
package com.rendador.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArtHandler;
import com.rendador.ui.data.Item;

import java.util.Arrays;
import java.util.List;

public class ItemGalleryAdapter extends BaseAdapter implements StatefulAdapter
{
    private static final Logger log = Logger.getRootLogger();

    private final List< Item >                     items;
    /**
     * Sized once from the list in the constructor, so the list must not grow afterwards or getView
     * would index past the array.
     */
    private final ItemData[]                       itemData;

    private final LayoutInflater                   inflater;
    private AlbumArtHandler                        artHandler;
    private static final int                       MSG_ART_READY = 1;
    /**
     * Last parent seen while inflating; asked to re-layout after a bitmap lands so the gallery
     * resizes around the new image.
     */
    private ViewGroup                              parent;
    private boolean                                showImages;
    /**
     * Set only when images are off; it stays 0 otherwise.
     */
    private int                                    textItemWidth;
    private int                                    height;

    public ItemGalleryAdapter( Activity activity, List< Item > items, boolean showImages, int itemHeight )
    {
        this.items = items;
        this.showImages = showImages;
        this.height = itemHeight;

        int size = items.size();
        itemData = new ItemData[size];

        inflater = activity.getLayoutInflater();

        if ( showImages )
        {
            // handler is an instance field initializer, so it already exists when the constructor
            // body runs and can be passed here.
            artHandler = AlbumArtHandler.get( activity, handler, MSG_ART_READY, 0, true );
        } else {
            textItemWidth = activity.getResources().getDimensionPixelSize( R.dimen.galleryTextItemWidth );
        }
    }

    public void shutdown()
    {
        if ( artHandler != null )
            artHandler.quit();
    }

    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;
        TextView caption;
        ImageView image;

        if ( convertView == null )
        {
            /* We need to create the view */
            view = inflater.inflate( RendaDorR.layout.station_gallery_item, null );

            /* Set up references to the views within the view */
            ViewData ad = new ViewData();

            caption = (TextView) view.findViewById( R.id.caption );
            ad.caption = caption;

            image = (ImageView) view.findViewById( R.id.image );

            // In image mode the ImageView is cast to ImageViewCorrected and given its item view;
            // otherwise the caption gets the fixed textItemWidth.
            if ( showImages && image != null )
            {
                ad.image = image;
                
                ( (ImageViewCorrected) image ).setParent( view );
            } else {
                caption.setLayoutParams( new Gallery.LayoutParams( textItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            }

            // Tagging the holder lets a recycled view skip the findViewById lookups in the branch
            // below.
            view.setTag( ad );
            
            this.parent = parent;
            
        } else {
            /* We are reusing the view */
            view = convertView;

            ViewData ad = (ViewData) view.getTag();

            image = ad.image;
            caption = ad.caption;
        }
        
        Item item = items.get( position );
        long itemId = item.getId();
        ItemData ad = itemData[position];
        // A slot is reset when the id at this position changed, for example after the list was
        // reordered, so an old bitmap is never shown for a new item.
        if ( ad == null || ad.id != itemId )
        {
            /* Create an ItemData for this item */
            ad = new ItemData();
            itemData[position] = ad;

            ad.id = itemId;
        }

        caption.setText( item.getName() );
        
        if ( showImages && image != null )
        {
            /* Set the image in the view using the data in the ItemData */
            Bitmap bmp = ad.bitmap;
            // A cached bitmap is shown directly; otherwise the item's default image is shown while
            // the real one is fetched.
            if ( bmp != null ) image.setImageBitmap( bmp );
            else
            {
                ad.defaultImage = item.getDefaultImage();
                image.setImageBitmap( ad.defaultImage );
            
                /* If an art request has not been created for this item, do it now */
                if ( !ad.artRequested )
                {
                    // The flag is set before requesting so repeated getView calls for one position
                    // send no duplicate requests; the handler clears it on reply, which lets a
                    // failed fetch be retried on a later getView.
                    ad.artRequested = true;
                    AlbumArtHandler.ArtRequest artRequest = item.getArtRequest(position, height);
                    if ( artRequest != null ) {
                        // Records which view the reply should paint; it is set only when a request
                        // is actually sent.
                        ad.image = image;
                        artHandler.requestAlbumArt(artRequest, false);
                    }
                }
            }

            /*
             * We are reusing the view, so when the bitmap arrives from the art handler, make sure it goes
             * to the right place.  This is just a way of storing the original position of this view in the
             * adapter because we don't really care what's in the View.
             */
            image.setTag( Integer.valueOf( position ) );
        }
        
        return view;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount()
    {
        return items.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem( int index )
    {
        return items.get( index );
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId( int index )
    {
        return items.get( index ).getId();
    }
    
    /**
     * Holds references to the views within a gallery item view.
     */
    private static class ViewData
    {
        private ImageView image;
        private TextView  caption;
    }

    /**
     * Class to store the relationship between an item and a view/bitmap
     */
    private static class ItemData
    {
        private long      id;
        private boolean   artRequested;
        private ImageView image;
        private Bitmap    bitmap;
        private Bitmap    defaultImage;
    }

    private final Handler handler = new Handler()
    {
        public void handleMessage( Message msg )
        {
            AlbumArtHandler.ArtResponse ar = (AlbumArtHandler.ArtResponse) msg.obj;

            // The response index is used as the itemData position.
            int position = ar.index;

            ItemData data = itemData[position];
            if ( data != null )
            {
                AlbumArtHandler.ResultCode result = ar.result;
                if ( result == AlbumArtHandler.ResultCode.NORMAL )
                {
                    Bitmap bmp = ar.bitmap;
                    data.bitmap = bmp;

                    ImageView iv = data.image;
                    
                    // The tag holds the position the view last showed. If a view drawn for
                    // position 3 was recycled for position 7, its tag is 7, so a reply for 3 is
                    // only cached and is painted when position 3 is bound again.
                    int pos = (Integer) iv.getTag();
                    if ( pos == position )
                    {

                        iv.setImageBitmap( bmp );
                        
                        if ( parent != null )
                            parent.requestLayout();
                    }

                }

                // Cleared whatever the result, so a non-NORMAL reply leaves no bitmap and allows a
                // new request.
                data.artRequested = false;

            } else
                log.error( getClass(), "handleMessage: no data for " + ar + ", data = " + Arrays.asList( data ) );
        }
    };

	public List<Item> getItems() {
		return items;
	}
}
