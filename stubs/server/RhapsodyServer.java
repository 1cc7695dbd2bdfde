/*
 * Part of the local server stand-in (see LocalServer): Rhapsody's JSON "direct" API (account,
 * search, metadata, playback, library, history, images, metering), reached over http with the
 * base URLs of rhapsody.net.RhapsodyUrlManager pointed at /rhapsody/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ids: artists "Art.&lt;n&gt;", albums "Alb.&lt;n&gt;", tracks "Tra.&lt;n&gt;" of the data set; stations
 * and genres as the data set names them. Accounts are made with createMemberAccount (any logon
 * and password; the first call makes a RHAPSODY_RADIO account), or are the data set's
 * rhapsodyMembers (a subscriber among them), and are checked on every call that sends a password.
 * A member has one playback session at a time: a new one ends the earlier ones. Errors are
 * {exception, message, localizedMessage}.
 */
final class RhapsodyServer implements HttpHandler {
    private static final String EX = "com.real.common.kani.exception.";
    /** playback session id -> logon */
    private final Map<String, String> sessions = new java.util.HashMap<>();
    /** streams handed to members' sessions: {userId (guid), trackId, time} */
    private final List<JSONObject> plays = new ArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/rhapsody/".length());
        String call = path.substring(path.lastIndexOf('/') + 1).replace(".js", "");
        Map<String, String> p = LocalServer.params(ex);
        try {
            if (path.startsWith("notification/")) {
                metering(ex, call);
            } else if (path.startsWith("imageserver/")) {
                LocalServer.file(ex, "img/" + (path.contains("artist") ? "artist" : path.contains("station")
                        || path.contains("genre") ? "station" : "album") + ".png");
            } else if (path.startsWith("libraryserver/users/")) {
                history(ex, path.split("/")[2], p);
            } else {
                Object out;
                synchronized (State.class) {
                    out = answer(call, p, ex);
                }
                LocalServer.json(ex, out);
            }
        } catch (RhapsodyError e) {
            LocalServer.json(ex, LocalServer.obj("exception", EX + e.kind, "message", EX + e.kind, "localizedMessage",
                    e.getMessage()));
        } catch (RuntimeException e) {
            LocalServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static final class RhapsodyError extends Exception {
        final String kind;

        RhapsodyError(String kind, String message) {
            super(message);
            this.kind = kind;
        }
    }

    private Object answer(String call, Map<String, String> p, HttpExchange ex) throws RhapsodyError {
        switch (call) {
        case "createMemberAccount": {
            String logon = p.getOrDefault("logon", "");
            if (logon.isEmpty() || p.getOrDefault("password", "").length() < 4) {
                throw new RhapsodyError("InvalidParameterException", "A logon and a password of 4 or more characters are needed");
            }
            if (member(logon) != null) {
                throw new RhapsodyError("UserNameAlreadyTakenException", "This logon is taken");
            }
            String guid = "G" + State.nextId();
            State.rhapsodyUsers.put(logon, LocalServer.obj("logon", logon, "password", p.get("password"), "guid", guid,
                    "accountType", "RHAPSODY_RADIO", "zip", "94103", "token", "T" + State.nextId()));
            // the new account's properties, which the app takes as its account data
            return accountProperties(user(p), p);
        }
        case "getLogonFromToken":
            List<JSONObject> all = new ArrayList<>(State.rhapsodyUsers.values());
            all.addAll(LocalServer.list("rhapsodyMembers"));
            for (JSONObject u : all) {
                if (u.optString("token").equals(p.get("token"))) {
                    return LocalServer.obj("logon", u.optString("logon"), "password", u.optString("password"));
                }
            }
            throw new RhapsodyError("InvalidTokenException", "Unknown token");
        case "getAccountProperties":
            return accountProperties(user(p), p);
        case "startPlaybackSession": {
            String id = "S" + State.nextId();
            String logon = user(p).optString("logon");
            sessions.values().removeIf(logon::equals);
            sessions.put(id, logon);
            return LocalServer.obj("value", id);
        }
        case "getTrackPlaybackInfos":
        case "getTrackPlaybackInfo": {
            if (!sessions.containsKey(p.getOrDefault("playbackSessionId", ""))) {
                throw new RhapsodyError("InvalidPlaybackSessionException", "No playback session");
            }
            JSONObject t = LocalServer.track(AppServer.parseLong(p.getOrDefault("trackId", "")));
            if (t == null) {
                throw new RhapsodyError("NoSuchTrackException", "Unknown track " + p.get("trackId"));
            }
            // a stream handed to a member's session is a play of the member's history
            JSONObject member = member(String.valueOf(sessions.get(p.get("playbackSessionId"))));
            plays.add(LocalServer.obj("userId", member == null ? "" : member.optString("guid"), "trackId",
                    "Tra." + t.optLong("id"), "time", System.currentTimeMillis()));
            JSONArray infos = new JSONArray();
            String[][] formats = { { "AAC PLUS", "64" }, { "AAC", "192" }, { "MP3 64", "128" } };
            for (String[] f : formats) {
                if (call.endsWith("Infos") || (f[0].equals(p.get("format")) && f[1].equals(p.get("bitrate")))) {
                    infos.put(LocalServer.obj("trackPlaybackFormat", LocalServer.obj("format", f[0], "bitRate",
                            Integer.parseInt(f[1])), "trackMetadata", track(t), "mediaUrl", LocalServer.mediaUrl(t)));
                }
            }
            return call.endsWith("Infos") ? infos : infos.optJSONObject(0);
        }
        case "getNextTrack": {
            user(p);
            JSONObject s = LocalServer.find("rhapsodyStations", "stationId", p.getOrDefault("stationId", ""));
            List<Long> ids = s != null ? LocalServer.ids(s.optJSONArray("tracks")) : artistOrSongStation(p.get("stationId"));
            if (ids.isEmpty()) {
                throw new RhapsodyError("NoSuchStationException", "Unknown station " + p.get("stationId"));
            }
            int n = State.stationCursor.merge(p.get("logon") + "/" + p.get("stationId"), 1, Integer::sum) - 1;
            return track(LocalServer.track(ids.get(n % ids.size())));
        }
        case "fastFind":
        case "fastFindArtists":
        case "fastFindAlbums":
        case "fastFindTracks":
            return search(call, p);
        case "getGenre": {
            JSONObject g = LocalServer.find("rhapsodyGenres", "genreId", p.getOrDefault("genreId", ""));
            if (g == null) {
                throw new RhapsodyError("NoSuchGenreException", "Unknown genre " + p.get("genreId"));
            }
            return genre(g);
        }
        case "getTopRadioStations":
        case "getTopRadioStationsForGenre":
        case "getProgrammedStationsForGenre": {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject s : LocalServer.list("rhapsodyStations")) {
                boolean ok = !call.endsWith("ForGenre") || s.optString("genreId").equals(p.get("genreId"));
                ok &= !call.startsWith("getProgrammed") || s.optBoolean("programmed");
                if (ok) {
                    l.add(s);
                }
            }
            l.sort((a, b) -> plays(b) - plays(a));
            return range("stations", l, p, s -> LocalServer.obj("stationId", s.optString("stationId"), "name",
                    s.optString("name"), "description", s.optString("description"), "tagline", s.optString("description")));
        }
        case "getTracksForPlaylist":
        case "getAllTracksForPlaylist": {
            List<Long> ids = playlistTracks(p.getOrDefault("playlistId", ""));
            return range("tracks", ids, call.startsWith("getAll") ? Map.of() : p, g -> track(LocalServer.track(g)));
        }
        case "getTopTracksForArtist":
            return range("tracks", artistOrSongStation("art." + p.getOrDefault("artistId", "")), p,
                    g -> track(LocalServer.track(g)));
        case "getTracks": {
            JSONArray a = new JSONArray();
            for (String id : LocalServer.all(ex, "trackIds")) {
                JSONObject t = LocalServer.track(AppServer.parseLong(id));
                if (t != null) {
                    a.put(track(t));
                }
            }
            return a;
        }
        case "getArtist":
        case "getAffiliatedArtists": {
            JSONObject a = LocalServer.find("artists", "id", AppServer.parseLong(p.getOrDefault("artistId", "")));
            if (a == null) {
                throw new RhapsodyError("NoSuchArtistException", "Unknown artist " + p.get("artistId"));
            }
            if (call.equals("getArtist")) {
                return artist(a);
            }
            // the others grouped by when they started out: within a year of this artist (contemporaries),
            // before (influences) or after it (followers); the data set names no side projects
            JSONArray contemporaries = new JSONArray();
            JSONArray influences = new JSONArray();
            JSONArray followers = new JSONArray();
            for (JSONObject o : LocalServer.list("artists")) {
                if (o != a) {
                    int d = firstYear(o) - firstYear(a);
                    (Math.abs(d) <= 1 ? contemporaries : d < 0 ? influences : followers).put(artist(o));
                }
            }
            return LocalServer.obj("contemporaryArtists", contemporaries, "influencingArtists", influences,
                    "followingArtists", followers, "relatedProjects", new JSONArray());
        }
        case "getPlaylist": {
            String id = p.getOrDefault("playlistId", "");
            if (!State.rhapsodyPlaylists.containsKey(id) && LocalServer.find("rhapsodyStations", "stationId", id) == null) {
                throw new RhapsodyError("NoSuchPlaylistException", "Unknown playlist " + id);
            }
            JSONObject s = LocalServer.find("rhapsodyStations", "stationId", id);
            return LocalServer.obj("playlistId", id, "name", s != null ? s.optString("name") : State.rhapsodyPlaylistNames.get(id));
        }
        case "getPlaylistsInLibrary":
        case "getAllPlaylistsInLibrary": {
            JSONObject u = user(p);
            List<String> mine = new ArrayList<>();
            for (String id : State.rhapsodyPlaylists.keySet()) {
                if (id.startsWith("mp." + u.optString("guid") + ".")) {
                    mine.add(id);
                }
            }
            Map<String, String> range = call.startsWith("getAll") ? Map.of() : Map.of("start", p.getOrDefault("start", "0"),
                    "end", p.getOrDefault("end", "100"));
            return range("playlists", mine, range, id -> LocalServer.obj("playlistId", id, "name", State.rhapsodyPlaylistNames.get(id)));
        }
        case "createMemberPlaylistFromTracks": {
            JSONObject u = user(p);
            String id = "mp." + u.optString("guid") + "." + State.nextId();
            State.rhapsodyPlaylistNames.put(id, p.getOrDefault("newPlaylistName", "Playlist"));
            State.rhapsodyPlaylists.put(id, new ArrayList<>(List.of(p.getOrDefault("trackIds", "").split(","))));
            return LocalServer.obj("ids", new JSONArray().put(id));
        }
        case "addTrackToMemberPlaylist":
        case "updateMemberPlaylist": {
            user(p);
            List<String> l = State.rhapsodyPlaylists.get(p.getOrDefault("playlistId", ""));
            if (l == null) {
                throw new RhapsodyError("NoSuchPlaylistException", "Unknown playlist " + p.get("playlistId"));
            }
            if (call.startsWith("add")) {
                l.add(p.get("trackId"));
            } else {
                l.clear();
                l.addAll(LocalServer.all(ex, "trackIds"));
            }
            return LocalServer.obj("value", true);
        }
        default:
            throw new RhapsodyError("UnsupportedMethodException", "Unknown call " + call);
        }
    }

