/*
 * Plain holder for one download entry. The Track constructor takes the id from getGsid, the
 * download URL from getBuyURL and the preview URL from getLocation.
 */
package com.rendador.data;

import com.rendador.ui.data.Track;

public class DownloadRow {
    public long id;

    public String artist;

    public String album;

    public String title;

    public String downloadURL;

    public String previewURL;

    /**
     * Fills every field directly from the arguments, without any checks.
     */
    public DownloadRow(long id, String artist, String album, String title,
            String downloadURL, String previewURL) {
        this.id = id;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.downloadURL = downloadURL;
        this.previewURL = previewURL;
    }

    public DownloadRow(Track track) {
        id = track.getGsid();
        artist = track.getArtist();
        album = track.getAlbum();
        title = track.getTitle();
        downloadURL = track.getBuyURL();
        previewURL = track.getLocation();
    }
}
