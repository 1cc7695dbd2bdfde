/*
 * Supplies the 4x1 widget layout to the WidgetProvider base and loads the default artwork once per
 * provider instance, then reuses it.
 */
package com.rendador.appwidget;

import android.graphics.Bitmap;

import com.rendador.basic.R;
import com.rendador.music.AlbumArt;

public class WidgetProvider4x1Rhap extends WidgetProvider {

    private Bitmap defaultArt;

    @Override
    protected int getLayout () {
        return R.layout.appwidget_4x1_rhap;
    }
    
    @Override
    protected Bitmap getDefaultArt() {
    	if (defaultArt == null) {
    		defaultArt = AlbumArt.getDefaultArtwork();
    	}
    	return defaultArt;
    }
}
