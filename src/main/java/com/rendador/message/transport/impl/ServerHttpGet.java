package com.rendador.message.transport.impl;

import com.rendador.log.Logger;
import com.rendador.message.transport.ServerTransport;
import com.rendador.message.transport.SimulateServerMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport for the messages meant for the web (file) server. The file named in the message is
 * fetched with a plain GET from the base given by "ServerFilePort" (a URL, or a port on
 * localhost), and the reply is made up locally by the SimulateServerMessage as if the server had
 * sent it. Messages that name no file get no reply (null).
 */
public class ServerHttpGet implements ServerTransport {
    private static final Logger lgr = Logger.getRootLogger();
    private static final int TIMEOUT = 60 * 1000;

    private final String base;
    private final SimulateServerMessage sim;
    private volatile int responseCode;
    private volatile boolean isShutDown;
    private volatile HttpURLConnection current;

    public ServerHttpGet(String portOrUrl, SimulateServerMessage sim) {
        String b = portOrUrl == null ? "" : portOrUrl.trim();
        if (b.matches("\\d+")) {
            b = "http://localhost:" + b;
        }
        if (!b.endsWith("/")) {
            b += "/";
        }
        this.base = b;
        this.sim = sim;
    }

    public InputStream sendMessage(byte[] message) {
        String name = sim.getRequestedFile(message);
        if (name == null || isShutDown) {
            responseCode = 0;
            return null;
        }
        byte[] data = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + name).openConnection();
            current = conn;
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    data = ServerHttpPost.readAll(conn.getInputStream());
                } else if (responseCode >= 500) {
                    return null;
                }
            } finally {
                conn.disconnect();
                current = null;
            }
        } catch (IOException e) {
            lgr.debug("ServerHttpGet: " + base + name + ": " + e);
            responseCode = 0;
            return null;
        }
        // A file the server does not have is a final answer: the reply says it was not found.
        responseCode = 200;
        return sim.createFileResponse(name, data);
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
