/*
 * Part of the local server stand-in (see LocalServer): the outside hosts the code names as
 * literals, each read from the app properties: LyricFind, YouTube GData, SHOUTcast, Google
 * geocoding v2, Citygrid places, Facebook Graph and the offer wall.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One dispatcher for the outside hosts, each under its own first path segment (CONTEXTS), all
 * answering from the data set: lyrics of its songs, its videos, its radio stations, a gazetteer
 * of the cities of its places, its places as bars, and its albums as offers.
 */
final class OutsideHosts implements HttpHandler {
    static final String[] CONTEXTS = { "lyricfind", "youtube", "shoutcast", "geo", "citygrid", "graph", "offerwall" };

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = LocalServer.params(ex);
        try {
            if (path.startsWith("/lyricfind/search.do")) {
                LocalServer.json(ex, lyricSearch(p));
            } else if (path.startsWith("/lyricfind/lyric.do")) {
                LocalServer.json(ex, lyric(p));
            } else if (path.startsWith("/youtube/feeds/")) {
                LocalServer.json(ex, youtube(p));
            } else if (path.startsWith("/youtube/watch")) {
                JSONObject v = LocalServer.find("videos", "id", p.getOrDefault("v", ""));
                if (v == null) {
                    LocalServer.send(ex, 404, "text/html", "<html><body>No such video</body></html>");
                } else {
                    LocalServer.html(ex, "<html><body><h1>" + LocalServer.esc(v.optString("title")) + "</h1><p>"
                            + LocalServer.esc(v.optString("description")) + "</p></body></html>");
                }
            } else if (path.startsWith("/shoutcast/")) {
                String pls = Radio.pls(p.getOrDefault("id", ""));
                if (pls == null) {
                    LocalServer.send(ex, 404, "text/plain", "no such station");
                } else {
                    LocalServer.send(ex, 200, "audio/x-scpls", pls);
                }
            } else if (path.startsWith("/geo/")) {
                LocalServer.json(ex, geocode(p.getOrDefault("q", "")));
            } else if (path.startsWith("/citygrid/")) {
                LocalServer.json(ex, places(p));
            } else if (path.startsWith("/graph/")) {
                graph(ex, path.substring("/graph/".length()), p.get("access_token"));
            } else if (path.startsWith("/offerwall/")) {
                LocalServer.html(ex, offers(path, p));
            } else {
                LocalServer.send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            LocalServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ------------------------------------------------------------------ LyricFind

    /** search.do?artist=&track=: code 100 with the matching songs (amg = song id), 204 for none. */
    private static JSONObject lyricSearch(Map<String, String> p) {
        JSONArray tracks = new JSONArray();
        for (JSONObject t : LocalServer.list("tracks")) {
            JSONObject a = LocalServer.artistOf(t);
            if (LocalServer.matches(p.get("track"), t.optString("title"))
                    && LocalServer.matches(p.get("artist"), a.optString("name"))) {
                String lyrics = t.optString("lyrics");
                tracks.put(LocalServer.obj("amg", t.optLong("id"), "title", t.optString("title"), "artist",
                        LocalServer.obj("name", a.optString("name")), "instrumental", lyrics.isEmpty(), "viewable",
                        !lyrics.isEmpty(), "snippet", lyrics.split("\n")[0]));
            }
        }
        return LocalServer.obj("response", LocalServer.obj("code", tracks.length() > 0 ? 100 : 204), "tracks", tracks);
    }

    /** lyric.do?trackid=amg:&lt;id&gt;: code 101 with the lyrics, 206 when the song has none. */
    private static JSONObject lyric(Map<String, String> p) {
        JSONObject t = LocalServer.track(AppServer.parseLong(p.getOrDefault("trackid", "")));
        if (t == null || t.optString("lyrics").isEmpty()) {
            return LocalServer.obj("response", LocalServer.obj("code", 206));
        }
        JSONObject a = LocalServer.artistOf(t);
        return LocalServer.obj("response", LocalServer.obj("code", 101), "track", LocalServer.obj("amg", t.optLong("id"),
                "title", t.optString("title"), "artist", LocalServer.obj("name", a.optString("name")), "lyrics",
                t.optString("lyrics"), "copyright", "(c) " + LocalServer.album(t).optInt("year") + " " + a.optString("name")));
    }

    // ------------------------------------------------------------------ YouTube GData

    /** videos?q=&start-index=&max-results=: the GData JSON feed of the videos matching q. */
    private static JSONObject youtube(Map<String, String> p) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject v : LocalServer.list("videos")) {
            JSONObject a = LocalServer.find("artists", "id", v.optLong("artist"));
            // any word of the query naming the artist or the video picks it
            boolean hit = false;
            for (String w : p.getOrDefault("q", "").split("[\\s+]+")) {
                hit |= !w.isEmpty() && LocalServer.matches(w, a.optString("name"), v.optString("title"));
            }
            if (hit) {
                l.add(v);
            }
        }
        l.sort((x, y) -> y.optInt("views") - x.optInt("views"));
        JSONArray entries = new JSONArray();
        LocalServer.page(l, LocalServer.num(p, "start-index", 1) - 1, LocalServer.num(p, "max-results", 25), entries, v -> {
            String url = LocalServer.base() + "/youtube/watch?v=" + v.optString("id");
            return LocalServer.obj("title", LocalServer.obj("$t", v.optString("title")), "published",
                    LocalServer.obj("$t", "2010-0" + (1 + v.optInt("views") % 9) + "-01T00:00:00.000Z"), "gd$rating",
                    LocalServer.obj("average", 3.5 + (v.optInt("views") % 15) / 10.0, "numRaters", v.optInt("views") / 10),
                    "yt$statistics", LocalServer.obj("viewCount", Integer.toString(v.optInt("views"))), "media$group",
                    LocalServer.obj("media$content", new JSONArray().put(LocalServer.obj("url", url, "duration",
                            v.optInt("duration"), "type", "video/3gpp", "yt$format", 1)), "media$thumbnail",
                            new JSONArray().put(LocalServer.obj("url", LocalServer.base() + "/img/album.png?v=" + v.optString("id")))));
        });
        return LocalServer.obj("feed", LocalServer.obj("openSearch$totalResults", LocalServer.obj("$t", l.size()), "entry", entries));
    }

