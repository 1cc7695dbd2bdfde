package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The playback screen: a song clicked in a list plays and opens the screen, which shows the song,
 * its progress and art, and whose buttons pause, resume, skip, shuffle and repeat; a closed screen
 * leaves no views behind for the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaPlaybackActivityTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void songClickedInAListPlaysOnThePlaybackScreen() throws Exception {
        // repeat all, so the tiny songs keep playing while the screen is looked at
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        MusicUtils.getService().setShuffleEnabled(false);
        MusicUtils.getService().setRepeatMode(2);
        Intent albumSongs = new Intent(lib.app, TrackBrowserActivity.class).putExtra("album", 1L);
        Activity songs = lib.start(TrackBrowserActivity.class, albumSongs);
        ListView lv = MusicListActivityTest.waitForList(songs);
        Intent playing = MusicListActivityTest.click(songs, lv, 1);
        assertEquals(MediaPlaybackActivity.class.getName(), playing.getComponent().getClassName());
        IRendadorPlaybackService svc = MusicUtils.getService();
        assertArrayEquals(new int[] { 1, 2 }, svc.getLocalQueue());
        assertEquals(2, svc.getAudioId());
        assertTrue(svc.isPlaying());

        ActivityController<MediaPlaybackActivity> player = lib.controller(MediaPlaybackActivity.class, playing);
        Activity screen = player.get();
        idle();
        assertEquals("Beta Song", text(screen, R.id.trackname));
        assertEquals("Abba", text(screen, R.id.artistname));
        assertNotNull(((ImageView) screen.findViewById(R.id.album)).getDrawable());
        assertEquals("0:01", text(screen, R.id.totaltime));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekProgress)).getMax() > 0);

        screen.findViewById(R.id.play).performClick();
        assertFalse(svc.isPlaying());
        screen.findViewById(R.id.play).performClick();
        assertTrue(svc.isPlaying());

        screen.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(1, svc.getAudioId());
        assertEquals("Alpha Song", text(screen, R.id.trackname));
        screen.findViewById(R.id.next).performClick();
        idle();
        assertEquals(2, svc.getAudioId());
        assertEquals("Beta Song", text(screen, R.id.trackname));

        boolean shuffle = svc.isShuffleEnabled();
        screen.findViewById(R.id.shuffleOrDislike).performClick();
        assertNotEquals(shuffle, svc.isShuffleEnabled());
        int repeat = svc.getRepeatMode();
        screen.findViewById(R.id.repeatOrLike).performClick();
        assertNotEquals(repeat, svc.getRepeatMode());

        // a closed screen's views are not kept for the next one
        View art = screen.findViewById(R.id.album);
        screen.finish();
        player.pause().stop().destroy();
        assertNotSame(art, lib.start(MediaPlaybackActivity.class, playing).findViewById(R.id.album));
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
