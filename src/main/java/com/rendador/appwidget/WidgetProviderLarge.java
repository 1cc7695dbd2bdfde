/*
 * Supplies the large album-art widget's specifics to the WidgetProvider base: widget type 3, its
 * layout, an art size picked from display width and orientation, a default art bitmap shared by
 * all instances, one combined artist and title line, and a previous-track button added after the
 * base buttons. init must run before getArtSize, because size stays null until init sets it.
 */
package com.rendador.appwidget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

public class WidgetProviderLarge extends WidgetProvider {

  /**
   * Static, so it is loaded once on the first getDefaultArt call and reused by every instance
   * after that.
   */
  private static Bitmap defaultArt;
  private Size size;

  @Override
  protected void init() {
    super.init();
    // Picks the bucket from the inherited displayWidth: exactly 320 gives MEDIUM, wider gives
    // LARGE and narrower gives SMALL; for example, 480 gives LARGE, so portrait art is 435.
    size = displayWidth == 320 ? Size.MEDIUM : (displayWidth > 320 ? Size.LARGE : Size.SMALL);
  }
  
  @Override
  protected int getWidgetType() {
    return 3;
  }
  
  @Override
  protected ComponentName getWidgetName() {
    return new ComponentName(AndroidUtil.getPackageName(), getClass().getName());
  }

  @Override
  protected int getArtSize() {
    // orientation 1 is portrait
    return (AndroidUtil.getOrientation() == 1 ?
        size.port : size.land);
  }
  
  @Override
  protected int getLayout() {
    return R.layout.album_art_appwidget_large;
  }

  @Override
  protected Bitmap getDefaultArt() {
    if (defaultArt == null) {
      defaultArt = getDefaultArt(R.drawable.default_art_large_widget);
    }
    return defaultArt;
  }
  
  @Override
  protected void setInfo(RemoteViews views, CharSequence artist, CharSequence title) {
    // When title is null only the artist shows; otherwise artist "A" and title "B" become "A - B".
    views.setTextViewText(R.id.title,
        (title == null ? artist : artist + " - " + title));
  }

  @Override
  protected void setButtons(Context context, RemoteViews views, ComponentName serv) {
    super.setButtons(context, views, serv);
    // Targets the given service component, so the press reaches that service; FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing matching PendingIntent.
    Intent intent = new Intent("com.rendador.music.prev");
    intent.setComponent(serv);
    intent.putExtra("com.rendador.music.intent_valid", true);
    PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.control_prev, pending);
  }

  @Override
  protected boolean hasArt() {
    return true;
  }

  private enum Size {

    /**
     * SMALL and MEDIUM hold the same sizes, so only displays wider than 320 get bigger art.
     */
    SMALL(290, 220),
    MEDIUM(290, 220),
    LARGE(435, 330);

    private int port, land;

    private Size(int port, int land) {
      this.port = port;
      this.land = land;
    }

  }

}