    private static JSONObject member(String logon) {
        JSONObject u = State.rhapsodyUsers.get(logon);
        return u != null ? u : LocalServer.find("rhapsodyMembers", "logon", logon);
    }

    private static JSONObject accountProperties(JSONObject u, Map<String, String> p) {
        return LocalServer.obj("accountType", u.optString("accountType"), "cobrand", p.getOrDefault("cobrandId", "40134"),
                "guid", u.optString("guid"), "isSuspended", false, "zip", u.optString("zip"), "logon", u.optString("logon"));
    }

    /** The account a call names by logon and password: one made here or a member of the data set. */
    private static JSONObject user(Map<String, String> p) throws RhapsodyError {
        JSONObject u = member(p.getOrDefault("logon", ""));
        if (u == null || !u.optString("password").equals(p.get("password"))) {
            throw new RhapsodyError("SecurityFailureException", "Wrong logon or password");
        }
        return u;
    }

    /** A station seeded by "art.Art.n" (the artist's songs) or "tra.Tra.n" (that song, then its artist's). */
    private static List<Long> artistOrSongStation(String id) {
        List<Long> l = new ArrayList<>();
        String s = id == null ? "" : id.toLowerCase();
        long n = AppServer.parseLong(s);
        if (s.startsWith("tra.") && LocalServer.track(n) != null) {
            l.add(n);
            n = LocalServer.artistOf(LocalServer.track(n)).optLong("id");
        } else if (!s.startsWith("art.")) {
            return l;
        }
        for (JSONObject t : LocalServer.list("tracks")) {
            if (LocalServer.artistOf(t).optLong("id") == n && !l.contains(t.optLong("id"))) {
                l.add(t.optLong("id"));
            }
        }
        return l;
    }

