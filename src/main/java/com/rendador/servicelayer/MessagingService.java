package com.rendador.servicelayer;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Track;

import java.util.List;

/**
 * The queue of messages to the servers.
 */
public interface MessagingService extends BaseService {
    public void setServerCommunicationThread(ServerCommunicationThread t);

    public void wakeup();

    public void batchStart(boolean recoPossible);

    public void batchFinish();

    public void queueNewLibraryRequest();

    public void playlistAdded(Playlist play);

    public void playlistDeleted(Playlist play);

    public void trackAdded(Track track, GlobalSong song);

    public void trackDeleted(Track track);

    public void ratingAdded(RatingSong rating);

    public void ratingDeleted(RatingSong rating);

    public void requestRecommendations(List<Long> plids);

    public void requestFile(String name);

    public void itemsChanged(String kind, List<String> items);

    /**
     * The next message to send; blocks or answers a ping when nothing is queued.
     */
    public OutboundMsgQ getNextQueuedMessage();
}
