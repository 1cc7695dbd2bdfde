/*
 * Runs a small HTTP proxy on the loopback interface that a media player can connect to, and relays
 * a remote stream back to it. Each connection is served on its own thread, which reads the request
 * line and headers and takes the request path, minus its leading slash, as the upstream URL. It
 * re-issues the request as a GET through an HTTP client whose response parser also accepts "ICY"
 * status lines, then sends the status line, headers and body back to the player. When the upstream
 * gives an icy-metaint interval, the body is copied in blocks of that size. The metadata block
 * after each one is kept out of the output, parsed into artist and title, and handed to the music
 * service. getInstance creates the proxy, binds it and starts the accept thread; stop closes the
 * socket and ends that thread.
 */
package com.rendador.shoutcast;

import com.rendador.android.AndroidUtil;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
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
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

public class SongStreamProxy implements Runnable {

	private static final Logger log = Logger.getRootLogger();
    private static final String ICY_CONNECTION_HEADER = "Connection";
    private static final String ICY_CONNECTION_HEADER_VALUE = "close";
	private static final String ICY_META_DATA_HEADER = "Icy-MetaData";
	private static final String ICY_METADATA_HEADER_VALUE = "1";
	private static final boolean REQUEST_ICY = false;
	private static final String ICY_METAINT = "icy-metaint";
	private static final String ICY_NAME = "icy-name";
	/**
	 * Holds the ARTIST and TITLE keys filled by parseMetadata; readShoutcastMetadata locks on this
	 * map while it parses and reads back both keys.
	 */
	private Map<String, String> metadata = new HashMap<String, String>();
	/**
	 * Raw text of the last metadata block passed to the service; a block equal to it (ignoring
	 * case) is not parsed again, so the service is only called when the text changes.
	 */
	private String lastSong = "";
	
    private ServerSocket socket;
    /**
     * Zero asks the system for any free port; init replaces it with the port actually bound.
     */
    private int port = 0;
    private Thread thread;
    /**
     * Volatile so the accept thread and every client copy loop see the false written by stop.
     */
    private volatile boolean isRunning = true;
    
    private static SongStreamProxy instance;
    
    private SongStreamProxy() {
        init();
    }

    public int getPort() {
        return port;
    }
    
