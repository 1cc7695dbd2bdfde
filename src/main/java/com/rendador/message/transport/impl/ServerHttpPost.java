package com.rendador.message.transport.impl;

import com.rendador.log.Logger;
import com.rendador.message.transport.ServerStateNotifier;
import com.rendador.message.transport.ServerTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP POST transport to the app server ("ServerURL").
 * <p>
 * Wire format of the manager's messages: the request body is
 * uuencode(gzip(JSON(ClientMessageEnvelope))), made by
 * UuencMarshaller(GzipMarshaller(JSONMarshaller)); it is ASCII text and is posted with
 * Content-Type text/plain. The reply body uses the same encoding and holds a
 * ServerMessageEnvelope. In the JSON every object that stands for a class carries a "class" key
 * with the Java class name (for example "com.rendador.message.messages.impl.ClientEvent"), its
 * other keys are the field names; maps are plain JSON objects whose keys are the map keys as
 * text; lists are arrays. A 500 reply or none is retried by the caller.
 * <p>
 * Other callers (BasicServer) post raw bytes (marshalled = false, Content-Type
 * application/octet-stream). The notifier, if any, learns whether the server could be reached
 * after the first attempt and whenever that changes. The reply is read completely before it is
 * returned.
 */
public class ServerHttpPost implements ServerTransport {
    private static final Logger lgr = Logger.getRootLogger();
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final long RETRY_PAUSE = 2 * 1000;

    private final String url;
    private final ServerStateNotifier notifier;
    private final boolean marshalled;
    private volatile int responseCode;
    private volatile boolean isShutDown;
    private volatile HttpURLConnection current;
    private Boolean lastConnected;

    public ServerHttpPost(String url, ServerStateNotifier notifier) {
        this(url, notifier, true);
    }

    public ServerHttpPost(String url, ServerStateNotifier notifier, boolean marshalled) {
        this.url = url;
        this.notifier = notifier;
        this.marshalled = marshalled;
    }

    public InputStream sendMessage(byte[] message) {
        return sendMessage(message, 1);
    }

    /**
     * Tries up to retries times while the server cannot be reached; an HTTP reply of any status
     * ends the tries.
     */
    public InputStream sendMessage(byte[] message, int retries) {
        InputStream result = null;
        for (int i = 0; i < Math.max(1, retries) && !isShutDown; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(RETRY_PAUSE);
                } catch (InterruptedException e) {
                    break;
                }
            }
            try {
                result = post(message);
                notifyState(true);
                break;
            } catch (IOException e) {
                lgr.debug("ServerHttpPost: " + url + ": " + e);
                responseCode = 0;
                notifyState(false);
            }
        }
        return result;
    }

    private InputStream post(byte[] message) throws IOException {
        if (url == null || message == null) {
            throw new IOException("no url or message");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        current = conn;
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    marshalled ? "text/plain; charset=US-ASCII" : "application/octet-stream");
            conn.setFixedLengthStreamingMode(message.length);
            OutputStream out = conn.getOutputStream();
            out.write(message);
            out.close();
            responseCode = conn.getResponseCode();
            if (responseCode >= 400) {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    readAll(err);
                }
                return null;
            }
            InputStream in = conn.getInputStream();
            return in == null ? null : new ByteArrayInputStream(readAll(in));
        } finally {
            conn.disconnect();
            current = null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    private synchronized void notifyState(boolean connected) {
        if (notifier != null && (lastConnected == null || lastConnected.booleanValue() != connected)) {
            lastConnected = Boolean.valueOf(connected);
            notifier.notifyAboutServerConnection(connected);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void shutDown() {
        isShutDown = true;
        HttpURLConnection conn = current;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
