package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * The now-playing queue: a song queued from a list joins the queue, the playback screen's queue
 * button lists the queue in order, a song removed there leaves it, and a click jumps to a song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class TrackBrowserActivityTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    /** Long-presses the row and picks the context menu items with the titles (into submenus). */
    static void contextItem(ListView lv, int row, String... titles) {
        int pos = row + lv.getHeaderViewsCount();
        lv.setSelection(pos);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 4000);
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertNotNull(v);
        v.performLongClick();
        for (String title : titles) {
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(menu);
            ListView items = menu.getListView();
            ListAdapter a = items.getAdapter();
            int found = -1;
            for (int i = 0; i < a.getCount() && found < 0; i++) {
                if (title.equals(String.valueOf(a.getItem(i)))) {
                    found = i;
                }
            }
            if (found < 0) {
                throw new AssertionError("no menu item " + title);
            }
            items.performItemClick(null, found, a.getItemId(found));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queueFromAListThenRemoveAndJumpOnTheQueueScreen() throws Exception {
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        IRendadorPlaybackService svc = MusicUtils.getService();
        svc.setShuffleEnabled(false);
        svc.openLocal(new int[] { 1, 2 }, 0, (byte) 0);

        Activity all = lib.start(TrackBrowserActivity.class);
        ListView lv = MusicListActivityTest.waitForList(all);
        assertEquals("Delta Song", MusicListActivityTest.rows(lv).get(2));
        contextItem(lv, 2, "Queue");
        assertArrayEquals(new int[] { 1, 2, 4 }, svc.getLocalQueue());

        Activity player = lib.start(MediaPlaybackActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.findViewById(com.rendador.basic.R.id.curplaylist).performClick();
        Intent queueIntent = shadowOf(player).getNextStartedActivity();
        assertEquals(TrackBrowserActivity.class.getName(), queueIntent.getComponent().getClassName());
        Activity queue = lib.start(TrackBrowserActivity.class, queueIntent);
        lv = MusicListActivityTest.waitForList(queue);
        assertEquals(List.of("Alpha Song", "Beta Song", "Delta Song"), MusicListActivityTest.rows(lv));

        contextItem(lv, 1, "Remove from list");
        assertArrayEquals(new int[] { 1, 4 }, svc.getLocalQueue());
        for (int i = 0; i < 100 && MusicListActivityTest.rows(lv = MusicListActivityTest.waitForList(queue)).size() != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("Alpha Song", "Delta Song"), MusicListActivityTest.rows(lv));

        MusicListActivityTest.click(queue, lv, 1);
        assertEquals(4, svc.getAudioId());
    }
}
