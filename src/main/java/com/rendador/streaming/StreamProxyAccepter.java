/*
 * Runs a local HTTP proxy on the loopback interface that relays requests to remote stream URLs.
 * getProxyURL stores a server URL under a random id and returns a loopback URL that carries that
 * id. The accept thread gives each incoming connection its own Client thread. That thread reads
 * the request, looks the id up, builds a GET with the forwarded headers and passes it to the
 * handler for the proxy type. close removes the id and closes the socket of the client serving it.
 * proxiedURLs and clients are shared across threads, and each is locked on itself.
 */
package com.rendador.streaming;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.rendador.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("UseSparseArrays")
public class StreamProxyAccepter extends Thread {

    /**
     * The constant name travels in the px query parameter and is turned back into a constant with
     * valueOf, so a renamed constant changes the URLs.
     */
    public enum ProxyType {
        SHOUTCAST, REMOTEFILE
    };

    /**
     * readRequest stores the rebuilt request URL in the header map under this key, and
     * processRequest removes it before the headers are forwarded.
     */
    public static final String MIXZINGPRIVATE = "_RENDADOR_PROXY_";
    /**
     * Query parameter names used both to build and to parse proxy URLs.
     */
    private static final String PROXYAGENT = "px";
    private static final String SERVERURL = "srv";
    private static final String UNIQUEID = "id";
    private static final int HEADER = 0;
    private static final int VALUE = 1;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile StreamProxyAccepter instance = null;

    /**
     * Maps each registered id to the Client serving it, so close(url) can reach that connection.
     */
    private final HashMap<Integer, Client> clients = new HashMap<Integer, Client>();

    private Logger log = Logger.getRootLogger();
    private final SecureRandom idSource = new SecureRandom();
    private final HashMap<Integer, String> proxiedURLs = new HashMap<Integer, String>();

    private ServerSocket socket;
    /**
     * The port the OS assigned because the socket binds port 0; it goes into the generated URLs
     * and the rebuilt request URLs.
     */
    private int acceptPort;

    private volatile boolean running;

