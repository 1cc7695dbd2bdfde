// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.myid3;

import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.AbstractID3v2FrameBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the ID3 tags of a file: an ID3v2 tag at its start and an ID3v1 tag in its last 128 bytes.
 */
public class MyID3 {

    private static final int V1_SIZE = 128;
    private static final int V2_HEADER_SIZE = 10;
    /** The common values put in ID3Tag.values, under their lower-case names. */
    private static final FieldKey[] VALUE_KEYS = {
        FieldKey.ARTIST, FieldKey.TITLE, FieldKey.ALBUM, FieldKey.YEAR, FieldKey.GENRE, FieldKey.COMMENT,
        FieldKey.TRACK
    };

    /**
     * @return the tags found, either of them null when absent; null when the file has neither
     * @throws IOException when the file can't be read or a tag in it is broken
     */
    public MusicMetadataSet read(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            ID3Tag v2 = readV2(raf, file.getPath());
            ID3Tag v1 = readV1(raf, file.getPath());
            return v1 == null && v2 == null ? null : new MusicMetadataSet(v1, v2);
        } catch (TagException e) {
            throw new IOException("Bad ID3 tag in " + file, e);
        } finally {
            raf.close();
        }
    }

    private static ID3Tag readV2(RandomAccessFile raf, String name) throws IOException, TagException {
        if (raf.length() < V2_HEADER_SIZE) {
            return null;
        }
        byte[] header = new byte[V2_HEADER_SIZE];
        raf.seek(0);
        raf.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        // The body size is "syncsafe": four bytes of seven bits each. A footer (v2.4) adds 10 bytes.
        int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7)
                | (header[9] & 0x7f);
        int total = V2_HEADER_SIZE + size + ((header[5] & 0x10) != 0 ? V2_HEADER_SIZE : 0);
        if (total > raf.length()) {
            throw new IOException("ID3v2 tag runs past the end of " + name);
        }
        byte[] bytes = new byte[total];
        raf.seek(0);
        raf.readFully(bytes);

        AbstractID3v2Tag tag;
        switch (header[3]) {
            case 2:
                tag = new ID3v22Tag(ByteBuffer.wrap(bytes), name);
                break;
            case 3:
                tag = new ID3v23Tag(ByteBuffer.wrap(bytes), name);
                break;
            case 4:
                tag = new ID3v24Tag(ByteBuffer.wrap(bytes), name);
                break;
            default:
                throw new IOException("Unknown ID3v2 version 2." + header[3] + " in " + name);
        }
        Vector<MyID3v2Frame> frames = new Vector<MyID3v2Frame>();
        for (Iterator<TagField> it = tag.getFields(); it.hasNext();) {
            TagField field = it.next();
            if (field instanceof AbstractID3v2Frame) {
                AbstractID3v2Frame frame = (AbstractID3v2Frame) field;
                AbstractTagFrameBody body = frame.getBody();
                if (body instanceof AbstractID3v2FrameBody) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ((AbstractID3v2FrameBody) body).write(out);
                    frames.add(new MyID3v2Frame(frame.getIdentifier(), out.toByteArray()));
                }
            }
        }
        return new ID3Tag(bytes, valuesOf(tag), frames);
    }

    private static ID3Tag readV1(RandomAccessFile raf, String name) throws IOException, TagException {
        long length = raf.length();
        if (length < V1_SIZE) {
            return null;
        }
        byte[] bytes = new byte[V1_SIZE];
        raf.seek(length - V1_SIZE);
        raf.readFully(bytes);
        if (bytes[0] != 'T' || bytes[1] != 'A' || bytes[2] != 'G') {
            return null;
        }
        // ID3v1.1 keeps the track number in the last byte of the comment, after a zero byte.
        boolean v11 = bytes[125] == 0 && bytes[126] != 0;
        ID3v1Tag tag = v11 ? new ID3v11Tag(raf, name) : new ID3v1Tag(raf, name);
        return new ID3Tag(bytes, valuesOf(tag), new Vector<MyID3v2Frame>());
    }

    private static Map<String, String> valuesOf(Tag tag) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (FieldKey key : VALUE_KEYS) {
            try {
                String value = tag.getFirst(key);
                if (value != null && value.length() > 0) {
                    values.put(key.name().toLowerCase(java.util.Locale.ENGLISH), value);
                }
            } catch (RuntimeException e) {
                // this tag kind has no such field (e.g. a track number in ID3v1.0)
            }
        }
        return values;
    }
}
