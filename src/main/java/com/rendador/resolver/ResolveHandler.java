/*
 * Runs URL resolution on a worker thread's looper and posts each finished request back to a
 * caller's handler under the caller's message number. A request carries the track, the original
 * URL, a session id and a stream proxy. A resolver can change the request's url, its result and
 * its notify flag. A null resolver passes the original URL through unchanged, and an exception
 * marks the request STOP.
 */
package com.rendador.resolver;

import android.os.Handler;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.streaming.StreamProxy;
import com.rendador.ui.data.Track;
import com.rendador.util.Worker;

public class ResolveHandler extends Handler {
    private static final Logger log = Logger.getRootLogger();

    public static final int RESOLVE_MSG = 101;

    public enum ResolveResult { SUCCESS, STOP, NEXT };

    public class ResolveRequest {
        public final Track track;
        public final String org;
        public String url;
        public ResolveResult result;
        public boolean notify;
        /**
         * Carried through unchanged for the receiving handler.
         */
        public final long gsid;
        public final StreamProxy proxy;
        private final UrlResolver resolver;
        public ResolveRequest(UrlResolver resolver, Track track, String org, long gsid, StreamProxy proxy) {
            this.resolver = resolver;
            this.track = track;
            this.org = org;
            this.gsid = gsid;
            this.proxy = proxy;
            // Stays SUCCESS unless the resolver sets NEXT or STOP.
            result = ResolveResult.SUCCESS;
        }
        public String toString() {
            return super.toString() +
                ": resolver = " + resolver +
                ", result = " + result +
                ", notify = " + notify +
                ", gsid = " + gsid +
                ", org = " + org +
                ", url = " + url +
                ", track = " + track;
        }
    }

    private int msgnum;
    private Handler handler;

    public ResolveHandler(Worker worker, Handler handler, int msgnum) {
        super(worker.getLooper());
        this.handler = handler;
        this.msgnum = msgnum;
    }

    public void request(UrlResolver resolver, Track track, String org, long gsid, StreamProxy proxy, boolean clear) {
        // With clear set, requests still waiting in the queue are dropped, so only the newest gets
        // resolved.
        if (clear) removeMessages(RESOLVE_MSG);
        Message msg = obtainMessage(RESOLVE_MSG, new ResolveRequest(resolver, track, org, gsid, proxy));
        sendMessage(msg);
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what != RESOLVE_MSG) return;
        ResolveRequest req = (ResolveRequest)msg.obj;
        try {
            UrlResolver resolver = req.resolver;
            if (resolver != null) resolver.resolve(req);
            else req.url = req.org;
            // The same request object goes back to the caller's handler, carrying whatever the
            // resolver wrote.
            handler.sendMessage(Message.obtain(handler, msgnum, req));
        } catch (Exception e) {
            log.error("ResolveHandler.handleMessage: req = " + req, e);
            req.result = ResolveResult.STOP;
            handler.sendMessage(Message.obtain(handler, msgnum, req));
        }
    }
}
