/*
 * Part of the local server stand-in (see LocalServer): social.SocialServer's calls on QueryURL.
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listeners on the map, user data, top users and music, feeds, related users, user libraries and
 * follows, from the data set's users and events and the follows each library makes. The client
 * itself is user 0 ("me"), whose songs and follows are the library's.
 */
final class Social {
    private Social() {
    }

    static JSONObject answer(State.Library lib, String method, Map<String, String> p) {
        switch (method) {
        case "getLocClusters":
            return clusters(lib, p);
        case "getUserData": {
            // one user object, as UserData(JSONObject) reads it
            JSONObject u = LocalServer.find("users", "id", p.getOrDefault("userID", ""));
            return u == null ? LocalServer.obj("error", "no user " + p.get("userID")) : user(lib, u);
        }
        case "getTopUsers": {
            List<JSONObject> l = filtered(lib, p);
            l.sort(Comparator.comparing((JSONObject u) -> -(p.getOrDefault("sort", "").contains("follow")
                    ? followers(lib, u.optInt("id")) : u.optJSONArray("tracks").length())));
            return counts(lib, LocalServer.paged("users", l, p, x -> user(lib, x)));
        }
        case "getTopMusic": {
            Map<Long, Integer> count = new HashMap<>();
            for (JSONObject u : filtered(lib, p)) {
                for (long g : LocalServer.ids(u.optJSONArray("tracks"))) {
                    JSONObject t = LocalServer.track(g);
                    long key = "artists".equals(p.get("type")) ? LocalServer.artistOf(t).optLong("id") : g;
                    count.merge(key, 1, Integer::sum);
                }
            }
            List<Long> keys = new ArrayList<>(count.keySet());
            keys.sort(Comparator.comparing((Long k) -> -count.get(k)).thenComparing(k -> k));
            if ("artists".equals(p.get("type"))) {
                return counts(lib, LocalServer.paged("artists", keys, p,
                        k -> LocalServer.artistJson(LocalServer.find("artists", "id", k))));
            }
            return counts(lib, LocalServer.paged("tracks", keys, p, k -> LocalServer.trackJson(LocalServer.track(k))));
        }
        case "getUserFeed":
            return feed(lib, p);
        case "getRelatedUsers": {
            // followees, followers (of the client), or recommended: users not followed, ranked by
            // the songs and genres they share with the library
            List<JSONObject> l = new ArrayList<>();
            Map<JSONObject, Integer> shared = new HashMap<>();
            for (JSONObject u : LocalServer.list("users")) {
                int n = 0;
                for (long g : LocalServer.ids(u.optJSONArray("tracks"))) {
                    for (JSONObject s : lib.songs.values()) {
                        n += s.optString("genre").equalsIgnoreCase(LocalServer.track(g).optString("genre")) ? 1 : 0;
                    }
                    n += lib.songs.containsKey(g) ? 3 : 0;
                }
                shared.put(u, n);
                boolean in = switch (p.getOrDefault("type", "")) {
                case "followers" -> LocalServer.ids(u.optJSONArray("follows")).contains(0L);
                case "followees" -> lib.followees.contains(u.optInt("id"));
                default -> !lib.followees.contains(u.optInt("id")) && n > 0;
                };
                if (in) {
                    l.add(u);
                }
            }
            l.sort(Comparator.comparing((JSONObject u) -> -shared.get(u)));
            return counts(lib, LocalServer.paged("users", l, p, x -> user(lib, x)));
        }
        case "getUserLib":
            return userLib(p);
        case "addFollowee":
        case "removeFollowee": {
            int id = LocalServer.num(p, "id", -1);
            if (LocalServer.find("users", "id", id) == null) {
                return LocalServer.obj("error", "no user " + id);
            }
            if (method.equals("addFollowee")) {
                lib.followees.add(id);
            } else {
                lib.followees.remove(id);
            }
            // the client's followees and the followed user's followers, as FriendResult reads them
            return LocalServer.obj("result", 1, "followees", lib.followees.size(), "followers", followers(lib, id));
        }
        default:
            return null;
        }
    }

