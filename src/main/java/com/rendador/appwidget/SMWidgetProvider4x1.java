/*
 * Renders the smallest events widget size, which shows one to three event rows depending on screen
 * width, through the base class's update path.
 */
package com.rendador.appwidget;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

import java.util.List;

public class SMWidgetProvider4x1 extends SMWidgetProvider implements SMWidgetManager.WidgetType {

    public interface Events {
        final int SMALL_SCREEN = 1;
        final int NORMAL_SCREEN = 2;
        final int LARGE_SCREEN = 3;
    }

    // set in init(), which runs from the superclass constructor
    private int eventsCount;
    protected void init() {
        super.init();
        // A display exactly 320 px wide picks NORMAL_SCREEN, a wider one LARGE_SCREEN and a
        // narrower one SMALL_SCREEN. For example, 480 px gives 3 rows and 240 px gives 1.
        eventsCount = (displayWidth == 320) ? Events.NORMAL_SCREEN :
                (displayWidth > 320) ? Events.LARGE_SCREEN : Events.SMALL_SCREEN;
    }

    public int getWidgetType() {
        return SM_WIDGET_4X1; // defined in manager as an interface type
    }

    public ComponentName getWidgetName() {
        // Built from the runtime class, so the name matches this receiver. The manager uses it to
        // look up the placed instances.
        return new ComponentName(AndroidUtil.getPackageName(), getClass().getName());
    }

    protected int getLayout() {
        return R.layout.smappwidget_4x4;        
    }

    protected void setInfo(RemoteViews views, List<Bitmap> imageList, List<String> messageList) {
        int len = messageList.size();
        // Fills min(messageList.size(), eventsCount) rows, and messageList must be non-null. Rows
        // get the default picture when there is no image list or the bitmap is null. A row past
        // the end of a shorter image list keeps the layout's thumbnail.
        for (int count = 0; count < len && count < eventsCount; count++) {
            views.setViewVisibility(items[count], View.VISIBLE);
            views.setTextViewText(textIds[count], messageList.get(count));
            if (imageList != null) {
                if (count < imageList.size()) {
                    Bitmap bm = imageList.get(count);
                    if (bm != null) {
                        views.setImageViewBitmap(thumbIds[count], bm);
                    } else {
                        views.setImageViewResource(thumbIds[count], R.drawable.default_user_list);
                    }
                }
            } else {
                views.setImageViewResource(thumbIds[count], R.drawable.default_user_list);
            }
        }
    }

    public int getEventsCount() {
        return eventsCount;
    }
}
