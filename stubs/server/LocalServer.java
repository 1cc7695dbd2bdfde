/*
 * Stand-in for every server the app talks to (the app's own query, manager, radio, song-id, ad,
 * Broadjam and contest servers, and the outside hosts: Rhapsody's direct API, LyricFind, YouTube
 * GData, SHOUTcast, Google geocoding, Citygrid, Facebook Graph and the offer wall). One local HTTP
 * server on 127.0.0.1, started by the tests and by the start command; it answers from the small data
 * set under /server/data/ and the state that requests build. See /work/shared/SERVERS.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts and stops the server and holds the helpers the host dispatchers share: request
 * parameters, replies, paging, the data set and the track/artist JSON shapes the app parses.
 * Paths: the first segment names the host family (the app properties point each base URL at it).
 */
public final class LocalServer {
    /** The port used when the app properties name none. */
    public static final int DEFAULT_PORT = 18080;
    static final String DATA = "/server/data/";

    private static HttpServer http;
    private static IcyStream icy;
    private static int port;
    static JSONObject data;

    private LocalServer() {
    }

    /**
     * Starts on the port of the app properties' QueryURL (DEFAULT_PORT when none is named).
     */
    public static synchronized int start() throws IOException {
        int p = DEFAULT_PORT;
        try {
            String q = com.rendador.RendadorAppProperties.getProperties().getProperty("QueryURL");
            int u = q == null ? -1 : URI.create(q).getPort();
            if (u > 0) {
                p = u;
            }
        } catch (RuntimeException e) {
            // no properties file: keep the default port
        }
        return start(p);
    }

