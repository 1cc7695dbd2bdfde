package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tag fields of one song: artist, album, title, genre, duration, year, track number and
 * comment. Unknown numbers are 0 and unknown strings null.
 */
public class CoreMetaData implements Parcelable, Cloneable {

    private String artist;
    private String album;
    private String title;
    private String genre;
    private long duration;
    private int year;
    private int trackNum;
    private String comment;

    public CoreMetaData() {
    }

    public CoreMetaData(CoreMetaData other) {
        this(other.artist, other.album, other.title, other.genre, other.duration, other.year,
                other.trackNum, other.comment);
    }

    public CoreMetaData(String artist, String album, String title, String genre, long duration,
            int year, int trackNum, String comment) {
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.genre = genre;
        this.duration = duration;
        this.year = year;
        this.trackNum = trackNum;
        this.comment = comment;
    }

    /**
     * The tag editor's form: the duration is not a tag, so it stays 0.
     */
    public CoreMetaData(String artist, String album, String title, String genre, int year,
            int trackNum, String comment) {
        this(artist, album, title, genre, 0L, year, trackNum, comment);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected CoreMetaData(Parcel in) {
        artist = in.readString();
        album = in.readString();
        title = in.readString();
        genre = in.readString();
        duration = in.readLong();
        year = in.readInt();
        trackNum = in.readInt();
        comment = in.readString();
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGenre() {
        return genre;
    }

    public long getDuration() {
        return duration;
    }

    /** Used by MetaData, whose duration lives here. */
    void setDuration(long duration) {
        this.duration = duration;
    }

    public int getYear() {
        return year;
    }

    public int getTrackNum() {
        return trackNum;
    }

    public String getComment() {
        return comment;
    }

    /**
     * All fields are strings or numbers, so the field copy is a full copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "artist = " + artist + ", album = " + album + ", title = " + title + ", genre = "
                + genre + ", duration = " + duration + ", year = " + year + ", track = " + trackNum;
    }

    public static final Parcelable.Creator<CoreMetaData> CREATOR = new Parcelable.Creator<CoreMetaData>() {
        public CoreMetaData createFromParcel(Parcel in) {
            return new CoreMetaData(in);
        }

        public CoreMetaData[] newArray(int size) {
            return new CoreMetaData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(artist);
        out.writeString(album);
        out.writeString(title);
        out.writeString(genre);
        out.writeLong(duration);
        out.writeInt(year);
        out.writeInt(trackNum);
        out.writeString(comment);
    }
}
