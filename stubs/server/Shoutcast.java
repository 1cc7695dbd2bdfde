/*
 * Part of the local server stand-in (see LocalServer): the SHOUTcast directory API that the old
 * SHOUTcast screen (shoutcast.ShoutCastManager) reads its station list from.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * legacy/Top500?k=&amp;limit=&amp;br=&amp;mt=: the data set's stations, most listeners first (the
 * data set's count plus those listening to this server's stream now), filtered by bit rate and
 * media type and cut to limit, as the gzipped XML &lt;stationlist&gt; the app parses. A request
 * without a key gets a 401.
 */
final class Shoutcast implements HttpHandler {
    static final String CONTEXT = "/shoutcast-api";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = LocalServer.params(ex);
        if (!ex.getRequestURI().getPath().startsWith(CONTEXT + "/legacy/Top500")) {
            LocalServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        if (p.getOrDefault("k", "").isEmpty()) {
            LocalServer.send(ex, 401, "text/plain", "no api key");
            return;
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : LocalServer.list("radio")) {
            if (LocalServer.num(p, "br", 0) <= r.optInt("bitrate") && (!p.containsKey("mt") || p.get("mt").equals(mediaType(r)))) {
                l.add(r);
            }
        }
        l.sort((a, b) -> listeners(b) - listeners(a));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stationlist>"
                + "<tunein base=\"/sbin/tunein-station.pls\" base-m3u=\"/sbin/tunein-station.m3u\"/>");
        for (JSONObject r : l.subList(0, Math.min(l.size(), LocalServer.num(p, "limit", 500)))) {
            long first = LocalServer.ids(r.optJSONArray("tracks")).get(0);
            JSONObject t = LocalServer.track(first);
            sb.append("<station name=\"").append(LocalServer.esc(r.optString("name") + " - a SHOUTcast.com member station"))
                    .append("\" mt=\"").append(mediaType(r)).append("\" id=\"").append(r.optLong("id"))
                    .append("\" br=\"").append(r.optInt("bitrate")).append("\" genre=\"").append(LocalServer.esc(r.optString("genre")))
                    .append("\" ct=\"").append(LocalServer.esc(LocalServer.artistOf(t).optString("name") + " - " + t.optString("title")))
                    .append("\" lc=\"").append(listeners(r)).append("\"/>");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(sb.append("</stationlist>").toString().getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
        LocalServer.send(ex, 200, "text/xml; charset=UTF-8", b.toByteArray());
    }

    private static String mediaType(JSONObject r) {
        String f = r.optString("format");
        return f.contains("/") ? f : "MP3".equalsIgnoreCase(f) ? "audio/mpeg" : "audio/aacp";
    }

    private static int listeners(JSONObject r) {
        return r.optInt("listeners") + IcyStream.listeners(r.optLong("id"));
    }
}
