/*
 * Part of the local server stand-in (see LocalServer): the new-style (JSON) calls of util.Server
 * on QueryURL.
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playlists, stations and sessions, featured and recommended items, artists, videos, user
 * libraries, song info, favourites, identities, play data and the splash file. Stations and
 * sessions are built from the seed (artist, song, station) and the ratings the library sent.
 */
final class Queries {
    /** gsid -> plays reported with addPlayData */
    private static final Map<Long, Integer> plays = new HashMap<>();

    private Queries() {
    }

    static int plays(long gsid) {
        return plays.getOrDefault(gsid, 0);
    }

    /** The answer to a QueryURL method, or null when it is not one of these. */
    static JSONObject answer(State.Library lib, String method, Map<String, String> p) {
        switch (method) {
        case "addPlaylist": {
            long id = State.nextId();
            lib.serverPlaylists.add(LocalServer.obj("id", id, "idkey", p.getOrDefault("idkey", ""), "name",
                    p.getOrDefault("name", ""), "type", p.getOrDefault("type", "USER"), "vendor", p.get("vendor"),
                    "vendorItemId", p.getOrDefault("idkey", "")));
            return LocalServer.obj("id", id);
        }
        case "getPlaylists": {
            Set<String> types = new LinkedHashSet<>(List.of(p.getOrDefault("types", "").split(",")));
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject pl : lib.serverPlaylists) {
                if ((types.contains(pl.optString("type")) || types.equals(Set.of("")))
                        && (p.get("vendor") == null || p.get("vendor").equals(pl.optString("vendor")))) {
                    l.add(pl);
                }
            }
            return LocalServer.paged("playlists", l, p, x -> x);
        }
        case "createStation": {
            JSONObject s = station(lib, p.getOrDefault("type", ""), p.getOrDefault("ids", ""), "RESTART");
            // a Rhapsody station (artist or song radio) holds Rhapsody tracks
            JSONArray tracks = s.optJSONArray("tracks");
            for (int i = 0; "RHAPSODY".equals(p.get("vendor")) && i < tracks.length(); i++) {
                RhapsodyServer.stationTrack(tracks.optJSONObject(i));
            }
            return s;
        }
        case "rateSessionPlaylist": {
            JSONArray ratings = parseArray(p.get("ratings"));
            boolean dislike = false;
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject r = ratings.optJSONObject(i);
                String v = r.optString("rating");
                lib.ratings.computeIfAbsent(-1L, k -> new HashMap<>()).put(r.optLong("trackID"), v);
                dislike |= v.equals("DISLIKE") || v.equals("NOT_HERE");
            }
            return station(lib, p.getOrDefault("type", ""), p.getOrDefault("idkey", ""), dislike ? "RESTART" : "CONTINUE");
        }
        case "createSessionPlaylist":
            return session(lib, p.getOrDefault("type", ""), p.getOrDefault("ids", ""));
        case "addPlayData":
            for (String id : p.getOrDefault("trackIds", "").split(",")) {
                long g = AppServer.parseLong(id);
                plays.merge(g, 1, Integer::sum);
                lib.plays.add(LocalServer.obj("gsid", g, "sourceType", p.get("sourceType"), "sourceId", p.get("sourceId"),
                        "started", p.get("started")));
            }
            return LocalServer.obj("result", 1);
        case "getFeaturedItems":
        case "getRecommendedItems":
            return LocalServer.paged("items", items(lib, method.equals("getFeaturedItems")), p, x -> x);
        case "getArtists": {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : LocalServer.list("artists")) {
                if (LocalServer.matches(p.get("search"), a.optString("name"))) {
                    l.add(a);
                }
            }
            return LocalServer.paged("artists", l, p, LocalServer::artistJson);
        }
        case "getFavoriteArtists": {
            List<JSONObject> l = new ArrayList<>();
            for (String id : lib.favoriteArtists) {
                JSONObject a = LocalServer.find("artists", "id", id);
                if (a != null) {
                    l.add(a);
                }
            }
            return LocalServer.paged("artists", l, Map.of(), LocalServer::artistJson);
        }
        case "setFavoriteArtists":
            lib.favoriteArtists.clear();
            for (String id : p.getOrDefault("artistIDs", "").split("[,\\s]+")) {
                if (!id.isEmpty()) {
                    lib.favoriteArtists.add(id);
                }
            }
            return LocalServer.obj("result", 1);
        case "setShareLibrary":
            lib.share = Boolean.parseBoolean(p.get("share"));
            return LocalServer.obj("result", 1);
        case "addIdentity":
            if (p.getOrDefault("site", "").isEmpty() || p.getOrDefault("siteUserID", "").isEmpty()) {
                return LocalServer.obj("error", "site and siteUserID needed");
            }
            lib.info.put("identity." + p.get("site"), p.get("siteUserID"));
            return LocalServer.obj("result", 1);
        case "getVideos": {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject v : LocalServer.list("videos")) {
                JSONObject a = LocalServer.find("artists", "id", v.optLong("artist"));
                if (LocalServer.matches(p.get("search"), v.optString("title"), a.optString("name"))) {
                    l.add(v);
                }
            }
            return LocalServer.paged("videos", l, p, Queries::videoJson);
        }
        case "getSongInfo":
            return songInfo(p);
        case "getSplashContent": {
            List<JSONObject> l = items(lib, true);
            JSONObject first = l.isEmpty() ? null : l.get(0);
            return first == null ? LocalServer.obj() : LocalServer.obj("time", (int) (State.ids.get() % 100000),
                    "url", LocalServer.base() + "/img/ad.png", "link", LocalServer.base() + "/share/t" + first.optLong("id"));
        }
        default:
            return null;
        }
    }

    static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s == null ? "[]" : s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A station from its seed ids ("art.&lt;artist&gt;", "tra.&lt;gsid&gt;", "ps.&lt;radio&gt;" or bare
     * numbers): the seed's songs first, then songs of the same genres; songs the library rated
     * negatively are left out, liked ones move up.
     */
    static JSONObject station(State.Library lib, String type, String ids, String result) {
        Set<String> artists = new LinkedHashSet<>();
        Set<String> genres = new LinkedHashSet<>();
        Set<Long> songs = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            long n = AppServer.parseLong(id);
            JSONObject t = LocalServer.track(n);
            JSONObject a = LocalServer.find("artists", "id", n);
            JSONObject r = LocalServer.find("radio", "id", n);
            if (t != null && (type.startsWith("SONG") || a == null)) {
                songs.add(n);
                artists.add(LocalServer.artistOf(t).optString("name"));
                genres.add(t.optString("genre"));
            } else if (a != null) {
                artists.add(a.optString("name"));
                genres.add(a.optString("genre"));
            } else if (r != null) {
                songs.addAll(LocalServer.ids(r.optJSONArray("tracks")));
                genres.add(r.optString("genre"));
            }
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : LocalServer.list("tracks")) {
            String rating = lib.rating(t.optLong("id"));
            boolean seed = songs.contains(t.optLong("id")) || artists.contains(LocalServer.artistOf(t).optString("name"));
            if (!"DISLIKE".equals(rating) && !"NOT_HERE".equals(rating) && (seed || genres.contains(t.optString("genre")))) {
                int score = (seed ? 4 : 1) + ("LOVE".equals(rating) ? 2 : "LIKE".equals(rating) ? 1 : 0);
                l.add(LocalServer.obj("t", t, "s", score));
            }
        }
        l.sort(Comparator.comparing((JSONObject o) -> -o.optInt("s")));
        JSONArray tracks = new JSONArray();
        for (JSONObject o : l) {
            tracks.put(LocalServer.trackJson(o.optJSONObject("t")));
        }
        return LocalServer.obj("tracks", tracks, "result", result);
    }

    /** Session playlists: by artist ids, by song ids, recommended for the library, or videos. */
    static JSONObject session(State.Library lib, String type, String ids) {
        switch (type.toLowerCase(Locale.US)) {
        case "artist":
            return LocalServer.obj("tracks", station(lib, "ARTIST_STATION", ids, "CONTINUE").optJSONArray("tracks"));
        case "recommended": {
            JSONArray a = new JSONArray();
            for (com.rendador.message.messageobject.impl.TrackRecommendation r : ManagerServer.recommend(lib, -1)) {
                JSONObject t = LocalServer.track(r.getAsid());
                if (t != null) {
                    a.put(LocalServer.trackJson(t));
                }
            }
            return LocalServer.obj("tracks", a);
        }
        case "feature":
        case "documentary":
        case "short":
        case "tv_series":
        case "video":
        case "book":
        case "game": {
            JSONArray a = new JSONArray();
            for (String id : ids.split(",")) {
                JSONObject v = LocalServer.find("videos", "id", id);
                long n = AppServer.parseLong(id);
                JSONObject t = v == null ? LocalServer.track(n) : null;
                for (JSONObject x : LocalServer.list("videos")) {
                    if (x == v || (id.isEmpty() && type.equalsIgnoreCase("video")) || (t != null && x.optLong("artist") == LocalServer.artistOf(t).optLong("id"))) {
                        a.put(videoJson(x));
                    }
                }
            }
            return LocalServer.obj("videos", a);
        }
        default: {
            JSONArray a = new JSONArray();
            for (String id : ids.split(",")) {
                JSONObject t = LocalServer.track(AppServer.parseLong(id));
                if (t != null) {
                    a.put(LocalServer.trackJson(t));
                }
            }
            return LocalServer.obj("tracks", a);
        }
        }
    }

    /** A video in the Track shape (Video reads it as a Track): title, artist, duration, play URL. */
    static JSONObject videoJson(JSONObject v) {
        JSONObject a = LocalServer.find("artists", "id", v.optLong("artist"));
        return LocalServer.obj("id", Math.abs((long) v.optString("id").hashCode()), "vendorTrackId", v.optString("id"),
                "title", v.optString("title"), "artist", a.optString("name"), "duration", v.optInt("duration"),
                "playURL", LocalServer.base() + "/youtube/watch?v=" + v.optString("id"), "genre", a.optString("genre"),
                "images", LocalServer.images("album", v.optString("id")));
    }

    /**
     * Items for the home screen's "Featured stations" / "Recommended stations": radio items (the app
     * plays the other item types from its own media store, by local ids). Featured: every station,
     * most popular first. Recommended: stations of the library's genres, ranked by the library's
     * genres and ratings.
     */
    static List<JSONObject> items(State.Library lib, boolean featured) {
        Map<String, Integer> genres = new HashMap<>();
        for (Map.Entry<Long, JSONObject> e : lib.songs.entrySet()) {
            String r = lib.rating(e.getKey());
            int w = "LOVE".equals(r) ? 3 : "LIKE".equals(r) ? 2 : "DISLIKE".equals(r) ? -2 : 1;
            genres.merge(e.getValue().optString("genre").toLowerCase(Locale.US), w, Integer::sum);
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : LocalServer.list("radio")) {
            int s = featured ? r.optInt("popularity") : genres.getOrDefault(r.optString("genre").toLowerCase(Locale.US), 0);
            if (featured || s > 0) {
                l.add(LocalServer.obj("type", "RADIO", "id", r.optLong("id"), "name", r.optString("name"), "imageId", 0,
                        "path", "", "station", Radio.stationJson(r), "s", s));
            }
        }
        l.sort(Comparator.comparing((JSONObject o) -> -o.optInt("s")));
        for (JSONObject o : l) {
            o.remove("s");
        }
        return l;
    }

    private static int albumPlays(JSONObject al) {
        int n = 0;
        for (JSONObject t : LocalServer.list("tracks")) {
            n += t.optLong("album") == al.optLong("id") ? plays(t.optLong("id")) : 0;
        }
        return n;
    }

    /**
     * SongInfo of a catalog song, found by gsid or by artist and title: the track, its artist and
     * album ids, bio, lyrics and search links. An unknown song gives an object SongInfo reads as
     * "no info".
     */
    static JSONObject songInfo(Map<String, String> p) {
        JSONObject t = LocalServer.track(AppServer.parseLong(p.getOrDefault("id", "")));
        if (t == null) {
            for (JSONObject x : LocalServer.list("tracks")) {
                if (x.optString("title").equalsIgnoreCase(p.getOrDefault("title", "").trim())
                        && LocalServer.artistOf(x).optString("name").equalsIgnoreCase(p.getOrDefault("artist", "").trim())) {
                    t = x;
                }
            }
        }
        if (t == null) {
            return LocalServer.obj("id", p.get("id"));
        }
        JSONObject a = LocalServer.artistOf(t);
        JSONObject j = LocalServer.trackJson(t);
        JSONArray info = new JSONArray();
        info.put(LocalServer.obj("tag", "bio", "name", "Biography", "content", a.optString("bio")));
        if (!t.optString("lyrics").isEmpty()) {
            info.put(LocalServer.obj("tag", "lyrics", "name", "Lyrics", "content", t.optString("lyrics")));
        }
        String q = (a.optString("name") + " " + t.optString("title")).replace(' ', '+');
        info.put(LocalServer.obj("tag", "wikipedia", "name", "Wikipedia", "URL", LocalServer.base() + "/share?p=ar%3D"
                + a.optString("name").replace(" ", "%20"), "inplace", false));
        info.put(LocalServer.obj("tag", "google", "name", "Web", "URL", LocalServer.base() + "/share?p=ti%3D" + q));
        return LocalServer.with(j, "albumID", t.optLong("album"), "artistID", a.optLong("id"), "info", info,
                "artistImages", LocalServer.images("artist", a.optLong("id")));
    }
}
