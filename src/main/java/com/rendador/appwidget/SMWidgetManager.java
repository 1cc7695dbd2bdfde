/*
 * Coordinates the four sizes of the events widget. It forwards event data to each size that has
 * widgets placed, and it runs a repeating refresh. setAlarm schedules a broadcast to
 * SMWidgetProvider4x4, whose onReceive calls onAlarm. onAlarm re-arms the alarm, shows a spinner
 * and asks MediaPlaybackService to refresh as many events as the largest placed widget can show.
 * The interval is cached in alarmDelay and is read again after resetAlarm clears it.
 */
package com.rendador.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.List;

public class SMWidgetManager {

    private static final Logger log = Logger.getRootLogger();

    /**
     * Type codes 7 to 10, running from the 4x1 size up to 4x4.
     */
    public interface WidgetType {
        final int SM_WIDGET_4X1 = 7;
        final int SM_WIDGET_4X2 = SM_WIDGET_4X1 + 1;
        final int SM_WIDGET_4X3 = SM_WIDGET_4X2 + 1;
        final int SM_WIDGET_4X4 = SM_WIDGET_4X3 + 1;
    }

    /**
     * Kept in order from largest to smallest, which the spinner choice in onAlarm relies on.
     */
    private static final ArrayList<SMWidgetProviderInterface> widgets = new ArrayList<SMWidgetProviderInterface>();
    static {
        widgets.add(new SMWidgetProvider4x4());
        widgets.add(new SMWidgetProvider4x3());
        widgets.add(new SMWidgetProvider4x2());
        widgets.add(new SMWidgetProvider4x1());
    }

    /**
     * Every size with at least one placed widget receives the same data and ids, and sizes with
     * none are skipped.
     */
    public static void performUpdate(MediaPlaybackService service,
            List<Bitmap> imageList,
            List<String> messageList,
            int[] ids,
            String errMessage) {

        RendaDorApp app = RendaDorApp.getInstance();
        for (SMWidgetProviderInterface widget : widgets) {
            int id[] = AppWidgetManager.getInstance(app).getAppWidgetIds(widget.getWidgetName());
            if (id.length != 0) {
                widget.performUpdate(service, imageList, messageList, ids, errMessage);
            }
        }
    }

    public static void onAlarm(final Context context) {
        new LowPriThread() {
            @Override
            public void run() {
                RendaDorApp app = RendaDorApp.getInstance();
                // reset alarm
                setAlarm(context);
                // A size shows its spinner only if its row count beats every earlier placed size.
                // 4x4 has the largest count at every width (at 320 px it is 6, against 5, 3 and
                // 2), so a placed 4x4 widget is the only one to show it.
                int highestEventsCount = 0;
                for (SMWidgetProviderInterface widget : widgets) {
                    int id[] = AppWidgetManager.getInstance(app).getAppWidgetIds(widget.getWidgetName());
                    if (id.length != 0) {
                        int size = widget.getEventsCount();
                        if (size > highestEventsCount) {
                            widget.showProgress();
                            highestEventsCount = size;
                        }
                    }
                }
                if (highestEventsCount > 0) {
                    Intent event = new Intent(app, MediaPlaybackService.class);
                    event.setAction("refreshevents");
                    event.putExtra("valid", true);
                    event.putExtra("no_of_events", highestEventsCount);
                    app.startService(event);
                }
            }
        }.start();
    }

    private static boolean initialAlarmSet = false;
    public static void setAlarm(Context context) {
        initialAlarmSet = true;
        Intent inten = new Intent(context, SMWidgetProvider4x4.class);
        inten.putExtra("alarm_message", "alarm");
        // A fixed request code and the same intent give the same PendingIntent on each call, so
        // AlarmManager replaces the pending alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 41, inten, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmDelay == -1)
            setAlarmDelay(context);
        if (alarmDelay != -1) {
            am.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + alarmDelay), sender);
        }
    }

    public static void resetAlarm(Context context) {
        alarmDelay = -1;
        setAlarm(context);
    }

    private static int alarmDelay = -1;
    public static void setAlarmDelay(Context context) {
        String val = AndroidUtil.getStringPref(context, "dashboard_update", null);
        if (val == null) {
            val = "5";
        }
        // The preference is in minutes and defaults to 5, giving 5 * 60 * 1000 = 300000 ms. A
        // non-numeric value makes parseInt throw NumberFormatException.
        alarmDelay = Integer.parseInt(val) * 60 * 1000;
    }

    public static boolean isInitialAlarmSet() {
        return initialAlarmSet;
    }
}
