package com.rendador.servicelayer;

import com.pelmevan.source.sourceobject.SourceTrack;
import com.rendador.musicobject.PlaylistTrack;
import com.rendador.musicobject.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Local tracks, their playlist entries and pending tag edits.
 */
public interface TrackService extends BaseService {
    public ArrayList<Track> getTracksForPlaylist(long plid);

    public ArrayList<Track> getTracksWithLocationForPlaylist(long plid);

    public Track locateBySourceId(String sourceId);

    public Track locateByAndroidSourceId(int tid);

    public ArrayList<Track> getAllTracks();

    public void reindexAndroidIds();

    public Track addSourceTrack(SourceTrack s);

    public void deleteTrack(Track t);

    public void addPlaylistTrack(long plid, Track track);

    public void deletePlaylistTrack(long plid, Track track);

    public Track findByGlobalSongId(long globalSongId);

    public ArrayList<PlaylistTrack> mapTrackLsidGsid(long lsid, long gsid);

    public void deleteAllTracksFromPlaylist(long plid);

    public PlaylistTrack findPlaylistTrack(long plid, long lsid);

    public List<Track> locateLocalSongByLCD_ArtistTitle(String art, String tit);

    public File getLocation(long lsid);

    public Track findByLsid(long lsid);

    public int tracksWithGsid();

    public void processTagModified(String fileLocation, String title, String album, String artist,
            String trackNumber, int releaseYear, String genre, float duration);

    public void resolveEditedTagTracks();

    public boolean haveTagsToProcess();
}
