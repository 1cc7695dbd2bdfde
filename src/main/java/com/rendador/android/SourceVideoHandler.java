package com.rendador.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;

import com.rendador.log.Logger;
import com.rendador.musicobject.SourceVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the videos on the device (the MediaStore video table of the volume in use) for the video
 * service, which reports them to the server.
 */
public class SourceVideoHandler {

    private static final Logger log = Logger.getRootLogger();

    private static final String[] COLS = {
        VideoColumns.TITLE, VideoColumns.CATEGORY, VideoColumns.ARTIST, VideoColumns.ALBUM,
        VideoColumns.DATE_TAKEN, VideoColumns.LANGUAGE, VideoColumns.TAGS, VideoColumns.DESCRIPTION,
        VideoColumns.DATA, VideoColumns.RESOLUTION, VideoColumns.DURATION, VideoColumns.DATE_ADDED,
        VideoColumns.DATE_MODIFIED, VideoColumns.MIME_TYPE, VideoColumns.LATITUDE,
        VideoColumns.LONGITUDE, VideoColumns.SIZE,
    };

    private final Context context;

    public SourceVideoHandler(Context context) {
        this.context = context;
    }

    /**
     * The videos, or null when the media store cannot be read.
     */
    public List<SourceVideo> getVideos() {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                MediaStore.Video.Media.getContentUri(SdCardHandler.getVolume()), COLS, null, null, null);
            if (c == null) {
                return null;
            }
            ArrayList<SourceVideo> out = new ArrayList<SourceVideo>(c.getCount());
            while (c.moveToNext()) {
                out.add(new Row(c));
            }
            return out;
        } catch (Exception e) {
            log.error("SourceVideoHandler.getVideos:", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** One video as read. */
    private static class Row implements SourceVideo {
        private final String title, category, artist, album, language, tags, description, location,
            resolution, mimeType;
        private final long dateTaken, dateAdded, dateModified;
        private final int duration, size;
        private final float latitude, longitude;

        Row(Cursor c) {
            title = c.getString(0);
            category = c.getString(1);
            artist = c.getString(2);
            album = c.getString(3);
            dateTaken = c.getLong(4);
            language = c.getString(5);
            tags = c.getString(6);
            description = c.getString(7);
            location = c.getString(8);
            resolution = c.getString(9);
            duration = c.getInt(10);
            dateAdded = c.getLong(11);
            dateModified = c.getLong(12);
            mimeType = c.getString(13);
            latitude = c.getFloat(14);
            longitude = c.getFloat(15);
            size = c.getInt(16);
        }

        public String getTitle() { return title; }
        public String getCategory() { return category; }
        public String getArtist() { return artist; }
        public String getAlbum() { return album; }
        public long getDateTaken() { return dateTaken; }
        public String getLanguage() { return language; }
        public String getTags() { return tags; }
        public String getDescription() { return description; }
        public String getLocation() { return location; }
        public String getResolution() { return resolution; }
        public int getDuration() { return duration; }
        public long getDateAdded() { return dateAdded; }
        public long getDateModified() { return dateModified; }
        public String getMimeType() { return mimeType; }
        public float getLatitude() { return latitude; }
        public float getLongitude() { return longitude; }
        public int getSize() { return size; }
    }
}