    private static List<Long> playlistTracks(String id) {
        JSONObject s = LocalServer.find("rhapsodyStations", "stationId", id);
        if (s != null) {
            return LocalServer.ids(s.optJSONArray("tracks"));
        }
        List<Long> l = new ArrayList<>();
        for (String t : State.rhapsodyPlaylists.getOrDefault(id, List.of())) {
            if (LocalServer.track(AppServer.parseLong(t)) != null) {
                l.add(AppServer.parseLong(t));
            }
        }
        return l;
    }

    private static int plays(JSONObject station) {
        int n = 0;
        for (long g : LocalServer.ids(station.optJSONArray("tracks"))) {
            n += Queries.plays(g);
        }
        return n;
    }

    /** A track in the shape RhapsodyTrack reads. */
    static JSONObject track(JSONObject t) {
        JSONObject al = LocalServer.album(t);
        JSONObject ar = LocalServer.artistOf(t);
        JSONObject g = LocalServer.find("rhapsodyGenres", "genre", t.optString("genre"));
        return LocalServer.obj("trackId", "Tra." + t.optLong("id"), "name", t.optString("title"), "artistId",
                "Art." + ar.optLong("id"), "albumId", "Alb." + al.optLong("id"), "displayArtistName", ar.optString("name"),
                "displayAlbumName", al.optString("name"), "genreId", g == null ? "g.2200" : g.optString("genreId"),
                "playbackSeconds", LocalServer.duration(t), "trackIndex", t.optInt("tracknum"), "previewURL",
                LocalServer.mediaUrl(t), "rightFlags", 7);
    }

