package com.rendador.servicelayer.impl;

import android.location.Location;

import com.rendador.android.RendadorLocationManager;
import com.rendador.derby.DatabaseManager;
import com.rendador.message.messages.ClientMessageFactory;
import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.dao.OutboundMsgQDAO;
import com.rendador.musicobject.dto.OutboundMsgQDTO;
import com.rendador.musicobject.impl.OutboundMsgQImpl;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.RendadorMarshaller;
import com.rendador.servicelayer.ServerCommunicationThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The persistent outbound queue to the app server. Every change becomes a ClientEvent (built by
 * the ClientMessageFactory); events are wrapped in an envelope, marshalled with the wire
 * marshaller and stored as a row of the outbound queue, oldest first, so nothing is lost when the
 * process dies before the server has it.
 * <ul>
 * <li>Outside a batch each event is queued as its own message. Between batchStart and batchFinish
 * events are collected and queued together (at most MAX_EVENTS_PER_MESSAGE per message);
 * batchStart(true) marks the batch as one after which recommendations may change.</li>
 * <li>Messages after which recommendations may change (ratings, playlist changes, recommendation
 * requests, such batches) get the type prefix "RECOPOSSIBLE: ", which keeps the server
 * communicator pinging.</li>
 * <li>getNextQueuedMessage hands out the oldest row; the row handed out before is deleted then,
 * because the communicator asks for the next message only after the server has processed the
 * previous one. With an empty queue it returns a ping (id 0, never stored), carrying the device
 * location when it changed and "locdel" ms have passed.</li>
 * <li>File requests go to the web server; everything else to the app server.</li>
 * </ul>
 * Locks are taken in the order DatabaseManager.class, then this object, as the resolution service
 * calls in while holding DatabaseManager.class.
 */
public class MessagingServiceImpl extends BaseServiceImpl implements MessagingService {
    public static final String RECOPOSSIBLE = "RECOPOSSIBLE: ";
    public static final int MAX_EVENTS_PER_MESSAGE = 100;

    private final OutboundMsgQDAO qDAO;
    private final ClientMessageFactory factory;
    private final LibraryService libService;
    private final RendadorMarshaller marshaller;
    private final RendadorLocationManager locMgr;
    /** Kept for messages that need Java serialization; the wire format itself is JSON. */
    protected final RendadorMarshaller serializing;

    private ServerCommunicationThread commThread;

    private int batchDepth = 0;
    private boolean batchRecoPossible = false;
    private final ArrayList<ClientEvent> batch = new ArrayList<ClientEvent>();

    private OutboundMsgQ handedOut;
    private Location lastSentLocation;
    private long lastLocationTime = 0;

    public MessagingServiceImpl(OutboundMsgQDAO qDAO, ClientMessageFactory cf, LibraryService libs,
            RendadorMarshaller marsh, RendadorLocationManager locMgr, RendadorMarshaller serializing) {
        this.qDAO = qDAO;
        this.factory = cf;
        this.libService = libs;
        this.marshaller = marsh;
        this.locMgr = locMgr;
        this.serializing = serializing;
    }

    public void setServerCommunicationThread(ServerCommunicationThread t) {
        commThread = t;
    }

    public void wakeup() {
        ServerCommunicationThread t = commThread;
        if (t != null) {
            t.wakeup();
        }
    }

    // ------------------------------------------------------------------ batches

    public void batchStart(boolean recoPossible) {
        synchronized (DatabaseManager.class) {
            synchronized (this) {
                if (batchDepth == 0) {
                    batchRecoPossible = false;
                }
                batchDepth++;
                batchRecoPossible |= recoPossible;
            }
        }
    }

    public void batchFinish() {
        boolean queued = false;
        synchronized (DatabaseManager.class) {
            synchronized (this) {
                if (batchDepth > 0) {
                    batchDepth--;
                }
                if (batchDepth == 0 && !batch.isEmpty()) {
                    for (int i = 0; i < batch.size(); i += MAX_EVENTS_PER_MESSAGE) {
                        List<ClientEvent> part = batch.subList(i,
                                Math.min(batch.size(), i + MAX_EVENTS_PER_MESSAGE));
                        store(part, batchRecoPossible, OutboundMsgQDTO.TargetServer.APPSERVER);
                    }
                    batch.clear();
                    queued = true;
                }
            }
        }
        if (queued) {
            wakeup();
        }
    }

    // ------------------------------------------------------------------ events

