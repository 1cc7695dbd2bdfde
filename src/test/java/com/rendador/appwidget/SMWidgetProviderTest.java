package com.rendador.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackService;
import com.rendador.social.SocialServer;
import com.rendador.util.BaseServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import server.LocalServer;

/**
 * Social widgets: a placed events widget shows its progress, asks the playback service for
 * the events of the users the library follows, and lists as many as its size holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SMWidgetProviderTest.ComponentUpdatingAppWidgetManager.class)
public class SMWidgetProviderTest
{
    /**
     * Robolectric's AppWidgetManager updates widgets by id only; as on a device, an update for a
     * provider's component goes to each of its widgets. It applies the views on the caller's
     * thread; the device's widget host applies one update at a time.
     */
    @Implements(AppWidgetManager.class)
    public static class ComponentUpdatingAppWidgetManager extends ShadowAppWidgetManager
    {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views)
        {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Override
        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views)
        {
            synchronized (ComponentUpdatingAppWidgetManager.class)
            {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    private ServiceController<MediaPlaybackService> controller;

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            controller.destroy();
        }
        BaseServer.clearLibId();
    }

    private static String row(View w, int i)
    {
        TextView t = (TextView) w.findViewById(SMWidgetProvider.textIds[i]);
        return w.findViewById(SMWidgetProvider.items[i]).getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void eventsWidgetListsTheFolloweesEvents() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "sm-widget-lib");

        // the library follows carol (as the social screens do)
        final Message[] done = new Message[1];
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                done[0] = Message.obtain(msg);
            }
        };
        SocialServer.getSocialServer().addFriend(7003, h, 1);
        for (int i = 0; i < 100 && done[0] == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0] != null);

        // Robolectric makes a new application for each test of the run; the manager's providers,
        // made once with the first, are made again with this one, as in a new process
        Field f = SMWidgetManager.class.getDeclaredField("widgets");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object> sizes = (List<Object>) f.get(null);
        for (int i = 0; i < sizes.size(); i++)
        {
            sizes.set(i, sizes.get(i).getClass().getDeclaredConstructor().newInstance());
        }

        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(SMWidgetProvider4x1.class, R.layout.smappwidget_4x4);
        View w = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.progress).getVisibility());

        // the widget's refresh asks the service for the events; the service's answer fills the rows
        Intent ask = null;
        for (int i = 0; i < 100 && ask == null; i++)
        {
            Thread.sleep(20);
            ask = shadowOf(app).getNextStartedService();
        }
        assertEquals("refreshevents", ask.getAction());
        int count = new SMWidgetProvider4x1().getEventsCount();
        assertEquals(count, ask.getIntExtra("no_of_events", 0));
        controller.get().onStartCommand(ask, 0, 1);
        // (the rows' texts may come a moment after the list shows)
        for (int i = 0; i < 150 && (w.findViewById(R.id.list).getVisibility() != View.VISIBLE
                || row(w, 0) == null || row(w, 0).isEmpty()); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            w = widgets.getViewFor(id);
        }
        assertEquals(View.VISIBLE, w.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.progress).getVisibility());
        // carol's dedication, and no empty rows after it
        assertEquals("For you", row(w, 0));
        for (int i = 1; i < SMWidgetProvider.items.length; i++)
        {
            assertEquals(null, row(w, i));
        }
    }
}
