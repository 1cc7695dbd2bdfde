/*
 * Fetches a playable track from the Rhapsody server and maps the reply onto a resolve request.
 * Checks run in order: lacking rights skips to the next track, a session error stops, and a null
 * reply skips with a notice if the network is up, otherwise stops. A good reply sets the play URL
 * and copies its format and bitrate onto the track.
 */
package com.rendador.resolver;

import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.ui.data.Track;

public class RhapsodyResolver implements UrlResolver {
    private static final Logger log = Logger.getRootLogger();

    private static final RhapsodyResolver instance = new RhapsodyResolver();

    private final RhapsodyServer server; 
    private final RhapsodyWorker worker;

    private RhapsodyResolver() {
        server = RhapsodyServer.getInstance();
        worker = RhapsodyWorker.getInstance();
    }

    public static RhapsodyResolver getInstance() {
        return instance;
    }

    @Override
    public void resolve(ResolveHandler.ResolveRequest req) {
        Track track = req.track;
        String trackId = track.getId();
        // Expects the track's source to be a Rhapsody station.
        RhapsodyTrack rhapsodyTrack = server.getPlayableTrack(trackId, (Station)track.getSource());
        if (rhapsodyTrack == RhapsodyServer.INVALID_RIGHTS_RESULT) {
            req.result = ResolveHandler.ResolveResult.NEXT;
        } else if (worker.checkSessionError(rhapsodyTrack, null)) {
            req.result = ResolveHandler.ResolveResult.STOP;
        } else if (rhapsodyTrack == null) {
            if (RhapsodyWorker.checkNetwork(null, true, false)) {
                req.result = ResolveHandler.ResolveResult.NEXT;
                req.notify = true;
            } else {
                req.result = ResolveHandler.ResolveResult.STOP;
            }
        } else {
            req.url = rhapsodyTrack.getPlayURL();
            track.setFormat(rhapsodyTrack.getFormat());
            track.setBitrate(rhapsodyTrack.getBitrate());
        }
    }
}
