package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The sleep timer dialog sets a time, shows the minutes left when opened again, and at the
 * time fades the playing song out and stops it; disabling it first keeps the music going.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest
{
    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private IRendadorPlaybackService svc;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/tone_a.mp3");
        File f = new File(app.getFilesDir(), "tone_a.mp3");
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("title", "Tone A");
        v.put("artist", "Test Artist");
        v.put("album", "Test Album");
        v.put("artist_id", 1);
        v.put("album_id", 1);
        v.put("duration", 1000L);
        v.put("_data", f.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), v);

        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
        MusicUtils.startService();
        idle();
        svc = MusicUtils.getService();
        assertNotNull(svc);
        // the song repeats, so only the timer stops it
        svc.setRepeatMode(1);
        svc.openLocal(new int[] { 1 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        controller.destroy();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pass(long minutes, long seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusSeconds(seconds));
    }

    @Test
    public void stopsPlaybackAtTheTime() throws Exception
    {
        // a new timer offers the last time set (30 minutes by default); -5 five times and +1 make 6
        ActivityController<SleepTimer> dialog = Robolectric.buildActivity(SleepTimer.class).setup();
        SleepTimer timer = dialog.get();
        assertEquals("30", text(timer, R.id.minutes));
        for (int i = 0; i < 5; i++)
        {
            timer.findViewById(R.id.negLarge).performClick();
        }
        timer.findViewById(R.id.posSmall).performClick();
        assertEquals("6", text(timer, R.id.minutes));
        timer.findViewById(R.id.set).performClick();
        assertTrue(timer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());
        assertEquals(timer.getString(R.string.sleep_message, 6), ShadowToast.getTextOfLatestToast());
        assertEquals(6, AndroidUtil.getIntPref(null, "sleepMins", 0));
        dialog.pause().stop().destroy();

        // opened again, it shows the minutes left (a started minute counts) and offers to disable
        pass(2, 30);
        ActivityController<SleepTimer> again = Robolectric.buildActivity(SleepTimer.class).setup();
        assertEquals("4", text(again.get(), R.id.minutes));
        assertEquals(View.GONE, again.get().findViewById(R.id.time).getVisibility());
        assertEquals(again.get().getString(R.string.disable_timer), text(again.get(), R.id.set));
        again.pause().stop().destroy();

        pass(3, 20);
        assertTrue(svc.isPlaying());
        // at the time the song fades out over 130 seconds and stops
        pass(0, 20);
        assertTrue(svc.isPlaying());
        pass(2, 10);
        assertFalse(svc.isPlaying());
    }

    @Test
    public void disablingKeepsPlaying() throws Exception
    {
        ActivityController<SleepTimer> dialog = Robolectric.buildActivity(SleepTimer.class).setup();
        for (int i = 0; i < 5; i++)
        {
            dialog.get().findViewById(R.id.negLarge).performClick();
        }
        dialog.get().findViewById(R.id.set).performClick();
        dialog.pause().stop().destroy();

        ActivityController<SleepTimer> again = Robolectric.buildActivity(SleepTimer.class).setup();
        again.get().findViewById(R.id.set).performClick();
        assertEquals(again.get().getString(R.string.sleep_disabled), ShadowToast.getTextOfLatestToast());
        again.pause().stop().destroy();

        pass(8, 0);
        assertTrue(svc.isPlaying());
        // the next dialog is a new timer again, offering the time last set
        ActivityController<SleepTimer> third = Robolectric.buildActivity(SleepTimer.class).setup();
        assertEquals(View.VISIBLE, third.get().findViewById(R.id.time).getVisibility());
        assertEquals("5", text(third.get(), R.id.minutes));
        third.pause().stop().destroy();
    }
}
