package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.widget.DupSongChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Playlists: a new playlist made from a song's "add to playlist" menu gets the song, more songs
 * join it (a song already in it only after DupSongChooser's yes), the playlists tab lists it, a
 * click opens it and plays it, and it can be deleted. An empty name makes no playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class CreatePlaylistTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long playlistId(String name) {
        android.database.Cursor c = lib.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "name = ?", new String[] { name }, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /** The playlist's songs in play order. */
    private int[] members(long plid) {
        return MusicUtils.getSongListForPlaylist(lib.app, plid);
    }

    /** Runs CreatePlaylist as started for a result, types the name and presses the button. */
    private ShadowActivity.IntentForResult createPlaylist(Activity caller, String name, int button) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CreatePlaylist.class.getName(), started.intent.getComponent().getClassName());
        Activity create = lib.start(CreatePlaylist.class, started.intent);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(d).getView();
        assertEquals(create.getString(R.string.new_playlist), edit.getText().toString());
        edit.setText(name);
        d.getButton(button).performClick();
        idle();
        assertTrue(create.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(create).getResultCode(),
                shadowOf(create).getResultIntent());
        idle();
        return started;
    }

    @Test
    public void makeFillPlayAndDeleteAPlaylist() throws Exception {
        Activity songs = lib.start(TrackBrowserActivity.class);
        ListView lv = MusicListActivityTest.waitForList(songs);
        assertEquals(List.of("Alpha Song", "Beta Song", "Delta Song", "Gamma Song"), MusicListActivityTest.rows(lv));

        TrackBrowserActivityTest.contextItem(lv, 0, "Add to playlist", "New playlist");
        createPlaylist(songs, "Road Trip", DialogInterface.BUTTON_POSITIVE);
        long plid = playlistId("Road Trip");
        assertTrue(plid >= 0);
        assertArrayEquals(new int[] { 1 }, members(plid));

        TrackBrowserActivityTest.contextItem(lv, 1, "Add to playlist", "Road Trip");
        assertArrayEquals(new int[] { 1, 2 }, members(plid));

        // a song already in it: DupSongChooser asks, and yes adds it again
        TrackBrowserActivityTest.contextItem(lv, 0, "Add to playlist", "Road Trip");
        assertArrayEquals(new int[] { 1, 2 }, members(plid));
        Intent dup = shadowOf(songs).getNextStartedActivityForResult().intent;
        assertEquals(DupSongChooser.class.getName(), dup.getComponent().getClassName());
        Activity chooser = lib.start(DupSongChooser.class, dup);
        ListView dups = null;
        for (int i = 0; i < 200 && (dups == null || dups.getAdapter() == null || dups.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            idle();
            dups = (ListView) chooser.findViewById(android.R.id.list);
        }
        assertEquals("Alpha Song", String.valueOf(dups.getAdapter().getItem(0)));
        dups.setItemChecked(0, true);
        chooser.findViewById(R.id.rightButton).performClick();
        idle();
        assertArrayEquals(new int[] { 1, 2, 1 }, members(plid));

        // the playlists tab lists it; a click opens its songs, and a song click plays them
        AndroidUtil.setStringPref(null, "activeMusicTab", "PLAYLISTS");
        Activity tabs = lib.start(MusicListActivity.class);
        ListView pls = MusicListActivityTest.waitForList(tabs);
        assertEquals(List.of(tabs.getString(R.string.recentlyadded), "Road Trip"), MusicListActivityTest.rows(pls));
        Intent open = MusicListActivityTest.click(tabs, pls, 1);
        Activity list = lib.start(TrackBrowserActivity.class, open);
        ListView members = MusicListActivityTest.waitForList(list);
        assertEquals(List.of("Alpha Song", "Beta Song", "Alpha Song"), MusicListActivityTest.rows(members));
        MusicListActivityTest.click(list, members, 1);
        assertArrayEquals(new int[] { 1, 2, 1 }, MusicUtils.getService().getLocalQueue());
        assertEquals(2, MusicUtils.getService().getAudioId());

        // delete
        TrackBrowserActivityTest.contextItem(pls, 1, "Delete item");
        ShadowActivity.IntentForResult del = shadowOf(tabs).getNextStartedActivityForResult();
        Activity confirm = lib.start(DeleteItems.class, del.intent);
        confirm.findViewById(R.id.delete).performClick();
        for (int i = 0; i < 200 && !confirm.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertEquals(-1, playlistId("Road Trip"));
        shadowOf(tabs).receiveResult(del.intent, shadowOf(confirm).getResultCode(), null);
        pls = MusicListActivityTest.waitForList(tabs);
        for (int i = 0; i < 200 && MusicListActivityTest.rows(pls).size() != 1; i++) {
            Thread.sleep(10);
            pls = MusicListActivityTest.waitForList(tabs);
        }
        assertEquals(List.of(tabs.getString(R.string.recentlyadded)), MusicListActivityTest.rows(pls));
    }

    @Test
    public void anEmptyNameMakesNoPlaylist() throws Exception {
        Activity songs = lib.start(TrackBrowserActivity.class);
        ListView lv = MusicListActivityTest.waitForList(songs);
        TrackBrowserActivityTest.contextItem(lv, 0, "Add to playlist", "New playlist");
        createPlaylist(songs, "   ", DialogInterface.BUTTON_POSITIVE);
        android.database.Cursor c = lib.app.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
