/*
 * Part of the local server stand-in (see LocalServer): the manager's message server ("ServerURL").
 */
package server;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.servicelayer.RendadorMarshaller;
import com.rendador.servicelayer.impl.GzipMarshaller;
import com.rendador.servicelayer.impl.JSONMarshaller;
import com.rendador.servicelayer.impl.UuencMarshaller;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Reads the manager's POSTed ClientMessageEnvelope (uuencode(gzip(JSON)), decoded with the app's
 * own marshallers so the format cannot drift) and answers with a ServerMessageEnvelope in the same
 * encoding: a new library id for NEW_LIBRARY, a gsid for every TRACK_ADDED, recommendations for
 * REQUEST_RECOMMENDATIONS ranked from the library and ratings the client sent (a rating's answer
 * brings its playlist's new ones, as the rating changes them), the library state
 * as server parameters, and the ping delay. A body that does not decode gets a 500 (the client
 * retries).
 */
final class ManagerServer implements HttpHandler {
    static final long PING_DELAY = 5 * 60 * 1000L;
    private final RendadorMarshaller marshaller = new UuencMarshaller(new GzipMarshaller(new JSONMarshaller()));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Object o = "POST".equals(ex.getRequestMethod()) ? marshaller.unmarshall(LocalServer.body(ex)) : null;
            if (!(o instanceof ClientMessageEnvelope)) {
                LocalServer.send(ex, 500, "text/plain", "not a client message");
                return;
            }
            byte[] reply = marshaller.marshall(answer((ClientMessageEnvelope<?>) o));
            LocalServer.send(ex, reply == null ? 500 : 200, "text/plain; charset=US-ASCII", reply);
        } catch (RuntimeException e) {
            LocalServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    ServerMessageEnvelope answer(ClientMessageEnvelope<?> env) {
        ServerMessageEnvelope out = new ServerMessageEnvelope();
        // a library id this server did not give (it forgets them when restarted) is taken as is
        String id = env.getLib_id();
        State.Library lib = id == null || id.isEmpty() || id.equals("-1") ? null : State.library(id);
        List<?> events = env.getPayload() instanceof List ? (List<?>) env.getPayload() : new ArrayList<Object>();
        synchronized (State.class) {
            for (Object o : events) {
                if (o instanceof ClientEvent && ClientEvent.NEW_LIBRARY.equals(((ClientEvent) o).getKind())) {
                    lib = State.newLibrary();
                    out.setLib_id(lib.id);
                }
            }
            if (lib == null) {
                out.setError("unknown library " + env.getLib_id());
                return out;
            }
            for (Object o : events) {
                if (o instanceof ClientEvent) {
                    event(lib, (ClientEvent) o, out);
                }
            }
            out.getParameters().put("state", lib.songs.isEmpty() ? "CREATED" : "ACTIVE");
            out.getParameters().put("tracks", Integer.toString(lib.gsids.size()));
            // sponsored songs and videos are offered to every library
            out.getParameters().put("spaudio", "1");
            out.getParameters().put("spvideo", "1");
            // the data set's: app versions (expiry, update), Facebook permissions, offer wall app id
            JSONObject params = LocalServer.data.optJSONObject("parameters");
            for (Iterator<String> it = params.keys(); it.hasNext();) {
                String k = it.next();
                out.getParameters().put(k, params.optString(k));
            }
        }
        out.setPing_delay(PING_DELAY);
        return out;
    }

    private void event(State.Library lib, ClientEvent ev, ServerMessageEnvelope out) {
        String kind = String.valueOf(ev.getKind());
        switch (kind) {
        case ClientEvent.PLAYLIST_ADDED:
            lib.playlists.put(ev.getPlid(), ev.getName());
            break;
        case ClientEvent.PLAYLIST_DELETED:
            lib.playlists.remove(ev.getPlid());
            lib.ratings.remove(ev.getPlid());
            break;
        case ClientEvent.TRACK_ADDED: {
            MPXTags t = ev.getMpx_info();
            String artist = t == null ? null : t.getArtist();
            String title = t == null ? null : t.getTitle();
            long gsid = title == null ? (ev.getGsid() > 0 ? ev.getGsid() : State.gsid(null, ev.getLocation()))
                    : State.gsid(artist, title);
            lib.gsids.put(ev.getLsid(), gsid);
            lib.songs.put(gsid, LocalServer.obj("artist", artist, "title", title, "album", t == null ? null : t.getAlbum(),
                    "genre", t == null ? null : t.getGenre(), "location", ev.getLocation(), "lsid", ev.getLsid()));
            out.getGsid_map().put(ev.getLsid(), gsid);
            break;
        }
        case ClientEvent.TRACK_DELETED: {
            Long gsid = lib.gsids.remove(ev.getLsid());
            if (gsid != null) {
                lib.songs.remove(gsid);
            }
            break;
        }
        case ClientEvent.RATING_ADDED:
            lib.ratings.computeIfAbsent(ev.getPlid(), k -> new java.util.HashMap<>()).put(ev.getGsid(), ev.getRating());
            rerank(lib, ev.getPlid(), out);
            break;
        case ClientEvent.RATING_DELETED: {
            Map<Long, String> m = lib.ratings.get(ev.getPlid());
            if (m != null) {
                m.remove(ev.getGsid());
            }
            rerank(lib, ev.getPlid(), out);
            break;
        }
        case ClientEvent.REQUEST_RECOMMENDATIONS: {
            ServerRecommendations recos = out.getRecommendations() != null ? out.getRecommendations()
                    : new ServerRecommendations();
            Set<Long> plids = new HashSet<>();
            for (Long p : ev.getPlids() == null ? new ArrayList<Long>() : ev.getPlids()) {
                if (p < 0) {
                    plids.addAll(lib.playlists.keySet());
                } else {
                    plids.add(p);
                }
            }
            for (long plid : plids) {
                recos.addServer_recommendation(plid, recommend(lib, plid));
            }
            out.setRecommendations(recos);
            break;
        }
        case ClientEvent.LOCATION:
            lib.info.put("location", ev.getLatitude() + "," + ev.getLongitude());
            break;
        case ClientEvent.PACKAGES:
        case ClientEvent.VIDEOS:
            lib.info.put(kind, String.valueOf(ev.getItems()));
            break;
        default:
            // PING and REQUEST_FILE (the signature-code upgrade is not built) need no more than the
            // parameters and ping delay every answer carries
        }
    }

    /** Puts the playlist's recommendations, ranked anew, in the answer. */
    private static void rerank(State.Library lib, long plid, ServerMessageEnvelope out) {
        ServerRecommendations recos = out.getRecommendations() != null ? out.getRecommendations()
                : new ServerRecommendations();
        recos.addServer_recommendation(plid, recommend(lib, plid));
        out.setRecommendations(recos);
    }

    /**
     * Songs for a playlist, best first: every song of the library and the catalog that is not
     * rated negatively and not itself a seed scores 2 per seed by the same artist and 1 per seed of
     * the same genre; the seeds are the songs rated positively in the playlist (the whole library
     * when there are none), LOVE counting twice. Library songs are sent as local songs (audition
     * url = their file, purchase url "l"), catalog songs with the url this server streams them
     * from.
     */
    static List<TrackRecommendation> recommend(State.Library lib, long plid) {
        Map<Long, String> rated = lib.ratings.getOrDefault(plid, new java.util.HashMap<>());
        List<JSONObject> seeds = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (Map.Entry<Long, String> r : rated.entrySet()) {
            if ("LIKE".equals(r.getValue()) || "LOVE".equals(r.getValue())) {
                seeds.add(song(lib, r.getKey()));
                weights.add("LOVE".equals(r.getValue()) ? 2 : 1);
            }
        }
        if (seeds.isEmpty()) {
            for (long g : lib.songs.keySet()) {
                seeds.add(song(lib, g));
                weights.add(1);
            }
        }
        Set<Long> candidates = new java.util.LinkedHashSet<>(lib.songs.keySet());
        for (JSONObject t : LocalServer.list("tracks")) {
            candidates.add(t.optLong("id"));
        }
        List<TrackRecommendation> recs = new ArrayList<>();
        for (long g : candidates) {
            String r = lib.rating(g);
            JSONObject s = song(lib, g);
            if (s == null || "DISLIKE".equals(r) || "NOT_HERE".equals(r) || rated.containsKey(g)) {
                continue;
            }
            float score = 0;
            for (int i = 0; i < seeds.size(); i++) {
                JSONObject seed = seeds.get(i);
                if (seed == null || seed.optLong("gsid") == g) {
                    continue;
                }
                score += weights.get(i) * ((same(seed, s, "artist") ? 2 : 0) + (same(seed, s, "genre") ? 1 : 0));
            }
            if (score <= 0) {
                continue;
            }
            TrackRecommendation rec = new TrackRecommendation();
            rec.setAsid(g);
            rec.setPlid(plid);
            rec.setArtist(s.optString("artist"));
            rec.setTitle(s.optString("title"));
            rec.setScore(score);
            GlobalSongSpec alt = new GlobalSongSpec();
            alt.setGsid(g);
            boolean local = lib.songs.containsKey(g);
            alt.setAudition_url(local ? s.optString("location") : s.optString("url"));
            alt.setPurchase_url(local ? "l" : LocalServer.base() + "/share/t" + g);
            MPXTags tags = new MPXTags();
            tags.setArtist(s.optString("artist"));
            tags.setTitle(s.optString("title"));
            tags.setAlbum(s.optString("album", null));
            tags.setGenre(s.optString("genre", null));
            alt.setMpx_info(tags);
            rec.getAlternates().add(alt);
            recs.add(rec);
        }
        recs.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        return recs.size() > 20 ? new ArrayList<>(recs.subList(0, 20)) : recs;
    }

    /** {gsid, artist, title, album, genre, location | url} of a library or catalog song. */
    private static JSONObject song(State.Library lib, long gsid) {
        JSONObject s = lib.songs.get(gsid);
        JSONObject t = LocalServer.track(gsid);
        if (s == null && t == null) {
            return null;
        }
        if (s == null) {
            s = LocalServer.obj("artist", LocalServer.artistOf(t).optString("name"), "title", t.optString("title"),
                    "album", LocalServer.album(t).optString("name"), "genre", t.optString("genre"),
                    "url", LocalServer.mediaUrl(t));
        }
        return LocalServer.obj("gsid", gsid, "artist", s.opt("artist"), "title", s.opt("title"), "album", s.opt("album"),
                "genre", s.opt("genre"), "location", s.opt("location"), "url", s.opt("url"));
    }

    private static boolean same(JSONObject a, JSONObject b, String key) {
        String x = a.optString(key, "").trim();
        return !x.isEmpty() && x.equalsIgnoreCase(b.optString(key, "").trim());
    }
}
