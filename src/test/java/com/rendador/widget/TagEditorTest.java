package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.music.SqlMediaProvider;
import com.rendador.tags.AudioTagger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The tag editor opened for a song (as the playback screen opens it) shows the file's tags,
 * writes the edited ones into the file, and the manager and the media store learn the change; a
 * song whose file can't be found or edited gets a prompt and nothing is written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TagEditorTest.MediaScanner.class)
public class TagEditorTest
{
    /**
     * The media scanner Robolectric lacks: it reads the file's tags into its media store row and
     * answers with the row's uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner
    {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback)
        {
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            for (String path : paths)
            {
                Uri uri = null;
                try
                {
                    Tag tag = AudioFileIO.read(new File(path)).getTag();
                    ContentValues v = new ContentValues();
                    v.put("title", tag.getFirst(FieldKey.TITLE));
                    v.put("artist", tag.getFirst(FieldKey.ARTIST));
                    v.put("album", tag.getFirst(FieldKey.ALBUM));
                    context.getContentResolver().update(table, v, "_data=?", new String[] { path });
                    Cursor c = context.getContentResolver().query(table, new String[] { "_id" }, "_data=?",
                            new String[] { path }, null);
                    if (c.moveToFirst())
                    {
                        uri = ContentUris.withAppendedId(table, c.getLong(0));
                    }
                    c.close();
                }
                catch (Exception e)
                {
                    // not audio: no row
                }
                if (callback != null)
                {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    private Application app;
    private File song;
    private ServiceController<MediaPlaybackService> playback;
    private ServiceController<RendaDorAndroidService> manager;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(SqlMediaProvider.class).create("media");
        song = new File(app.getFilesDir(), "tone_a.mp3");
        InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/tone_a.mp3");
        FileOutputStream out = new FileOutputStream(song);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        CoreMetaData tags = AudioTagger.readTags(song.getPath());
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("title", tags.getTitle());
        v.put("artist", tags.getArtist());
        v.put("album", tags.getAlbum());
        v.put("artist_id", 1);
        v.put("album_id", 1);
        v.put("duration", 1000L);
        v.put("track", 1);
        v.put("date_added", 1000L);
        v.put("_data", song.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

        // the playback service and the manager, which the screen binds
        Intent p = new Intent(app, MediaPlaybackService.class);
        playback = Robolectric.buildService(MediaPlaybackService.class, p).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(p,
                new ComponentName(app, MediaPlaybackService.class), playback.get().onBind(p));
        Intent m = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, m).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(m,
                new ComponentName(app, RendaDorAndroidService.class), manager.get().onBind(m));
    }

    @After
    public void tearDown()
    {
        MusicUtils.unbindService();
        playback.destroy();
        manager.destroy();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception
    {
        for (int i = 0; i < 250 && !cond.call(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.call());
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s)
    {
        ((TextView) a.findViewById(id)).setText(s);
    }

    @Test
    public void writesTheTagsAndTheManagerLearnsThem() throws Exception
    {
        Intent intent = new Intent(app, TagEditor.class);
        intent.putExtra("id", 1);
        ActivityController<TagEditor> ctl = Robolectric.buildActivity(TagEditor.class, intent).setup();
        final TagEditor editor = ctl.get();
        assertEquals("tone_a.mp3", text(editor, R.id.file_name));
        // the file's tags come in from a worker thread
        final CoreMetaData before = AudioTagger.readTags(song.getPath());
        waitFor(() -> editor.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        assertEquals(before.getTitle(), text(editor, R.id.title));
        assertEquals(before.getArtist(), text(editor, R.id.artist));

        type(editor, R.id.artist, "New Artist");
        type(editor, R.id.title, "New Title");
        type(editor, R.id.album, "New Album");
        type(editor, R.id.genre, "Jazz");
        type(editor, R.id.year, "1999");
        type(editor, R.id.track, "7");
        editor.findViewById(R.id.rightButton).performClick();
        waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the file holds the new tags
        CoreMetaData after = AudioTagger.readTags(song.getPath());
        assertEquals("New Artist", after.getArtist());
        assertEquals("New Title", after.getTitle());
        assertEquals("New Album", after.getAlbum());
        assertEquals("Jazz", after.getGenre());
        assertEquals(1999, after.getYear());
        assertEquals(7, after.getTrackNum());
        // the manager keeps the change to pass on, and the media store has it after the rescan
        String changes = AndroidUtil.getStringPref(null, "tracksTagsChanged", "");
        assertTrue(changes, changes.contains("New Title") && changes.contains("New Artist"));
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "title" }, "_id=1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("New Title", c.getString(0));
        c.close();
    }

    @Test
    public void aSongWithoutAnEditableFileGetsAPrompt() throws Exception
    {
        // no such song: its file can't be found
        Intent missing = new Intent(app, TagEditor.class);
        missing.putExtra("id", 99);
        TagEditor editor = Robolectric.buildActivity(TagEditor.class, missing).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.tags_bad_file), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

        // a file that is not audio the tagger knows
        File text = new File(app.getFilesDir(), "notes.txt");
        new FileOutputStream(text).close();
        Intent unsupported = new Intent(app, TagEditor.class);
        unsupported.putExtra("fname", text.getPath());
        Robolectric.buildActivity(TagEditor.class, unsupported).setup();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tags_unsupported), shadowOf(prompt).getMessage().toString());

        // nothing to edit at all: it just closes
        assertTrue(Robolectric.buildActivity(TagEditor.class, new Intent(app, TagEditor.class)).setup().get().isFinishing());
    }
}
