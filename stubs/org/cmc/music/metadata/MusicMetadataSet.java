// Stand-in for MyID3 (org.cmc.music.*), which no registry serves. Only what the callers use
// (info.LyricsFragment, music.MusicUtils, music.MediaInfoActivity, radio.Station); the tags are
// read by jaudiotagger (net.jthink:jaudiotagger).
package org.cmc.music.metadata;

import org.cmc.music.myid3.ID3Tag;

/**
 * The ID3 tags found in one file; each is null when the file has no such tag.
 */
public class MusicMetadataSet {

    public final ID3Tag id3v1Raw;
    public final ID3Tag id3v2Raw;

    public MusicMetadataSet(ID3Tag id3v1Raw, ID3Tag id3v2Raw) {
        this.id3v1Raw = id3v1Raw;
        this.id3v2Raw = id3v2Raw;
    }
}