    /**
     * Starts the server (0 = any free port) and returns its port; a running server is kept.
     */
    public static synchronized int start(int wanted) throws IOException {
        if (http != null) {
            return port;
        }
        data = loadData();
        State.reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 50);
        port = http.getAddress().getPort();
        icy = new IcyStream();
        AppServer app = new AppServer();
        http.createContext("/", app);
        http.createContext("/server", new ManagerServer());
        http.createContext("/rhapsody", new RhapsodyServer());
        http.createContext(Shoutcast.CONTEXT, new Shoutcast());
        OutsideHosts out = new OutsideHosts();
        for (String ctx : OutsideHosts.CONTEXTS) {
            http.createContext("/" + ctx, out);
        }
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return port;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (icy != null) {
            icy.close();
            icy = null;
        }
    }

    public static synchronized int getPort() {
        return port;
    }

    /** What the error log ("errorlog") or analytics ("analytics") uploads brought, oldest first. */
    public static List<String> uploads(String kind) {
        List<String> out = new ArrayList<>();
        synchronized (State.class) {
            if (kind.equals("errorlog")) {
                out.addAll(State.errorLogs);
            } else {
                for (byte[] b : State.analytics) {
                    out.add(new String(b, StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    /**
     * What each library has told the manager server: per library id, its tracks (local id -> the
     * song it maps to) and its playlists (id -> name).
     */
    public static JSONObject libraries() {
        JSONObject out = new JSONObject();
        synchronized (State.class) {
            for (State.Library l : State.libraries.values()) {
                JSONObject tracks = new JSONObject();
                for (Map.Entry<Long, Long> e : l.gsids.entrySet()) {
                    with(tracks, e.getKey().toString(), l.songs.get(e.getValue()));
                }
                JSONObject playlists = new JSONObject();
                for (Map.Entry<Long, String> e : l.playlists.entrySet()) {
                    with(playlists, e.getKey().toString(), e.getValue());
                }
                with(out, l.id, obj("tracks", tracks, "playlists", playlists));
            }
        }
        return out;
    }

    /** "http://127.0.0.1:port" */
    static String base() {
        return "http://127.0.0.1:" + port;
    }

    static int icyPort() {
        return icy.port();
    }

    // ------------------------------------------------------------------ data

    private static JSONObject loadData() {
        byte[] b = resource("catalog.json");
        try {
            return b == null ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("server data", e);
        }
    }

    /** A file of the data set, or null. */
    static byte[] resource(String name) {
        if (name.contains("..")) {
            return null;
        }
        try (InputStream in = LocalServer.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static final Map<String, File> files = new HashMap<>();

    /** A data file as a local file (copied out when it sits in a jar), or null. */
    static synchronized File resourceFile(String name) {
        File f = files.get(name);
        if (f == null) {
            byte[] b = resource(name);
            if (b == null) {
                return null;
            }
            try {
                f = File.createTempFile("srv", "-" + name.replace('/', '_'));
                f.deleteOnExit();
                try (OutputStream o = new FileOutputStream(f)) {
                    o.write(b);
                }
                files.put(name, f);
            } catch (IOException e) {
                return null;
            }
        }
        return f;
    }

    static List<JSONObject> list(String key) {
        JSONArray a = data.optJSONArray(key);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optJSONObject(i));
        }
        return l;
    }

    static JSONObject find(String key, String field, Object value) {
        for (JSONObject o : list(key)) {
            if (String.valueOf(value).equals(o.opt(field) == null ? null : String.valueOf(o.opt(field)))) {
                return o;
            }
        }
        return null;
    }

    static JSONObject track(long gsid) {
        return find("tracks", "id", gsid);
    }

    static JSONObject album(JSONObject track) {
        return find("albums", "id", track.optLong("album"));
    }

    static JSONObject artistOf(JSONObject track) {
        return find("artists", "id", album(track).optLong("artist"));
    }

    static List<Long> ids(JSONArray a) {
        List<Long> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optLong(i));
        }
        return l;
    }

    /** True when every word of the query occurs in one of the texts (an empty query matches all). */
    static boolean matches(String query, String... texts) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String all = String.join(" ", texts).toLowerCase(Locale.US);
        for (String w : query.toLowerCase(Locale.US).trim().split("[\\s+]+")) {
            if (!all.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /** The Images JSON shape: small and large picture of one kind. */
    static JSONArray images(String kind, Object id) {
        JSONArray a = new JSONArray();
        a.put(obj("url", base() + "/img/" + kind + ".png?id=" + id, "width", 64, "height", 64));
        a.put(obj("url", base() + "/img/" + kind + ".png?id=" + id + "&size=large", "width", 300, "height", 300));
        return a;
    }

    static String mediaUrl(JSONObject track) {
        return base() + "/media/" + track.optString("file");
    }

    /** A track in the shape ui.data.Track reads (the app server's "tracks" arrays). */
    static JSONObject trackJson(JSONObject t) {
        JSONObject al = album(t);
        JSONObject ar = artistOf(t);
        return obj("id", t.optLong("id"), "title", t.optString("title"), "artist", ar.optString("name"),
                "album", al.optString("name"), "year", al.optInt("year"), "genre", t.optString("genre"),
                "tracknum", t.optInt("tracknum"), "duration", duration(t), "playURL", mediaUrl(t),
                "shareURL", base() + "/share/t" + t.optLong("id"), "vendor", "UNKNOWN",
                "images", images("album", al.optLong("id")));
    }

    /** Seconds of audio, from the MP3 size at its fixed 24 kbit/s. */
    static int duration(JSONObject t) {
        byte[] b = resource("audio/" + t.optString("file"));
        return b == null ? 0 : Math.round(b.length * 8f / 24000f);
    }

    static JSONObject artistJson(JSONObject a) {
        int n = 0;
        for (JSONObject t : list("tracks")) {
            n += artistOf(t) == a ? 1 : 0;
        }
        return obj("id", a.optString("id"), "name", a.optString("name"), "bio", a.optString("bio"),
                "trackcount", n, "images", images("artist", a.optLong("id")));
    }

    // ------------------------------------------------------------------ requests and replies

    /** Query parameters, each value URL-decoded once. */
    static Map<String, String> params(HttpExchange ex) {
        return parseQuery(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.putIfAbsent(decode(k), decode(v));
        }
        return m;
    }

    /** All values of a repeated parameter. */
    static List<String> all(HttpExchange ex, String key) {
        List<String> l = new ArrayList<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (kv.startsWith(key + "=") && kv.length() > key.length() + 1) {
                l.add(decode(kv.substring(key.length() + 1)));
            }
        }
        return l;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static int num(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, body == null || body.length == 0 || head ? -1 : body.length);
        if (body != null && body.length > 0 && !head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", String.valueOf(o));
    }

    static void html(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", s);
    }

    static void xml(HttpExchange ex, String root, String content) throws IOException {
        send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + content
                + "</" + root + ">");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Serves a data file (audio, images, pages); 404 when it is not in the data set. */
    static void file(HttpExchange ex, String name) throws IOException {
        byte[] b = resource(name);
        if (b == null) {
            send(ex, 404, "text/plain", "not found: " + name);
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".css") ? "text/css"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        send(ex, 200, type, b);
    }

    /** items[start, start+count) of a list, into the given array; true when more follow. */
    static <T> boolean page(List<T> items, int start, int count, JSONArray out, java.util.function.Function<T, Object> f) {
        start = Math.max(0, start);
        int end = count <= 0 ? items.size() : Math.min(items.size(), start + count);
        for (int i = start; i < end; i++) {
            out.put(f.apply(items.get(i)));
        }
        return end < items.size();
    }

    /** {start, more, key: page} */
    static <T> JSONObject paged(String key, List<T> items, Map<String, String> p, java.util.function.Function<T, Object> f) {
        JSONArray a = new JSONArray();
        int start = num(p, "start", 0);
        boolean more = page(items, start, num(p, "count", 20), a, f);
        return obj("start", start, "more", more, key, a);
    }

    /** A JSON object of key, value pairs (null values left out). */
    static JSONObject obj(Object... kv) {
        return with(new JSONObject(), kv);
    }

    /** Puts key, value pairs into j (null values left out) and returns it. */
    static JSONObject with(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                j.putOpt((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }
}
