package com.rendador.servicelayer;

import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.Library;

import java.util.Map;

/**
 * The library, its counters and the server parameters.
 */
public interface LibraryService extends BaseService {
    public Library getLibrary();

    public void updateLibraryId(String serverId);

    public void updateResolvedSongCount(int newSongCount);

    public void updateLibraryStatus(EnumLibraryStatus status);

    public int getGsidReceivedCount();

    public EnumLibraryStatus getLibraryStatus();

    public int getPlaylistWithMoreThanThreeSongCount();

    public int getTotalSongCount();

    public int getResolvedSongCount();

    public int getUserPlaylistCount();

    public void setGsidReceivedCount(int c);

    public void setLibraryStatus(EnumLibraryStatus status);

    public void setPlaylistWithMoreThanThreeSongCount(int c);

    public void setTotalSongCount(int c);

    public void setResolvedSongCount(int c);

    public void setUserPlaylistCount(int c);

    public Map<String, String> getServerParameters();

    public String getServerParameterString(String name);

    public void setServerParameters(Map<String, String> merges);

    public void registerUpdateListener(ServerParameterUpdateListener l);

    public void removeUpdateListener(ServerParameterUpdateListener l);

    public void parametersUpdated();

    public long getServerParameterLong(String key);

    public long getLocationDelay();
}
