/*
 * Gives the shared widget base the 1x1 layout and no default art, and overrides setInfo so neither
 * track text nor the empty-queue swap is applied.
 */
package com.rendador.appwidget;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.rendador.basic.R;

public class WidgetProvider1x1 extends WidgetProvider
{
  @Override
  protected int getLayout()
  {
    return R.layout.appwidget_1x1;
  }
  
  @Override
  protected Bitmap getDefaultArt()
  {
    // Null is stored as the fallback art, so no default image is shown.
    return null;
  }

  @Override
  // the 1x1 widget shows no track information
  protected void setInfo(RemoteViews views, CharSequence artist,
                         CharSequence title, CharSequence album,
                         long duration, Status status)
  {
  }

}
