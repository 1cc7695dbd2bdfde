package com.rendador.servicelayer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rendador.Jobs;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.derby.DatabaseManager;
import com.rendador.music.DeleteItems;
import com.rendador.music.MusicUtils;
import com.rendador.widget.TagEditor;
import com.rendador.widget.TagEditorTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * The manager's next resolution pass passes on what the user changed while it runs: a song's tags
 * edited in the tag editor go to the server, which maps the song to the song of its new tags; a
 * playlist deleted in the app leaves the manager's database and is kept for a restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagEditorTest.MediaScanner.class)
public class ResolutionServiceImplTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void tagEditsAndDeletedPlaylistsArePassedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.start("updates-test");
        Jobs.addSong(1, "First Light", "The Sine Waves", "Oscillations", "tone_a.mp3");
        Jobs.addSong(2, "Major Scale", "The Sine Waves", "Oscillations", "tone_b.mp3");
        long plid = MusicUtils.createPlaylist("Road Trip", new int[] { 1, 2 }, false, false);
        // (with no playlist left the manager would take the source as unreadable, not as deleted)
        MusicUtils.createPlaylist("Quiet", new int[] { 1 }, false, false);
        Jobs.services();
        Jobs.waitForGsid(2, 102);
        Callable<Boolean> mirrored = () -> managerPlaylists().contains("Road Trip");
        assertTrue(Jobs.offMain(mirrored));
        assertTrue(server.LocalServer.libraries().toString().contains("Road Trip"));

        // the user retags song 2 as a song of another artist
        Intent edit = new Intent(app, TagEditor.class).putExtra("id", 2);
        TagEditor editor = Robolectric.buildActivity(TagEditor.class, edit).setup().get();
        Jobs.waitFor(() -> editor.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        ((TextView) editor.findViewById(R.id.artist)).setText("Harmonic Minor");
        ((TextView) editor.findViewById(R.id.title)).setText("Tremolo Blue");
        editor.findViewById(R.id.rightButton).performClick();
        Jobs.waitFor(editor::isFinishing);

        // and deletes the playlist
        Intent del = new Intent(app, DeleteItems.class).putExtra(DeleteItems.INTENT_DESCRIPTION, "Road Trip")
                .putExtra(DeleteItems.INTENT_ITEMS, new int[] { (int) plid })
                .putExtra(DeleteItems.INTENT_TYPE, DeleteItems.DELETE_PLAYLISTS);
        DeleteItems confirm = Robolectric.buildActivity(DeleteItems.class, del).setup().get();
        confirm.findViewById(R.id.delete).performClick();
        Jobs.waitFor(confirm::isFinishing);

        // the manager's next pass (every 15 s) tells the server the new tags and the deletion
        String atServer = "";
        for (int i = 0; i < 300 && !(atServer.contains("Tremolo Blue") && !atServer.contains("Road Trip")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            atServer = server.LocalServer.libraries().toString();
        }
        JSONObject song = null;
        for (Iterator<String> it = server.LocalServer.libraries().keys(); it.hasNext();) {
            JSONObject tracks = server.LocalServer.libraries().getJSONObject(it.next()).getJSONObject("tracks");
            song = tracks.has("2") ? tracks.getJSONObject("2") : song;
        }
        assertEquals("Harmonic Minor", song.getString("artist"));
        assertEquals("Tremolo Blue", song.getString("title"));
        assertFalse(atServer, atServer.contains("Road Trip"));
        assertFalse(Jobs.offMain(mirrored));
        assertTrue(Arrays.asList(AndroidUtil.getDeletedPlaylistHandler().getNames()).contains("Road Trip"));
    }

    private static String managerPlaylists() throws Exception {
        StringBuilder names = new StringBuilder();
        synchronized (DatabaseManager.class) {
            ResultSet rs = DatabaseManager.executeQueryNoParams(DatabaseManager.getConnection(),
                    "SELECT name FROM playlist WHERE deleted = 0");
            while (rs.next()) {
                names.append(rs.getString(1)).append('\n');
            }
            rs.close();
        }
        return names.toString();
    }
}
