/*
 * Background thread that loads album or artist thumbnails one request at a time and hands each
 * result to a listener on this thread. Callers queue work with request, and the run loop takes the
 * newest queued entry, so recent requests are served first. artReqs holds the positions still
 * queued, which blocks duplicate requests for a position until run takes it. clear drops all
 * queued work and exit ends the loop.
 */
package com.rendador.music;

import android.graphics.drawable.Drawable;

import com.rendador.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;

public class ArtThumbWorker extends Thread {

    private static final Logger log = Logger.getRootLogger();

    public class ArtReq {
        private AlbumArtHandler.ArtType type;
        int pos;
        int cursorId;
        long artistAlbumId;
    }

    public interface ArtListener {
        void onArtReady(ArtReq req, Drawable drawable);
    }

    private final int artSize;
    /**
     * artLock guards both artQueue and artReqs; run, request and clear synchronize on it before
     * touching them.
     */
    private final HashSet<Integer> artReqs;
    private final ArrayList<ArtReq> artQueue;
    private final Object artLock;
    private final ArtListener listener;
    private final Drawable defaultArt;

    private volatile boolean stop;

    public ArtThumbWorker(
            String name, int artSize, ArtListener listener, Drawable defaultArt) {
        super(name);
        setPriority(MIN_PRIORITY);
        this.artSize = artSize;
        this.listener = listener;
        this.defaultArt = defaultArt;
        artLock = new Object();
        artQueue = new ArrayList<ArtReq>();
        artReqs = new HashSet<Integer>();
    }

    @Override
    public void run() {
        do {
            // take the most recent request; wait while the queue is empty
            ArtReq req;
            synchronized (artLock) {
                int size = artQueue.size();
                // An empty queue waits for request or exit to notify; after waking, the loop
                // rechecks stop and then the queue.
                if (size <= 0) {
                    if (stop)
                        break;
                    try {
                        artLock.wait();
                    } catch (InterruptedException ex) {
                    }
                    if (stop)
                        break;
                    continue;
                }
                req = artQueue.remove(size - 1);
                boolean o = artReqs.remove(req.pos);
                if (!o) {
                    log.error( getClass(), "run: no mapping for pos "+req.pos );
                }
            }

            Drawable art;
            if (req.type == AlbumArtHandler.ArtType.ALBUM) {
                art = AlbumArt.getAlbumThumb(req.artistAlbumId, artSize);
            } else {
                art = AlbumArt.getArtistThumb(req.artistAlbumId, artSize);
            }
            // A missing thumbnail is reported with defaultArt, so the listener still gets a
            // callback for the request.
            if (art == null)
                art = defaultArt;
            listener.onArtReady(req, art);
        } while (!stop);
    }

    public void request(
            AlbumArtHandler.ArtType type, int pos, long artistAlbumId, int cursorId) {

        synchronized (artLock) {
            // Positions already queued are skipped, so the first request for a pending position is
            // kept with its type and id.
            boolean existed = artReqs.contains(pos);
            if (!existed) {
                ArtReq req = new ArtReq();
                req.type = type;
                req.pos = pos;
                req.cursorId = cursorId;
                req.artistAlbumId = artistAlbumId;
                artQueue.add(req);
                artReqs.add(pos);
                artLock.notify();
            }
        }
    }

    public void clear() {
        synchronized (artLock) {
            artQueue.clear();
            artReqs.clear();
        }
    }

    /**
     * A load already in progress still finishes and is delivered before the loop sees stop.
     */
    public void exit() {
        stop = true;
        synchronized( artLock ) {
            artLock.notify();
        }
    }
}
