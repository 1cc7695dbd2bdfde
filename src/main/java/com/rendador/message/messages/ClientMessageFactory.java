package com.rendador.message.messages;

import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Track;

import java.util.List;

/**
 * Builds the messages the manager sends to the app server. Each change is one ClientEvent; one or
 * more events travel together in a ClientMessageEnvelope.
 */
public interface ClientMessageFactory {

    ClientEvent newLibraryRequest();

    ClientEvent ping();

    ClientEvent playlistAdded(Playlist play);

    ClientEvent playlistDeleted(Playlist play);

    ClientEvent trackAdded(Track track, GlobalSong song);

    ClientEvent trackDeleted(Track track);

    ClientEvent ratingAdded(RatingSong rating);

    ClientEvent ratingDeleted(RatingSong rating);

    ClientEvent requestRecommendations(List<Long> plids);

    ClientEvent requestFile(String name);

    ClientEvent itemList(String kind, List<String> items);

    ClientEvent location(double latitude, double longitude, long time);

    /**
     * Wraps the events into one envelope stamped with the library id and the environment.
     */
    ClientMessageEnvelope<List<ClientEvent>> createEnvelope(List<ClientEvent> events);
}
