package com.rendador.servicelayer.impl;

import com.rendador.derby.DatabaseManager;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.ServerInteractionService;
import com.rendador.servicelayer.SignatureCodeUpgradeService;
import com.rendador.servicelayer.SignatureService;
import com.rendador.servicelayer.TrackService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies the server's reply (a ServerMessageEnvelope) to the services, in this order: the new
 * library id, the gsid of each track sent (in one transaction), the recommendations per playlist,
 * the server parameters (then the parameter listeners), the ping delay, and a fetched file for the
 * signature code upgrade service (when there is one). A reply with an error is logged and the
 * message counts as processed, so one refused message cannot block the queue.
 */
public class ServerInteractionServiceImpl extends BaseServiceImpl implements ServerInteractionService {
    /** Wait between pings until the server names another one. */
    public static final long DEFAULT_PING_DELAY = 60 * 1000;

    private final PlaylistService playService;
    private final TrackService trackService;
    private final MessagingService messService;
    private final SignatureService sigService;
    private final LibraryService libService;
    private final SignatureCodeUpgradeService sigCodeUpgradeService;

    private volatile long pingDelay = DEFAULT_PING_DELAY;

    public ServerInteractionServiceImpl(PlaylistService ps, TrackService ts, MessagingService ms,
            SignatureService ss, LibraryService ls, SignatureCodeUpgradeService scus) {
        this.playService = ps;
        this.trackService = ts;
        this.messService = ms;
        this.sigService = ss;
        this.libService = ls;
        this.sigCodeUpgradeService = scus;
    }

    public long getPingDelay() {
        return pingDelay;
    }

    public boolean processServerMessage(ServerMessageEnvelope env, OutboundMsgQ msg) {
        if (env.getError() != null) {
            lgr.error("Server refused " + msg.getMsgType() + ": " + env.getError());
            processErroredMessage(msg);
            return true;
        }

        String libId = env.getLib_id();
        if (libId != null && libId.length() > 0 && !libId.equals(libService.getLibrary().getServerId())) {
            libService.updateLibraryId(libId);
        }

        HashMap<Long, Long> gsids = env.getGsid_map();
        if (!gsids.isEmpty()) {
            mapGsids(gsids);
        }

        ServerRecommendations recos = env.getRecommendations();
        if (recos != null && !recos.getServer_recommendations().isEmpty()) {
            playService.processRecommendations(recos);
        }

        Map<String, String> params = env.getParameters();
        if (!params.isEmpty()) {
            libService.setServerParameters(params);
            libService.parametersUpdated();
        }

        if (env.getPing_delay() > 0) {
            pingDelay = env.getPing_delay();
        }

        if (env.getFile() != null && sigCodeUpgradeService != null) {
            sigCodeUpgradeService.handleDownloadComplete(env.getFile());
        }
        return true;
    }

    private void mapGsids(HashMap<Long, Long> gsids) {
        synchronized (DatabaseManager.class) {
            boolean commit = false;
            try {
                DatabaseManager.beginTransaction();
                for (Map.Entry<Long, Long> e : gsids.entrySet()) {
                    trackService.mapTrackLsidGsid(e.getKey(), e.getValue());
                }
                commit = true;
            } catch (SQLException e) {
                lgr.error("ServerInteractionServiceImpl.mapGsids", e);
            } finally {
                try {
                    if (commit) {
                        DatabaseManager.commitTransaction();
                    } else {
                        DatabaseManager.rollbackTransaction();
                    }
                } catch (SQLException e) {
                    lgr.error("ServerInteractionServiceImpl.mapGsids: end transaction", e);
                }
            }
        }
        libService.setGsidReceivedCount(trackService.tracksWithGsid());
    }

    public void processErroredMessage(OutboundMsgQ msg) {
        lgr.error("Dropping message " + msg.getId() + " (" + msg.getMsgType() + ")");
    }
}
