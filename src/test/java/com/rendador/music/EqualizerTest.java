package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rendador.Jobs;
import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.widget.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The equalizer screen applies its presets (bands and gain) to the decoder of the playing
 * song, as heard in what reaches AudioTrack; turned off, the song plays flat again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.PeakAudioTrack.class)
public class EqualizerTest
{
    /** Takes the 16-bit writes AudioTrackPlayer makes and keeps their peak and count. */
    @Implements(AudioTrack.class)
    public static class PeakAudioTrack extends ShadowAudioTrack
    {
        static final AtomicInteger peak = new AtomicInteger();
        static final AtomicInteger samples = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
        {
            int p = 0;
            for (int i = offset; i < offset + size; i++)
            {
                p = Math.max(p, Math.abs(data[i]));
            }
            final int fp = p;
            peak.accumulateAndGet(fp, Math::max);
            samples.addAndGet(size);
            return size;
        }
    }

    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private ServiceController<RendaDorAndroidService> manager;
    private IRendadorPlaybackService svc;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        // copies of the 440 Hz tone as songs of the media store
        Jobs.addSong(1, "Tone 1", "Test Artist", "Test Album", "tone_a.mp3");
        Jobs.addSong(2, "Tone 2", "Test Artist", "Other Album", "tone_a.mp3");
        Jobs.addSong(3, "Tone 3", "Test Artist", "Other Album", "tone_a.mp3");

        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        Intent bind = new Intent(app, MediaPlaybackService.class);
        IBinder binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaPlaybackService.class), binder);
        // the manager, which the screen binds too
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr,
                new ComponentName(app, RendaDorAndroidService.class), manager.get().onBind(mgr));
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        assertNotNull(svc);
        // the song repeats, so samples keep coming
        svc.setRepeatMode(1);
        svc.openLocal(new int[] { 1 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        controller.destroy();
        manager.destroy();
    }

    /** The peak of the next quarter second of samples. */
    private static int peak() throws Exception
    {
        // let what was decoded before the change go out first
        int start = PeakAudioTrack.samples.get();
        for (int i = 0; i < 100 && PeakAudioTrack.samples.get() < start + 22050; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        PeakAudioTrack.peak.set(0);
        start = PeakAudioTrack.samples.get();
        for (int i = 0; i < 100 && PeakAudioTrack.samples.get() < start + 11025; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(PeakAudioTrack.samples.get() >= start + 11025);
        return PeakAudioTrack.peak.get();
    }

    @Test
    public void presetsReachThePlayingDecoder() throws Exception
    {
        int flat = peak();
        assertTrue("flat peak " + flat, flat > 10000);

        ActivityController<Equalizer> ctl = Robolectric.buildActivity(Equalizer.class).setup();
        Equalizer eq = ctl.get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox enabled = (CheckBox) eq.findViewById(R.id.enabled);
        enabled.performClick();
        assertTrue(enabled.isChecked());

        // treble boost: +4.5 dB at 8 kHz leaves the 440 Hz tone as it is, its gain of 0.5 halves it
        IcsSpinner presets = (IcsSpinner) eq.findViewById(R.id.presets);
        assertEquals(app.getString(R.string.preset_treble_boost), presets.getAdapter().getItem(3));
        presets.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        int treble = peak();
        // under load the change may reach the decoder a moment later
        for (int i = 0; i < 3 && treble == flat; i++)
        {
            treble = peak();
        }
        assertTrue("treble " + treble + " vs flat " + flat, treble > flat * 0.4 && treble < flat * 0.6);

        // bass boost: same gain, but its band reaches the tone
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        int bass = peak();
        assertTrue("bass " + bass + " vs treble " + treble, bass > treble * 1.1);

        // mid boost with the gain slider pulled to the top (twice the level) drives the tone past
        // full scale: the samples clip, and the screen, polling the clip count, says so once
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Slider gain = (Slider) eq.findViewById(R.id.gain).findViewById(R.id.slider);
        long now = SystemClock.uptimeMillis();
        gain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, gain.getWidth() / 2f, 0f, 0));
        gain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, gain.getWidth() / 2f, 0f, 0));
        assertEquals(200, gain.getPosition());
        assertTrue(peak() >= Short.MAX_VALUE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.clipping_title), shadowOf(prompt).getTitle().toString());
        assertFalse(AndroidUtil.getBooleanPref(null, "clippingPrompt", true));

        // off: the next song plays flat
        enabled.performClick();
        ctl.pause().stop().destroy();
        svc.openLocal(new int[] { 1 }, 0, (byte) 0);
        int off = peak();
        assertTrue("off " + off + " vs flat " + flat, Math.abs(off - flat) < flat * 0.05);
    }

    @Test
    public void anAlbumsPresetPlaysForItsSongs() throws Exception
    {
        int flat = peak();
        svc.openLocal(new int[] { 2 }, 0, (byte) 0);
        ActivityController<Equalizer> ctl = Robolectric.buildActivity(Equalizer.class).setup();
        Equalizer eq = ctl.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) eq.findViewById(R.id.enabled)).performClick();
        IcsSpinner presets = (IcsSpinner) eq.findViewById(R.id.presets);
        presets.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // treble boost for this album only; then flat for all songs
        ((IcsSpinner) eq.findViewById(R.id.apply)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((String) presets.getSelectedItem()).contains("Other Album"));
        presets.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ctl.pause().stop().destroy();

        // another song of the album gets the album's preset, a song of another album the flat one
        svc.openLocal(new int[] { 3 }, 0, (byte) 0);
        int album = peak();
        assertTrue("album " + album + " vs flat " + flat, album > flat * 0.4 && album < flat * 0.6);
        svc.openLocal(new int[] { 1 }, 0, (byte) 0);
        int other = peak();
        assertTrue("other " + other + " vs flat " + flat, Math.abs(other - flat) < flat * 0.05);
    }

    @Test
    public void aSongTheEqualizerCantReachClosesTheScreen() throws Exception
    {
        ActivityController<Equalizer> ctl = Robolectric.buildActivity(Equalizer.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // a format the decoder doesn't know goes to the platform's player, which has no equalizer
        svc.openfile(new java.io.File(app.getFilesDir(), "clip.m4a").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.eq_not_supported), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctl.get().isFinishing());
    }
}
