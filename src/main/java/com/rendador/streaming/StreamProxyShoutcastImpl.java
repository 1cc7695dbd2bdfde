/*
 * Registers a server URL with the shared proxy accepter as a SHOUTCAST stream and keeps the
 * loopback URL so close can release it.
 */
package com.rendador.streaming;

public class StreamProxyShoutcastImpl implements StreamProxy {

    private String url;

    public StreamProxyShoutcastImpl() {
    }

    public String open(String serverURL) {
        url = StreamProxyAccepter.getInstance().getProxyURL(StreamProxyAccepter.ProxyType.SHOUTCAST, serverURL);
        return url;
    }

    public void close() {
        StreamProxyAccepter.getInstance().close(url);
    }

}
