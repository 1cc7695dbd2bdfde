package com.rendador.servicelayer;

import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.pelmevan.source.sourceobject.SourceTrack;

import java.util.List;

/**
 * The device library as the source manager sees it.
 */
public interface SourceService extends BaseService {
    public List<SourcePlaylist> getPlayLists();

    public List<SourceTrack> getTracks();

    public boolean reSync();

    public boolean shouldSavePlaylists();

    public void clearNonRetainedResources();

    public void shutdown();

    public long playTrack(String srcId);

    public long playURL(String url);

    public void stopPlaying(long id);

    public void updateItunesFileLocation(String location);

    public void addTrackToPlaylist(String plSourceId, String trackSourceId);
}
