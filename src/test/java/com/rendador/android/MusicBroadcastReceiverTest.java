package com.rendador.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.rendador.music.SqlMediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Songs that other players announce (stock and HTC players by id, Meridian by its tags) are
 * recorded as plays through the manifest's RendaDorMusicBroadcastReceiver, which then starts
 * UsageStatService to send them; the app's own announcements are not recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBroadcastReceiverTest
{
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(SqlMediaProvider.class).create("media");
        String[][] songs = { { "Artist A", "Album A", "Song A" }, { "Artist B", "Album B", "Song B" } };
        for (int i = 0; i < songs.length; i++)
        {
            ContentValues v = new ContentValues();
            v.put("_id", 41 + i);
            v.put("artist", songs[i][0]);
            v.put("album", songs[i][1]);
            v.put("title", songs[i][2]);
            v.put("is_music", 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /** Sends the broadcast as another app would and waits for the receiver's thread. */
    private void announce(Intent i) throws Exception
    {
        int before = AndroidUtil.getStringPref(null, "playedSongs", "").length();
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
        for (int n = 0; n < 25 && AndroidUtil.getStringPref(null, "playedSongs", "").length() == before; n++)
        {
            Thread.sleep(20);
        }
    }

    /** The song ids of the recorded plays, taken off the list. */
    private static int[] plays()
    {
        String[] entries = AndroidUtil.takePlayedSongs();
        int[] ids = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            ids[i] = Integer.parseInt(entries[i].substring(0, entries[i].indexOf('@')));
        }
        return ids;
    }

    @Test
    public void recordsOtherPlayersPlays() throws Exception
    {
        Intent stock = new Intent("com.android.music.metachanged");
        stock.putExtra("id", 42L);
        announce(stock);
        Intent htc = new Intent("com.htc.music.metachanged");
        htc.putExtra("id", "41");
        announce(htc);
        Intent meridian = new Intent("org.iii.romulus.meridian.playstatechanged");
        meridian.putExtra("artist", "Artist B");
        meridian.putExtra("album", "Album B");
        meridian.putExtra("track", "Song B");
        announce(meridian);
        // Meridian says it again while the song goes on: one play
        announce(meridian);

        // each recorded play starts the service that sends them
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.rendador.android.SCROBBLE", started.getAction());
        assertEquals(UsageStatService.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new int[] { 42, 41, 42 }, plays());
    }

    @Test
    public void ignoresOwnAndUnknownSongs() throws Exception
    {
        // the app's own announcement
        Intent own = new Intent("com.android.music.metachanged");
        own.putExtra("id", 42L);
        own.putExtra("com.rendador.basic.mediaSource", true);
        announce(own);
        // no usable id
        Intent noId = new Intent("com.android.music.metachanged");
        noId.putExtra("id", "not a number");
        announce(noId);
        // tags of no song in the library
        Intent meridian = new Intent("org.iii.romulus.meridian.playstatechanged");
        meridian.putExtra("artist", "Artist A");
        meridian.putExtra("album", "Album B");
        meridian.putExtra("track", "Song A");
        announce(meridian);

        assertEquals(0, plays().length);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
