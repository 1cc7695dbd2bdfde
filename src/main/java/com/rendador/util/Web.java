package com.rendador.util;

import android.net.Uri;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Blocking HTTP calls with retries (Web2 is the asynchronous variant built on it). Every call
 * runs up to `retries` attempts inside an overall `timeout` in ms, each attempt's read timeout
 * being timeout / retries. Status codes are the HTTP ones, plus 0 for a failure with no answer
 * (unknown host, a network error while time remained, any other exception), 1000 when the disk
 * is full and 2000 for a network error once the overall timeout had passed.
 */
public class Web {
    private static final Logger log = Logger.getRootLogger();

    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int PAUSE_TIMEOUT = 3000;
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int DEFAULT_RETRIES = 2;
    private static final int MAX_REDIRECTS = 10;
    private static final String NO_SPACE = "No space left on device";

    /**
     * The class of a Response's status.
     */
    public static enum StatusType {
        SUCCESS, REDIRECTION, CLIENT_ERROR, SERVER_ERROR, NO_SPACE, NETWORK_ERROR, OTHER;

        static StatusType of(int status) {
            if (status >= 200 && status < 300) {
                return SUCCESS;
            } else if (status >= 300 && status < 400) {
                return REDIRECTION;
            } else if (status >= 400 && status < 500) {
                return CLIENT_ERROR;
            } else if (status >= 500 && status < 600) {
                return SERVER_ERROR;
            } else if (status == 1000) {
                return NO_SPACE;
            } else if (status == 2000) {
                return NETWORK_ERROR;
            }
            return OTHER;
        }
    }

    /**
     * The final status and the body of the last answer, of any status (null when there was no
     * answer or it had no body).
     */
    public static class Response {
        public int status;
        public byte[] content;
        public StatusType statusType;

        Response(int status, byte[] content) {
            this.status = status;
            this.content = content;
            this.statusType = StatusType.of(status);
        }
    }

    public static Response getWebContent(Uri uri) {
        return getWebContent(uri, null, null, DEFAULT_TIMEOUT, DEFAULT_RETRIES, null);
    }

    public static Response getWebContent(Uri uri, String userAgent) {
        return getWebContent(uri, null, null, DEFAULT_TIMEOUT, DEFAULT_RETRIES, userAgent);
    }

    public static Response getWebContent(Uri uri, int timeout, int retries) {
        return getWebContent(uri, null, null, timeout, retries, null);
    }

    /**
     * @param client  the client to send with (e.g. one with its own SSL setup); a plain one when
     *                null
     * @param headers name/value pairs added to the request; may be null
     */
    public static Response getWebContent(Uri uri, HttpClient client, String[][] headers, int timeout, int retries) {
        return getWebContent(uri, client, headers, timeout, retries, null);
    }

    private static Response getWebContent(Uri uri, HttpClient client, String[][] headers, int timeout, int retries,
                                          String userAgent) {
        return execute(uri.toString(), null, client, headers, timeout, retries, userAgent, null);
    }

    /**
     * Writes the body of an HTTP 200 answer to out and returns the status (see the class
     * comment); other answers write nothing. Once writing has started a failure is not retried:
     * it gives 1000 for a full disk, 2000 otherwise.
     */
    public static int getWebContent(Uri uri, OutputStream out) {
        return execute(uri.toString(), null, null, null, DEFAULT_TIMEOUT, DEFAULT_RETRIES, null, out).status;
    }