    /**
     * The constructor waits until run has set running, so getInstance returns only once the accept
     * thread is running.
     */
    protected StreamProxyAccepter() {
        setName("ProxyAccepter" + getName());

        try {
            InetAddress addr = InetAddress.getByAddress(new byte[] {127,0,0,1});
            ServerSocket ss = new ServerSocket(0, 0, addr);
            // A timeout of 0 makes accept block with no limit.
            ss.setSoTimeout(0);
            socket = ss;
            acceptPort = socket.getLocalPort();
        } catch (Exception e) {
            log.error("StreamProxyAccepter.ctor:", e);
        }

        start();
        while (!running) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    public static StreamProxyAccepter getInstance() {
        if (instance == null) {
            synchronized (StreamProxyAccepter.class) {
                if (instance == null) {
                    instance = new StreamProxyAccepter();
                }
            }
        }
        return instance;
    }

    /**
     * Closing the socket wakes a blocked accept with an exception, and the loop then sees running
     * false. Clearing instance makes the next getInstance bind a new port with an empty id table.
     */
    public void shutdown() {
        synchronized (StreamProxyAccepter.class) {
            running = false;
            interrupt();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void run() {
        running = true;
        // accept returns one connection at a time, and each one goes to its own thread so a long
        // stream never blocks new connections.
        while (running && socket.isBound() && !socket.isClosed()) {
            try {
                Socket client = socket.accept();
                if (client != null) {
                    streamToClient(client);
                }
            } catch (Exception e) {
            }
        }
        // running still true here means the socket closed or unbound without shutdown being
        // called.
        if (running) {
            log.error("StreamProxyAccepter.run: socket bound/closed = " + socket.isBound() + "/" + socket.isClosed());
        }
        shutdown();
    }

    public String getProxyURL(ProxyType type, String serverURL) {
        int id;
        synchronized (proxiedURLs) {
            do {
                // The mask clears the sign bit: nextInt -5 gives 2147483643. 0 is rejected because
                // a Client has id 0 until it registers, and taken ids are drawn again.
                id = idSource.nextInt() & Integer.MAX_VALUE;
            } while (id == 0 || proxiedURLs.containsKey(id));
            proxiedURLs.put(id, serverURL);
        }
        // serverURL is encoded so its own ? and & stay inside srv; processRequest finds the target
        // by id, not from srv.
        return "http://127.0.0.1:" + acceptPort + "/?" + PROXYAGENT + "=" + type.toString() + "&" + UNIQUEID + "=" + id + "&" + SERVERURL + "=" + Uri.encode(serverURL);
    }

    private void processRequest(Socket sock, Client client) {

        Map<String, String> hdrs = readRequest(sock);
        String proxyURL = hdrs.get(MIXZINGPRIVATE);
        hdrs.remove(MIXZINGPRIVATE);

        try {
            Uri uri = Uri.parse(proxyURL);
            String agent = uri.getQueryParameter(PROXYAGENT);
            
            // A missing or non-numeric id throws here; the catch below closes the socket.
            int uniqid = Integer.parseInt(uri.getQueryParameter(UNIQUEID));
            String serverURL;
            synchronized (proxiedURLs) {
                serverURL = proxiedURLs.get(uniqid);
            }
            // An unknown or already closed id gets its socket closed with no response.
            if (serverURL == null) {
                sock.close();
                return;
            }
            // Registering the id lets close(url) stop this connection while it streams.
            client.setId(uniqid);

            HttpRequest httpRequest = getRequest(serverURL, hdrs);
            URI remoteURI = new URI(serverURL);

            // valueOf throws for an unknown px value, which ends in the catch below.
            ProxyType type = ProxyType.valueOf(agent);
            if (ProxyType.SHOUTCAST.equals(type)) {
                new ShoutCastProxyHandler().processRequest(httpRequest, sock, remoteURI, hdrs);
            }
            else if (ProxyType.REMOTEFILE.equals(type)) {
                new RemoteFileProxyHandler().processRequest(httpRequest, sock, remoteURI, hdrs);
            }

        } catch (Exception e) {
            log.error(e);
            try {
                sock.close();
            } catch (IOException ce) {
            }
        }
    }

    private void streamToClient(Socket client) {
        new Client(client).start();
    }

    private Map<String, String> readRequest(Socket client) {
        Map<String, String> hdrs = new HashMap<String, String>();
        try {
            InputStream clientStream = client.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(clientStream), 8192);
            String line = in.readLine();
            if (line != null) {
                StringTokenizer st = new StringTokenizer(line);
                // skip the request method
                st.nextToken();
                String uri = st.nextToken();
                String url = "http://127.0.0.1:" + acceptPort + uri;
                hdrs.put(MIXZINGPRIVATE, url);
                while ((line = in.readLine()) != null) {
                    if (line.trim().equals(""))
                        break;
                    // Host names the loopback proxy, not the remote server, so it is not
                    // forwarded.
                    if (!line.trim().startsWith("Host")) {
                        String[] s = line.split(":", 2);
                        if (s != null && s.length == 2)
                            hdrs.put(s[HEADER], s[VALUE]);
                    }
                }
            }
        }
        catch (IOException e) {
        }
        return hdrs;
    }


    /**
     * Adds every entry of the map as a request header.
     */
    protected HttpRequest getRequest(String url, Map<String, String> requestHeader) {
        HttpRequest req = new HttpGet(url);
        for (String hdr : requestHeader.keySet()) {
            req.addHeader(hdr, requestHeader.get(hdr));
        }
        return req;
    }

    /**
     * Removing the id makes later connections with this URL fail. Closing the live client ends a
     * stream already in progress. An id that is not numeric throws NumberFormatException to the
     * caller.
     */
    public void close(String url) {
        Uri uri = Uri.parse(url);
        int id = Integer.parseInt(uri.getQueryParameter(UNIQUEID));
        synchronized (proxiedURLs) {
            proxiedURLs.remove(id);
        }
        synchronized(clients) {
            Client client = clients.get(id);
            if (client != null) {
                client.close();
            }
        }
    }


    private class Client extends Thread {
        private final Socket sock;
        /**
         * Stays 0 until setId runs, so the cleanup in run finds no entry for an unregistered
         * client.
         */
        private int id;

        private Client(Socket sock) {
            this.sock = sock;
        }

        public void setId(int id) {
            synchronized(clients) {
                this.id = id;
                clients.put(id, this);
            }
        }

        public void run() {
            try {
                processRequest(sock, this);
            } catch (Exception e) {
                try {
                    sock.close();
                } catch (IOException ce) {
                }
            }
            // A client that never got an id looks up key 0, which is never registered. An entry
            // that now belongs to a newer client with the same id is kept.
            synchronized(clients) {
                if (clients.get(id) == this) {
                    clients.remove(id);
                }
            }
        }

        /**
         * Closing the socket makes the handler's blocking I/O fail, and interrupt wakes it from
         * any wait.
         */
        public void close() {
            try {
                sock.close();
            }
            catch (Exception e) {
            }
            interrupt();
        }
    }

}
