// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.myid3.id3v2;

/**
 * One ID3v2 frame as stored: its id and its body bytes (for text frames the first body byte is
 * the text encoding, see MyID3v2Read.getCharacterEncodingName).
 */
public class MyID3v2Frame {

    public final String frameID;
    public final byte[] dataBytes;

    public MyID3v2Frame(String frameID, byte[] dataBytes) {
        this.frameID = frameID;
        this.dataBytes = dataBytes;
    }
}
