package com.rendador.message.messages.impl;

import java.util.HashMap;

/**
 * The server's reply to every client message (see ServerHttpPost for the encoding). All parts are
 * optional:
 * <ul>
 * <li>lib_id: a new library id, sent in reply to NEW_LIBRARY.</li>
 * <li>gsid_map: server song id (gsid) per local track id (lsid), for the TRACK_ADDED events
 * sent.</li>
 * <li>recommendations: recommendations per playlist id.</li>
 * <li>parameters: server parameters (state, tracks, licmgd, licval, licsta, lickey, errdel, locdel,
 * sigvers, ...).</li>
 * <li>ping_delay: ms to wait between pings; 0 keeps the current delay.</li>
 * <li>file: the answer to REQUEST_FILE.</li>
 * <li>error: set when the server refused the message; the client logs it and drops the
 * message.</li>
 * </ul>
 * Field names are the JSON keys.
 */
public class ServerMessageEnvelope {
    private String lib_id;
    private HashMap<Long, Long> gsid_map = new HashMap<Long, Long>();
    private ServerRecommendations recommendations;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private long ping_delay;
    private ServerFileResponse file;
    private String error;

    public ServerMessageEnvelope() {
    }

    public String getLib_id() {
        return lib_id;
    }

    public void setLib_id(String lib_id) {
        this.lib_id = lib_id;
    }

    public HashMap<Long, Long> getGsid_map() {
        if (gsid_map == null) {
            gsid_map = new HashMap<Long, Long>();
        }
        return gsid_map;
    }

    public ServerRecommendations getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(ServerRecommendations recommendations) {
        this.recommendations = recommendations;
    }

    public HashMap<String, String> getParameters() {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        return parameters;
    }

    public long getPing_delay() {
        return ping_delay;
    }

    public void setPing_delay(long ping_delay) {
        this.ping_delay = ping_delay;
    }

    public ServerFileResponse getFile() {
        return file;
    }

    public void setFile(ServerFileResponse file) {
        this.file = file;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
