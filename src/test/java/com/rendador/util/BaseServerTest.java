package com.rendador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.pelmevan.util.XProperties;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/**
 * The two URL styles of BaseServer, as a server reads them, and how the library id rides along.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseServerTest {

    private HttpServer http;
    private BaseServer server;
    private volatile HashMap<String, String> query;

    @Before
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        SdCardHandler.init(app);
        AndroidUtil.init(app, new XProperties(), "error.log", "test");
        BaseServer.clearLibId();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/query", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                HashMap<String, String> q = new HashMap<String, String>();
                for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
                query = q;
                // the old style answers XML, the new style JSON
                String body = q.containsKey("cmd") ? "<result>" + q.get("lib") + "</result>"
                        : "{\"lib\":\"" + q.get("lib") + "\"}";
                WebTest.reply(ex, 200, body, null);
            }
        });
        http.start();
        server = new BaseServer("http://127.0.0.1:" + http.getAddress().getPort() + "/query");
    }

    @After
    public void stop() {
        http.stop(0);
        BaseServer.clearLibId();
    }

    private static void storeLibId(String id) {
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), id);
    }

    @Test
    public void oldStyleCarriesCommandAndKnownLibId() {
        // no library yet: the command goes out with an empty id (how getLibraryId asks for one)
        assertFalse(BaseServer.hasLibId());
        Document doc = XMLDocument.getDocument(server.getUrl("getLibraryId-devid=d1\u2063imei=i1"), 30000, 1);
        assertEquals("getLibraryId-devid=d1\u2063imei=i1", query.get("cmd"));
        assertEquals("", XMLDocument.getTextContent(doc.getDocumentElement()));

        storeLibId("L1");
        assertTrue(BaseServer.hasLibId());
        XMLDocument.getDocument(server.getOldUrl("getSongId", new String[] { "artist", Uri.encode("A B"), "len", "30" }), 30000, 1);
        assertEquals("getSongId-artist=A%20B\u2063len=30", query.get("cmd"));
        assertEquals("L1", query.get("lib"));
    }

    @Test
    public void newStyleWaitsForLibId() throws Exception {
        final String url = server.getNewUrl("getPlaylists", new String[] { "start", "0", "types", "A,B" });
        final JSONObject[] answer = new JSONObject[1];
        Thread t = new Thread() {
            public void run() {
                answer[0] = server.getJSON(url);
            }
        };
        t.start();
        Thread.sleep(1500);
        // still waiting for the library id: nothing was sent
        assertTrue(t.isAlive());
        assertEquals(null, query);

        storeLibId("L2");
        BaseServer.setLibId(true);
        t.join(10000);
        assertEquals("L2", answer[0].getString("lib"));
        assertEquals("getPlaylists", query.get("method"));
        assertEquals("A,B", query.get("types"));

        // forgetting the id makes the next use read it again
        storeLibId("L3");
        BaseServer.clearLibId();
        assertEquals("L3", server.getJSON(server.getNewUrl("getFeaturedItems", null)).getString("lib"));
    }
}
