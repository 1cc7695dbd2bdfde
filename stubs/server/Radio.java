/*
 * Part of the local server stand-in (see LocalServer): internet radio (RadioUrl station lists and
 * the SHOUTcast tune-in playlist).
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Station lists filtered by genre ("Rock" or "Rock|Indie") and bit rate, sorted as asked, paged;
 * with recs=true ranked by the genres of the library. The .pls names this server's ICY stream.
 */
final class Radio {
    private Radio() {
    }

    static JSONObject stationJson(JSONObject r) {
        StringBuilder artists = new StringBuilder();
        for (long g : LocalServer.ids(r.optJSONArray("tracks"))) {
            String a = LocalServer.artistOf(LocalServer.track(g)).optString("name");
            if (artists.indexOf(a) < 0) {
                artists.append(artists.length() > 0 ? ", " : "").append(a);
            }
        }
        String img = LocalServer.base() + "/img/station.png?id=" + r.optLong("id");
        return LocalServer.obj("id", r.optLong("id"), "name", r.optString("name"), "bitrate", r.optInt("bitrate"),
                "genre", r.optString("genre") + (r.optString("sub").isEmpty() ? "" : "|" + r.optString("sub")),
                "popularity", r.optInt("popularity"), "format", mime(r.optString("format")), "artists", artists.toString(),
                "images", img + " " + img + "&size=large", "logo", img);
    }

    /** The stream's MIME type, as the directory names it (ShoutcastPlayable reads it). */
    private static String mime(String format) {
        return "AAC".equalsIgnoreCase(format) ? "audio/aacp" : "audio/mpeg";
    }

    static JSONObject stations(State.Library lib, Map<String, String> p) {
        String[] genre = p.getOrDefault("genre", "").split("\\|");
        int bitrate = LocalServer.num(p, "bitrate", 0);
        boolean recs = "true".equals(p.get("recs"));
        Map<String, Integer> libGenres = new HashMap<>();
        for (JSONObject s : lib.songs.values()) {
            libGenres.merge(s.optString("genre").toLowerCase(Locale.US), 1, Integer::sum);
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : LocalServer.list("radio")) {
            boolean ok = genre[0].isEmpty() || genre[0].equalsIgnoreCase(r.optString("genre"));
            ok &= genre.length < 2 || genre[1].equalsIgnoreCase(r.optString("sub"));
            ok &= bitrate <= 0 || r.optInt("bitrate") >= bitrate;
            ok &= !recs || libGenres.containsKey(r.optString("genre").toLowerCase(Locale.US));
            if (ok) {
                l.add(r);
            }
        }
        String sort = p.getOrDefault("sort", "PopularityDesc");
        Comparator<JSONObject> c = sort.startsWith("Bitrate") ? Comparator.comparing(r -> r.optInt("bitrate"))
                : sort.startsWith("Genre") ? Comparator.comparing(r -> r.optString("genre"))
                : sort.startsWith("Name") ? Comparator.comparing(r -> r.optString("name"))
                : Comparator.comparing(r -> r.optInt("popularity"));
        if (sort.endsWith("Desc")) {
            c = c.reversed();
        }
        if (recs) {
            c = Comparator.comparing((JSONObject r) -> -libGenres.get(r.optString("genre").toLowerCase(Locale.US))).thenComparing(c);
        }
        l.sort(c);
        return LocalServer.paged("stations", l, p, Radio::stationJson);
    }

    /** SHOUTcast tunein-station.pls?id=: one entry naming the ICY stream, with its listener counts. */
    static String pls(String id) {
        JSONObject r = LocalServer.find("radio", "id", id);
        if (r == null) {
            return null;
        }
        return "[playlist]\nnumberofentries=1\nFile1=http://127.0.0.1:" + LocalServer.icyPort() + "/stream/"
                + r.optLong("id") + "\nTitle1=(#1 - " + (r.optInt("listeners") + IcyStream.listeners(r.optLong("id")))
                + "/" + r.optInt("max") + ") " + r.optString("name") + "\nLength1=-1\nversion=2\n";
    }
}
