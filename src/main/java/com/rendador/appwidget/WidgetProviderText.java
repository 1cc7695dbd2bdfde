/*
 * Configures the text-only widget: widget type 4, a text layout, no album art, separate title and
 * artist views, and a previous-track button added after the base buttons. Art size 0, a null
 * default art and hasArt false together mark the widget as having no image.
 */
package com.rendador.appwidget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

public class WidgetProviderText extends WidgetProvider {

  @Override
  protected int getWidgetType() {
    return 4;
  }
  
  @Override
  protected ComponentName getWidgetName() {
    return new ComponentName(AndroidUtil.getPackageName(), getClass().getName());
  }

  /**
   * Zero because this widget draws no art; hasArt returns false.
   */
  @Override
  protected int getArtSize() {
    return 0;
  }
  
  @Override
  protected int getLayout() {
    return R.layout.album_appwidget_text;
  }
  
  @Override
  protected Bitmap getDefaultArt() {
    return null;
  }

  @Override
  protected void setInfo(RemoteViews views, CharSequence artist, CharSequence title) {
    // The title view is hidden when title is null and shown again otherwise, so a later track with
    // a title still displays it.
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
    return false;
  }

  @Override
  protected void setButtons(Context context, RemoteViews views, ComponentName serv) {
    super.setButtons(context, views, serv);
    // Sends the action to the given service component with the validity extra set. Request code 0
    // and FLAG_UPDATE_CURRENT reuse any matching PendingIntent and update its extras.
    Intent intent = new Intent("com.rendador.music.prev");
    intent.setComponent(serv);
    intent.putExtra("com.rendador.music.intent_valid", true);
    PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.control_prev, pending);
  }

}
