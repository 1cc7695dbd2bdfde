package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.rendador.android.FakeMediaProvider;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The old song chooser offers the library's songs for a playlist and adds the checked ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SongChooserTest {

    @Test
    public void addsTheCheckedSongToThePlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put("title", "Song " + (i + 1));
            v.put("artist", "Artist");
            v.put("album", "Album");
            v.put("is_music", 1);
            v.put("_data", "/sdcard/Music/song" + (i + 1) + ".mp3");
            Uri u = app.getContentResolver().insert(MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()), v);
            ids[i] = Long.parseLong(u.getLastPathSegment());
        }

        // the playlist holds the first song
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri(SdCardHandler.getVolume(), 5);
        ContentValues m = new ContentValues();
        m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[0]);
        m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        app.getContentResolver().insert(members, m);

        Intent intent = new Intent(app, SongChooser.class);
        intent.putExtra(SongChooser.PLAYLIST_ID, 5L);
        intent.putExtra(SongChooser.OPTION, 25);
        SongChooser chooser = Robolectric.buildActivity(SongChooser.class, intent).setup().get();
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 10000;
        while (chooser.findViewById(R.id.chooser).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the song already in the playlist is not offered
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Artist - Album - Song 2", list.getAdapter().getItem(0).toString());

        list.setItemChecked(0, true);
        chooser.findViewById(R.id.rightButton).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Cursor c = app.getContentResolver().query(members, new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(ids[1], c.getLong(0));
        c.close();
    }
}
