/*
 * Supplies the small album-art widget's specifics to the WidgetProvider base: widget type 1, its
 * layout, an art size picked from display width and orientation, and a default art bitmap shared
 * by all instances. Title and artist go to separate views, and the title view is hidden when there
 * is no title. init must run before getArtSize, because size stays null until init sets it.
 */
package com.rendador.appwidget;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

public class WidgetProviderSmall extends WidgetProvider {

  /**
   * Static, so it is loaded once and then shared by all instances of this class.
   */
  private static Bitmap defaultArt;
  private Size size;
  
  @Override
  protected void init() {
    super.init();
    // A display exactly 320 wide gives MEDIUM, a wider one gives LARGE and a narrower one gives
    // SMALL.
    size = displayWidth == 320 ? Size.MEDIUM : (displayWidth > 320 ? Size.LARGE : Size.SMALL);
  }
  
  @Override
  protected int getWidgetType() {
    return 1;
  }
  
  @Override
  protected ComponentName getWidgetName() {
    return new ComponentName(AndroidUtil.getPackageName(), getClass().getName());
  }
  
  /**
   * Fails if called before init, since size is still null then.
   */
  @Override
  protected int getArtSize() {
    // orientation 1 is portrait
    return (AndroidUtil.getOrientation() == 1 ?
        size.port : size.land);
  }
  
  
  @Override
  protected int getLayout() {
    return R.layout.album_art_appwidget_small;
  }

  @Override
  protected Bitmap getDefaultArt() {
    if (defaultArt == null) {
      defaultArt = getDefaultArt(R.drawable.default_art_small_widget);
    }
    return defaultArt;
  }
  
  @Override
  protected void setInfo(RemoteViews views, CharSequence artist, CharSequence title) {
    // The title view's visibility is set on both branches, because a view hidden for one track
    // must be shown again for the next.
    if (title == null) {
      views.setViewVisibility(R.id.title, View.GONE);
    }
    else {
      views.setTextViewText(R.id.title, title);
      views.setViewVisibility(R.id.title, View.VISIBLE);
    }
    views.setTextViewText(R.id.artist, artist);
  }

  @Override
  protected boolean hasArt() {
    return true;
  }

  private enum Size {

    /**
     * SMALL and MEDIUM share the same sizes, so only widths above 320 change the art.
     */
    SMALL(144, 132),
    MEDIUM(144, 132),
    LARGE(215, 198);

    private int port, land;

    private Size(int port, int land) {
      this.port = port;
      this.land = land;
    }

  }

}
