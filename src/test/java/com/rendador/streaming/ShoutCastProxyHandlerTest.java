package com.rendador.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ICY metadata: the proxy strips the metadata blocks out of the audio, reports each changed
 * StreamTitle once as artist and title (the whole title as artist when there is no " - "), and
 * reads text that is not UTF-8 as ISO-8859-1.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutCastProxyHandlerTest {
    private static final int METAINT = 16;

    private static void block(OutputStream out, char audio, byte[] meta) throws Exception {
        for (int i = 0; i < METAINT; i++) {
            out.write(audio);
        }
        int n = (meta.length + 15) / 16;
        out.write(n);
        byte[] padded = new byte[n * 16];
        System.arraycopy(meta, 0, padded, 0, meta.length);
        out.write(padded);
    }

    /** Reads a request up to the blank line that ends its head. */
    static void readHead(InputStream in) throws Exception {
        int state = 0;
        while (state < 4) {
            int c = in.read();
            state = (c == '\r' || c == '\n') ? state + 1 : 0;
        }
    }

    @Test
    public void reportsChangedTitlesAndForwardsOnlyAudio() throws Exception {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = ss.accept();
                    readHead(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    out.write(("ICY 200 OK\r\nicy-name:Test\r\ncontent-type:audio/mpeg\r\nicy-metaint:" + METAINT
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    byte[] first = "StreamTitle='The Sine Waves - First Light';".getBytes(StandardCharsets.UTF_8);
                    block(out, 'a', first);
                    block(out, 'b', first); // unchanged: not reported again
                    block(out, 'c', new byte[0]);
                    block(out, 'd', "StreamTitle='Solo';".getBytes(StandardCharsets.UTF_8));
                    block(out, 'e', "StreamTitle='Caf\u00e9 - Ol\u00e9';".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    s.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    try {
                        ss.close();
                    } catch (Exception e) {
                    }
                }
            }
        };
        t.start();

        final ArrayList<String> reported = new ArrayList<String>();
        ShoutCastProxyHandler handler = new ShoutCastProxyHandler(new ShoutCastProxyHandler.MetaListener() {
            public boolean onMetaUpdate(ShoutCastProxyHandler.RadioMetaData meta) {
                reported.add(meta.toString());
                return false;
            }
        });
        ByteArrayOutputStream client = new ByteArrayOutputStream();
        URI uri = new URI("http://127.0.0.1:" + ss.getLocalPort() + "/stream/1");
        assertFalse(handler.processRequest(new BasicHttpRequest("GET", uri.toString()), client, uri, false));
        t.join(5000);

        assertEquals("[The Sine Waves | First Light, Solo | null, Caf\u00e9 | Ol\u00e9]", reported.toString());
        String audio = new String(client.toByteArray(), StandardCharsets.ISO_8859_1);
        assertEquals("aaaaaaaaaaaaaaaabbbbbbbbbbbbbbbbccccccccccccccccddddddddddddddddeeeeeeeeeeeeeeee", audio);
    }
}
