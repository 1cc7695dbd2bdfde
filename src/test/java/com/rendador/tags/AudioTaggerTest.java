package com.rendador.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendador.data.CoreMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * AudioTagger reads the tags lame wrote into the test tone and writes edited tags back into the
 * file; unsupported and unreadable files are told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTaggerTest
{
    private static File copy(String name) throws Exception
    {
        InputStream in = AudioTaggerTest.class.getResourceAsStream("/com/rendador/decoder/" + name);
        File f = File.createTempFile("tagged", ".mp3");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return f;
    }

    @Test
    public void readsAndWritesBackTags() throws Exception
    {
        File f = copy("tone_a.mp3");
        CoreMetaData tags = AudioTagger.readTags(f.getPath());
        assertEquals("Test Artist", tags.getArtist());
        assertEquals("Test Album", tags.getAlbum());
        assertEquals("Tone A", tags.getTitle());
        assertEquals(2001, tags.getYear());
        assertEquals(1, tags.getTrackNum());

        CoreMetaData edited = new CoreMetaData("New Artist", "New Album", "New Title", "Jazz", 1999, 7, "a note");
        assertTrue(AudioTagger.updateTags(f.getPath(), edited));

        CoreMetaData back = AudioTagger.readTags(f.getPath());
        assertEquals("New Artist", back.getArtist());
        assertEquals("New Album", back.getAlbum());
        assertEquals("New Title", back.getTitle());
        assertEquals("Jazz", back.getGenre());
        assertEquals(1999, back.getYear());
        assertEquals(7, back.getTrackNum());
        assertEquals("a note", back.getComment());
    }

    @Test
    public void refusesUnsupportedAndUnreadableFiles() throws Exception
    {
        assertTrue(AudioTagger.isSupported("/sdcard/Music/a.MP3"));
        assertTrue(AudioTagger.isSupported("/sdcard/Music/b.ogg"));
        assertFalse(AudioTagger.isSupported("/sdcard/Music/notes.txt"));
        assertFalse(AudioTagger.isSupported("/sdcard/Music.d/noext"));

        File text = File.createTempFile("broken", ".txt");
        text.deleteOnExit();
        assertFalse(AudioTagger.updateTags(text.getPath(), new CoreMetaData("a", "b", "c", "d", 1, 1, "e")));
        assertNull(AudioTagger.readTags(new File(text.getParent(), "missing.mp3").getPath()));
    }
}
