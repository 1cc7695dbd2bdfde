/*
 * Maps each image slot to one width and height chosen from a four-row table by screen density,
 * builds image URLs from an id and that size, and lazily loads a fallback bitmap from a drawable
 * resource. Each constant's constructor calls getDensityIndex once to fix its size. getUrl and
 * getImage pass the id, width and height to the nested ImageType, which assembles the URL from its
 * own name and prefix.
 */
package com.rendador.rhapsody.net;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.external.android.Image;
import com.rendador.log.Logger;
import com.rendador.rhapsody.util.RhapsodyWorker;

public enum ImageTypeSize {
	/**
	 * Rows are indexed 0 to 3 by getDensityIndex, each row being width then height; for example
	 * AlbumDial on a 240 dpi screen takes row 2, giving 135x135.
	 */
	AlbumDial          (ImageType.albums,   new int[][]{{  68,  68},{  90,  90},{ 135, 135},{ 180, 180}}, RendaDorR.drawable.default_album_dial),
	AlbumExtraLarge    (ImageType.albums,   new int[][]{{ 240, 240},{ 320, 320},{ 500, 500},{ 638, 638}}, RendaDorR.drawable.default_album_extra_large),
	AlbumLarge         (ImageType.albums,   new int[][]{{ 148, 148},{ 197, 197},{ 295, 295},{ 392, 392}}, RendaDorR.drawable.default_album_large),
	AlbumMedium        (ImageType.albums,   new int[][]{{  35,  35},{  47,  47},{  70,  70},{  93,  93}}, RendaDorR.drawable.default_album_medium),
	AlbumSmall         (ImageType.albums,   new int[][]{{  25,  25},{  33,  33},{  50,  50},{  67,  67}}, RendaDorR.drawable.default_album_list),
	ArtistBio          (ImageType.artists,  new int[][]{{ 173, 115},{ 230, 153},{ 345, 230},{ 459, 306}}, RendaDorR.drawable.default_artist_bio),
	ArtistDial         (ImageType.artists,  new int[][]{{ 102,  68},{ 135,  90},{ 203, 135},{ 270, 180}}, RendaDorR.drawable.default_artist_dial),
	ArtistHubLandscape (ImageType.artists,  new int[][]{{  76,  51},{ 101,  67},{ 152, 101},{ 202, 134}}, RendaDorR.drawable.default_artist_hub),
	ArtistHubPortrait  (ImageType.artists,  new int[][]{{ 119,  80},{ 159, 106},{ 238, 159},{ 317, 211}}, RendaDorR.drawable.default_artist_hub),
	ArtistList         (ImageType.artists,  new int[][]{{  38,  26},{  50,  34},{  75,  51},{ 100,  68}}, RendaDorR.drawable.default_artist_list),
	StationDial        (ImageType.stations, new int[][]{{ 102,  68},{ 135,  90},{ 203, 135},{ 270, 180}}, RendaDorR.drawable.default_station_dial),
	/**
	 * The last two rows are equal, so 240 and 320 dpi screens both get 321x128.
	 */
	StationListLarge   (ImageType.stations, new int[][]{{ 161,  64},{ 241,  96},{ 321, 128},{ 321, 128}}, RendaDorR.drawable.default_station_list_large),
	StationListSmall   (ImageType.stations, new int[][]{{  38,  26},{  50,  34},{  75,  51},{ 100,  68}}, RendaDorR.drawable.default_station_list),
	;
	
	private enum ImageType {
		artists ("art."),
		albums  ("alb."),
		stations("ps."),
		;
		private String prefix;
		
		private ImageType(String prefix) {
			this.prefix = prefix;
		}
		
		/**
		 * toString() is the enum name, so for albums at 135x135 the result is IMAGE_URL +
		 * "albums/" + the id after ensurePrefix with "alb." + "/images/135x135.jpeg".
		 */
		String getUrl(String id, int width, int height) {
			return RhapsodyUrlManager.IMAGE_URL + toString() + "/" + RhapsodyWorker.ensurePrefix(id, prefix) + "/images/" + width + "x" + height + ".jpeg";
		}
	}
	
	private final ImageType type;
	private final int width;
	private final int height;
	private final int defaultImageId;

	/**
	 * Filled on the first successful load and then reused; stays null until then.
	 */
	private Bitmap defaultImage;
	
	private ImageTypeSize(ImageType type, int[][] sizes, int defaultImageId) {
		this.type = type;
		// Density is read when the enum is first initialized, so sizes are fixed for the life of
		// the process and display metrics must already be available then.
		int densityIndex = getDensityIndex();
		width = sizes[densityIndex][0];
		height = sizes[densityIndex][1];
		this.defaultImageId = defaultImageId;
	}

	public String getUrl(String id) {
		return type.getUrl(id, width, height);
	}
	
	public Bitmap getDefaultImage() {
		// A zero resource id skips loading and returns null. A failed load, such as a drawable
		// that is not a BitmapDrawable, is logged and leaves the cache null, so the next call
		// tries again.
		if (defaultImage == null && defaultImageId != 0) {
	    	try {
				Drawable d = RendaDorApp.getInstance().getResources().getDrawable(defaultImageId);
		        defaultImage = ((BitmapDrawable)d).getBitmap();
	    	} catch (Throwable t) {
	    		if (Logger.shouldSelectivelyLog())
	    			Logger.getRootLogger().error(getClass(), t);
	    	}
		}
		return defaultImage;
	}
	
	public Image getImage(String id) {
        // A null id yields null rather than an Image.
        return id != null ? new Image(width, height, getUrl(id)) : null;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	private static int getDensityIndex() {
		DisplayMetrics displayMetrics = AndroidUtil.getDisplayMetrics();
		int densityDpi = displayMetrics.densityDpi;
		// Only exact matches of 120, 160, 240 and 320 dpi select a row; any other density, such as
		// 213, falls back to index 1, the 160 dpi row.
		int densityIndex = 1;
		if (densityDpi == 120)
			densityIndex = 0;
		else if (densityDpi == 160)
			densityIndex = 1;
		else if (densityDpi == 240)
			densityIndex = 2;
		else if (densityDpi == 320)
			densityIndex = 3;
		return densityIndex;
	}
}
