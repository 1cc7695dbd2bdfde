package com.rendador.message.transport.impl;

import com.rendador.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the error log and the analytics data. post(url, data) sends the data as a text/plain
 * body; post(url, id, type, data) sends a form (id, type, data). Both return true on HTTP 200.
 */
public class ErrorLogPost {
    private static final Logger lgr = Logger.getRootLogger();
    private static final int TIMEOUT = 60 * 1000;

    public static boolean post(String url, String data) {
        return send(url, "text/plain; charset=UTF-8", data);
    }

    public static boolean post(String url, String id, String type, String data) {
        try {
            String form = "id=" + URLEncoder.encode(id == null ? "" : id, "UTF-8")
                    + "&type=" + URLEncoder.encode(type == null ? "" : type, "UTF-8")
                    + "&data=" + URLEncoder.encode(data == null ? "" : data, "UTF-8");
            return send(url, "application/x-www-form-urlencoded", form);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean send(String url, String contentType, String body) {
        if (url == null || body == null) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            byte[] bytes = body.getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            lgr.debug("ErrorLogPost: " + url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
