/*
 * Contract through which SMWidgetManager drives each widget size: finding placed instances by
 * component name, pushing data or an error, showing a spinner and reporting its row count.
 */
package com.rendador.appwidget;

import android.content.ComponentName;
import android.graphics.Bitmap;

import com.rendador.music.MediaPlaybackService;

import java.util.List;

public interface SMWidgetProviderInterface {

    public int getWidgetType();

    public ComponentName getWidgetName();

    public void performUpdate(MediaPlaybackService service,
            List<Bitmap> imageList,
            List<String> messageList,
            int[] ids,
            String errMessage);

    public int getEventsCount();

    public void showProgress();
}
