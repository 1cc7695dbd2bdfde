package com.rendador.streaming;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A remote song played through the proxy: the file is fetched once and reaches the player once,
 * after one set of headers; a chunked reply reaches it de-chunked, without the chunked header.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileProxyHandlerTest {

    @Test
    public void fetchesAFinishedFileOnce() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        String text = proxied("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello", fetches);
        assertEquals(1, fetches.get());
        assertEquals(1, text.split("HTTP/1.0 200 OK", -1).length - 1);
        assertEquals(true, text.endsWith("\r\n\r\nhello"));
    }

    @Test
    public void passesAChunkedReplyOnAsPlainBytes() throws Exception {
        String text = proxied("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                + "5\r\nhello\r\n0\r\n\r\n", new AtomicInteger());
        assertEquals(false, text.contains("chunked"));
        assertEquals(true, text.endsWith("\r\n\r\nhello"));
    }

    /** What the player gets when the remote server gives this reply to each fetch. */
    private static String proxied(final String reply, final AtomicInteger fetches) throws Exception {
        final ServerSocket remote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = remote.accept();
                        ShoutCastProxyHandlerTest.readHead(s.getInputStream());
                        fetches.incrementAndGet();
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                        s.close();
                    }
                } catch (Exception closed) {
                }
            }
        };
        server.start();

        ServerSocket player = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket playerEnd = new Socket("127.0.0.1", player.getLocalPort());
        Socket proxyEnd = player.accept();
        URI uri = new URI("http://127.0.0.1:" + remote.getLocalPort() + "/song.mp3");
        new RemoteFileProxyHandler().processRequest(new BasicHttpRequest("GET", uri.toString()), proxyEnd, uri,
                new HashMap<String, String>());
        proxyEnd.close();
        remote.close();
        player.close();

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = playerEnd.getInputStream();
        for (int c; (c = in.read()) >= 0;) {
            got.write(c);
        }
        playerEnd.close();
        return got.toString("US-ASCII");
    }
}
