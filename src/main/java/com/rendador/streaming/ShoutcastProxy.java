/*
 * Proxies Shoutcast (ICY) streams: it asks the server for in-band metadata, passes only the audio
 * bytes to the client and reports stream titles to the music service. getRequest adds the metadata
 * header, processHeaders stores the interval from icy-metaint, and proxy then alternates between
 * copying that many audio bytes and reading one length byte plus a metadata block. getHttpClient
 * installs a connection manager whose connections parse responses with IcyLineParser, so an "ICY
 * 200 OK" status line is read as HTTP/1.0. Without an interval header, proxy falls back to the
 * base copy.
 */
package com.rendador.streaming;

import android.os.SystemClock;

import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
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

public class ShoutcastProxy extends StreamProxyBase {
	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * Group 1 is the text before " - " and group 2 the text after: "StreamTitle='Foo - Bar';"
	 * gives Foo and Bar, while text without the separator is all group 1, with group 2 null.
	 */
	private static final String META_PATTERN = "^StreamTitle='\\s*([^;]*?)(?:\\s+-\\s+(.*?))?\\s*';";
	
	/**
	 * Compiled lazily by the first proxy call that sees metadata, then shared by all instances.
	 */
	private static Pattern metapat;
	/**
	 * Last raw block seen, so a repeated block is neither decoded nor reported again.
	 */
	private byte[] lastMeta;
	
	/**
	 * Audio bytes between metadata blocks; 0 means none, and it must be set by processHeaders
	 * before proxy runs.
	 */
	private int metaOffset;
	
	@Override
	protected HttpRequest getRequest(String servuri) {
		HttpRequest request = super.getRequest(servuri);
		request.addHeader("Connection", "close");
		// Asks the server to interleave metadata blocks with the audio.
		request.addHeader("Icy-MetaData", "1");
		return request;
	}

	@Override
	protected HttpClient getHttpClient(HttpParams params) {
		// Only plain http on port 80 is registered for this client.
		SchemeRegistry registry = new SchemeRegistry();		
		registry.register(new Scheme(
			"http",
			PlainSocketFactory.getSocketFactory(),
			80
			));
		SingleClientConnManager mgr =
			new ClientConnManager(params, registry);
		return new DefaultHttpClient(mgr, params);
	}
	
	@Override
	protected void processHeaders(HttpResponse response, OutputStream clientOutput) throws IOException {
		super.processHeaders(response, clientOutput);
	    Header metaHeader = response.getFirstHeader("icy-metaint");
	    if (metaHeader != null) {
	        try {
	            // On an unparsable value, metaOffset keeps its previous value, 0 unless set
	            // earlier.
	            metaOffset = Integer.parseInt(metaHeader.getValue());
	        } catch (Exception ex) {
	            log.error("ShoutcastProxy.processHeaders: bad meta header: " + metaHeader);
	        }
	    }
	}
	