    // ------------------------------------------------------------------ geocoding, places, Graph

    /** The cities of the data set's places: name -> {city, state, lat, lon} (centre of its places). */
    private static Map<String, JSONObject> cities() {
        Map<String, List<JSONObject>> by = new LinkedHashMap<>();
        for (JSONObject pl : LocalServer.list("places")) {
            by.computeIfAbsent(pl.optString("city") + ", " + pl.optString("state"), k -> new ArrayList<>()).add(pl);
        }
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<JSONObject>> e : by.entrySet()) {
            double lat = 0, lon = 0;
            for (JSONObject pl : e.getValue()) {
                lat += pl.optDouble("lat") / e.getValue().size();
                lon += pl.optDouble("lon") / e.getValue().size();
            }
            JSONObject f = e.getValue().get(0);
            out.put(e.getKey(), LocalServer.obj("city", f.optString("city"), "state", f.optString("state"), "lat", lat, "lon", lon));
        }
        return out;
    }

    /** maps/geo?q=: a place name (cities whose name matches) or "lat,lng" (the nearest city). */
    private static JSONObject geocode(String q) {
        JSONArray marks = new JSONArray();
        Map<String, JSONObject> cities = cities();
        String[] ll = q.split(",");
        Double lat = null, lon = null;
        try {
            lat = Double.valueOf(ll[0].trim());
            lon = Double.valueOf(ll[1].trim());
        } catch (Exception e) {
            // a name
        }
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, JSONObject> e : cities.entrySet()) {
            JSONObject c = e.getValue();
            if (lat != null) {
                double d = Math.hypot(c.optDouble("lat") - lat, c.optDouble("lon") - lon);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            } else if (LocalServer.matches(q.replace(',', ' '), e.getKey() + " USA")) {
                marks.put(placemark(c));
            }
        }
        if (nearest != null) {
            marks.put(placemark(nearest));
        }
        return LocalServer.obj("name", q, "Status", LocalServer.obj("code", marks.length() > 0 ? 200 : 602, "request", "geocode"),
                "Placemark", marks);
    }

    private static JSONObject placemark(JSONObject c) {
        double lat = c.optDouble("lat"), lon = c.optDouble("lon");
        return LocalServer.obj("address", c.optString("city") + ", " + c.optString("state") + ", USA", "AddressDetails",
                LocalServer.obj("Country", LocalServer.obj("CountryName", "USA", "CountryNameCode", "US", "AdministrativeArea",
                        LocalServer.obj("AdministrativeAreaName", c.optString("state"), "Locality",
                                LocalServer.obj("LocalityName", c.optString("city"))))), "ExtendedData",
                LocalServer.obj("LatLonBox", LocalServer.obj("north", lat + 0.1, "south", lat - 0.1, "east", lon + 0.1, "west", lon - 0.1)),
                "Point", LocalServer.obj("coordinates", new JSONArray(List.of(lon, lat, 0))));
    }

    /** Citygrid latlon search: the places inside (lat, lon)-(lat2, lon2), rpp per page. */
    private static JSONObject places(Map<String, String> p) {
        double la0 = dbl(p.get("lat")), lo0 = dbl(p.get("lon")), la1 = dbl(p.get("lat2")), lo1 = dbl(p.get("lon2"));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject pl : LocalServer.list("places")) {
            double la = pl.optDouble("lat"), lo = pl.optDouble("lon");
            if (la >= Math.min(la0, la1) && la <= Math.max(la0, la1) && lo >= Math.min(lo0, lo1) && lo <= Math.max(lo0, lo1)) {
                l.add(pl);
            }
        }
        l.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
        int rpp = LocalServer.num(p, "rpp", 20);
        int page = Math.max(1, LocalServer.num(p, "page", 1));
        JSONArray locs = new JSONArray();
        LocalServer.page(l, (page - 1) * rpp, rpp, locs, pl -> LocalServer.obj("name", pl.optString("name"), "latitude",
                pl.optDouble("lat"), "longitude", pl.optDouble("lon"), "phone_number", pl.optString("phone"), "address",
                LocalServer.obj("street", pl.optString("street"), "city", pl.optString("city"), "state", pl.optString("state"),
                        "postal_code", pl.optString("zip")), "image", LocalServer.base() + "/img/station.png",
                "profile", LocalServer.base() + "/share?p=ti%3D" + pl.optString("name").replace(" ", "%2520"), "website", ""));
        int first = l.isEmpty() ? 0 : (page - 1) * rpp + 1;
        return LocalServer.obj("results", LocalServer.obj("page", page, "first_hit", first, "last_hit",
                l.isEmpty() ? 0 : first + locs.length() - 1, "total_hits", l.size(), "locations", locs));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Graph: "me" gives the id of the token's user (each token names one user); "&lt;id&gt;" gives it
     * back when the token belongs to that user, an OAuthException otherwise.
     */
    private static void graph(HttpExchange ex, String id, String token) throws IOException {
        if (token == null || token.isEmpty()) {
            LocalServer.send(ex, 400, "application/json", LocalServer.obj("error", LocalServer.obj("type", "OAuthException",
                    "message", "An active access token must be used")).toString());
            return;
        }
        String user = Long.toString(1000000L + Math.floorMod(token.hashCode(), 9000000));
        if (id.equals("me") || id.equals(user)) {
            LocalServer.json(ex, LocalServer.obj("id", user, "name", "Facebook user " + user));
        } else {
            LocalServer.send(ex, 400, "application/json", LocalServer.obj("error", LocalServer.obj("type", "OAuthException",
                    "message", "The token does not belong to user " + id)).toString());
        }
    }

    /** The offer wall: the catalog's albums as offers (offer-details links), each with an external link. */
    private static String offers(String path, Map<String, String> p) {
        String user = LocalServer.esc(p.getOrDefault("userId", ""));
        if (path.contains("offer-details")) {
            JSONObject al = LocalServer.find("albums", "id", p.getOrDefault("offer", ""));
            return "<html><body><h1>" + (al == null ? "No such offer" : LocalServer.esc(al.optString("name")))
                    + "</h1><p><a href=\"" + LocalServer.base() + "/share?p=al%3D" + (al == null ? "" : al.optLong("id"))
                    + "#openextwin\">Get it</a></p></body></html>";
        }
        StringBuilder sb = new StringBuilder("<html><body><h1>Offers for app ").append(LocalServer.esc(p.getOrDefault("appId", "")))
                .append("</h1><ul>");
        for (JSONObject al : LocalServer.list("albums")) {
            JSONObject a = LocalServer.find("artists", "id", al.optLong("artist"));
            sb.append("<li><a href=\"").append(LocalServer.base()).append("/offerwall/network-node/offer-details?offer=")
                    .append(al.optLong("id")).append("&amp;userId=").append(user).append("\">")
                    .append(LocalServer.esc(a.optString("name") + " - " + al.optString("name"))).append("</a></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }
}
