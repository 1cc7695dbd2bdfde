/*
 * Registers a server URL with the shared proxy accepter as a remote file and keeps the loopback
 * URL so close can release it.
 */
package com.rendador.streaming;

public class StreamProxyRemoteFileImpl implements StreamProxy {

    private String url;

    public StreamProxyRemoteFileImpl() {
    }

    public String open(String serverURL) {
        url = StreamProxyAccepter.getInstance().getProxyURL(StreamProxyAccepter.ProxyType.REMOTEFILE, serverURL);
        return url;
    }

    public void close() {
        StreamProxyAccepter.getInstance().close(url);
    }

}
