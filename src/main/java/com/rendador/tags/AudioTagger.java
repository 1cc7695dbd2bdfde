package com.rendador.tags;

import com.rendador.data.CoreMetaData;
import com.rendador.log.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.Locale;

/**
 * Reads and writes the editable tags (artist, album, title, genre, year, track number, comment)
 * of an audio file through jaudiotagger.
 */
public class AudioTagger
{
    private static final Logger log = Logger.getRootLogger();

    /** True when the file's extension is one jaudiotagger reads and writes. */
    public static boolean isSupported(String filename)
    {
        if (filename == null)
        {
            return false;
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < filename.lastIndexOf('/'))
        {
            return false;
        }
        String ext = filename.substring(dot + 1).toLowerCase(Locale.US);
        for (SupportedFileFormat f : SupportedFileFormat.values())
        {
            if (f.getFilesuffix().equals(ext))
            {
                return true;
            }
        }
        return false;
    }

    /** The file's tags; missing fields are empty (numbers 0). Null when the file can't be read. */
    public static CoreMetaData readTags(String filename)
    {
        try
        {
            AudioFile af = AudioFileIO.read(new File(filename));
            Tag tag = af.getTag();
            if (tag == null)
            {
                return new CoreMetaData("", "", "", "", 0, 0, "");
            }
            return new CoreMetaData(
                    get(tag, FieldKey.ARTIST),
                    get(tag, FieldKey.ALBUM),
                    get(tag, FieldKey.TITLE),
                    get(tag, FieldKey.GENRE),
                    toInt(get(tag, FieldKey.YEAR)),
                    toInt(get(tag, FieldKey.TRACK)),
                    get(tag, FieldKey.COMMENT));
        }
        catch (Exception e)
        {
            log.error("AudioTagger.readTags: " + filename, e);
            return null;
        }
    }

    /**
     * Writes the tags into the file, creating a tag if it has none. Empty strings and 0 numbers
     * remove the field. Returns false when the file is not supported; write errors are thrown.
     */
    public static boolean updateTags(String filename, CoreMetaData meta) throws Exception
    {
        if (!isSupported(filename) || meta == null)
        {
            return false;
        }
        AudioFile af = AudioFileIO.read(new File(filename));
        Tag tag = af.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.ARTIST, meta.getArtist());
        set(tag, FieldKey.ALBUM, meta.getAlbum());
        set(tag, FieldKey.TITLE, meta.getTitle());
        set(tag, FieldKey.GENRE, meta.getGenre());
        set(tag, FieldKey.COMMENT, meta.getComment());
        set(tag, FieldKey.YEAR, meta.getYear() > 0 ? Integer.toString(meta.getYear()) : null);
        set(tag, FieldKey.TRACK, meta.getTrackNum() > 0 ? Integer.toString(meta.getTrackNum()) : null);
        af.commit();
        return true;
    }

    private static String get(Tag tag, FieldKey key)
    {
        try
        {
            String s = tag.getFirst(key);
            return (s == null) ? "" : s.trim();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception
    {
        if (value == null || value.trim().length() == 0)
        {
            tag.deleteField(key);
        }
        else
        {
            tag.setField(key, value.trim());
        }
    }

    /** Leading digits of a field such as "2004-05-01" or "3/12"; 0 when there are none. */
    private static int toInt(String s)
    {
        int n = 0;
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i)) && i < 9)
        {
            n = n * 10 + (s.charAt(i) - '0');
            i++;
        }
        return n;
    }
}
