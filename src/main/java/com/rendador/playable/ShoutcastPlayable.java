/*
 * Wraps a Shoutcast radio station track as a streaming playable and derives artist and title from
 * the stream's metadata and the station. The constructor reads the station from the track source,
 * maps its MIME type to a media format and normalizes the first metadata. Each later call to
 * setMetaData normalizes the new metadata block, takes a fresh id from the shared static counter
 * and swaps in a new Track. The cached artist, title and raw album fields then feed art requests,
 * info lookups and share data.
 */
package com.rendador.playable;

import android.content.Context;

import com.rendador.data.CoreMetaData;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;
import com.rendador.radio.Station;
import com.rendador.streaming.StreamProxy;
import com.rendador.streaming.StreamProxyShoutcastImpl;
import com.rendador.ui.data.Track;

/**
 * A Playable for Shoutcast streams.
 */
public class ShoutcastPlayable extends RemoteAudioPlayable {
    private static final Logger log = Logger.getRootLogger();
    /**
     * Static counter shared by all instances: the constructor reuses its current value, while
     * setMetaData pre-increments it, so each metadata change gets a new id that isCurrentInfo
     * compares against.
     */
    private static long trackId = 1152921504606846976L;
    
    private static final String MIME_MP3 = "audio/mpeg";
    private static final String MIME_AAC = "audio/aacp";
    
    private static final String INFO_TAG = "STATION-";
    
    /**
     * Guards the cached artist, title and rawMeta fields and the track swap between setMetaData
     * and the art and info getters.
     */
    private Object lock = new Object();
    
    private final Station station;
    
    /**
     * Set to false only when the metadata had neither title nor artist; getShareData then returns
     * null.
     */
    private boolean hasMeta;
    
    private String artist;
    private String title;
    private String rawMeta;
    
    private final String infoSource;
    private final MediaFormat format;
    
    public ShoutcastPlayable(Track track) {
        super(track);
        // The cast requires the track source to be a Station; any other source throws
        // ClassCastException.
        this.station = (Station) track.getSource();
        
        this.infoSource = INFO_TAG + station.getId();
        this.format = checkFormat(station.getFormat());
        
        track.setGsid(trackId);

        fixMeta(track.getCore());
    }
    
    /**
     * Uses exact string comparison, so "audio/aacp" maps to AAC, while "audio/aac" or null gives
     * UNKNOWN and logs an error.
     */
    private MediaFormat checkFormat(String format) {
        MediaFormat ret;
        if (MIME_MP3.equals(format)) ret = MediaFormat.MP3;
        else if (MIME_AAC.equals(format)) ret = MediaFormat.AAC;
        else {
            ret = MediaFormat.UNKNOWN;
            log.error("ShoutcastPlayable.checkFormat: bad format: " + station);
        }
        return ret;
    }

    @Override
    protected StreamProxy getProxyInstance() {
        return new StreamProxyShoutcastImpl();
    }

    @Override
    public boolean hasAlbum() {
        return false;
    }

    @Override
    public boolean hasBeenPlayed() {
        return false;
    }

    @Override
    public MetaData setMetaData(MetaData meta) {
        synchronized (lock) {
            fixMeta(meta.getCore());
            // A new id for each metadata block makes isCurrentInfo treat info fetched for the
            // previous song as stale.
            meta.setGsid(++trackId);
            meta.setPathname(track.getLocation());
            // Copies the track, initializes the copy with the new metadata, then replaces the
            // field while still holding the lock.
            Track newTrack = new Track(track);
            newTrack.init(meta);
            track = newTrack;
            return meta;
        }
    }
    
    /**
     * Caches artist, title and album, then sets the album to the station name; a missing title is
     * filled from the artist, with artist cleared; with both missing, title becomes the station
     * name, album is cleared and hasMeta is false. Example: artist "X", title null gives title
     * "X", artist null, album = station name.
     */
    private void fixMeta(CoreMetaData meta) {
        hasMeta = true;
        
        artist = meta.getArtist();
        title = meta.getTitle();
        rawMeta = meta.getAlbum();
        
        final String stationName = station.getName();
        meta.setAlbum(stationName);
        
        if (title == null) {
            if (artist == null) {
                title = stationName;
                meta.setAlbum(null);
                hasMeta = false;
            } else {
                title = artist;
                artist = null;
                meta.setArtist(null);
            }
            meta.setTitle(title);
        }
        
    }

    @Override
    public AlbumArtHandler.ArtRequest getArtRequest() {
        AlbumArtHandler.ArtRequest request = null;
        synchronized (lock) {
            if (artist != null) request = new AlbumArtHandler.ArtRequest(trackId, artist, null, title, rawMeta, infoSource);
        }
        return request;
    }

    @Override
    public SongInfo requestInfo(InfoManager infoMgr) {
        synchronized (lock) {
            return infoMgr.get(trackId, artist, null, title, rawMeta, infoSource);
        }
    }

    @Override
    public boolean isCurrentInfo(SongInfo info) {
        // The id changes on every setMetaData, so info obtained for an earlier song returns false
        // here.
        return info != null && info.getInfoId() == trackId;
    }

    @Override
    public TrackType getTrackType() {
        return TrackType.STREAMING;
    }

    @Override
    public MediaFormat getMediaFormat() {
        return format;
    }

    @Override
    public ShareData getShareData(Context context) {
        return hasMeta ? MusicUtils.getShareData(artist, null, title, 0) : null;
    }

    @Override
    public String getArtistAlbum() {
        return station.getName();
    }

    public Station getStation() {
        return station;
    }
}
