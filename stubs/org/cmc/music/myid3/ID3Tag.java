// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.myid3;

import org.cmc.music.myid3.id3v2.MyID3v2Frame;

import java.util.Map;
import java.util.Vector;

/**
 * One ID3 tag of a file: its bytes as stored in the file, its common values (artist, title...)
 * and, for ID3v2, its frames in file order (empty for ID3v1, which has no frames).
 */
public class ID3Tag {

    public final byte[] bytes;
    public final Map<String, String> values;
    public final Vector<MyID3v2Frame> frames;

    public ID3Tag(byte[] bytes, Map<String, String> values, Vector<MyID3v2Frame> frames) {
        this.bytes = bytes;
        this.values = values;
        this.frames = frames;
    }
}
