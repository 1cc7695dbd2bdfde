/*
 * Proxies ICY radio streams. It asks the server for interleaved metadata, copies only the audio
 * bytes to the client, and passes each changed StreamTitle to a MetaListener, whose answer can
 * stop the stream. getHttpClient installs connections that parse responses with IcyLineParser, so
 * status lines that start with ICY instead of an HTTP version are accepted. proxy uses the
 * icy-metaint header to split the body into audio runs and metadata blocks. It falls back to the
 * base copy when that header is missing or zero.
 */
package com.rendador.streaming;

import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;

public class ShoutCastProxyHandler extends ProxyHandlerBase {

    private URI serverUri;
        
    /**
     * Overrides the operator factory so that every connection this manager opens is a
     * ClientConnection.
     */
    class ClientConnManager extends SingleClientConnManager {

        private ClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }
        
        @Override
        protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
            return new ClientConnectionOperator(sr);
        }        
    }
    
    class ClientConnectionOperator extends DefaultClientConnectionOperator {

        public ClientConnectionOperator(SchemeRegistry sr) {
            super(sr);
        }
        
        public OperatedClientConnection createConnection() {
            return new ClientConnection();
        }
    }
    
    class ClientConnection extends DefaultClientConnection {

        /**
         * Swaps IcyLineParser into DefaultResponseParser for line parsing.
         */
        protected HttpMessageParser createResponseParser(SessionInputBuffer buffer, HttpResponseFactory responseFactory, HttpParams params) {
            return new DefaultResponseParser(buffer, new IcyLineParser(), responseFactory, params);
        }  
    }
    
    /******************************************************************************************************
     * 
     * Modifications of the stock LineParser now allowing ICY tokens in the response line 
     * and not mandating a protocol-prefixed status line. Used to allow ShoutCast servers 
     * (which do not return protocol information) to talk to the stricter stock HTTP clients. 
     * 
     ******************************************************************************************************/
    private class IcyLineParser extends BasicLineParser {
        /**
         * Optional leading whitespace, then ICY or HTTP/major.minor as group 1, then spaces and a
         * three-digit status. "ICY 200 OK" gives group 1 "ICY"; "HTTP/1.1 206 Partial" gives
         * "HTTP/1.1".
         */
        private static final String ICY_PATTERN = "^([ \\r\\n\\t]*(ICY|HTTP/\\d+\\.\\d+)) +\\d\\d\\d";
        private Pattern pat = Pattern.compile(ICY_PATTERN);
        private Matcher matcher;

        /**
         * Matches the text from the cursor to the end of the buffer. On a match it stores the
         * matcher and sets the cursor to the length of group 1, which is just past the protocol
         * token when the line starts at 0. A negative position or any exception reports no
         * version.
         */
        public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {            
                boolean found = false;
                
                String s = null;
                try {
                    int pos = cursor.getPos(); 
                    if (pos < 0) {
                        found = false;
                    } else {
                        //need the whole buffer, no pos boundaries.
                        //(yet, try to recover position in caller, as per contract)
                        int maxlen = buffer.length();
                        s = buffer.substring(pos, maxlen);
                        
                        Matcher m = pat.matcher(s);
                        found = m.find();
                        
                        if (found) {
                            matcher = m;
                            String g1 = m.group(1);
                            cursor.updatePos(g1.length());
                        }
                    }
                } catch (Exception e) {
                    log.error("IcyLineParser.hasProtocolVersion: " + s, e);
                    found = false;                    
                }
                
                return found;
        }
        
        /**
         * Reports HTTP/1.0 for any token, ICY included, and leaves the cursor unchanged. It throws
         * only if hasProtocolVersion has never matched on this parser.
         */
        public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException {
            if (matcher == null) {
                throw new ParseException("Protocol not present");
            }
            return createProtocolVersion(1,0);
        }        
        
        @Override
        public StatusLine parseStatusLine(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException {
            return super.parseStatusLine(buffer, cursor);
        }
    }

    
    /**
     * Returning true from onMetaUpdate makes proxy stop copying the stream.
     */
    public static interface MetaListener {
        public boolean onMetaUpdate(RadioMetaData metadata);
    }
    
    private final MetaListener metaListener;
    /**
     * Group 1 is the artist and group 2 the optional title after a space-dash-space separator.
     * StreamTitle='Foo - Bar'; gives Foo and Bar, while StreamTitle='Foo'; gives Foo and no title.
     */
    private static final String META_PATTERN = "^StreamTitle='\\s*([^;]*?)(?:\\s+-\\s+(.*?))?\\s*';";
    private static final Pattern metapat = Pattern.compile(META_PATTERN);
    /**
     * Shared by every instance and set to REPORT, so invalid UTF-8 throws and parseMeta can fall
     * back to ISO-8859-1. CharsetDecoder is not thread-safe, which is why parseMeta decodes under
     * its lock.
     */
    private static final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    
    /**
     * Bytes of the last block passed to the listener. connect clears it, so the first block of
     * each connection is reported.
     */
    private byte[] lastMeta;

    static {
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
    }
    
    public ShoutCastProxyHandler(MetaListener listener) {
        this.metaListener = listener;
    }
    
    public ShoutCastProxyHandler() {
        this(MusicUtils.metaListener);
    }
    
    /**
     * artist and title are null when the matching part is empty or absent; rawMeta holds the whole
     * decoded block.
     */
    public static class RadioMetaData {
        public String artist;
        public String title;
        public String rawMeta;
        
        @Override
        public String toString() {
            return artist + " | " + title;
        }
    }
    
    /**
     * Stores the URI for log messages and clears lastMeta. Connection: close and Icy-MetaData: 1
     * are added only when Icy-MetaData is absent, so a retried request, which already carries
     * them, gets no duplicates. Exceptions are logged and yield null, which the base class
     * retries.
     */
    @Override
    protected HttpResponse connect(HttpClient server, HttpRequest req, URI serverUri) {
        HttpResponse resp = null;
        this.serverUri = serverUri;
        lastMeta = null;
        HttpHost httpHost = new HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
        
        if (req.getFirstHeader("Icy-MetaData") == null) {
            //no keepalives
            req.addHeader("Connection", "close");
            req.addHeader("Icy-MetaData","1");
        }
        
        //we need a stream, not a file
        if (req.getFirstHeader("Range") != null) {
            req.removeHeaders("Range");
        }
        
        try {
            resp = server.execute(httpHost, req);
        } catch (Exception e) {
            log.error("ShoutCastProxyHandler.connect: " + serverUri, e);
            
        }
        
         return resp;
     }
    
    
    /**
     * Registers only the http scheme, on port 80, and routes every connection through
     * ClientConnManager.
     */
    @Override
    protected HttpClient getHttpClient(HttpParams params) {
        SchemeRegistry schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));        
        SingleClientConnManager ccm = new ClientConnManager (params, schreg);
        return new DefaultHttpClient(ccm, params);        
    }
    
    /**
     * Number of audio bytes between metadata blocks. It is 0 when the header is missing or not an
     * integer.
     */
    private int getMetaOffset(HttpResponse resp) {
        int metaOffset = 0;
        Header metaHeader = resp.getFirstHeader("icy-metaint");
        
        if (metaHeader != null) {
            try {
                metaOffset = Integer.parseInt(metaHeader.getValue());
            } catch (Exception e) {
                log.error("ShoutCastProxyHandler.processHeaders: bad meta header: " + metaHeader);
            }
        }
        return metaOffset;
    }
    
    /**
     * Each run of metaOffset audio bytes is followed by one length byte, which gives the metadata
     * size in 16-byte units, and then that many metadata bytes. Only audio reaches the client.
     * Returns true only when an audio write fails; a failed header write, server errors and a
     * listener stop all return false.
     */
    @Override
    protected boolean proxy(OutputStream client, HttpResponse resp, boolean sendInitialContentLengthHeader) {
        // Added before processHeaders so that the forwarded header block includes it.
        resp.addHeader("X-SocketTimeout", "30");
            
        int metaOffset = getMetaOffset(resp);
        
        if (metaOffset == 0) {
            return super.proxy(client, resp, sendInitialContentLengthHeader);
        } else {   
            int buflen = getServerBufSize();
            byte[] buf = new byte[buflen];
            BufferedInputStream server;

            try {
                if (sendInitialContentLengthHeader) {
                    processHeaders(resp, client);
                }
                
                server = new BufferedInputStream(resp.getEntity().getContent(), getServerBufSize());
                this.server = server;
            } catch (Exception e) {
                return false;           
            }
                
            int num = 0;
            
            long totalWrote = 0;
            int datalen = 0;
            
            try {
                while (!closed && num >= 0) {
                    datalen = metaOffset;
                    
                    do {
                        int toread = 0;
                        
                        // Reads never cross the run boundary. With metaOffset 16000 and buflen
                        // 32768, a read asks for 16000 bytes; if it gets 10000, the next read asks
                        // for 6000.
                        if (datalen < buflen) {
                            toread = datalen;
                        } else {
                            toread = buflen;
                        }
                        num = server.read(buf, 0, toread);
                        if (num >= 0) {
                            try {
                                client.write(buf, 0, num);
                            } catch (Exception e) {
                                return true;
                            }
                            datalen -= num;
                        }
                        totalWrote += num;
                    } while (!closed && num >= 0 && datalen > 0);
                    
                    if (closed || num < 0) {
                        break;
                    }
                    
                    // A length byte of 2 means 32 metadata bytes, and 0 means no block this time;
                    // 255 gives the largest block, 4080. At end of stream read returns -1, which
                    // gives -16 and is skipped; the next audio read then returns -1 and ends the
                    // loop.
                    int metalen = server.read() * 16;
                    if (metalen > 0) {
                        if (metalen <= buflen) {
                            int toread = metalen;
                            int metanum = 0;
                            int offset = 0;
                            // Reads repeat until the block is complete. The block is assembled at
                            // the start of buf, over audio that has already been written.
                            do {
                            	metanum = server.read(buf, offset, toread);
                                offset += metanum;
                                toread -= metanum;
                            } while (!closed && metanum >= 0 && toread > 0);
                            
                            // A listener stop ends the loop, and the stream is then flushed.
                            if (metanum >= 0 && parseMeta(buf, metalen)) {
                                break;
                            }
                            
                            totalWrote += metalen + 1;
                        } else {
                            //metalen garbage?
                            num = -1;
                            
                            if (Logger.shouldSelectivelyLog()) {
                                log.error("ShoutCastProxyHandler.proxy: " + serverUri + ": got metalen " + metalen + ", buflen = " + buflen);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a failed server read ends the stream
            }
                
            try {
                client.flush();
            } catch (Exception e) {
                //cleanup
            }
        }
        return false;
    }

    
    /**
     * Parse shoutcast metadata. Must be ISO-8859-1 or UTF-8.
     * 
     * @param buf buffer of metadata to parse
     * @param len valid number of bytes in {@code buf}.
     * @return true if parsing should be stopped.
     */
    private boolean parseMeta(byte[] buf, int len) {
        boolean stopProcessing = false;
        
        MetaListener metaListener = this.metaListener;
        if (metaListener != null) {
            // Blocks are padded with zero bytes, so len is cut at the first zero. A 32-byte block
            // holding StreamTitle='A - B'; and its padding ends up with len 20.
            for (int i = 0; i < len; i++) {
                if (buf[i] == 0) {
                    len = i;
                    break;
                }
            }
            
            if (!bufEquals(lastMeta, buf, len)) {
                // lastMeta changes before decoding, so a block that does not match META_PATTERN is
                // not tried again while it repeats.
                lastMeta = new byte[len];
                System.arraycopy(buf, 0, lastMeta, 0, len);
                
                try {
                    String meta = null;
                    try {
                        synchronized (decoder) {
                            meta = decoder.decode(ByteBuffer.wrap(buf, 0, len)).toString();
                        }
                    } catch (Exception e) { // not valid UTF-8, fall back to ISO-8859-1
                        meta = new String(buf, 0, len, "ISO-8859-1");
                    }
                    
                    Matcher metamat = metapat.matcher(meta);
                    if (metamat.find()) {
                        String artist = metamat.group(1);
                        String title = metamat.group(2);
                        RadioMetaData rmd = new RadioMetaData();
                        rmd.artist = artist == null || artist.length() == 0 ? null : artist;
                        rmd.title = title == null || title.length() == 0 ? null : title;
                        rmd.rawMeta = meta;
                      
                        stopProcessing = metaListener.onMetaUpdate(rmd);
                    }
                } catch (Exception e) {
                    if (Logger.shouldSelectivelyLog()) {
                        log.error("ShoutCastProxyHandler.parseMeta:", e);
                    }
                }
            }
        }
        
        return stopProcessing;
    }
    
    /**
     * True only when b1 is non-null, has exactly maxlen bytes, and equals the first maxlen bytes
     * of b2, which may be longer.
     */
    private boolean bufEquals(byte[] b1, byte[] b2, int maxlen) {
        if (b1 == null || b2 == null || b1.length != maxlen) {
            return false;
        }
        int i = 0;
        while (i < maxlen) {
            if (b1[i] != b2[i]) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Same sizes and timeouts as RemoteFileProxyHandler.
     */
    @Override
    protected int getClientBufsize() {
        return 32768;
    }

    @Override
    protected int getServerBufSize() {
        return 32768;
    }
    
    @Override
    protected int getServerSockBufsize() {
        return 8192 * 16;
    }
    
    @Override
    protected int getServerConnectTimeOut() {
        return 60000;
    }
    
    @Override
    protected int getServerReadTimeOut() {
        return 60000;
    }
}