    public void queueNewLibraryRequest() {
        queue(factory.newLibraryRequest(), false);
    }

    public void playlistAdded(Playlist play) {
        queue(factory.playlistAdded(play), true);
    }

    public void playlistDeleted(Playlist play) {
        queue(factory.playlistDeleted(play), true);
    }

    public void trackAdded(Track track, GlobalSong song) {
        queue(factory.trackAdded(track, song), false);
    }

    public void trackDeleted(Track track) {
        queue(factory.trackDeleted(track), false);
    }

    public void ratingAdded(RatingSong rating) {
        queue(factory.ratingAdded(rating), true);
    }

    public void ratingDeleted(RatingSong rating) {
        queue(factory.ratingDeleted(rating), true);
    }

    public void requestRecommendations(List<Long> plids) {
        queue(factory.requestRecommendations(plids), true);
    }

    /**
     * Not batched: a file request goes to the web server on its own.
     */
    public void requestFile(String name) {
        synchronized (DatabaseManager.class) {
            synchronized (this) {
                store(Collections.singletonList(factory.requestFile(name)), false,
                        OutboundMsgQDTO.TargetServer.WEBSERVER);
            }
        }
        wakeup();
    }

    /**
     * Queues a list of items (installed packages, videos) as one event of the given kind.
     */
    public void itemsChanged(String kind, List<String> items) {
        queue(factory.itemList(kind, items), false);
    }

    private void queue(ClientEvent ev, boolean recoPossible) {
        boolean queued = false;
        synchronized (DatabaseManager.class) {
            synchronized (this) {
                if (batchDepth > 0) {
                    batch.add(ev);
                } else {
                    store(Collections.singletonList(ev), recoPossible,
                            OutboundMsgQDTO.TargetServer.APPSERVER);
                    queued = true;
                }
            }
        }
        if (queued) {
            wakeup();
        }
    }

    private OutboundMsgQImpl createMessage(List<ClientEvent> events, boolean recoPossible,
            OutboundMsgQDTO.TargetServer target) {
        OutboundMsgQImpl msg = new OutboundMsgQImpl();
        String type = events.size() == 1 ? events.get(0).getKind() : "BATCH(" + events.size() + ")";
        msg.setMsgType(recoPossible ? RECOPOSSIBLE + type : type);
        msg.setMsgTargetServer(target);
        msg.setMsg(marshaller.marshall(factory.createEnvelope(events)));
        return msg;
    }

    private void store(List<ClientEvent> events, boolean recoPossible,
            OutboundMsgQDTO.TargetServer target) {
        OutboundMsgQ msg = createMessage(events, recoPossible, target);
        if (msg.getMsg() == null) {
            lgr.error("MessagingServiceImpl: could not marshall " + msg.getMsgType());
            return;
        }
        qDAO.insert(msg);
    }

    // ------------------------------------------------------------------ the communicator side

    public OutboundMsgQ getNextQueuedMessage() {
        synchronized (DatabaseManager.class) {
            synchronized (this) {
                if (handedOut != null && handedOut.getId() > 0) {
                    qDAO.delete(handedOut);
                }
                handedOut = qDAO.readNext();
                if (handedOut == null) {
                    handedOut = createPing();
                }
                return handedOut;
            }
        }
    }

    private OutboundMsgQ createPing() {
        ArrayList<ClientEvent> events = new ArrayList<ClientEvent>(2);
        events.add(factory.ping());
        ClientEvent loc = locationIfDue();
        if (loc != null) {
            events.add(loc);
        }
        OutboundMsgQImpl ping = createMessage(events, false, OutboundMsgQDTO.TargetServer.APPSERVER);
        ping.setMsgType("PING");
        return ping;
    }

    private ClientEvent locationIfDue() {
        if (locMgr == null) {
            return null;
        }
        try {
            Location loc = locMgr.getLocation();
            long now = System.currentTimeMillis();
            if (loc != null && now - lastLocationTime >= libService.getLocationDelay()
                    && (lastSentLocation == null
                            || lastSentLocation.getLatitude() != loc.getLatitude()
                            || lastSentLocation.getLongitude() != loc.getLongitude())) {
                lastSentLocation = loc;
                lastLocationTime = now;
                return factory.location(loc.getLatitude(), loc.getLongitude(), loc.getTime());
            }
        } catch (Exception e) {
            lgr.debug("MessagingServiceImpl: no location: " + e);
        }
        return null;
    }
}