	@Override
	protected boolean proxy(OutputStream clientOutput, InputStream serverInput) {
		boolean proxied = false;
		if (metaOffset == 0) {
			return super.proxy(clientOutput, serverInput);
		}

		if (metapat == null) {
			metapat = Pattern.compile(META_PATTERN);
		}
		// The buffer size also caps the metadata block that can be read.
		int bufsz = serverBufsize;
        byte[] buf = new byte[bufsz];
        long total = 0L;

		SystemClock.uptimeMillis();

        while (true) {
        	// audio bytes left before the next metadata block
        	int len = metaOffset;
        	int n;
            // Reads never go past the next metadata block: with metaOffset 8192 and bufsz 4096,
            // two reads of up to 4096 bytes each.
            do {
                try {
                    n = serverInput.read(buf, 0, len < bufsz ? len : bufsz);
                } catch (Exception ex) {
                    return false;
                }
                if (n >= 0) {
                    proxied = true;
                    try {
                        clientOutput.write(buf, 0, n);
                    } catch (Exception ex) {
                        // A client write failure ends proxying; the result is true because data
                        // was already read.
                        return proxied;
                    }
                    len -= n;
                }
                total += n;
            } while (n >= 0 && len > 0);
            // Reached after exactly metaOffset audio bytes, when the next byte is the metadata
            // length.
            if (n >= 0) {
            	// get metadata
                try {
                    // The length byte counts 16-byte units: 2 means 32 bytes, 0 means no block. At
                    // end of stream read() gives -1, so -16, which skips the block; the next audio
                    // read then sees the end.
                    int metalen = serverInput.read() * 16;
                    if (metalen > 0) {
                        // A block larger than the buffer ends the stream by forcing n to -1.
                        if (metalen <= bufsz) {
                            int offset = 0;
                            int left = metalen;
                            int count;
                            do {
                                // Loops over short reads until the whole block is in buf; it is
                                // parsed only if fully read.
                                count = serverInput.read(buf, offset, left);
                                offset += count;
                                left -= count;
                            } while ((count >= 0) && (left > 0));
                            if (count >= 0) {
                                parseMeta(buf, metalen);
                            }
                            total += metalen + 1; // add len byte too
                        } else {
                            n = -1;
                            if (Logger.shouldSelectivelyLog())
                                log.error("ShoutcastProxy.proxy: " + serverUri + ": got metalen " + metalen + ", buflen = " + bufsz);
                        }
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
            // Every end of stream, and every oversized block, flushes the client and returns
            // false.
            if (n < 0) {
    			try {
    				clientOutput.flush();
    			} catch (Exception ex) {
    			}
    			return false;
            }
        }
	}

	/**
	 * Cuts the block at its first zero byte and does nothing more if the bytes equal lastMeta;
	 * otherwise stores them and reports artist and title.
	 */
	private void parseMeta(byte[] buf, int len) {
        /* The metadata block is zero-padded. Its text looks like
         *     StreamTitle='artist name - song title';
         */
        for (int i = 0; i < len; ++i) {
            if (buf[i] == 0) {
                // Hit padding aka end
                len = i;
                break;
            }
        }
        // Always differs when lastMeta is still null, so the first block is always decoded.
        if (!bufEquals(lastMeta, buf, len)) {
            // Didn't match.
            lastMeta = new byte[len];
            System.arraycopy(buf, 0, lastMeta, 0, len);
            try {
                CharsetDecoder utf8Decoder =
                	Charset.forName("UTF-8").newDecoder();
				// REPORT makes invalid UTF-8 throw, which sends decoding to the Latin-1 fallback,
				// and that maps every byte to a character.
				utf8Decoder.onMalformedInput(CodingErrorAction.REPORT);
                utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                // Decode as UTF-8, falling back to Latin-1
                String metastr;
                try {
                    metastr = utf8Decoder.decode(ByteBuffer.wrap( buf, 0, (int)len ) ).toString();
                } catch (Exception ex) {
                    metastr = new String(buf, 0, (int)len, "ISO-8859-1");
                }
                Matcher matcher = metapat.matcher(metastr);
                if (matcher.find()) {
                    String artist = matcher.group(1);
                    String title = matcher.group(2);
                    MetaData data = new MetaData();
                    // Empty or missing groups are passed on as null.
                    data.setArtist((artist != null && artist.length() != 0) ? artist : null);
                    data.setTitle((title != null && title.length() != 0) ? title : null);
                    MusicUtils.getService().setMeta(data);
                }
            } catch (Exception ex) {
                // Any failure in decoding, matching or reporting is only logged, so proxying
                // continues.
                if (Logger.shouldSelectivelyLog())
                    log.error("ShoutcastProxy.parseMeta: " + serverUri, ex);
            }
        }
	}
	
	/**
	 * True only when o has exactly length bytes and they match the first length bytes of b.
	 */
	private boolean bufEquals(byte[] o, byte[] b, int length) {
        if ((o == null) || (b == null) || (o.length != length)) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (o[i] != b[i]) {
                return false;
            }
        }
        return true;
	}

	// For grabbing the first line of the header (eg "ICY 200 OK").
	private class IcyLineParser extends BasicLineParser {
		
		/**
		 * Group 1 is "ICY" with any leading whitespace, and it must be followed by spaces and a
		 * three-digit status.
		 */
		private final String ICY_PATTERN = "^([ \\r\\n\\t]*ICY) +\\d\\d\\d";
		private Pattern pat;
		private Matcher matcher;
		
		public IcyLineParser() {
			super();
			pat = Pattern.compile(ICY_PATTERN);
		}
		
		public boolean hasProtocolVersion(CharArrayBuffer buffer,
				ParserCursor cursor) {
			boolean result = false;
			String line = null;
			try {
				// The matcher kept here is read by parseProtocolVersion, so the two calls must run
				// in that order on the same line.
				int index = cursor.getPos();
				if (index >= 0) {
		            int length = buffer.length();
					line = buffer.substring(index, length);
					Matcher m = pat.matcher(line);
					result = m.find();
					if (result) {
						// Save this so we don't have to reparse.
						matcher = m;
						String icyString = matcher.group(1);
						// Update parser cursor so the subsequent parseProtocolVersion will be happy.
						cursor.updatePos(icyString.length());
					} else {
						// Clearing the matcher makes parseProtocolVersion fall back to standard
						// HTTP parsing.
						matcher = null;
						result = super.hasProtocolVersion(buffer, cursor);
					}
				}
			} catch (Exception ex) {
				log.error("IcyLineParser.hasProtocolVersion: " + line, ex);
				result = false;
			}
			return result;
		}
		
		public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor)
		throws ParseException {			
			// Lines that hasProtocolVersion did not match as ICY go to the base parser.
			if (matcher == null) {
				return super.parseProtocolVersion(buffer, cursor);
			}
			// An ICY line is reported as HTTP/1.0, so the rest of the status line is parsed by the
			// standard code.
			return createProtocolVersion(1, 0);
		}
		
		@Override
		public StatusLine parseStatusLine(CharArrayBuffer buffer, ParserCursor cursor)
		throws ParseException {
			return super.parseStatusLine(buffer, cursor);
		}
	}

	/**
	 * Its connections carry IcyLineParser, the last link of ClientConnManager,
	 * ClientConnectionOperator, ClientConnection, response parser.
	 */
	class ClientConnectionOperator extends
	DefaultClientConnectionOperator {
	
		public ClientConnectionOperator(SchemeRegistry sr) {
			super(sr);
		}
		
		@Override
		public OperatedClientConnection createConnection() {
			return new ClientConnection();
		}
	}


class ClientConnManager extends SingleClientConnManager {
	/**
	 * Private, but the enclosing class can still call it from getHttpClient.
	 */
	private ClientConnManager(HttpParams p, SchemeRegistry s) {
		super(p, s);
	}
	
	@Override
	protected ClientConnectionOperator createConnectionOperator(
	SchemeRegistry schreg) {
		return new ClientConnectionOperator(schreg);
	}
}

class ClientConnection extends DefaultClientConnection {
	@Override
	protected HttpMessageParser createResponseParser(
		final SessionInputBuffer buffer,
		final HttpResponseFactory responseFactory, final HttpParams params) {
		// Each connection gets its own IcyLineParser, so the saved matcher is never shared between
		// connections.
		return new DefaultResponseParser(buffer,
			new IcyLineParser(), responseFactory, params);
	}
}
    
}