    /** Users that pass the criteria: gender (M, F, B), age range, "friends" scope = followed. */
    private static List<JSONObject> filtered(State.Library lib, Map<String, String> p) {
        String g = p.getOrDefault("gender", "");
        int from = LocalServer.num(p, "startAge", 0);
        int to = LocalServer.num(p, "endAge", 0);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : LocalServer.list("users")) {
            boolean ok = g.isEmpty() || g.equals("B") || g.equals(u.optString("gender"));
            ok &= from <= 0 || u.optInt("age") >= from;
            ok &= to <= 0 || u.optInt("age") <= to;
            ok &= !"friends".equals(p.get("scope")) || lib.followees.contains(u.optInt("id"));
            if (ok) {
                l.add(u);
            }
        }
        return l;
    }

    private static int followers(State.Library lib, int id) {
        int n = lib.followees.contains(id) ? 1 : 0;
        for (JSONObject u : LocalServer.list("users")) {
            n += LocalServer.ids(u.optJSONArray("follows")).contains((long) id) ? 1 : 0;
        }
        return n;
    }

    /** The client's own followee and follower counts ride along on every answer. */
    private static JSONObject counts(State.Library lib, JSONObject o) {
        return LocalServer.with(o, "followees", lib.followees.size(), "followers", followers(lib, 0));
    }

    static JSONObject user(State.Library lib, JSONObject u) {
        return LocalServer.obj("id", u.optInt("id"), "name", u.optString("name"), "gender", u.optString("gender"),
                "age", u.optInt("age"), "tracks", u.optJSONArray("tracks").length(), "numEvents", events(u.optInt("id")).size(),
                "model", u.optString("model"), "followers", followers(lib, u.optInt("id")),
                "followees", u.optJSONArray("follows").length(), "following", lib.followees.contains(u.optInt("id")),
                "addr", u.optString("addr"), "latitude", u.optDouble("lat"), "longitude", u.optDouble("lon"),
                "created", "2010-01-01", "updated", "2010-11-06", "images", LocalServer.images("user", u.optInt("id")));
    }

    private static List<JSONObject> events(int user) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : LocalServer.list("events")) {
            if (user < 0 || e.optInt("user") == user) {
                l.add(e);
            }
        }
        return l;
    }

    /** A user's events (userID given; -1 is the client itself) or the events of the users the library follows, newest first. */
    private static JSONObject feed(State.Library lib, Map<String, String> p) {
        List<JSONObject> l = new ArrayList<>();
        String name = null;
        if (LocalServer.num(p, "userID", -1) >= 0) {
            int id = LocalServer.num(p, "userID", -1);
            l.addAll(events(id));
            JSONObject u = LocalServer.find("users", "id", id);
            name = u == null ? null : u.optString("name");
        } else {
            for (JSONObject e : events(-1)) {
                if (lib.followees.contains(e.optInt("user"))) {
                    l.add(e);
                }
            }
        }
        l.sort(Comparator.comparing((JSONObject e) -> e.optString("time")).reversed());
        JSONArray out = new JSONArray();
        int start = LocalServer.num(p, "start", 0);
        boolean more = LocalServer.page(l, start, LocalServer.num(p, "count", 20), out, e -> {
            JSONObject t = LocalServer.track(e.optLong("object"));
            return LocalServer.obj("id", e.optInt("id"), "type", e.optString("type"), "time", e.optString("time"),
                    "message", e.optString("message"), "subjectID", e.optInt("user"), "objectID", e.optLong("object"),
                    "subjectImage", true, "images", t == null ? LocalServer.images("user", e.optLong("object"))
                            : LocalServer.images("album", t.optLong("album")));
        });
        return counts(lib, LocalServer.obj("next", start + out.length(), "more", more, "user", name, "events", out));
    }

    /** A user's library: artists, the albums of one artist, or tracks (of an artist or album). */
    private static JSONObject userLib(Map<String, String> p) {
        JSONObject u = LocalServer.find("users", "id", p.getOrDefault("userID", ""));
        List<JSONObject> tracks = new ArrayList<>();
        long artist = LocalServer.num(p, "artistID", -1);
        long album = LocalServer.num(p, "albumID", -1);
        for (long g : u == null ? List.<Long>of() : LocalServer.ids(u.optJSONArray("tracks"))) {
            JSONObject t = LocalServer.track(g);
            if ((artist <= 0 || LocalServer.artistOf(t).optLong("id") == artist) && (album <= 0 || t.optLong("album") == album)) {
                tracks.add(t);
            }
        }
        String type = p.getOrDefault("type", "tracks");
        if (type.equals("tracks")) {
            return LocalServer.paged("tracks", tracks, p, LocalServer::trackJson);
        }
        List<JSONObject> artists = new ArrayList<>();
        for (JSONObject t : tracks) {
            if (!artists.contains(LocalServer.artistOf(t))) {
                artists.add(LocalServer.artistOf(t));
            }
        }
        if (type.equals("albums")) {
            JSONArray albums = new JSONArray();
            List<JSONObject> seen = new ArrayList<>();
            for (JSONObject t : tracks) {
                JSONObject al = LocalServer.album(t);
                if (!seen.contains(al)) {
                    seen.add(al);
                    int n = 0;
                    for (JSONObject x : tracks) {
                        n += x.optLong("album") == al.optLong("id") ? 1 : 0;
                    }
                    albums.put(LocalServer.obj("id", al.optInt("id"), "name", al.optString("name"), "trackcount", n,
                            "year", al.optInt("year"), "images", LocalServer.images("album", al.optLong("id"))));
                }
            }
            JSONArray one = new JSONArray();
            if (!artists.isEmpty()) {
                one.put(LocalServer.with(LocalServer.artistJson(artists.get(0)), "albums", albums));
            }
            return LocalServer.obj("start", 0, "more", false, "artists", one);
        }
        return LocalServer.paged("artists", artists, p, LocalServer::artistJson);
    }

    /**
     * Clusters of the users that pass the criteria inside the asked box (microdegrees or degrees):
     * users closer than a tenth of the box are grouped; a group of one is a USER with its id.
     */
    private static JSONObject clusters(State.Library lib, Map<String, String> p) {
        double lat0 = deg(p.get("startLatitude"), -90), lat1 = deg(p.get("endLatitude"), 90);
        double lon0 = deg(p.get("startLongitude"), -180), lon1 = deg(p.get("endLongitude"), 180);
        double cell = Math.max(Math.abs(lat1 - lat0), Math.abs(lon1 - lon0)) / 10;
        List<List<JSONObject>> groups = new ArrayList<>();
        for (JSONObject u : filtered(lib, p)) {
            double lat = u.optDouble("lat"), lon = u.optDouble("lon");
            if (lat < Math.min(lat0, lat1) || lat > Math.max(lat0, lat1) || lon < Math.min(lon0, lon1) || lon > Math.max(lon0, lon1)) {
                continue;
            }
            List<JSONObject> home = null;
            for (List<JSONObject> g : groups) {
                JSONObject f = g.get(0);
                if (Math.abs(f.optDouble("lat") - lat) <= cell && Math.abs(f.optDouble("lon") - lon) <= cell) {
                    home = g;
                }
            }
            if (home == null) {
                groups.add(home = new ArrayList<>());
            }
            home.add(u);
        }
        JSONArray out = new JSONArray();
        for (List<JSONObject> g : groups) {
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180, sLat = 0, sLon = 0;
            for (JSONObject u : g) {
                double lat = u.optDouble("lat"), lon = u.optDouble("lon");
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
                sLat += lat;
                sLon += lon;
            }
            out.put(LocalServer.obj("lat", sLat / g.size(), "lon", sLon / g.size(), "count", g.size(), "maxLat", maxLat,
                    "minLat", minLat, "maxLon", maxLon, "minLon", minLon, "type", g.size() == 1 ? "USER" : "GROUP",
                    "userID", g.size() == 1 ? g.get(0).optInt("id") : 0));
        }
        return LocalServer.obj("result", out);
    }

    private static double deg(String s, double def) {
        try {
            double d = Double.parseDouble(s);
            return Math.abs(d) > 1000 ? d / 1e6 : d;
        } catch (Exception e) {
            return def;
        }
    }
}
