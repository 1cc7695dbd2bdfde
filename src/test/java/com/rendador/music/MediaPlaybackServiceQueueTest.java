package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashSet;

/**
 * Queue rules the queue and folder screens rest on (next/prev/shuffle/repeat-all are in
 * MediaPlaybackServiceTest): songs queued later join the end (and, with shuffle, the part of the
 * order not yet played), a moved or removed entry keeps the current song current, and repeat-song
 * plays the same song again when it ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaPlaybackServiceQueueTest {
    private TestLibrary lib;
    private IRendadorPlaybackService svc;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        svc.setRepeatMode(0);
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    @Test
    public void queuedMovedAndRemovedEntriesKeepTheCurrentSong() throws Exception {
        svc.setShuffleEnabled(false);
        svc.openLocal(new int[] { 1, 2 }, 1, (byte) 0);
        MusicUtils.addToCurrentPlaylist(lib.app, new int[] { 3, 1 });
        assertArrayEquals(new int[] { 1, 2, 3, 1 }, svc.getLocalQueue());
        assertEquals(2, svc.getAudioId());

        // the current song moves to the front and stays current
        MusicUtils.moveQueueItem(1, 0);
        assertArrayEquals(new int[] { 2, 1, 3, 1 }, svc.getLocalQueue());
        assertEquals(0, svc.getQueuePosition());
        // an entry moved from after the current one to before it pushes it back
        MusicUtils.moveQueueItem(2, 0);
        assertArrayEquals(new int[] { 3, 2, 1, 1 }, svc.getLocalQueue());
        assertEquals(1, svc.getQueuePosition());
        assertEquals(2, svc.getAudioId());

        // removing a song takes every entry of it; entries before the current one shift it
        MusicUtils.removeLocalTrack(3);
        MusicUtils.removeLocalTrack(1);
        assertArrayEquals(new int[] { 2 }, svc.getLocalQueue());
        assertEquals(0, svc.getQueuePosition());
        assertEquals(2, svc.getAudioId());
    }

    @Test
    public void shuffledQueueTakesQueuedSongsInTheRestOfItsOrder() throws Exception {
        svc.setShuffleEnabled(true);
        svc.openLocal(new int[] { 1, 2 }, 0, (byte) 0);
        int first = svc.getAudioId();
        MusicUtils.addToCurrentPlaylist(lib.app, new int[] { 3, 4 });
        HashSet<Integer> seen = new HashSet<Integer>();
        seen.add(first);
        for (int i = 0; i < 3; i++) {
            svc.next();
            assertTrue(svc.isPlaying());
            seen.add(svc.getAudioId());
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void repeatSongPlaysTheSongAgainWhenItEnds() throws Exception {
        svc.setShuffleEnabled(false);
        svc.setRepeatMode(1);
        svc.openLocal(new int[] { 1, 2 }, 0, (byte) 0);
        int completions = 0;
        for (int i = 0; i < 150 && completions == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Intent b : shadowOf(lib.app).getBroadcastIntents()) {
                if ("com.rendador.music.playbackcomplete".equals(b.getAction())) {
                    completions++;
                }
            }
        }
        assertTrue(completions > 0);
        assertEquals(1, svc.getAudioId());
        assertEquals(0, svc.getQueuePosition());
        assertTrue(svc.isPlaying());
        // a skip by hand still moves on
        svc.next();
        assertEquals(2, svc.getAudioId());
    }
}
