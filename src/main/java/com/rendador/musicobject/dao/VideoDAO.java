package com.rendador.musicobject.dao;

import com.rendador.musicobject.Video;
import com.rendador.musicobject.impl.VideoImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Device videos already reported to the server (table video).
 */
public class VideoDAO extends BaseDAO<Video> {

    protected Video fromRow(ResultSet rs) {
        return new VideoImpl(rs);
    }

    /**
     * Stores the video and sets its id.
     */
    public void insert(Video v) {
        v.setId(insertRow("INSERT INTO video (title, category, artist, album, date_taken, language, tags,"
                + " description, location, resolution, duration, date_added, date_modified, mime_type,"
                + " latitude, longitude, size) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                v.getTitle(), v.getCategory(), v.getArtist(), v.getAlbum(), v.getDateTaken(),
                v.getLanguage(), v.getTags(), v.getDescription(), v.getLocation(), v.getResolution(),
                v.getDuration(), v.getDateAdded(), v.getDateModified(), v.getMimeType(),
                v.getLatitude(), v.getLongitude(), v.getSize()));
    }

    public ArrayList<Video> readAll() {
        return query("SELECT * FROM video ORDER BY id");
    }

    public void delete(long id) {
        update("DELETE FROM video WHERE id = ?", id);
    }
}
