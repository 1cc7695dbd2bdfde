/*
 * Proxies a remote file over HTTP with a stock DefaultHttpClient, 32 KB buffers and 60-second
 * timeouts.
 */
package com.rendador.streaming;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RemoteFileProxyHandler extends ProxyHandlerBase {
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
        // 131072 bytes.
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
    
    /**
     * A URI without an explicit port gives -1, which HttpClient treats as the scheme's default
     * port. Exceptions yield null, which the base class handles as a failed attempt and retries.
     */
    @Override
    protected HttpResponse connect(HttpClient server, HttpRequest req, URI serverUri) {
        HttpResponse resp = null;
        HttpHost httpHost = new HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
        try {
            resp = server.execute(httpHost, req);
        } catch (Exception e) {
        }
        return resp;
    }

    @Override
    protected HttpClient getHttpClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }
}
