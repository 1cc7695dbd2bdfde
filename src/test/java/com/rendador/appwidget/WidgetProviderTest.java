package com.rendador.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.rendador.android.FakeMediaProvider;
import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The music widgets placed on the home screen show the playing track once the service
 * answers their update, follow track changes, and their buttons' intents drive the service (play
 * and pause, next, previous, shuffle, repeat).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest
{
    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private ShadowAppWidgetManager widgets;
    private int starts;

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        if (controller != null)
        {
            controller.destroy();
        }
    }

    private void song(int id, String title, String artist) throws Exception
    {
        String name = (id % 2 == 1) ? "tone_a.mp3" : "tone_b.mp3";
        File f = new File(app.getFilesDir(), name);
        if (!f.exists())
        {
            InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/" + name);
            FileOutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
            {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        }
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", "Album");
        v.put("artist_id", 1);
        v.put("album_id", 1);
        v.put("duration", 1000L);
        v.put("_data", f.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build(), v);
    }

    /** Hands the service the intents sent to it (the widgets' own and their buttons'), as the system does. */
    private void deliver()
    {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
        {
            if (MediaPlaybackService.class.getName().equals(i.getComponent().getClassName()))
            {
                controller.get().onStartCommand(i, 0, ++starts);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widgetId, int viewId)
    {
        TextView t = (TextView) widgets.getViewFor(widgetId).findViewById(viewId);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** Waits for the widget thread to push the text. */
    private void await(int widgetId, int viewId, String expected) throws Exception
    {
        for (int i = 0; i < 100 && !expected.equals(text(widgetId, viewId)); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(widgetId, viewId));
    }

    /** Taps a widget button: its pending intent goes to the service. */
    private void tap(int widgetId, int viewId)
    {
        assertTrue(widgets.getViewFor(widgetId).findViewById(viewId).performClick());
        deliver();
    }

    @Test
    public void widgetsShowThePlayingTrackAndDriveTheService() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // a device with its card in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        song(1, "Tone A", "Artist A");
        song(2, "Tone B", "Artist B");
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        IRendadorPlaybackService svc = MusicUtils.getService();
        assertNotNull(svc);
        svc.setShuffleEnabled(false);
        svc.setRepeatMode(0);

        // Robolectric makes a new application for each test of the run (and creates the manifest's
        // receivers with it); the providers keep the first one in statics, which on a device live
        // as long as the one application, so they start afresh here
        Field first = WidgetProvider.class.getDeclaredField("app");
        first.setAccessible(true);
        first.set(null, null);

        // placing the widgets: they show the empty queue until the service answers
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        int w4x1 = widgets.createWidget(WidgetProvider4x1.class, R.layout.appwidget_4x1);
        int w1x1 = widgets.createWidget(WidgetProvider1x1.class, R.layout.appwidget_1x1);
        int[] others = {
            widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget_2x2),
            widgets.createWidget(WidgetProvider3x3.class, R.layout.appwidget_3x3),
            widgets.createWidget(WidgetProvider4x2.class, R.layout.appwidget_4x2),
            widgets.createWidget(WidgetProvider4x4.class, R.layout.appwidget_4x4),
            widgets.createWidget(WidgetProvider4x1Rhap.class, R.layout.appwidget_4x1_rhap),
        };
        deliver();
        await(w4x1, R.id.artist, app.getString(R.string.empty_queue));

        svc.openLocal(new int[] { 1, 2 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());
        await(w4x1, R.id.title, "Tone A");
        await(w4x1, R.id.artist, "Artist A");
        for (int w : others)
        {
            await(w, R.id.title, "Tone A");
        }

        // the 4x1's buttons
        tap(w4x1, R.id.next);
        assertEquals(2, svc.getAudioId());
        await(w4x1, R.id.title, "Tone B");
        tap(w4x1, R.id.prev);
        assertEquals(1, svc.getAudioId());
        tap(w4x1, R.id.play);
        assertFalse(svc.isPlaying());
        tap(w4x1, R.id.play);
        assertTrue(svc.isPlaying());
        tap(w4x1, R.id.shuffleOrDislike);
        assertTrue(svc.isShuffleEnabled());
        tap(w4x1, R.id.shuffleOrDislike);
        assertFalse(svc.isShuffleEnabled());
        tap(w4x1, R.id.repeatOrLike);
        assertEquals(2, svc.getRepeatMode());

        // the 1x1 shows no text but has play and next
        tap(w1x1, R.id.play);
        assertFalse(svc.isPlaying());
        // the widget thread relinks the buttons after each change; until the update made at the
        // queue's first song has landed, next may still be the one linked to nothing (as it was at
        // the last song), so tap until it answers
        for (int i = 0; i < 50 && svc.getAudioId() != 2; i++)
        {
            tap(w1x1, R.id.next);
            Thread.sleep(20);
        }
        assertTrue(svc.isPlaying());
        assertEquals(2, svc.getAudioId());
        await(w4x1, R.id.title, "Tone B");
    }
}
