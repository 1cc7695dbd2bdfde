package com.rendador.servicelayer.impl;

import com.pelmevan.source.dao.SourceManager;
import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.pelmevan.source.sourceobject.SourceTrack;
import com.rendador.servicelayer.SourceService;

import java.util.List;

/**
 * The service face of the music source: hands each call to the SourceManager. playTrack and
 * playURL return an id for the play they started (0 when nothing was found to play);
 * stopPlaying stops the player if that play is still the current one.
 */
public class SourceServiceImpl extends BaseServiceImpl implements SourceService {
    private final SourceManager srcManager;
    private long playId = 0;

    public SourceServiceImpl(SourceManager srcManager) {
        this.srcManager = srcManager;
    }

    public List<SourcePlaylist> getPlayLists() {
        return srcManager.getSourcePlaylistManager().getPlaylists();
    }

    public List<SourceTrack> getTracks() {
        return srcManager.getSourceLibraryManager().getSourceTrackManager().getTracks();
    }

    public boolean reSync() {
        return srcManager.reSync();
    }

    public boolean shouldSavePlaylists() {
        return srcManager.shouldSavePlaylists();
    }

    public void clearNonRetainedResources() {
        srcManager.clearNonRetainedResources();
    }

    public void shutdown() {
        srcManager.shutDown();
    }

    public synchronized long playTrack(String srcId) {
        SourceTrack t = srcManager.getSourceLibraryManager().getSourceTrackManager()
                .findByTrackDbId(srcId);
        if (t == null) {
            return 0;
        }
        srcManager.getPlayer().playTrack(t);
        return ++playId;
    }

    public synchronized long playURL(String url) {
        srcManager.getPlayer().playURL(url);
        return ++playId;
    }

    public synchronized void stopPlaying(long id) {
        if (id == playId) {
            srcManager.getPlayer().stop();
        }
    }

    public void updateItunesFileLocation(String location) {
        srcManager.updateItunesFileName(location);
    }

    public void addTrackToPlaylist(String plSourceId, String trackSourceId) {
        SourcePlaylist pl = srcManager.getSourcePlaylistManager().findbyId(plSourceId);
        SourceTrack t = srcManager.getSourceLibraryManager().getSourceTrackManager()
                .findByTrackDbId(trackSourceId);
        if (pl != null && t != null) {
            pl.addTrack(t);
        }
    }
}
