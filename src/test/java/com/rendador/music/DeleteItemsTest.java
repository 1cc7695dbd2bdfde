package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * DeleteItems asked as the browsers ask it (the songs of an album or of an artist, a video,
 * a folder of the explorer) removes the media store rows, the files and the queue entries; cancel
 * and an empty request delete nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteItemsTest
{
    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private File music;

    private File file(String path) throws Exception
    {
        File f = new File(music, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        return f;
    }

    private void song(int id, String artist, int artistId, String album, int albumId, File f)
    {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", "Song " + id);
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("track", id);
        v.put("duration", 1000L);
        v.put("_data", f.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(SqlMediaProvider.class).create("media");
        // the system's extension table, which Robolectric starts empty
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        music = new File(app.getFilesDir(), "Music");
        song(1, "Artist A", 1, "Album A1", 11, file("A/A1/one.mp3"));
        song(2, "Artist A", 1, "Album A1", 11, file("A/A1/two.mp3"));
        song(3, "Artist A", 1, "Album A2", 12, file("A/A2/three.mp3"));
        song(4, "Artist B", 2, "Album B1", 21, file("B/four.mp3"));
        song(5, "Artist B", 2, "Album B1", 21, file("B/five.mp3"));
        file("B/cover.jpg");

        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
        MusicUtils.startService();
        idle();
        assertNotNull(MusicUtils.getService());
        MusicUtils.getService().setShuffleEnabled(false);
        MusicUtils.getService().openLocal(new int[] { 1, 2, 3, 4, 5 }, 0, (byte) 0);
        MusicUtils.getService().pause();
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        controller.destroy();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(Uri uri)
    {
        Cursor c = app.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Opens DeleteItems with the extras the browsers put in. */
    private ActivityController<DeleteItems> ask(int type, String desc, int[] items, String[] paths)
    {
        Intent i = new Intent(app, DeleteItems.class);
        i.putExtra(DeleteItems.INTENT_DESCRIPTION, desc);
        i.putExtra(DeleteItems.INTENT_TYPE, type);
        if (items != null)
        {
            i.putExtra(DeleteItems.INTENT_ITEMS, items);
        }
        if (paths != null)
        {
            i.putExtra(DeleteItems.INTENT_PATHS, paths);
        }
        return Robolectric.buildActivity(DeleteItems.class, i).setup();
    }

    @Test
    public void deletesAlbumsArtistsAndVideos() throws Exception
    {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // an album (AlbumBrowserFragment's delete): its two songs go from the store, the card and the queue
        int[] album = MusicUtils.getSongListForAlbum(app, new long[] { MusicUtils.genArtistAlbumId(1, 11) }, false);
        assertEquals(2, album.length);
        String desc = app.getString(R.string.delete_album_desc, "Album A1");
        DeleteItems d = ask(DeleteItems.DELETE_TRACKS, desc, album, null).get();
        assertEquals(app.getString(R.string.delete_tracks_title), d.getTitle().toString());
        assertEquals(String.format(app.getString(R.string.delete_confirm_prompt), desc),
                ((TextView) d.findViewById(R.id.prompt)).getText().toString());
        d.findViewById(R.id.delete).performClick();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertArrayEquals(album, shadowOf(d).getResultIntent().getIntArrayExtra(DeleteItems.INTENT_ITEMS));
        assertEquals(app.getResources().getQuantityString(R.plurals.NNNtracksdeleted, 2, 2),
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(audio));
        assertFalse(new File(music, "A/A1/one.mp3").exists());
        assertFalse(new File(music, "A/A1/two.mp3").exists());
        assertArrayEquals(new int[] { 3, 4, 5 }, MusicUtils.getService().getLocalQueue());

        // an artist (ArtistBrowserFragment's delete)
        int[] artist = MusicUtils.getSongListForArtist(app, new long[] { 2 });
        assertEquals(2, artist.length);
        ask(DeleteItems.DELETE_TRACKS, "Artist B", artist, null).get().findViewById(R.id.delete).performClick();
        assertEquals(1, rows(audio));
        assertFalse(new File(music, "B/four.mp3").exists());
        assertArrayEquals(new int[] { 3 }, MusicUtils.getService().getLocalQueue());

        // cancel deletes nothing
        DeleteItems c = ask(DeleteItems.DELETE_TRACKS, "Song 3", new int[] { 3 }, null).get();
        assertEquals(app.getString(R.string.delete_track_title), c.getTitle().toString());
        c.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertEquals(1, rows(audio));
        assertTrue(new File(music, "A/A2/three.mp3").exists());

        // a request without a list closes at once
        assertTrue(ask(DeleteItems.DELETE_TRACKS, "nothing", null, null).get().isFinishing());

        // a video (VideoBrowserFragment's delete)
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        File clip = file("clip.mp4");
        ContentValues v = new ContentValues();
        v.put("_id", 7);
        v.put("title", "Clip");
        v.put("_data", clip.getPath());
        app.getContentResolver().insert(video, v);
        ask(DeleteItems.DELETE_VIDEOS, "Clip", new int[] { 7 }, null).get().findViewById(R.id.delete).performClick();
        assertEquals(app.getResources().getQuantityString(R.plurals.NNNvideosdeleted, 1, 1),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(video));
        assertFalse(clip.exists());
        assertEquals(1, rows(audio));
    }

    @Test
    public void deletesAFolderWithWhatItHolds() throws Exception
    {
        // ExplorerFragment's delete of folder A: its songs in subfolders go too, B stays
        File dir = new File(music, "A");
        String desc = app.getString(R.string.delete_folder_desc, "A");
        ActivityController<DeleteItems> ctl = ask(DeleteItems.DELETE_FILES, desc, null, new String[] { dir.getPath() });
        DeleteItems d = ctl.get();
        assertEquals(app.getString(R.string.delete_file_title), d.getTitle().toString());
        d.findViewById(R.id.delete).performClick();
        for (int i = 0; i < 100 && !d.isFinishing(); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(d.isFinishing());
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertArrayEquals(new String[] { dir.getPath() },
                shadowOf(d).getResultIntent().getStringArrayExtra(DeleteItems.INTENT_PATHS));
        assertEquals(app.getResources().getQuantityString(R.plurals.NNNfilesdeleted, 3, 3),
                ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
        assertTrue(new File(music, "B/four.mp3").exists());
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
        c.close();
        assertArrayEquals(new int[] { 4, 5 }, MusicUtils.getService().getLocalQueue());
    }
}
