/*
 * Posts play logs and usage statistics to the server: each method builds a ServerHttpPost to the
 * URL getUrl gives for addPlay or addStats, sends the XML through compress, and returns true only
 * when a response stream came back with HTTP status 200.
 */
package com.rendador.android;

import com.rendador.message.transport.impl.ServerHttpPost;
import com.rendador.util.BaseServer;

import java.io.InputStream;

public class BasicServer extends BaseServer {
    public boolean postScrobbles(String xml, boolean clearText) {
        boolean ok = false;
        String url = getUrl("addPlay");
        ServerHttpPost request = new ServerHttpPost(url, null, false);
        // A null stream means no response was obtained, and false is returned without reading a
        // status code.
        InputStream stream = request.sendMessage(compress(xml), 3);
        if (stream != null) {
            int responseCode = request.getResponseCode();
            if (responseCode == 200) {
                ok = true;
            }
        }
        return ok;
    }
    
    public boolean postUsageStats(String xml, boolean clearText) {
        boolean ok = false;
        String url = getUrl("addStats");
        ServerHttpPost request = new ServerHttpPost(url, null, false);
        InputStream stream = request.sendMessage(compress(xml), 3);
        if (stream != null) {
            int responseCode = request.getResponseCode();
            if (responseCode == 200) {
                ok = true;
            }
        }
        return ok;
    }
}
