// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.myid3;

/**
 * The string terminator of an ID3v2 text encoding: one zero byte for ISO-8859-1 (0) and UTF-8 (3),
 * two zero bytes, on a character boundary, for the UTF-16 encodings (1 and 2).
 */
public final class UnicodeMetrics {

    private static final UnicodeMetrics SINGLE_BYTE = new UnicodeMetrics(1);
    private static final UnicodeMetrics DOUBLE_BYTE = new UnicodeMetrics(2);

    private final int width;

    private UnicodeMetrics(int width) {
        this.width = width;
    }

    /**
     * @throws IllegalArgumentException for an encoding other than 0 .. 3
     */
    public static UnicodeMetrics getInstance(int encoding) {
        switch (encoding) {
            case 0:
            case 3:
                return SINGLE_BYTE;
            case 1:
            case 2:
                return DOUBLE_BYTE;
            default:
                throw new IllegalArgumentException("Unknown ID3v2 text encoding: " + encoding);
        }
    }

    /**
     * Finds the end of the terminated string that starts at start.
     *
     * @return the index just past its terminator, where the next field begins; bytes.length when
     *         the string runs to the end without a terminator
     */
    public int findEndWithTerminator(byte[] bytes, int start) {
        for (int i = start; i + width <= bytes.length; i += width) {
            boolean zero = true;
            for (int k = 0; k < width; k++) {
                if (bytes[i + k] != 0) {
                    zero = false;
                    break;
                }
            }
            if (zero) {
                return i + width;
            }
        }
        return bytes.length;
    }
}
