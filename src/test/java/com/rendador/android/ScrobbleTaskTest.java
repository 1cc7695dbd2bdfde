package com.rendador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rendador.Jobs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays: a song another player announces is recorded, and the scrobble service the
 * receiver starts posts it (old-style addPlay, gzip XML) to the server stand-in; plays that
 * could not be sent stay recorded for the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrobbleTaskTest {

    /** The plays the stand-in keeps for library "1". */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> serverPlays() throws Exception {
        Class<?> state = Class.forName("server.State");
        Field libs = state.getDeclaredField("libraries");
        libs.setAccessible(true);
        synchronized (state) {
            Object lib = ((Map<String, ?>) libs.get(null)).get("1");
            if (lib == null) {
                return new ArrayList<JSONObject>();
            }
            Field plays = lib.getClass().getDeclaredField("plays");
            plays.setAccessible(true);
            return new ArrayList<JSONObject>((List<JSONObject>) plays.get(lib));
        }
    }

    /** Runs the scrobble service as the receiver started it, until its task is done. */
    private static void scrobble(Intent started) throws Exception {
        UsageStatService svc = Robolectric.buildService(UsageStatService.class, started).create().startCommand(0, 1).get();
        Jobs.waitFor(() -> shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void recordedPlayReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.start("1");
        Jobs.addSong(42, "Song A", "Artist A", "Album A", "tone_a.mp3");
        Intent stock = new Intent("com.android.music.metachanged").putExtra("id", 42L);
        app.sendBroadcast(stock);
        shadowOf(Looper.getMainLooper()).idle();
        Jobs.waitFor(() -> AndroidUtil.getStringPref(null, "playedSongs", "").startsWith("42@"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);

        // the server cannot be reached: the play is kept
        server.LocalServer.stop();
        scrobble(started);
        assertEquals(0, serverPlays().size());
        String kept = AndroidUtil.getStringPref(null, "playedSongs", "");
        assertTrue(kept.startsWith("42@"));

        // it is sent the next time, with its tags, and taken off the list
        server.LocalServer.start();
        scrobble(started);
        List<JSONObject> plays = serverPlays();
        assertEquals(1, plays.size());
        assertEquals("Song A", plays.get(0).getString("title"));
        assertEquals("Artist A", plays.get(0).getString("artist"));
        assertEquals(kept.substring(3), plays.get(0).getString("time"));
        assertEquals("", AndroidUtil.getStringPref(null, "playedSongs", ""));
    }
}
