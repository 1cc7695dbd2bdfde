/*
 * Mutable holder for one AlbumCursor row. It starts as a single MediaStore track, and after
 * grouping it stands for a whole artist-album pair with its song count and various-artists flag.
 */
package com.rendador.data;

import android.graphics.drawable.Drawable;

public class AlbumRow {
    public long artistAlbumId;
    public long artistId;
    public long albumId;
    public String albumKey;
    public String artistKey;
    public String artist;
    public String album;
    public int numSongs;
    public String albumArt;
    public String location;
    public Drawable thumb;
    public int various;

    /**
     * The arguments put the artist key before the album key and the artist before the album,
     * unlike the field order.
     */
    public AlbumRow(long aid, long arid, long alid, String ak, String alk, String ar, String al,
            String loc, int ns, String anm, int v) {
        artistAlbumId = aid;
        artistId = arid;
        albumId = alid;
        artistKey = ak;
        albumKey = alk;
        artist = ar;
        album = al;
        location = loc;
        numSongs = ns;
        albumArt = anm;
        various = v;
    }
    
    /**
     * Drops the folder path and sort keys once grouping no longer needs them for this row.
     */
    public void clean() {
        location = null;
        albumKey = null;
        artistKey = null;
    }

    @Override
    public String toString() {
        // Includes the default identity string, so two rows with equal data still print
        // differently.
        return String.format("%s: artistAlbumId = %d, artistId = %d, albumId = %d, numSongs = %d, various = %d: %s | %s",
                super.toString(), artistAlbumId, artistId, albumId, numSongs, various, artist, album);
    }
}
