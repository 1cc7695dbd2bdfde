/*
 * Gives the shared widget base the 2x2 layout and the default album artwork as fallback art.
 */
package com.rendador.appwidget;

import android.graphics.Bitmap;

import com.rendador.basic.R;
import com.rendador.music.AlbumArt;

public class WidgetProvider2x2 extends WidgetProvider
{
  private static Bitmap defaultArt;
  
  @Override
  protected int getLayout()
  {
    return R.layout.appwidget_2x2;
  }

  @Override
  protected Bitmap getDefaultArt()
  {
    // Fetched once, then cached in the static field for later calls.
    if (defaultArt == null)
      defaultArt = AlbumArt.getDefaultArtwork();
    return defaultArt;
  }
}
