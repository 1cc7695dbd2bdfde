package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.rendador.android.FakeMediaProvider;
import com.rendador.android.SdCardHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The playback service plays songs of the media store: MusicUtils binds it, it decodes the MP3s
 * through MusicDecoder into AudioTrack, moves through the queue (next, prev, repeat, shuffle),
 * pauses and seeks, broadcasts metachanged, and its queue survives a restart and stays with its
 * storage. A format the decoder doesn't read goes to the platform's player, which reopens the song
 * when the media server dies and is released with the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlaybackServiceTest.PcmCountingAudioTrack.class)
public class MediaPlaybackServiceTest
{
    /**
     * Robolectric's AudioTrack takes byte writes only; this one also takes the 16-bit writes
     * AudioTrackPlayer makes and counts the samples.
     */
    @Implements(AudioTrack.class)
    public static class PcmCountingAudioTrack extends ShadowAudioTrack
    {
        static final AtomicLong samples = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
        {
            long energy = 0;
            for (int i = offset; i < offset + size; i++)
            {
                energy += Math.abs(data[i]);
            }
            // only sound counts, not silence
            if (energy > 0)
            {
                samples.addAndGet(size);
            }
            return size;
        }
    }

    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private IRendadorPlaybackService svc;

    private File copy(String name) throws Exception
    {
        InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/" + name);
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    /** A media store row for the song, under the table and under its own id. */
    private void addSong(int id, String title, File file)
    {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", "Test Artist");
        v.put("album", "Test Album");
        v.put("artist_id", 1);
        v.put("album_id", 1);
        v.put("duration", 1000L);
        v.put("track", id);
        v.put("year", 2001);
        v.put("_data", file.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build(), v);
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        File a = copy("tone_a.mp3");
        File b = copy("tone_b.mp3");
        addSong(1, "Tone A", a);
        addSong(2, "Tone B", b);
        for (int id = 3; id <= 5; id++)
        {
            addSong(id, "Tone " + id, (id % 2 == 0) ? b : a);
        }
        PcmCountingAudioTrack.samples.set(0);
        bind();
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        if (controller != null)
        {
            controller.destroy();
        }
    }

    /** A new service instance, bound through MusicUtils the way the screens do. */
    private void bind()
    {
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        assertNotNull(svc);
    }

    private boolean broadcast(String action)
    {
        for (Intent i : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(i.getAction()))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsTheQueueThroughTheDecoder() throws Exception
    {
        svc.setShuffleEnabled(false);
        svc.setRepeatMode(0);
        svc.openLocal(new int[] { 1, 2 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());
        assertEquals(1, svc.getAudioId());
        assertEquals("Tone A", svc.getTrackName());
        assertTrue(broadcast("com.rendador.music.metachanged"));

        // real PCM reaches AudioTrack from the playback thread
        for (int i = 0; i < 100 && PcmCountingAudioTrack.samples.get() < 11025; i++)
        {
            Thread.sleep(20);
        }
        assertTrue(PcmCountingAudioTrack.samples.get() >= 11025);

        // at the end of the first song the second one follows
        for (int i = 0; i < 50 && svc.getAudioId() == 1; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(broadcast("com.rendador.music.playbackcomplete"));
        assertEquals(2, svc.getAudioId());
        assertEquals("Tone B", svc.getTrackName());
        assertTrue(svc.isPlaying());

        svc.prev();
        assertEquals(1, svc.getAudioId());
        svc.next();
        assertEquals(2, svc.getAudioId());
        svc.prev();
        assertEquals(1, svc.getAudioId());

        svc.pause();
        assertFalse(svc.isPlaying());
        assertEquals(500, svc.seek(500));
        svc.play();
        assertTrue(svc.isPlaying());

        // no repeat: next after the last song stops at the queue's start
        svc.setQueuePosition(1);
        svc.next();
        assertFalse(svc.isPlaying());
        assertEquals(0, svc.getQueuePosition());

        // repeat all: next after the last song goes round and keeps playing
        svc.setRepeatMode(2);
        svc.setQueuePosition(1);
        svc.next();
        assertTrue(svc.isPlaying());
        assertEquals(1, svc.getAudioId());
        // repeat all -> repeat song -> off
        assertEquals(1, svc.toggleRepeatMode());
        assertEquals(0, svc.toggleRepeatMode());
    }

    @Test
    public void shuffleVisitsEverySongOnce() throws Exception
    {
        svc.setRepeatMode(0);
        svc.setShuffleEnabled(true);
        svc.openLocal(new int[] { 1, 2, 3, 4, 5 }, 0, (byte) 0);
        HashSet<Integer> seen = new HashSet<Integer>();
        seen.add(svc.getAudioId());
        for (int i = 0; i < 4; i++)
        {
            svc.next();
            assertTrue(svc.isPlaying());
            seen.add(svc.getAudioId());
        }
        assertEquals(5, seen.size());
        svc.next();
        assertFalse(svc.isPlaying());

        svc.setRepeatMode(2);
        svc.play();
        for (int i = 0; i < 5; i++)
        {
            svc.next();
        }
        assertTrue(svc.isPlaying());
    }

    @Test
    public void queueSurvivesARestart() throws Exception
    {
        svc.setShuffleEnabled(false);
        svc.openLocal(new int[] { 1, 2, 3 }, 1, (byte) 0);
        svc.setRepeatMode(2);
        svc.pause();
        MusicUtils.unbindService();
        controller.destroy();
        controller = null;

        bind();
        assertArrayEquals(new int[] { 1, 2, 3 }, svc.getLocalQueue());
        assertEquals(1, svc.getQueuePosition());
        assertEquals(2, svc.getAudioId());
        assertEquals(2, svc.getRepeatMode());
        assertFalse(svc.isPlaying());
        svc.play();
        assertTrue(svc.isPlaying());
    }

    @Test
    public void queueStaysWithItsStorage() throws Exception
    {
        // a queue opened without a volume (-1: the one in use) is saved and comes back
        svc.openLocal(new int[] { 1, 2 }, 0, (byte) -1);
        svc.pause();
        MusicUtils.unbindService();
        controller.destroy();
        controller = null;
        bind();
        assertArrayEquals(new int[] { 1, 2 }, svc.getLocalQueue());

        // the phone's storage is chosen: the card's song ids are not loaded there
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("title", "Phone Song");
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
        SdCardHandler.setState();
        SdCardHandler.setInternal(true);
        try
        {
            app.sendBroadcast(new Intent("com.rendador.intent.action.REMOUNT"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, svc.getLocalQueue().length);
        }
        finally
        {
            SdCardHandler.setInternal(false);
        }
    }

    @Test
    public void platformPlayerReopensAfterTheMediaServerDiesAndIsReleased() throws Exception
    {
        final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File clip = new File(app.getFilesDir(), "clip.m4a");
        new FileOutputStream(clip).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        svc.openfile(clip.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(svc.isPlaying());

        MediaPlayer died = players.get(players.size() - 1);
        shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaPlayer reopened = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reopened).getState());
        assertTrue(svc.isPlaying());

        MusicUtils.unbindService();
        controller.destroy();
        controller = null;
        for (int i = 0; i < 100 && shadowOf(reopened).getState() != ShadowMediaPlayer.State.END; i++)
        {
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reopened).getState());
    }
}
