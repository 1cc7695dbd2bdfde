// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.common;

/**
 * An ID3v2 frame kind, by its four-letter (ID3v2.3/2.4) frame id.
 */
public final class ID3FrameType {

    /** Unsynchronised lyrics: encoding, language, description, text. */
    public static final ID3FrameType UNSYNCEDLYRICS = new ID3FrameType("USLT");

    public final String longID;

    private ID3FrameType(String longID) {
        this.longID = longID;
    }
}
