package com.rendador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Web's status and retry rules against a local HTTP peer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile String lastBody;
    private volatile String lastHeader;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 503 on the first request, 200 afterwards
        server.createContext("/flaky", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, hits.incrementAndGet() == 1 ? 503 : 200, "ok", null);
            }
        });
        server.createContext("/bad", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                hits.incrementAndGet();
                reply(ex, 400, "{\"error\":1}", null);
            }
        });
        server.createContext("/post", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                lastBody = read(ex.getRequestBody());
                lastHeader = ex.getRequestHeaders().getFirst("X-Test");
                reply(ex, 202, "", null);
            }
        });
        server.createContext("/hop", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String q = ex.getRequestURI().getQuery();
                reply(ex, 302, "", "/final/track.mp3?marketplace=x&" + q);
            }
        });
        server.createContext("/deny", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 302, "", "/request_denied.html");
            }
        });
        server.createContext("/broken", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 500, "", null);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void unreachableStatusIsRetriedClientErrorIsNot() {
        Web.Response resp = Web.getWebContent(Uri.parse(base + "/flaky"), 30000, 2);
        assertEquals(200, resp.status);
        assertEquals(Web.StatusType.SUCCESS, resp.statusType);
        assertEquals("ok", new String(resp.content));
        assertEquals(2, hits.get());

        hits.set(0);
        resp = Web.getWebContent(Uri.parse(base + "/bad"), 30000, 2);
        assertEquals(400, resp.status);
        assertEquals(Web.StatusType.CLIENT_ERROR, resp.statusType);
        assertEquals("{\"error\":1}", new String(resp.content));
        assertEquals(1, hits.get());
        // the error body is parsed only when asked for
        assertNull(Web.getJSONObject(base + "/bad", 30000, 1, false));
        assertEquals(1, Web.getJSONObject(base + "/bad", 30000, 1, true).optInt("error"));
    }

    @Test
    public void networkErrorIsZeroWithinTimeoutAnd2000After() throws IOException {
        Uri closed = Uri.parse("http://127.0.0.1:" + freePort() + "/x");
        Web.Response resp = Web.getWebContent(closed, 60000, 1);
        assertEquals(0, resp.status);
        assertNull(resp.content);
        // the second attempt comes after the 3 s pause, past a 1 ms overall timeout
        resp = Web.getWebContent(closed, 1, 2);
        assertEquals(2000, resp.status);
        assertEquals(Web.StatusType.NETWORK_ERROR, resp.statusType);
    }

    @Test
    public void streamAndPost() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(200, Web.getWebContent(Uri.parse(base + "/flaky"), out));
        assertArrayEquals("ok".getBytes(), out.toByteArray());

        Web.Response resp = Web.post(base + "/post", "{\"a\":\u00e9}", new String[][] { { "X-Test", "v" } }, 30000, 2);
        assertEquals(202, resp.status);
        assertEquals("{\"a\":\u00e9}", lastBody);
        assertEquals("v", lastHeader);
    }

    @Test
    public void resolveFollowsRedirectsAndGivesSentinels() throws IOException {
        String[] stop = { "mp3?marketplace=" };
        String[] error = { "request_denied.html" };
        assertEquals(base + "/final/track.mp3?marketplace=x&id=7",
                Web.resolve(Uri.parse(base + "/hop?id=7"), stop, error));
        // AmazonResolver compares the sentinels with ==
        assertSame("Web.errorUrl", Web.resolve(Uri.parse(base + "/deny"), stop, error));
        assertSame("Web.error", Web.resolve(Uri.parse(base + "/broken"), stop, error));
        assertSame("Web.exception", Web.resolve(Uri.parse("http://127.0.0.1:" + freePort() + "/x"), stop, error));
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    static void reply(HttpExchange ex, int status, String body, String location) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