    /**
     * POSTs body (UTF-8) to url with the given headers.
     */
    public static Response post(String url, String body, String[][] headers, int timeout, int retries) {
        byte[] bytes;
        try {
            bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return execute(url, bytes, null, headers, timeout, retries, null, null);
    }

    /**
     * Fetches and parses a JSON object. Only an HTTP 200 body is parsed, unless acceptErrors is
     * true: then the body of an error answer is parsed too (services that explain an error in a
     * JSON body with a 4xx status). Null when there is no such body or it is not a JSON object.
     */
    public static JSONObject getJSONObject(String url, int timeout, int retries, boolean acceptErrors) {
        Response resp = getWebContent(Uri.parse(url), null, null, timeout, retries, null);
        JSONObject jo = null;
        if (resp.content != null && (resp.status == 200 || (acceptErrors && resp.status >= 400 && resp.status < 600))) {
            try {
                jo = new JSONObject(new String(resp.content, "UTF-8"));
            } catch (Exception e) {
                log.error("Web.getJSONObject: not a JSON object from " + url + ":", e);
            }
        }
        return jo;
    }

    /**
     * Fetches a gzip-compressed body and returns it unpacked as UTF-8 text; null unless HTTP 200
     * with a valid gzip body.
     */
    public static String getCompressedContent(String url, int timeout, int retries) {
        Response resp = getWebContent(Uri.parse(url), null, null, timeout, retries, null);
        if (resp.status != 200 || resp.content == null) {
            return null;
        }
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(resp.content));
            ByteArrayOutputStream out = new ByteArrayOutputStream(resp.content.length * 4);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            log.error("Web.getCompressedContent: bad content from " + url + ":", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Gives a URL made by BaseServer its library id (see BaseServer.getNewUrl), waiting for the
     * id while the app does not know it yet. Any other URL comes back as it is.
     */
    public static String waitForLibId(String url) {
        return BaseServer.fillLibId(url);
    }

    /**
     * Follows uri through its redirects (without fetching the final body) until a URL contains
     * one of the stop fragments, and returns that URL. The final URL is also returned when it
     * answers 200 without a stop fragment. Returns "Web.errorUrl" when a URL contains an error
     * fragment, "Web.error" for any other answer or too many redirects, and "Web.exception" when
     * the request failed.
     */
    public static String resolve(Uri uri, String[] stop, String[] error) {
        String url = uri.toString();
        DefaultHttpClient client = null;
        try {
            client = new DefaultHttpClient(newParams(DEFAULT_TIMEOUT, null));
            client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                if (contains(url, error)) {
                    return "Web.errorUrl";
                }
                if (contains(url, stop)) {
                    return url;
                }
                HttpResponse resp = client.execute(new HttpGet(url));
                int status = resp.getStatusLine().getStatusCode();
                Header location = resp.getFirstHeader("Location");
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
                if (status >= 300 && status < 400 && location != null) {
                    url = URI.create(url).resolve(location.getValue().trim()).toString();
                } else if (status == 200) {
                    return url;
                } else {
                    log.warn("Web.resolve: status " + status + " for " + url);
                    return "Web.error";
                }
            }
            log.warn("Web.resolve: too many redirects from " + uri);
            return "Web.error";
        } catch (Exception e) {
            log.error("Web.resolve: " + url + ":", e);
            return "Web.exception";
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Asks the share service (the ShareURL app property) for a short form of url: GET
     * ShareURL/shorten?url=... answers the short URL as text. Null when that fails.
     */
    public static String shortenUrl(String url) {
        String base = AndroidUtil.getProperties().getProperty("ShareURL");
        if (base == null || url == null) {
            return null;
        }
        Response resp = getWebContent(Uri.parse(base + "/shorten?url=" + Uri.encode(url)));
        String shortUrl = null;
        if (resp.status == 200 && resp.content != null) {
            try {
                shortUrl = new String(resp.content, "UTF-8").trim();
            } catch (IOException e) {
            }
            if (shortUrl != null && !shortUrl.startsWith("http")) {
                log.error("Web.shortenUrl: bad answer " + shortUrl);
                shortUrl = null;
            }
        }
        return shortUrl;
    }

    private static boolean contains(String url, String[] fragments) {
        if (fragments != null) {
            for (String f : fragments) {
                if (f != null && url.contains(f)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static HttpParams newParams(int soTimeout, String userAgent) {
        HttpParams params = new BasicHttpParams();
        // the TCP connect gets a fixed 30 s on every attempt, for slow connections
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        if (userAgent != null) {
            params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        return params;
    }

    /**
     * The retry loop shared by every call (the same rules as Web2.getContent): 404, 408, 503 and
     * 504 are tried again while the overall timeout has not passed, as are network errors; any
     * other answer ends the loop. A pause of 3 s separates attempts.
     *
     * @param body POST body, or null for a GET
     * @param sink where a 200 body is written, or null to keep the body in the Response
     */
    private static Response execute(String url, byte[] body, HttpClient givenClient, String[][] headers, int timeout,
                                    int retries, String userAgent, OutputStream sink) {
        if (timeout == -1) {
            timeout = 60 * 1000;
        }
        int perTry = retries > 0 ? timeout / retries : timeout;
        HttpClient client = givenClient != null ? givenClient : new DefaultHttpClient(newParams(perTry, userAgent));
        long startTime = System.currentTimeMillis();
        int statusCode = 0;
        byte[] content = null;
        try {
            for (int j = 0; j < retries; j++) {
                HttpEntity entity = null;
                boolean writing = false;
                try {
                    HttpUriRequest request;
                    if (body == null) {
                        request = new HttpGet(url);
                    } else {
                        HttpPost post = new HttpPost(url);
                        post.setEntity(new ByteArrayEntity(body));
                        request = post;
                    }
                    // the request's own params override the client's, also for a given client
                    HttpConnectionParams.setConnectionTimeout(request.getParams(), CONNECTION_TIMEOUT);
                    HttpConnectionParams.setSoTimeout(request.getParams(), perTry);
                    if (headers != null) {
                        for (String[] header : headers) {
                            request.addHeader(header[0], header[1]);
                        }
                    }
                    HttpResponse response = client.execute(request);
                    statusCode = response.getStatusLine().getStatusCode();
                    entity = response.getEntity();
                    content = null;
                    if (entity != null) {
                        if (sink == null) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            entity.writeTo(bytes);
                            content = bytes.toByteArray();
                        } else if (statusCode == 200) {
                            writing = true;
                            entity.writeTo(sink);
                        }
                    }
                    if (!Web2.isUnreachableStatus(statusCode)
                            || System.currentTimeMillis() > startTime + timeout) {
                        break;
                    }
                } catch (UnknownHostException e) {
                    statusCode = 0;
                    content = null;
                    break;
                } catch (IOException e) {
                    content = null;
                    if (NO_SPACE.equals(e.getMessage())) {
                        statusCode = 1000;
                        break;
                    }
                    if (writing || System.currentTimeMillis() > startTime + timeout) {
                        statusCode = 2000;
                        break;
                    }
                    statusCode = 0;
                } catch (Throwable t) {
                    log.error("Web: " + url + ":", t);
                    statusCode = 0;
                    content = null;
                    break;
                } finally {
                    try {
                        if (entity != null) {
                            entity.consumeContent();
                        }
                    } catch (Exception e) {
                    }
                }
                if (j + 1 < retries) {
                    try {
                        Thread.sleep(PAUSE_TIMEOUT);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        } finally {
            try {
                if (givenClient == null) {
                    client.getConnectionManager().shutdown();
                } else {
                    client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
            }
        }
        return new Response(statusCode, content);
    }
}
