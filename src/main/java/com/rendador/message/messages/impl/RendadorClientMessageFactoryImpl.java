package com.rendador.message.messages.impl;

import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.message.messages.ClientMessageFactory;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the manager's client messages (see ClientEvent for the kinds and their fields). The
 * library is read when an envelope is made, so a library id received later rides on the next
 * envelope.
 */
public class RendadorClientMessageFactoryImpl implements ClientMessageFactory {
    public static final long PROTOCOL_VERSION = 1L;

    private Library library;

    public RendadorClientMessageFactoryImpl(Library lib) {
        this.library = lib;
    }

    public ClientEvent newLibraryRequest() {
        return new ClientEvent(ClientEvent.NEW_LIBRARY);
    }

    public ClientEvent ping() {
        return new ClientEvent(ClientEvent.PING);
    }

    public ClientEvent playlistAdded(Playlist play) {
        return playlistEvent(ClientEvent.PLAYLIST_ADDED, play);
    }

    public ClientEvent playlistDeleted(Playlist play) {
        return playlistEvent(ClientEvent.PLAYLIST_DELETED, play);
    }

    private ClientEvent playlistEvent(String kind, Playlist play) {
        ClientEvent ev = new ClientEvent(kind);
        ev.setPlid(play.getId());
        ev.setName(play.getName());
        if (play.getPlaylistType() != null) {
            ev.setPlaylist_type(play.getPlaylistType().toString());
        }
        return ev;
    }

    public ClientEvent trackAdded(Track track, GlobalSong song) {
        ClientEvent ev = new ClientEvent(ClientEvent.TRACK_ADDED);
        ev.setLsid(track.getId());
        ev.setLocation(track.getLocation());
        if (song != null) {
            ev.setGsid(song.getGsid());
            MPXTags tags = new MPXTags();
            tags.setArtist(song.getArtist());
            tags.setAlbum(song.getAlbum());
            tags.setTitle(song.getTitle());
            tags.setGenre(song.getGenre());
            tags.setTrack_number(song.getTrackNumber());
            tags.setYear(song.getReleaseYear() > 0 ? Integer.toString(song.getReleaseYear()) : null);
            tags.setDuration(song.getDuration());
            ev.setMpx_info(tags);
        }
        return ev;
    }

    public ClientEvent trackDeleted(Track track) {
        ClientEvent ev = new ClientEvent(ClientEvent.TRACK_DELETED);
        ev.setLsid(track.getId());
        return ev;
    }

    public ClientEvent ratingAdded(RatingSong rating) {
        return ratingEvent(ClientEvent.RATING_ADDED, rating);
    }

    public ClientEvent ratingDeleted(RatingSong rating) {
        return ratingEvent(ClientEvent.RATING_DELETED, rating);
    }

    private ClientEvent ratingEvent(String kind, RatingSong rating) {
        ClientEvent ev = new ClientEvent(kind);
        ev.setPlid(rating.getPlid());
        GlobalSong gs = rating.getGlobalSong();
        ev.setGsid(gs != null ? gs.getGsid() : 0);
        if (rating.getRatingValue() != null) {
            ev.setRating(rating.getRatingValue().toString());
        }
        if (rating.getRatingSource() != null) {
            ev.setRating_source(rating.getRatingSource().toString());
        }
        ev.setTime(rating.getTimeRated());
        return ev;
    }

    public ClientEvent requestRecommendations(List<Long> plids) {
        ClientEvent ev = new ClientEvent(ClientEvent.REQUEST_RECOMMENDATIONS);
        ev.setPlids(new ArrayList<Long>(plids));
        return ev;
    }

    public ClientEvent requestFile(String name) {
        ClientEvent ev = new ClientEvent(ClientEvent.REQUEST_FILE);
        ev.setName(name);
        return ev;
    }

    public ClientEvent itemList(String kind, List<String> items) {
        ClientEvent ev = new ClientEvent(kind);
        ev.setItems(new ArrayList<String>(items));
        return ev;
    }

    public ClientEvent location(double latitude, double longitude, long time) {
        ClientEvent ev = new ClientEvent(ClientEvent.LOCATION);
        ev.setLatitude(latitude);
        ev.setLongitude(longitude);
        ev.setTime(time);
        return ev;
    }

    public ClientMessageEnvelope<List<ClientEvent>> createEnvelope(List<ClientEvent> events) {
        ClientMessageEnvelope<List<ClientEvent>> env = new ClientMessageEnvelope<List<ClientEvent>>(
                PROTOCOL_VERSION, new ArrayList<ClientEvent>(events));
        env.setLib_id(library != null ? library.getServerId() : "-1");
        StringBuilder type = new StringBuilder();
        for (ClientEvent ev : events) {
            if (type.length() > 0) {
                type.append(',');
            }
            type.append(ev.getKind());
        }
        env.setMsg_type(type.toString());
        return env;
    }
}
