// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.myid3.id3v2;

/**
 * ID3v2 reading helpers.
 */
public final class MyID3v2Read {

    private MyID3v2Read() {
    }

    /**
     * The Java charset name of an ID3v2 text encoding byte: 0 ISO-8859-1, 1 UTF-16 with byte order
     * mark, 2 UTF-16 big endian, 3 UTF-8.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static String getCharacterEncodingName(int encoding) {
        switch (encoding) {
            case 0:
                return "ISO-8859-1";
            case 1:
                return "UTF-16";
            case 2:
                return "UTF-16BE";
            case 3:
                return "UTF-8";
            default:
                throw new IllegalArgumentException("Unknown ID3v2 text encoding: " + encoding);
        }
    }
}
