/*
 * Part of the local server stand-in (see LocalServer): the state that requests build.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Libraries (the songs, playlists and ratings each client sent), the ids handed out, and what
 * other requests keep: app-server playlists, favourites, follows, short links, uploads, Rhapsody
 * accounts and playlists. Everything is kept in memory until the server is started again.
 */
final class State {
    /** What one library (one device) has told the server. */
    static final class Library {
        final String id;
        /** local track id -> gsid */
        final Map<Long, Long> gsids = new LinkedHashMap<>();
        /** gsid -> {artist, album, title, genre, location} */
        final Map<Long, JSONObject> songs = new LinkedHashMap<>();
        /** playlist id -> name */
        final Map<Long, String> playlists = new LinkedHashMap<>();
        /** playlist id -> (gsid -> rating value name) */
        final Map<Long, Map<Long, String>> ratings = new HashMap<>();
        /** server playlists (addPlaylist): {id, idkey, name, type, vendor, vendorItemId} */
        final List<JSONObject> serverPlaylists = new ArrayList<>();
        final Set<String> favoriteArtists = new LinkedHashSet<>();
        final Set<Integer> followees = new LinkedHashSet<>();
        final List<JSONObject> plays = new ArrayList<>();
        final Map<String, String> info = new HashMap<>();
        boolean share;
        int sessionCursor;

        Library(String id) {
            this.id = id;
        }

        /** The rating of a song over all playlists: the latest one sent. */
        String rating(long gsid) {
            String r = null;
            for (Map<Long, String> m : ratings.values()) {
                r = m.getOrDefault(gsid, r);
            }
            return r;
        }
    }

    static final AtomicLong ids = new AtomicLong();
    static final Map<String, Library> libraries = new LinkedHashMap<>();
    /** "artist|title" (lower case) -> gsid for songs the catalog does not have */
    static final Map<String, Long> songIds = new HashMap<>();
    static final Map<String, String> shortLinks = new LinkedHashMap<>();
    static final List<String> errorLogs = new ArrayList<>();
    static final List<byte[]> analytics = new ArrayList<>();
    /** Rhapsody: logon -> {password, guid, accountType, playlists: {playlistId -> [trackIds]}} */
    static final Map<String, JSONObject> rhapsodyUsers = new LinkedHashMap<>();
    static final Map<String, List<String>> rhapsodyPlaylists = new LinkedHashMap<>();
    static final Map<String, String> rhapsodyPlaylistNames = new LinkedHashMap<>();
    static final List<JSONObject> rhapsodyEvents = new ArrayList<>();
    static final Map<String, Integer> stationCursor = new HashMap<>();

    private State() {
    }

    static synchronized void reset() {
        ids.set(1000);
        libraries.clear();
        songIds.clear();
        shortLinks.clear();
        errorLogs.clear();
        analytics.clear();
        rhapsodyUsers.clear();
        rhapsodyPlaylists.clear();
        rhapsodyPlaylistNames.clear();
        rhapsodyEvents.clear();
        stationCursor.clear();
    }

    static long nextId() {
        return ids.incrementAndGet();
    }

    static synchronized Library newLibrary() {
        Library l = new Library(Long.toString(nextId()));
        libraries.put(l.id, l);
        return l;
    }

    /**
     * The library of a request; an id the server never gave (or none) gets a library of its own,
     * so calls made before the id is known still keep their state.
     */
    static synchronized Library library(String id) {
        if (id == null || id.isEmpty() || id.equals("-1") || id.startsWith("_")) {
            id = "anonymous";
        }
        return libraries.computeIfAbsent(id, Library::new);
    }

    /** The gsid of a song: the catalog's id when it holds the song, else one assigned once. */
    static synchronized long gsid(String artist, String title) {
        for (JSONObject t : LocalServer.list("tracks")) {
            if (t.optString("title").equalsIgnoreCase(title == null ? "" : title.trim())
                    && LocalServer.artistOf(t).optString("name").equalsIgnoreCase(artist == null ? "" : artist.trim())) {
                return t.optLong("id");
            }
        }
        String key = (artist + "|" + title).toLowerCase(Locale.US);
        return songIds.computeIfAbsent(key, k -> 100000 + nextId());
    }
}
