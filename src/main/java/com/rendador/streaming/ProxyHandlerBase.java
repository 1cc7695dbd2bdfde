/*
 * Relays an upstream HTTP response body to a client socket, and reconnects after upstream
 * failures. The socket-level processRequest loops over attempts. Each attempt builds a fresh
 * HttpClient from the subclass's timeout and buffer hooks, lets the subclass connect, and passes a
 * 200 or 206 response to proxy. The headersSent and completed fields carry state between attempts.
 * close can run on another thread: it sets the volatile closed flag that the copy loop checks, and
 * it closes the current upstream stream.
 */
package com.rendador.streaming;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public abstract class ProxyHandlerBase {
    protected Logger log = Logger.getRootLogger();
    private final static String HTTP_EOL = "\r\n";
    /**
     * Body stream of the current upstream response, stored by proxy so that close can shut it from
     * another thread.
     */
    protected BufferedInputStream server;
    protected volatile boolean closed;
    /**
     * Reset at the start of each socket-level processRequest call, and set only after
     * processHeaders writes without throwing, so later attempts skip the header block.
     */
    private boolean headersSent;
    /**
     * True only when the latest attempt read the body to end of stream and flushed it.
     */
    private boolean completed;
    
    /**
     * Returns milliseconds: one second when a network is available, otherwise 2^tries seconds
     * capped at 30. Without network, tries 1 gives 2000, tries 3 gives 8000, and tries 5 gives 32,
     * which is capped to 30000.
     */
    protected int getRetryDelay(boolean hasNetwork, int tries) {
        int delay;
        
        if (hasNetwork) {
            delay = 1;
        } else {
            delay = (int) Math.round(Math.pow(2, tries));
            if (delay > 30) {
                delay = 30;
            }
        }
        
        return delay * 1000;
    }
        
        /**
         * With 5, one processRequest call makes at most six attempts.
         */
        protected int getMaxConnectRetries() {
            return 5;
        }

    
    protected HttpParams getParams() {
        HttpParams params = new BasicHttpParams();
        
        HttpConnectionParams.setConnectionTimeout(params, getServerConnectTimeOut());
        
        //means "socket operation timeout" i.e. read()
        HttpConnectionParams.setSoTimeout(params, getServerReadTimeOut());
        
        HttpConnectionParams.setSocketBufferSize(params, getServerSockBufsize());
        return params;
    }
    
    protected abstract int getClientBufsize();
    protected abstract int getServerBufSize();
    protected abstract int getServerSockBufsize();
    protected abstract int getServerConnectTimeOut();
    protected abstract int getServerReadTimeOut();
    protected abstract HttpResponse connect(HttpClient server, HttpRequest req, URI serverUri);
    protected abstract HttpClient getHttpClient(HttpParams params);

    
    /**
     * Writes the status line and the kept headers, each ending in CRLF, then a blank line, all
     * encoded as UTF-8.
     */
    protected void processHeaders(HttpResponse resp, OutputStream client) throws IOException {
        StringBuilder sb = new StringBuilder(resp.getStatusLine().toString());
        sb.append(HTTP_EOL);

        for (Header h : resp.getAllHeaders()) {
            // The body goes on already de-chunked, so the chunked header stays behind.
            if (!"Transfer-Encoding".equalsIgnoreCase(h.getName())) {
                sb.append(h.toString());
                sb.append(HTTP_EOL);
            }
        }

        sb.append(HTTP_EOL);
        client.write(sb.toString().getBytes("UTF-8"));
        headersSent = true;
    }    
    
    /**
     * Shutting the connection manager releases the attempt's connection; failures are ignored.
     */
    protected synchronized void serverClose(HttpClient server) {
        if (server != null) {
            try {
                server.getConnectionManager().shutdown();
            } catch (Exception e) {
            
            }
        }
    }
    
    protected HttpClient getServerClient() {
        return getHttpClient(getParams());
    }
    
    /**
     * Proxy the given {@code request} to the {@code serverUri}, copying back the results
     * to the client socket, {@code clientSock}.
     * 
     * @param request the request to proxy to the proxied server
     * @param clientSock the client socket to receive the bytes from the proxied server
     * @param serverUri the proxied server.
     */
    public void processRequest( HttpRequest request, Socket clientSock, URI serverUri, Map<String, String> headers ) {
        boolean clientError = false;
        int retries = 0;
        BufferedOutputStream client;
        headersSent = false;
        do {
            try {
                client = new BufferedOutputStream( clientSock.getOutputStream(), getClientBufsize());
                // Headers go out until an attempt has sent them; later attempts append body bytes after
                // what the client already has.
                completed = false;
                // An exception here leaves clientError false, so it is handled as an upstream
                // failure and retried.
                clientError = processRequest( request, client, serverUri, !headersSent );
                
            } catch( Exception e ) {
            }
            if( completed ) {
                break;
            }

            // Upstream failure, such as no response or a status other than 200 or 206: retry only
            // while the client socket is still open and connected; otherwise the loop ends.
            if( !clientError ) {
                if( !clientSock.isClosed() && clientSock.isConnected() ) {
                    retries++;
                    // After the sixth failed attempt, retries reaches 6, which is above the
                    // default limit of 5, and the loop stops without waiting.
                    if( retries > getMaxConnectRetries() ) {
                        break;
                    }
                    int waitTime = getRetryDelay( AndroidUtil.hasNetwork(), retries );
                    if( waitTime != 0 ) {
                        try {
                            Thread.sleep( waitTime );
                        } catch( Exception e ) {
                            // Eat the exception.
                        }
                    }
                } else {
                    clientError = true;
                }
            }
        } while( !clientError );
    }

    
    /**
     * Runs one attempt and returns true only when the client side failed. A null response, another
     * status or any exception returns false. The client is shut down whenever one was created.
     */
    public boolean processRequest( HttpRequest request, OutputStream client, URI serverUri, boolean sendInitialContentLengthHeader ) {
        HttpClient server = null;
        boolean clientError = false;
        try {
            server = getServerClient();
            HttpResponse resp = connect( server, request, serverUri );
            if( resp != null ) {
                StatusLine sl = resp.getStatusLine();
                if( sl.getStatusCode() == 200 || sl.getStatusCode() == 206 ) {
                    clientError = proxy( client, resp, sendInitialContentLengthHeader );
                }
            }
        } catch( Exception e ) {
        } finally {
            if( server != null ) {
                serverClose( server );
            }
        }
        return clientError;
    }
    

    /**
     * Copies the body in getServerBufSize chunks until end of stream or close. Returns true when
     * writing headers or body to the client fails. Upstream read errors, read timeouts included,
     * are swallowed and return false, so the caller retries.
     */
    protected boolean proxy( OutputStream client, HttpResponse resp, boolean sendInitialContentLengthHeader ) {
        boolean clientError = false;
        int buflen = getServerBufSize();
        byte[] buf = new byte[buflen];
        try {
            server = new BufferedInputStream(resp.getEntity().getContent(), getServerBufSize());
            if( sendInitialContentLengthHeader ) {
                try {
                    processHeaders(resp, client);
                } catch( IOException e ) {
                    clientError = true;
                    return clientError;
                }
            }
            int num = 0;
                while (!closed && ((num = server.read(buf, 0, buflen)) >= 0)) {
                    try {
                        client.write(buf, 0, num);
                    } catch( Exception e ) {
                        clientError = true;
                        break;                    
                    }
                }
                
                // a failed client write is reported without flushing
                if (!clientError) {
                    try {
                        client.flush();
                        // A negative num means upstream reached end of stream, not that the loop
                        // stopped because closed was set.
                        completed = num < 0;
                    } catch (Exception e) {
                    }
                }
        } catch (Exception e) {
            
        }
        return clientError;
    }
    
    /**
     * closed is set before the stream is closed, so the copy loop ends once the interrupted read
     * returns or throws.
     */
    public void close() {
        closed = true;
        if (server != null) {
            try {
                server.close();
            } catch (Exception e) {
                
            }
        }
    }
    

}