    /**
     * An app-server track (createStation with vendor RHAPSODY) made a Rhapsody track: marked RHAPSODY
     * with its Rhapsody track, artist and album ids; its play URL is the preview, which the app's
     * resolver swaps for a stream of the playback API.
     */
    static JSONObject stationTrack(JSONObject j) {
        JSONObject t = LocalServer.track(j.optLong("id"));
        return LocalServer.with(j, "vendor", "RHAPSODY", "vendorTrackId", "Tra." + t.optLong("id"), "vendorArtistId",
                "Art." + LocalServer.artistOf(t).optLong("id"), "vendorAlbumId", "Alb." + t.optLong("album"));
    }

    /** The year of the artist's first album in the data set. */
    private static int firstYear(JSONObject a) {
        int y = Integer.MAX_VALUE;
        for (JSONObject al : LocalServer.list("albums")) {
            if (al.optLong("artist") == a.optLong("id")) {
                y = Math.min(y, al.optInt("year"));
            }
        }
        return y;
    }

    private static JSONObject artist(JSONObject a) {
        return LocalServer.obj("artistId", "Art." + a.optLong("id"), "name", a.optString("name"), "bio", a.optString("bio"));
    }

    private static JSONObject genre(JSONObject g) {
        JSONArray children = new JSONArray();
        JSONArray ids = g.optJSONArray("children");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = LocalServer.find("rhapsodyGenres", "genreId", ids.optString(i));
            if (c != null) {
                children.put(genre(c));
            }
        }
        return LocalServer.obj("genreId", g.optString("genreId"), "name", g.optString("name"), "childGenres", children);
    }

    /** {key: items[start, end or start+count), fullArraySize, rangeStart} */
    private static <T> JSONObject range(String key, List<T> items, Map<String, String> p, java.util.function.Function<T, Object> f) {
        int start = LocalServer.num(p, "start", 0);
        int count = p.containsKey("end") ? LocalServer.num(p, "end", 0) - start + 1 : LocalServer.num(p, "count", 0);
        JSONArray a = new JSONArray();
        LocalServer.page(items, start, count, a, f);
        return LocalServer.obj(key, a, "fullArraySize", items.size(), "rangeStart", start);
    }

    /** fastFind: artists, albums and tracks whose names start with (or contain) the prefix. */
    private static JSONObject search(String call, Map<String, String> p) {
        String q = p.getOrDefault("prefix", "");
        List<JSONObject> artists = new ArrayList<>();
        List<JSONObject> albums = new ArrayList<>();
        List<JSONObject> tracks = new ArrayList<>();
        for (JSONObject a : LocalServer.list("artists")) {
            if (LocalServer.matches(q, a.optString("name"))) {
                artists.add(artist(a));
            }
        }
        for (JSONObject al : LocalServer.list("albums")) {
            JSONObject a = LocalServer.find("artists", "id", al.optLong("artist"));
            if (LocalServer.matches(q, al.optString("name"))) {
                albums.add(LocalServer.obj("albumId", "Alb." + al.optLong("id"), "artistId", "Art." + a.optLong("id"),
                        "name", al.optString("name"), "displayArtistName", a.optString("name")));
            }
        }
        for (JSONObject t : LocalServer.list("tracks")) {
            if (LocalServer.matches(q, t.optString("title"))) {
                tracks.add(track(t));
            }
        }
        List<JSONObject> all = new ArrayList<>(artists);
        all.addAll(albums);
        all.addAll(tracks);
        List<JSONObject> l = call.equals("fastFindArtists") ? artists : call.equals("fastFindAlbums") ? albums
                : call.equals("fastFindTracks") ? tracks : all;
        JSONObject out = range(call.equals("fastFind") ? "metadata" : call.substring(8).toLowerCase(), l, p, x -> x);
        return out;
    }

    /** The member's play history: the tracks streamed to the member's playback sessions, newest first. */
    private void history(HttpExchange ex, String guid, Map<String, String> p) throws IOException {
        List<JSONObject> l = new ArrayList<>();
        synchronized (State.class) {
            for (JSONObject e : plays) {
                if (guid.equals(e.optString("userId"))) {
                    l.add(0, LocalServer.obj("trackId", e.optString("trackId"), "time", e.opt("time")));
                }
            }
        }
        LocalServer.json(ex, range("trackEvents", l, p, x -> x));
    }

    /** Metering POSTs: kept, answered 202; anything but a JSON object with playback is refused. */
    private static void metering(HttpExchange ex, String call) throws IOException {
        JSONObject e = "POST".equals(ex.getRequestMethod())
                ? LocalServer.parse(new String(LocalServer.body(ex), StandardCharsets.UTF_8)) : null;
        if (e == null || e.optJSONObject("playback") == null) {
            LocalServer.send(ex, 400, "text/plain", "expected a playback event");
            return;
        }
        synchronized (State.class) {
            State.rhapsodyEvents.add(LocalServer.obj("call", call, "userInfo", e.optJSONObject("userInfo"), "playback",
                    e.optJSONObject("playback"), "duration", e.opt("duration")));
        }
        LocalServer.send(ex, 202, "text/plain", "accepted");
    }
}