    /**
     * Double-checked creation: the first caller constructs the proxy, and construction also binds
     * the socket and starts the accept thread.
     */
    public static SongStreamProxy getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (SongStreamProxy.class) {
            	if (instance == null) {
            		instance = new SongStreamProxy();
            	}
            	return instance;
            }
        }
    }

    private void init() {
        try {
            socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] {127,0,0,1}));
            // A timeout of 0 makes accept block until a client arrives or the socket is closed.
            socket.setSoTimeout(0);
            port = socket.getLocalPort();
            log.debug("StreamProxy.init():port " + port + " obtained");
            // If binding fails, both exceptions are swallowed, no thread is started and getPort
            // keeps returning 0.
            this.start();
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        }
    }

    private void start() {
        if (socket == null) {
        	throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The flag is cleared before the socket is closed: closing makes the blocked accept throw, run
     * catches that, sees the flag and leaves its loop. join then waits at most 5 seconds for that.
     */
    public void stop() {
        isRunning = false;
        if (thread == null) {
            throw new IllegalStateException("Cannot stop proxy; it has not been started.");
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                Socket client = socket.accept();
                if (client != null) {
                    log.debug("StreamProxy.run():client connected");
                	// Passing true hands each client to a new thread, so the accept loop can take
                	// the next connection while a stream is still being relayed.
                	streamToClient(client, true);
                }
            } catch (IOException e) {
            }
        }
        log.debug("StreamProxy.run():Proxy interrupted. Shutting down.");
    }

    /**
     * Reads the request and proxies it, then always closes the client socket in the finally block;
     * I/O and state exceptions from proxying are dropped.
     */
    private void handleClient(Socket client) {

        HttpRequest request = readRequest(client);
        try {
			processRequest(request, client);
 		} catch (IllegalStateException e) {
 		} catch (IOException e) {
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
    }
    
    private void streamToClient(Socket client, boolean newTh) {
    	if (newTh) {
    		Thread outThread = new Thread(new Runnable() {
  				@Override
  				public void run() {
  			        handleClient(client);
  				}
  			});
  			outThread.start();
    	} else {
    		handleClient(client);
    	}
    }
    
    /**
     * Consumes request lines up to the first blank line or end of stream, keeping nothing.
     */
    private void readPlayerRequest(Socket client) {
        InputStream is = null;
        try {
			is = client.getInputStream();
		} catch (IOException e1) {
		}

        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        while (true) {
            try {
				String line = reader.readLine();
                if ((line == null) || line.trim().equals("")) {
                    break;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns null if the first line can't be read or the stream ends before it. Host lines are
     * dropped, so the upstream request gets its Host from the target URL instead.
     */
    private HttpRequest readRequest(Socket client) {
    	
        HttpRequest request = null;
        InputStream is = null;
        String firstLine = "";
        ArrayList<String> headerLines = new ArrayList<String>();
        
        try {
            is = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
            firstLine = reader.readLine();
            while (true) {
                String line = reader.readLine();
                if ((line == null) || line.trim().equals("")) {
                    break;
                }
                if (!line.trim().startsWith("Host")) {
                	headerLines.add(line);
                }
            }

            if (firstLine == null) {
                return request;
			}
        } catch (IOException e) {
			return request;
		}
        
		StringTokenizer tokens = new StringTokenizer(firstLine);
		String method = tokens.nextToken();

    	String uri = tokens.nextToken();
    	String realUri = uri.substring(1);
    	
		request = new BasicHttpRequest(method, realUri);
		
		for (String h : headerLines) {
			// Splitting on the first colon only keeps values that contain colons whole; "Range:
			// bytes=0-" becomes name "Range" and value " bytes=0-", with the leading space kept.
			// Lines without a colon are skipped.
			String[] headers = h.split(":", 2);
			if (headers != null && headers.length == 2) {
				request.addHeader(headers[0], headers[1]);
			}
		}

        return request;
    }
    
    /**
     * Builds a new client for each call with only the plain http scheme on port 80 registered,
     * through a connection manager whose connections parse responses with IcyLineParser. Every
     * header of the player's request is copied onto the GET, and the method returns null on a
     * protocol or I/O failure.
     */
    private HttpResponse download(String url, HttpRequest request) {
        DefaultHttpClient seed = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SingleClientConnManager mgr = new MyClientConnManager(seed.getParams(), registry);
        DefaultHttpClient http = new DefaultHttpClient(mgr, seed.getParams());
        HttpGet method = new HttpGet(url);
        Header[] headers = request.getAllHeaders();
        for (Header header : headers) {
        	method.addHeader(header);
        }
        HttpResponse response = null;
        try {
		response = http.execute(method);
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	}
		return response;
    }
    
    /**
     * Line parser that accepts a status line starting with "ICY" (such as "ICY 200 OK") in
     * addition to standard HTTP versions.
     */
    private class IcyLineParser extends BasicLineParser {
        private static final String ICY_PROTOCOL_NAME = "ICY";
    	@Override
    	public boolean hasProtocolVersion(final CharArrayBuffer buffer,
    			final ParserCursor cursor) {

    		// The standard HTTP check runs first; the ICY check is only tried when it fails.
    		boolean superFound = super.hasProtocolVersion(buffer, cursor);
    		if (superFound) {
    			return true;
    		}

    		int index = cursor.getPos();
    		final int protolength = ICY_PROTOCOL_NAME.length();

    		if (buffer.length() < protolength) {
    			return false; // not long enough for "ICY"
    		}
    		if (index < 0) {
    			// end of line, no tolerance for trailing whitespace
    			index = buffer.length() - protolength;
    		} else if (index == 0) {
    			// beginning of line, tolerate leading whitespace
    			while ((index < buffer.length())
    					&& HTTP.isWhitespace(buffer.charAt(index))) {
    				index++;
    			}
    		} // else within line, don't tolerate whitespace

    		// Example: "  ICY 200 OK" with the cursor at 0 skips to index 2, and substring(2, 5)
    		// is "ICY", so the result is true.
    		return (index + protolength <= buffer.length())
    		&& (buffer.substring(index, index + protolength)
    				.equals(ICY_PROTOCOL_NAME));
    	}

    	@Override
    	public ProtocolVersion parseProtocolVersion(
    			final CharArrayBuffer buffer,
    			final ParserCursor cursor) throws ParseException {
    		if (buffer == null) {
    			throw new IllegalArgumentException
    			("Char array buffer may not be null");
    		}
    		if (cursor == null) {
    			throw new IllegalArgumentException
    			("Parser cursor may not be null");
    		}
			
    		final int protolength = ICY_PROTOCOL_NAME.length();
    		int indexFrom = cursor.getPos();// start index
    		int indexTo = cursor.getUpperBound();// max index. +1

    		// Moves the cursor past leading whitespace, so i is where the protocol name begins.
    		skipWhitespace(buffer, cursor);
    		final int i = cursor.getPos();

    		// long enough for "HTTP/1.1" or "ICY"?
    		if ((i + protolength + 4) > indexTo) {
    			throw new ParseException("Not a valid protocol version: "
    					+ buffer.substring(indexFrom, indexTo));
    		}

    		if (!buffer.substring(i, i + protolength).equals(ICY_PROTOCOL_NAME)) {
    			return super.parseProtocolVersion(buffer, cursor);
    		} else {
    			// got "ICY"
				cursor.updatePos(i + protolength);
				// ICY carries no version, so it is reported as 1.0 and the cursor is left just
				// after "ICY", where parsing of the status code continues.
				return createProtocolVersion(1, 0);
    		}
    	}

    	@Override
    	public StatusLine parseStatusLine(
    			final CharArrayBuffer buffer, final ParserCursor cursor)
    	throws ParseException {
    		return super.parseStatusLine(buffer, cursor);
    	}
    }

    /**
     * Together with MyClientConnection and MyClientConnManager, forms the chain that download
     * installs so every response line goes through IcyLineParser.
     */
    class MyClientConnectionOperator extends DefaultClientConnectionOperator {

    	public MyClientConnectionOperator(final SchemeRegistry sr) {
    		super(sr);
    	}

    	public OperatedClientConnection createConnection() {
    		return new MyClientConnection();
    	}
    }

    class MyClientConnection extends DefaultClientConnection {
    	protected HttpMessageParser createResponseParser(
    			final SessionInputBuffer buffer,
    			final HttpResponseFactory responseFactory, final HttpParams params) {
    		// Replaces only the response line parser; messages are otherwise read as the default
    		// parser reads them.
    		return new DefaultResponseParser(buffer, new IcyLineParser(), responseFactory, params);
    	}
    }

    class MyClientConnManager extends SingleClientConnManager {

    	@Override
    	protected ClientConnectionOperator createConnectionOperator(
    			final SchemeRegistry sr) {
    		return new MyClientConnectionOperator(sr);
    	}

    	private MyClientConnManager(final HttpParams params,
    			final SchemeRegistry schreg) {
    		super(params, schreg);
    	}
    }

	/**
	 * Relays one request, reconnecting to the upstream when the copy loop throws. It ends on end
	 * of stream, a failed connect, a write error to the player, a metadata read failure or stop.
	 */
	private void processRequest(HttpRequest request, Socket client) throws IllegalStateException,
			IOException {

		if (request != null) {
			int numFailedConnects = 0;
			
			String url = request.getRequestLine().getUri();
			boolean isHeaderSent = false;

			boolean hasICYmeta = false;
			int metaDataInterval = 0;
			int fileLen = -1;
			
			PROXY_LOOP: while (true) {
				// With no network and the client still connected, it polls once a second before
				// trying the download again.
				if (!AndroidUtil.hasNetwork()) {
					if (client.isConnected()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						continue PROXY_LOOP;
					} else {
						break PROXY_LOOP;
					}
				}
					
				HttpResponse realResponse = download(url, request);
				
				// A failed download ends the relay; handleClient then closes the player's socket.
				if (realResponse == null) {
					numFailedConnects++;
					break PROXY_LOOP;
				}

				BufferedInputStream mis = null;
				HttpEntity entity = realResponse.getEntity();
				mis = new BufferedInputStream(entity.getContent());
				
				StatusLine statusLine = realResponse.getStatusLine();
				HttpResponse response = new BasicHttpResponse(statusLine);
				response.setHeaders(realResponse.getAllHeaders());

				// Build the response header block sent to the client
				String statusLineStr = response.getStatusLine().toString();
				StringBuilder strResponse = new StringBuilder();

				// The header block is built and sent only for the first response. After a
				// reconnect, the new body continues on the same client stream, and fileLen and the
				// metadata interval keep their first values.
				if (isHeaderSent == false) {
					
					strResponse.append(statusLineStr).append("\r\n");

					Header[] responseHeaders = response.getAllHeaders();

					for (Header h : responseHeaders) {
						String strHeaderName = h.getName();
						String strHeaderValue = h.getValue();
						// The body goes on already de-chunked, so the chunked header stays behind.
						if (!"Transfer-Encoding".equalsIgnoreCase(strHeaderName)) {
							strResponse.append(strHeaderName).append(": ")
							.append(strHeaderValue).append("\r\n");
						}


						if ("Content-Length".equalsIgnoreCase(strHeaderName)) {
							fileLen = Integer.parseInt(strHeaderValue);
						}
						// Example: "icy-metaint: 16000" means the body is 16000 audio bytes, one
						// metadata block, 16000 audio bytes, and so on.
						if (ICY_METAINT.equalsIgnoreCase(strHeaderName)) {
							metaDataInterval = Integer.parseInt(strHeaderValue);
							if (metaDataInterval > 0) {
								hasICYmeta = true;
							}
						}
					}
					strResponse.append("\r\n");
				}
				
				// Any exception inside this block, including a failed read from the upstream,
				// reaches the catch below, which restarts the loop with a fresh download. A failed
				// write to the player breaks out instead.
				try {
					BufferedOutputStream pos = new BufferedOutputStream(client.getOutputStream());
					
					if (isHeaderSent == false) {
						try {
							byte[] buf = strResponse.toString().getBytes();
							// The header goes straight to the socket's stream before anything is
							// written through the buffered stream, so it always precedes the body.
							client.getOutputStream().write(buf, 0, buf.length);
							isHeaderSent = true;
						} catch (IOException e) {
							break PROXY_LOOP;
						}
					}
					if (!hasICYmeta) {
						// Without ICY metadata this is just the read block size, and no metadata
						// is read between blocks.
						metaDataInterval = 8096;
					}
					int bytesToRead = metaDataInterval;

					int bytesRead = 0, totBytesRead=0;
					byte buffer[] = new byte[metaDataInterval+1];
					boolean isNullBytes=false;
					while (true) {
						if (!isRunning) {
							log.error("StreamProxy: OOPS!!! OUT OF LOOPS");
							break PROXY_LOOP;
						}
						while (true) {
							// Never asks for more than what is left before the next metadata
							// block. With an interval of 16000, a first read of 5000 leaves 11000.
							// The buffer is reused from offset 0 each time because every read is
							// written and flushed at once.
							bytesRead = mis.read(buffer, 0, bytesToRead);
							if (!isNullBytes)
								isNullBytes = true;
							if (bytesRead > 0) {
								
								isNullBytes = false;
								numFailedConnects = 0;
								
								totBytesRead += bytesRead;
								try {
									pos.write(buffer, 0, bytesRead);
									pos.flush();
								} catch (IOException e) {
									break PROXY_LOOP;
								}
								bytesToRead -= bytesRead;
								if (bytesToRead <= 0) {

									// Once a full interval has been relayed, the metadata block
									// that follows is consumed here and not written to the player.
									if (hasICYmeta) {
										if (!readShoutcastMetadata(mis)) {
											break PROXY_LOOP;
										}
										numFailedConnects = 0;
									}
									bytesToRead=metaDataInterval;
									break;
								}
							} else if (bytesRead == -1) {
								break PROXY_LOOP;
							}
						}
					}
				} catch (Exception ex) {
					// reconnect to the stream
					continue PROXY_LOOP;
					
				} finally {
					try {
  				    	if (mis!=null) {
  			    			mis.close();
  			    			mis = null;
  			    		}
				
					} catch (Exception ex) {
					}
				}
			}
		}
	}
    /**
     * The first byte gives the block length in 16-byte units: 0x03 means 48 bytes, and 0 means no
     * metadata, which returns true. The largest block, 255 × 16 = 4080 bytes, fits the 4096-byte
     * buffer. Returns false only at end of stream.
     */
    protected boolean readShoutcastMetadata(BufferedInputStream mis) throws IOException {
		int bytesRead;
		byte buffer[] = new byte[4096];
		
		do {
			// A read that returns 0 repeats the loop, and -1 ends it with false.
			bytesRead = mis.read(buffer, 0, 1);
			if (bytesRead == 1) {
				int bytesTotalRead = 0;
				int bytesToRead = (buffer[0] & 0xFF) * 16;
				if (bytesToRead > 0) {
					while (true) {
						bytesRead = mis.read(buffer, bytesTotalRead, bytesToRead);
						if (bytesRead > 0) {
							bytesTotalRead += bytesRead;
							bytesToRead -= bytesRead;
							if (bytesToRead <= 0) {
								// Decoded with the platform default charset.
								String newMeta = new String(buffer, 0, bytesTotalRead);
								synchronized (metadata) {
								// Only a block that contains StreamTitle and differs from the last
								// one is parsed and passed to the service.
								if (newMeta != null &&
									!newMeta.equalsIgnoreCase(lastSong) && 
									newMeta.contains("StreamTitle")) {
									parseMetadata(newMeta);
									MetaData data = new MetaData();
									data.setArtist(metadata.get("ARTIST"));
									data.setTitle(metadata.get("TITLE"));
									try {
										MusicUtils.getService().setMeta(data);
									} catch (Exception e) {
										// A failure in the service is logged and not rethrown, so
										// the stream keeps flowing.
										log.error("SongStreamProxy.readShoutcastMetadata:", e);
									}
									lastSong = newMeta;
								}
								}
								return true;
							}
						} else if (bytesRead == -1) {
							return false;
						}
					}
				}
				return true;
			}
		} while (bytesRead != -1);
		return false;
	}
	
    /**
     * Parses shoutcast metadata into artist and title.
     * 
     * How the metadata looks like, ex:
     * 
     * StreamTitle='Some Artist - Some Title ';StreamUrl='Some Station';
     * 
     * @param metaString
     */
	protected void parseMetadata(String metaString) {
		String artist = "";
		String title = "";
		
		// Anchored at the start, so only text beginning with StreamTitle='...'; is read. If it
		// doesn't match, both keys are stored as empty strings.
		Pattern p = Pattern.compile("^StreamTitle=\\'([^\\']*)\\';");
		Matcher m = p.matcher(metaString);
		boolean b = m.find();
		if (b) {
			String artistTitle = m.group(1);
			
			// Splits on every hyphen. "A - B" gives artist "A" and title "B"; "A - B-C" gives
			// three parts, and the tail is rejoined so the title is "B-C"; text with no hyphen
			// becomes the title only.
			String[] at = artistTitle.split("-");
			if (at != null) {
				if (at.length == 2) {
					artist = at[0].trim();
					title = at[1].trim();
				} else if (at.length == 1) {
					title = artistTitle.trim();
				} else {
					artist = at[0].trim();
					String t = at[1];
					for (int i = 2; i < at.length; i++) {
						t += ("-" + at[i]);
					}
					title = t.trim();
				}
			}
		}
		metadata.put("ARTIST", artist);
		metadata.put("TITLE", title);
	}

}
