/*
 * Part of the local server stand-in (see LocalServer): song identification (IdUrl getSongId).
 */
package server;

import com.rendador.decoder.RendaDorFingerPrinter;
import com.rendador.decoder.Signature;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches a sent "fft20" signature against the signatures of the data set's songs, made with the
 * app's own RendaDorFingerPrinter over the same stretch (regskip, regdur). Signatures are strings
 * of 5 hex digits (20 bits) per frame; the score of a song is the share of equal bits at the best
 * alignment (up to MAX_SHIFT frames either way), against each file the data set has of the song. Songs above MATCH count as found, best first; the
 * sent tags add to the score of a song they name.
 */
final class SongId {
    private static final int MAX_SHIFT = 8;
    private static final double MATCH = 0.75;
    private static final Map<String, String> sigs = new HashMap<>();

    private SongId() {
    }

    static JSONObject identify(Map<String, String> kv) {
        if (!"fft20".equals(kv.get("sigtype"))) {
            return LocalServer.obj("error", "invalid sigtype");
        }
        String sig = kv.getOrDefault("sig", "");
        if (sig.length() < 10 || !sig.matches("[0-9a-fA-F]+")) {
            return LocalServer.obj("error", "bad signature");
        }
        int skip = LocalServer.num(kv, "regskip", 43000);
        int dur = LocalServer.num(kv, "regdur", 5000);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : LocalServer.list("tracks")) {
            double score = -1;
            for (String file : new String[] { t.optString("file"), t.optString("alt", null) }) {
                String own = file == null ? null : signature(file, skip, dur);
                score = own == null ? score : Math.max(score, similarity(sig.toLowerCase(), own));
            }
            if (score < 0) {
                continue;
            }
            JSONObject a = LocalServer.artistOf(t);
            if (t.optString("title").equalsIgnoreCase(kv.getOrDefault("title", ""))
                    && a.optString("name").equalsIgnoreCase(kv.getOrDefault("artist", ""))) {
                score += 0.05;
            }
            if (score >= MATCH) {
                JSONObject al = LocalServer.album(t);
                JSONArray img = LocalServer.images("album", al.optLong("id"));
                found.add(LocalServer.obj("artist", a.optString("name"), "album", al.optString("name"), "title",
                        t.optString("title"), "genre", t.optString("genre"), "year", al.optInt("year"), "track",
                        t.optInt("tracknum"), "imageURLSmall", img.optJSONObject(0).optString("url"), "imageURLLarge",
                        img.optJSONObject(1).optString("url"), "albumScore", Math.round(score * 1000) / 10.0));
            }
        }
        found.sort((x, y) -> Double.compare(y.optDouble("albumScore"), x.optDouble("albumScore")));
        return LocalServer.obj("found", found.size(), "artsongs", new JSONArray(found));
    }

    private static synchronized String signature(String file, int skip, int dur) {
        String key = file + "@" + skip + "+" + dur;
        if (!sigs.containsKey(key)) {
            File f = LocalServer.resourceFile("audio/" + file);
            Signature s = f == null ? null : RendaDorFingerPrinter.generateFinger(f.getPath(), skip, dur, null);
            sigs.put(key, s == null ? null : s.getSig().toLowerCase());
        }
        return sigs.get(key);
    }

    /** The share of equal bits of two signatures at their best frame alignment. */
    static double similarity(String a, String b) {
        int fa = a.length() / 5, fb = b.length() / 5;
        double best = 0;
        for (int shift = -MAX_SHIFT; shift <= MAX_SHIFT; shift++) {
            int same = 0, bits = 0;
            for (int i = 0; i < fa; i++) {
                int j = i + shift;
                if (j < 0 || j >= fb) {
                    continue;
                }
                int x = Integer.parseInt(a.substring(i * 5, i * 5 + 5), 16);
                int y = Integer.parseInt(b.substring(j * 5, j * 5 + 5), 16);
                same += 20 - Integer.bitCount(x ^ y);
                bits += 20;
            }
            // an alignment must overlap at least half of the shorter signature
            if (bits >= 20 * Math.min(fa, fb) / 2 && bits > 0) {
                best = Math.max(best, (double) same / bits);
            }
        }
        return best;
    }
}
