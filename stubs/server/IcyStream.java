/*
 * Part of the local server stand-in (see LocalServer): the SHOUTcast stream of a radio station.
 * com.sun.net.httpserver cannot write an "ICY 200 OK" status line, so this is a small raw socket
 * server on a port of its own (the .pls names it).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * GET /stream/&lt;station id&gt; answers "ICY 200 OK" and plays the station's songs (the data
 * set's MP3 files) in a loop, at twice their bit rate after a first burst. When the request
 * carries "Icy-MetaData: 1" the answer names icy-metaint and puts a metadata block
 * (StreamTitle='artist - title';) after every META_INT audio bytes, the title only when it
 * changed. The stream ends when the client hangs up or the server stops.
 */
final class IcyStream {
    static final int META_INT = 8192;
    private static final int BURST = 16 * 1024;
    private static final Map<Long, AtomicInteger> listening = new ConcurrentHashMap<>();

    private final ServerSocket socket;
    private volatile boolean closed;

    IcyStream() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "IcyStream");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    static int listeners(long station) {
        AtomicInteger n = listening.get(station);
        return n == null ? 0 : n.get();
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void accept() {
        while (!closed) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "IcyStream client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            String head = readHead(in);
            String[] first = head.split("\r?\n", 2)[0].split(" ");
            boolean meta = head.toLowerCase(Locale.US).contains("icy-metadata: 1");
            String path = first.length > 1 ? first[1] : "";
            JSONObject r = path.startsWith("/stream/") ? LocalServer.find("radio", "id", path.substring(8)) : null;
            OutputStream out = sock.getOutputStream();
            if (r == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nno such stream\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("ICY 200 OK\r\nicy-notice1: local stand-in stream\r\nicy-name: " + r.optString("name")
                    + "\r\nicy-genre: " + r.optString("genre") + "\r\nicy-url: " + LocalServer.base() + "/radio"
                    + "\r\nicy-pub: 0\r\nicy-br: " + r.optInt("bitrate") + "\r\ncontent-type: audio/mpeg\r\n"
                    + (meta ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            AtomicInteger n = listening.computeIfAbsent(r.optLong("id"), k -> new AtomicInteger());
            n.incrementAndGet();
            try {
                play(out, r, meta);
            } finally {
                n.decrementAndGet();
            }
        } catch (IOException e) {
            // the client hung up
        }
    }

    private void play(OutputStream out, JSONObject r, boolean meta) throws IOException {
        int sinceMeta = 0;
        long sent = 0;
        long startTime = System.currentTimeMillis();
        String lastTitle = null;
        String title = null;
        int bytesPerSec = Math.max(1, r.optInt("bitrate", 24)) * 1000 / 8;
        while (!closed) {
            for (long g : LocalServer.ids(r.optJSONArray("tracks"))) {
                JSONObject t = LocalServer.track(g);
                byte[] audio = LocalServer.resource("audio/" + t.optString("file"));
                if (audio == null) {
                    continue;
                }
                title = LocalServer.artistOf(t).optString("name") + " - " + t.optString("title");
                int pos = 0;
                while (pos < audio.length && !closed) {
                    int len = Math.min(1024, audio.length - pos);
                    if (meta) {
                        len = Math.min(len, META_INT - sinceMeta);
                    }
                    out.write(audio, pos, len);
                    pos += len;
                    sinceMeta += len;
                    sent += len;
                    if (meta && sinceMeta == META_INT) {
                        out.write(metadata(title.equals(lastTitle) ? null : title));
                        lastTitle = title;
                        sinceMeta = 0;
                    }
                    out.flush();
                    long due = startTime + (sent - BURST) * 1000 / (2L * bytesPerSec);
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /** A metadata block: its length in 16-byte units, then the text padded with zeros. */
    static byte[] metadata(String title) {
        if (title == null) {
            return new byte[] { 0 };
        }
        byte[] text = ("StreamTitle='" + title.replace("'", "`") + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        int state = 0;
        while (b.size() < 16384 && (c = in.read()) >= 0) {
            b.write(c);
            state = (c == '\n') ? state + 1 : (c == '\r' ? state : 0);
            if (state == 2) {
                break;
            }
        }
        return b.toString("ISO-8859-1");
    }
}
