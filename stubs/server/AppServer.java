/*
 * Part of the local server stand-in (see LocalServer): the app's own servers (QueryURL with both
 * URL styles of util.BaseServer, AdURL, RadioUrl, IdUrl, BroadjamUrl, ContestUrl, InfoBaseURL,
 * HelpBaseURL, ShareURL, ServerFilePort, ErrorLogURL, AnalyticsURL) and the media it serves.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One dispatcher for the app's hosts: the first path segment names the host (as the app
 * properties set them), "method" names a new-style call (JSON answer) and "cmd" an old-style one
 * ("method-arg\u2063arg...", XML answer). "lib" carries the library id.
 */
final class AppServer implements HttpHandler {
    private static final String SEP = "\u2063";
    /** device id -> library id (getLibraryId) */
    private final Map<String, String> devices = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] seg = path.substring(1).split("/", 2);
        String rest = seg.length > 1 ? seg[1] : "";
        Map<String, String> p = LocalServer.params(ex);
        try {
            switch (seg[0]) {
            case "query":
            case "radio":
            case "songid":
            case "broadjam":
            case "contest":
            case "ad":
                if (p.containsKey("cmd")) {
                    oldStyle(ex, p);
                } else {
                    newStyle(ex, seg[0], p.getOrDefault("method", ""), p);
                }
                return;
            case "media":
            case "img":
                LocalServer.file(ex, (seg[0].equals("media") ? "audio/" : "img/") + rest);
                return;
            case "info":
                // <InfoBaseURL>/<version>/info.css
                LocalServer.file(ex, rest.substring(rest.lastIndexOf('/') + 1));
                return;
            case "help":
                help(ex, rest);
                return;
            case "share":
                share(ex, rest, p);
                return;
            case "file":
                LocalServer.file(ex, "files/" + rest);
                return;
            case "errorlog":
            case "analytics":
                upload(ex, seg[0]);
                return;
            default:
                LocalServer.send(ex, 404, "text/plain", "no such host: " + path);
            }
        } catch (RuntimeException e) {
            LocalServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ------------------------------------------------------------------ old style (XML)

    private void oldStyle(HttpExchange ex, Map<String, String> p) throws IOException {
        String cmd = p.get("cmd");
        int dash = cmd.indexOf('-');
        String method = dash < 0 ? cmd : cmd.substring(0, dash);
        String[] args = dash < 0 ? new String[0] : cmd.substring(dash + 1).split(SEP, -1);
        Map<String, String> kv = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) {
                kv.put(a.substring(0, eq), LocalServer.decode(a.substring(eq + 1)));
            }
        }
        State.Library lib = State.library(p.get("lib"));
        synchronized (State.class) {
            switch (method) {
            case "getLibraryId": {
                String dev = kv.getOrDefault("devid", "") + "/" + kv.getOrDefault("imei", "");
                String id = devices.get(dev);
                if (id == null || !State.libraries.containsKey(id)) {
                    id = State.newLibrary().id;
                    devices.put(dev, id);
                }
                LocalServer.xml(ex, "result", id);
                return;
            }
            case "newLibrary":
                LocalServer.xml(ex, "result", State.newLibrary().id);
                return;
            case "setDemographics":
                if (args.length < 2 || !args[0].matches("0|\\d{4}")) {
                    LocalServer.xml(ex, "error", "bad demographics " + LocalServer.esc(cmd));
                } else {
                    lib.info.put("birthyear", args[0]);
                    lib.info.put("gender", args[1]);
                    LocalServer.xml(ex, "result", "ok");
                }
                return;
            case "setLicenseKeyForDevice":
                // the licence server refuses every key: state INVALID, no licensed features
                LocalServer.xml(ex, "result", "<state>INVALID</state><license>0</license>");
                return;
            case "getLicense":
                // the licence server refuses every device
                LocalServer.xml(ex, "error", "no license for this device");
                return;
            case "notifyUpgrade":
                lib.info.put("upgrade", String.join(",", args));
                LocalServer.xml(ex, "result", "ok");
                return;
            case "getDownloadTracks":
                // download links (purchase_url) go to licensed libraries only, and this server
                // licenses none: previews only
                LocalServer.xml(ex, "data", anons(notInLibrary(lib, null)).replaceAll("<purchase_url>[^<]*</purchase_url>", ""));
                return;
            case "getSponsoredContent":
                sponsored(ex, lib, args.length > 0 && args[0].equals("1"));
                return;
            case "getSongId":
                LocalServer.json(ex, SongId.identify(kv));
                return;
            case "addPlay":
                addPlay(ex, lib);
                return;
            default:
                LocalServer.xml(ex, "error", "unknown command " + LocalServer.esc(method));
            }
        }
    }

    /** Catalog songs the library lacks, those sharing its genres first. */
    private static List<JSONObject> notInLibrary(State.Library lib, String genre) {
        Set<String> genres = new LinkedHashSet<>();
        for (JSONObject s : lib.songs.values()) {
            genres.add(s.optString("genre").toLowerCase(Locale.US));
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : LocalServer.list("tracks")) {
            if (!lib.songs.containsKey(t.optLong("id")) && (genre == null || genre.equalsIgnoreCase(t.optString("genre")))) {
                l.add(t);
            }
        }
        l.sort(Comparator.comparing(t -> genres.contains(t.optString("genre").toLowerCase(Locale.US)) ? 0 : 1));
        return l;
    }

    /** &lt;anon&gt; track elements (gsid, audition_url, purchase_url, image_url, mpx_info). */
    private static String anons(List<JSONObject> tracks) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject t : tracks) {
            JSONObject j = LocalServer.trackJson(t);
            sb.append("<anon><gsid>").append(t.optLong("id")).append("</gsid><audition_url>")
                    .append(LocalServer.esc(j.optString("playURL"))).append("</audition_url><purchase_url>")
                    .append(LocalServer.esc(j.optString("shareURL"))).append("</purchase_url><image_url>")
                    .append(LocalServer.esc(j.optJSONArray("images").optJSONObject(0).optString("url")))
                    .append("</image_url><mpx_info><artist>").append(LocalServer.esc(j.optString("artist")))
                    .append("</artist><album>").append(LocalServer.esc(j.optString("album"))).append("</album><title>")
                    .append(LocalServer.esc(j.optString("title"))).append("</title><genre>")
                    .append(LocalServer.esc(j.optString("genre"))).append("</genre><year>").append(j.optInt("year"))
                    .append("</year><duration>").append(j.optInt("duration")).append("</duration><track_number>")
                    .append(j.optInt("tracknum")).append("</track_number></mpx_info></anon>");
        }
        return sb.toString();
    }

    /** Gzip-compressed XML of sponsored songs (audio) or the videos of the library's artists. */
    private static void sponsored(HttpExchange ex, State.Library lib, boolean audio) throws IOException {
        String xml;
        if (audio) {
            List<JSONObject> l = notInLibrary(lib, null);
            xml = anons(l.subList(0, Math.min(2, l.size())));
        } else {
            StringBuilder sb = new StringBuilder();
            for (JSONObject v : LocalServer.list("videos")) {
                JSONObject a = LocalServer.find("artists", "id", v.optLong("artist"));
                sb.append("<anon><gsid>").append(Math.abs(v.optString("id").hashCode())).append("</gsid><audition_url>")
                        .append(LocalServer.base()).append("/youtube/watch?v=").append(v.optString("id"))
                        .append("</audition_url><mpx_info><artist>").append(LocalServer.esc(a.optString("name")))
                        .append("</artist><title>").append(LocalServer.esc(v.optString("title")))
                        .append("</title><duration>").append(v.optInt("duration")).append("</duration></mpx_info></anon>");
            }
            xml = sb.toString();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>" + xml + "</data>").getBytes(StandardCharsets.UTF_8));
        }
        LocalServer.send(ex, 200, "application/x-gzip", bytes.toByteArray());
    }

    // ------------------------------------------------------------------ new style (JSON)

    private void newStyle(HttpExchange ex, String host, String method, Map<String, String> p) throws IOException {
        State.Library lib = State.library(p.get("lib"));
        JSONObject out;
        synchronized (State.class) {
            switch (method) {
            case "getAd":
                ad(ex, p);
                return;
            case "getRadioGenres":
                out = LocalServer.obj("genres", LocalServer.data.optJSONArray("genres"));
                break;
            case "getRadioStations":
                out = Radio.stations(lib, p);
                break;
            case "getBroadjamGenres":
                out = contests("broadjam", p);
                break;
            case "getContests":
                out = contests("contests", p);
                break;
            case "getBroadjamGenreTracks":
                out = contestTracks("broadjam", p);
                break;
            case "getContestTracks":
                out = contestTracks("contests", p);
                break;
            case "setRhapsodyUser":
                JSONObject user = LocalServer.parse(new String(LocalServer.body(ex), StandardCharsets.UTF_8));
                if (user == null) {
                    out = LocalServer.obj("error", "not a JSON object");
                } else {
                    lib.info.put("rhapsodyUser", user.toString());
                    out = LocalServer.obj("result", 1);
                }
                break;
            default:
                out = Queries.answer(lib, method, p);
                if (out == null) {
                    out = Social.answer(lib, method, p);
                }
                if (out == null) {
                    out = LocalServer.obj("error", "unknown method " + method);
                }
            }
        }
        LocalServer.json(ex, out);
    }

    /**
     * Broadjam genres or contests in the shape BroadjamGenre / Contest read; contests come under
     * heading rows ({heading} alone, as ContestListCursor reads them).
     */
    private static JSONObject contests(String key, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<>();
        String last = null;
        for (JSONObject c : LocalServer.list(key)) {
            String h = key.equals("contests") ? (c.optBoolean("completed") ? "Completed" : "Open") : null;
            if (h != null && !h.equals(last)) {
                rows.add(LocalServer.obj("heading", h));
            }
            last = h;
            rows.add(c);
        }
        return LocalServer.paged("contests", rows, p, c -> {
            if (c.has("heading")) {
                return c;
            }
            JSONArray src = new JSONArray();
            for (long id : LocalServer.ids(c.optJSONArray("source"))) {
                src.put(LocalServer.with(LocalServer.trackJson(LocalServer.track(id)), "plays", 0));
            }
            return LocalServer.obj("id", c.optString("id"), "name", c.optString("name"), "description",
                    c.optString("description"), "credit", c.optString("credit"), "completed", c.optBoolean("completed"),
                    "images", LocalServer.images("album", c.optString("id")), "sourceTracks", src.length() > 0 ? src : null);
        });
    }

    /** The tracks of a Broadjam genre or contest, ranked by score; winners on the first page when asked. */
    private static JSONObject contestTracks(String key, Map<String, String> p) {
        JSONObject c = LocalServer.find(key, "id", p.getOrDefault("id", ""));
        if (c == null) {
            return LocalServer.obj("error", "no such id " + p.get("id"));
        }
        JSONArray entries = c.optJSONArray(key.equals("contests") ? "entries" : "tracks");
        List<JSONObject> tracks = new ArrayList<>();
        List<Long> ids = LocalServer.ids(entries);
        for (int i = 0; i < ids.size(); i++) {
            JSONObject t = LocalServer.track(ids.get(i));
            int plays = Queries.plays(ids.get(i));
            tracks.add(LocalServer.with(LocalServer.trackJson(t), "plays", plays, "score", (ids.size() - i) * 10 + plays));
        }
        tracks.sort(Comparator.comparing((JSONObject t) -> -t.optInt("score")));
        JSONObject out = LocalServer.paged("tracks", tracks, p, t -> t);
        if ("true".equals(p.get("winners")) && LocalServer.num(p, "start", 0) == 0) {
            JSONArray winners = new JSONArray();
            JSONArray w = c.optJSONArray("winners");
            for (int i = 0; w != null && i < w.length(); i++) {
                JSONArray wt = new JSONArray();
                for (long id : LocalServer.ids(w.optJSONObject(i).optJSONArray("tracks"))) {
                    wt.put(LocalServer.trackJson(LocalServer.track(id)));
                }
                winners.put(LocalServer.obj("name", w.optJSONObject(i).optString("name"), "tracks", wt));
            }
            LocalServer.with(out, "winners", winners);
        }
        return out;
    }

    /**
     * An HTML ad for a song the client's demographics and library suggest (empty = no ad, when
     * the library already holds every catalog song). TribalFusion gets its page without the
     * default-tag marker.
     */
    private static void ad(HttpExchange ex, Map<String, String> p) throws IOException {
        State.Library lib = State.library(p.get("lib"));
        List<JSONObject> l = notInLibrary(lib, null);
        if (l.isEmpty()) {
            LocalServer.html(ex, "");
            return;
        }
        int age = LocalServer.num(p, "age", 0);
        JSONObject t = l.get(Math.floorMod(age + p.getOrDefault("gender", "").length(), l.size()));
        JSONObject j = LocalServer.trackJson(t);
        String id = "ad" + t.optLong("id");
        LocalServer.html(ex, "<html><head><meta name=\"viewport\" content=\"width=" + p.getOrDefault("width", "320")
                + "\"></head><body style=\"margin:0\" onload=\"if(window.RendaDorCallback)RendaDorCallback.onLoaded('"
                + id + "')\"><a href=\"" + LocalServer.esc(j.optString("shareURL")) + "?mzAdId=" + id
                + "&amp;u={userid}\"><img src=\"" + LocalServer.base() + "/img/ad.png\" height=\"48\" align=\"left\">"
                + LocalServer.esc(j.optString("artist")) + " - " + LocalServer.esc(j.optString("title"))
                + "</a></body></html>");
    }

    // ------------------------------------------------------------------ pages, links, uploads

    /**
     * HelpBaseURL/&lt;pkg&gt;/&lt;version&gt;/&lt;topic&gt;.html: the topic's page from help.json (title,
     * text, links to the other topics); 404 for a topic it does not have.
     */
    private static void help(HttpExchange ex, String rest) throws IOException {
        String topic = rest.substring(rest.lastIndexOf('/') + 1).replace(".html", "");
        byte[] b = LocalServer.resource("help.json");
        JSONObject pages = b == null ? null : LocalServer.parse(new String(b, StandardCharsets.UTF_8));
        JSONArray page = pages == null ? null : pages.optJSONArray(topic.isEmpty() ? "index" : topic);
        StringBuilder sb = new StringBuilder("<html><head><title>");
        sb.append(page == null ? "No help" : LocalServer.esc(page.optString(0))).append("</title></head><body><h1>")
                .append(page == null ? "No help for " + LocalServer.esc(topic) : LocalServer.esc(page.optString(0)))
                .append("</h1><p>").append(page == null ? "" : LocalServer.esc(page.optString(1))).append("</p><ul>");
        for (java.util.Iterator<String> it = pages == null ? null : pages.keys(); it != null && it.hasNext();) {
            String k = it.next();
            if (!k.equals(topic) && !k.equals("index")) {
                sb.append("<li><a href=\"").append(k).append(".html\">").append(LocalServer.esc(pages.optJSONArray(k).optString(0)))
                        .append("</a></li>");
            }
        }
        LocalServer.send(ex, page == null ? 404 : 200, "text/html; charset=UTF-8", sb.append("</ul></body></html>").toString());
    }

    /**
     * ShareURL/shorten?url= gives a short link (kept); ShareURL/s/&lt;n&gt; redirects to it;
     * ShareURL?p=&lt;query&gt; and ShareURL/t&lt;gsid&gt; show the shared song.
     */
    private static void share(HttpExchange ex, String rest, Map<String, String> p) throws IOException {
        if (rest.equals("shorten")) {
            String url = p.get("url");
            if (url == null || url.isEmpty()) {
                LocalServer.send(ex, 400, "text/plain", "no url");
                return;
            }
            String key;
            synchronized (State.class) {
                key = null;
                for (Map.Entry<String, String> e : State.shortLinks.entrySet()) {
                    key = e.getValue().equals(url) ? e.getKey() : key;
                }
                if (key == null) {
                    key = Long.toString(State.nextId(), 36);
                    State.shortLinks.put(key, url);
                }
            }
            LocalServer.send(ex, 200, "text/plain", LocalServer.base() + "/share/s/" + key);
        } else if (rest.startsWith("s/")) {
            String url = State.shortLinks.get(rest.substring(2));
            if (url == null) {
                LocalServer.send(ex, 404, "text/plain", "unknown link");
            } else {
                ex.getResponseHeaders().set("Location", url);
                LocalServer.send(ex, 302, null, new byte[0]);
            }
        } else {
            Map<String, String> q = p.containsKey("p") ? LocalServer.parseQuery(p.get("p")) : new HashMap<>();
            long id = rest.startsWith("t") ? parseLong(rest.substring(1)) : parseLong(q.get("id"));
            JSONObject t = LocalServer.track(id);
            String title = t != null ? t.optString("title") : q.getOrDefault("ti", q.getOrDefault("t", ""));
            String artist = t != null ? LocalServer.artistOf(t).optString("name") : q.getOrDefault("ar", "");
            LocalServer.html(ex, "<html><head><title>" + LocalServer.esc(title) + "</title></head><body><h1>"
                    + LocalServer.esc(title) + "</h1><h2>" + LocalServer.esc(artist) + "</h2>"
                    + (t != null ? "<audio controls src=\"" + LocalServer.mediaUrl(t) + "\"></audio>" : "")
                    + "</body></html>");
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.replaceAll("\\D", ""));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * ScrobbleTask's plays: gzip XML {@code <plays><play id time artist album title duration/></plays>},
     * kept in the library as addPlayData keeps its plays; an unreadable body is refused.
     */
    private static void addPlay(HttpExchange ex, State.Library lib) throws IOException {
        NodeList l;
        try {
            l = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new GZIPInputStream(new ByteArrayInputStream(LocalServer.body(ex))))
                    .getElementsByTagName("play");
        } catch (Exception e) {
            LocalServer.send(ex, 400, "text/plain", "expected gzip XML plays");
            return;
        }
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            lib.plays.add(LocalServer.obj("gsid", State.gsid(e.getAttribute("artist"), e.getAttribute("title")),
                    "id", e.getAttribute("id"), "time", e.getAttribute("time"), "artist", e.getAttribute("artist"),
                    "album", e.getAttribute("album"), "title", e.getAttribute("title"), "duration",
                    e.getAttribute("duration")));
        }
        LocalServer.xml(ex, "result", Integer.toString(l.getLength()));
    }

    /** Keeps the error log or analytics POST (form field data, or the whole body). */
    private static void upload(HttpExchange ex, String kind) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            LocalServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        byte[] body = LocalServer.body(ex);
        synchronized (State.class) {
            if (kind.equals("errorlog")) {
                String s = new String(body, StandardCharsets.UTF_8);
                // a form body (ErrorLogPost) writes spaces as "+"
                Map<String, String> form = LocalServer.parseQuery(s.replace("+", "%20"));
                State.errorLogs.add(form.containsKey("data") ? form.get("id") + " " + form.get("type") + "\n" + form.get("data") : s);
            } else {
                State.analytics.add(body);
            }
        }
        LocalServer.send(ex, 200, "text/plain", "ok");
    }
}
