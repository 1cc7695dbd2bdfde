package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the player knows about the song it is on: the tag fields (kept in a CoreMetaData), the
 * library ids, the global song id, the file or stream path, and flags for the art and tags. The
 * service hands it to its listeners over IMusicListener, so it travels in a Parcel.
 */
public class MetaData implements Parcelable {

    private CoreMetaData core;
    private long artistId;
    private long artistAlbumId;
    private long trackId;
    private long gsid;
    private String pathname;
    private String artworkUrl;
    private boolean valid;
    private boolean defaultArt;
    private boolean streaming;
    private boolean missingTags;
    private boolean remote;

    /**
     * An empty entry: no tags, every id -1. Streams fill in artist and title as they arrive.
     */
    public MetaData() {
        this(null, null, null, -1, -1L, -1, -1L, 0L, 0, 0, null, false, true, false, false, false);
    }

    /**
     * @param valid the entry describes a song
     * @param defaultArt the song has no art of its own, so the default art is shown
     * @param missingTags the file lacks artist or album tags, so it may be identified
     */
    public MetaData(String artist, String album, String title, long artistId, long artistAlbumId,
            long trackId, long gsid, long duration, int year, int tracknum, String pathname,
            boolean valid, boolean defaultArt, boolean missingTags) {
        this(artist, album, title, artistId, artistAlbumId, trackId, gsid, duration, year, tracknum,
                pathname, valid, defaultArt, false, missingTags, false);
    }

    /**
     * @param artistId the library artist id, -1 if unknown
     * @param artistAlbumId the library album id, -1 if unknown
     * @param trackId the library track id, -1 if the song is not in the library
     * @param gsid the global song id, -1 if unknown
     * @param duration in ms
     * @param valid the entry describes a song
     * @param defaultArt the song has no art of its own, so the default art is shown
     * @param streaming the song plays from a network stream
     * @param missingTags the file lacks artist or album tags, so it may be identified
     * @param remote the song comes from a server rather than the device
     */
    public MetaData(String artist, String album, String title, long artistId, long artistAlbumId,
            long trackId, long gsid, long duration, int year, int tracknum, String pathname,
            boolean valid, boolean defaultArt, boolean streaming, boolean missingTags,
            boolean remote) {
        core = new CoreMetaData(artist, album, title, null, duration, year, tracknum, null);
        this.artistId = artistId;
        this.artistAlbumId = artistAlbumId;
        this.trackId = trackId;
        this.gsid = gsid;
        this.pathname = pathname;
        this.valid = valid;
        this.defaultArt = defaultArt;
        this.streaming = streaming;
        this.missingTags = missingTags;
        this.remote = remote;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private MetaData(Parcel in) {
        core = CoreMetaData.CREATOR.createFromParcel(in);
        artistId = in.readLong();
        artistAlbumId = in.readLong();
        trackId = in.readLong();
        gsid = in.readLong();
        pathname = in.readString();
        artworkUrl = in.readString();
        int flags = in.readInt();
        valid = (flags & 1) != 0;
        defaultArt = (flags & 2) != 0;
        streaming = (flags & 4) != 0;
        missingTags = (flags & 8) != 0;
        remote = (flags & 16) != 0;
    }

    public CoreMetaData getCore() {
        return core;
    }

    public String getArtist() {
        return core.getArtist();
    }

    public void setArtist(String artist) {
        core.setArtist(artist);
    }

    public String getAlbum() {
        return core.getAlbum();
    }

    public void setAlbum(String album) {
        core.setAlbum(album);
    }

    public String getTitle() {
        return core.getTitle();
    }

    public void setTitle(String title) {
        core.setTitle(title);
    }

    /** In ms. */
    public long getDuration() {
        return core.getDuration();
    }

    public void setDuration(long duration) {
        core.setDuration(duration);
    }

    public int getTracknum() {
        return core.getTrackNum();
    }

    public long getArtistAlbumId() {
        return artistAlbumId;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getGsid() {
        return gsid;
    }

    public void setGsid(long gsid) {
        this.gsid = gsid;
    }

    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    /** The art of a stream, when the sender of the entry knew one; null otherwise. */
    public String getArtworkUrl() {
        return artworkUrl;
    }

    public boolean isDefaultArt() {
        return defaultArt;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isMissingTags() {
        return missingTags;
    }

    @Override
    public String toString() {
        return core + ", artistId = " + artistId + ", artistAlbumId = " + artistAlbumId
                + ", trackId = " + trackId + ", gsid = " + gsid + ", path = " + pathname;
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        core.writeToParcel(out, flags);
        out.writeLong(artistId);
        out.writeLong(artistAlbumId);
        out.writeLong(trackId);
        out.writeLong(gsid);
        out.writeString(pathname);
        out.writeString(artworkUrl);
        out.writeInt((valid ? 1 : 0) | (defaultArt ? 2 : 0) | (streaming ? 4 : 0)
                | (missingTags ? 8 : 0) | (remote ? 16 : 0));
    }
}
