// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.util;

/**
 * Text helpers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** The items' strings with the separator between them; "" for no items. */
    public static String join(Object[] items, String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(items[i]);
        }
        return b.toString();
    }
}
