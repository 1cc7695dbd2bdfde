/*
 * Supplies the 4x4 widget layout to the WidgetProvider base and caches the default artwork in a
 * static field, so every instance of this class shares one bitmap.
 */
package com.rendador.appwidget;

import android.graphics.Bitmap;

import com.rendador.basic.R;
import com.rendador.music.AlbumArt;

public class WidgetProvider4x4 extends WidgetProvider {

	private static Bitmap defaultArt;
	
    @Override
    protected int getLayout () {
        return R.layout.appwidget_4x4;
    }
    
    @Override
    protected Bitmap getDefaultArt() {
    	if (defaultArt == null) {
    		defaultArt = AlbumArt.getDefaultArtwork();
    	}
    	return defaultArt;
    }
}
