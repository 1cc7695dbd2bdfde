package com.rendador.util;

import android.app.Activity;
import android.net.Uri;

import com.rendador.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class used to get data from servers, with retries and an optional fallback url.
 */
public class Web2 extends Web {
    private static Logger log = Logger.getRootLogger();
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int PAUSE_TIMEOUT = 3000;

    private String userAgent;

    private String url;
    private Uri uri;
    private ResponseHandler responseHandler;
    private JsonResponseHandler jsonResponseHandler;
    private StatusHandler statusHandler;
    private Activity activity;
    private ByteArrayOutputStream byteResult;
    private String utf8Result;
    private volatile boolean canceled;
    private String fallbackUrl = null;
    private boolean fallenBack = false;
    private boolean waitForLib = true;

    /**
     * Uri-only constructors leave url null, which is what handlers then receive as url.
     */
    public Web2(Uri uri) {
        this.uri = uri;
    }

    public Web2(Uri uri, Activity activity, StatusHandler statusHandler) {
        this.uri = uri;
        this.activity = activity;
        this.statusHandler = statusHandler;
    }

    public Web2(String url, Activity activity, JsonResponseHandler jsonResponseHandler,
                StatusHandler statusHandler) {
        this.url = url;
        this.uri = Uri.parse(url);
        this.activity = activity;
        this.jsonResponseHandler = jsonResponseHandler;
        this.statusHandler = statusHandler;
    }

    public Web2(String url, Activity activity, ResponseHandler responseHandler) {
        this.url = url;
        this.uri = Uri.parse(url);
        this.activity = activity;
        this.responseHandler = responseHandler;
    }
    
    public Web2(String url, Activity activity, ResponseHandler responseHandler, StatusHandler statusHandler) {
        this.url = url;
        this.uri = Uri.parse(url);
        this.activity = activity;
        this.responseHandler = responseHandler;
        this.statusHandler = statusHandler;
    }

    public Web2(String url, ResponseHandler responseHandler) {
        this.url = url;
        this.uri = Uri.parse(url);
        this.responseHandler = responseHandler;
    }

    public Web2(String url,
                String fallbackUrl,
                Activity activity,
                ResponseHandler responseHandler, 
                StatusHandler statusHandler,
                String userAgent) {
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.uri = Uri.parse(url);
        this.activity = activity;
        this.responseHandler = responseHandler;
        this.statusHandler = statusHandler;
        this.userAgent = userAgent;
    }

    /**
     * Runs on a new thread and reports only through the handlers, so with neither handler set
     * nothing is started.
     */
    public void getUTF8ContentInBackground(final int timeout, final int retries) {
        if ((responseHandler == null) && (jsonResponseHandler == null)) {
            log.error("Web2.getContentInBackground null handler, background process not started");
        } else {
            canceled = false;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    fetchContent(timeout, retries, true);
                }
            };
            thread.start();
        }
    }

    /**
     * Allows synchronous get of content, along with the status code returned.
     * 
     * @param timeout
     * @param retries
     * @return status
     */

    public int getUTF8Content(int timeout, int retries) {
        return getContent(timeout, retries, true);
    }

    /**
     * Returns the final status code. Results and the cancel flag are reset at the start, so an
     * instance can be reused, but only for one request at a time.
     */
    public int getContent(int timeout, int retries, boolean utf8Convert) {
        canceled = false;
        return fetchContent(timeout, retries, utf8Convert);
    }

    private int fetchContent(int timeout, int retries, boolean utf8Convert) {
        // set up and get data
        HttpClient client = null;
        HttpEntity entity = null;
        NetStatus status = NetStatus.AWAITING_RESPONSE;
        utf8Result = null;
        byteResult = null;
        int statusCode = 0;

        // Rewrites uri through Web.waitForLibId before any attempt. Call setWaitForLib(false) to
        // skip this.
        if (waitForLib) {
            uri = Uri.parse(Web.waitForLibId(uri.toString()));
        }

        long startTime = System.currentTimeMillis();
        // -1 stands for a 60 s overall budget.
        if (timeout == -1) {
            timeout = 60 * 1000;
        }
        // With retries of 0 the loop never runs, so nothing is fetched and the result is status 0.
        for (int j = 0; j < retries; j++) {
            try {
                HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
                HttpRequest request = new HttpGet(uri.toString());
                // Each attempt's socket read timeout is timeout / retries, e.g. timeout 60000 with
                // 3 retries allows 20000 ms per read. The 30 s connect timeout is separate and
                // applies on every attempt.
                HttpParams httpParameters = new BasicHttpParams();
                /*
                 * This timeout reflects the timeout for establishing the TCP connection, so 
                 * leave it set to a const value of 30s (allow for slow connections).
                 */
                HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
                // Wait maximum for the data itself.
                HttpConnectionParams.setSoTimeout(httpParameters, timeout / retries);

                if (userAgent != null) {
                	httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                }
                
                client = new DefaultHttpClient(httpParameters);
                try {
                    // Execute request
                    status = NetStatus.AWAITING_RESPONSE;
                    signalStatusChange(status);
                    HttpResponse response = client.execute(targetHost, request);
                    // cancel() cannot abort execute(). The flag is checked only once the response
                    // arrives, and the body is then not read.
                    if (canceled) {
                        break;
                    }
                    statusCode = response.getStatusLine().getStatusCode();

                    // only read the data when the status is ok
                    if (statusCode == 200) {
                        entity = response.getEntity();
                        byteResult = new ByteArrayOutputStream();
                        entity.writeTo(byteResult);
                        if (utf8Convert) { 
                            utf8Result = byteResult.toString("UTF-8");
                        }
                    }

                    // 404, 408, 503 and 504 are retried until the overall timeout has passed since
                    // startTime. Any other code, including 200, ends the loop.
                    if (isUnreachableStatus(statusCode)) {
                        long currTime = System.currentTimeMillis();
                        if (currTime > (startTime + timeout)) {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (UnknownHostException unknownE) {
                    // Before pausing and then re-trying, check to see if we should fall back
                    // to retrieving a different uri.
                    if (!fallenBack && (this.fallbackUrl != null)) {
                        // overwrite the url that was passed in originally.
                        url = this.fallbackUrl;
                        // Falls back at most once. The uri, and so the uri passed to handlers, is
                        // now the fallback one.
                        uri = Uri.parse(url);
                        fallenBack = true;
                        // Restarting the clock gives the fallback host a full timeout budget, but
                        // j is not reset, so it only gets the retries left over.
                        startTime = System.currentTimeMillis();
                    } else {
                        // Either a second unknown host or no fallback configured, so the request
                        // ends with status 0.
                        statusCode = 0;
                        break;
                    }
                }
            } catch (UnknownHostException unknownE) {
                break;
            } catch (IOException ioe) {
                // Disk full is detected only by this exact message text. It is reported as 1000
                // (see isNoSpaceStatus) with no retry.
                if (ioe instanceof IOException && "No space left on device".equals(ioe.getMessage())) {
                    statusCode = 1000;
                    break;
                }
                long currTime = System.currentTimeMillis();
                if (currTime > (startTime + timeout)) {
                    // An IOException after the overall timeout ends with 2000 (see
                    // isNetworkError). Earlier ones fall through to the pause and another attempt.
                    statusCode = 2000;
                    break;
                }

                // the status handler gets a single network error update
                if (status == NetStatus.AWAITING_RESPONSE) {
                    status = NetStatus.NETWORK_ERROR;
                    signalStatusChange(status);
                }
            } catch (Throwable t) {
                // any other failure ends the request with status 0
                statusCode = 0;
                break;
            } finally {
                try {
                    if (entity != null) {
                        entity.consumeContent();
                    }
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                } catch (Exception e2) {
                }
            }
            // A successful or final break skips the pause. Any attempt that falls through,
            // including the last one, is followed by PAUSE_TIMEOUT.
            if (canceled) {
                break;
            }
            // Sleep until next retry.
            try {
                Thread.sleep(PAUSE_TIMEOUT);
            } catch (InterruptedException ie2) {
                // thread interrupted while sleeping.
                break;
            }
        }
        // Always reached exactly once per call, with 0, an HTTP code, 1000 or 2000.
        signalCompletion(statusCode);
        return statusCode;
    }

    /**
     * Utility method to send completion messages to a registered JsonResponseHandler or ResponseHandler
     * 
     * @param responseStatus
     */
    private void signalCompletion(final int responseStatus) {
        // The JSON handler takes precedence over the plain one. parseJson runs on the calling
        // thread. A parse failure still reaches onCompletion with a null object.
        if (jsonResponseHandler != null && !canceled) {
            Object parseResults = null;
            try {
                // parseJson and onCompletion both receive url, which equals the fallback after a
                // fallback.
                parseResults = jsonResponseHandler.parseJson(uri, url, utf8Result, responseStatus);
            } catch (Exception e) {
                log.error("Web2.signalCompletion, error parsing json", e);
            }
            if (activity != null) {
                final Object parseResults2 = parseResults;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!canceled)
                                jsonResponseHandler.onCompletion(uri, url, parseResults2, responseStatus);
                        } catch (Exception e) {
                            log.error("Web2.signalCompletion", e);
                        }
                    }
                });
            } else {
                try {
                    jsonResponseHandler.onCompletion(uri, url, parseResults, responseStatus);
                } catch (Exception e) {
                    log.error("Web2.signalCompletion", e);
                }
            }

        }
        else if (responseHandler != null && !canceled) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!canceled)
                                responseHandler.onCompletion(uri, url, utf8Result, responseStatus);
                        } catch (Exception e) {
                            log.error("Web2.signalCompletion", e);
                        }
                    }
                });
            } else {
                try {
                    responseHandler.onCompletion(uri, url, utf8Result, responseStatus);
                } catch (Exception e) {
                    log.error("Web2.signalCompletion", e);
                }
            }
        }
    }

    /**
     * Utility method to send status updates to a registered StatusHandler
     * 
     * @param status
     */
    private void signalStatusChange(final NetStatus status) {
        // Status updates are delivered only when an activity was given, and always on its UI
        // thread.
        if (activity != null && statusHandler != null && !canceled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        statusHandler.onStatusUpdate(status);
                    } catch (Exception e) {
                        log.error("Web2.signalStatusChange",e);
                    }
                }
            });

        }
    }

    /**
     * Decodes the raw bytes when the fetch ran with utf8Convert false. Returns null if canceled,
     * nothing was read, or decoding fails.
     */
    public String getUtf8Result() {
        String result = null;
        if (!canceled) {
            if (utf8Result != null) {
                result = utf8Result;
            } else if (byteResult != null) {
                try {
                    result = byteResult.toString("UTF-8");
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns a new copy on each call, or null if canceled or no 200 body was read.
     */
    public byte[] getByteResult() {
        return (canceled || byteResult == null) ? null : byteResult.toByteArray();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean didFallback() {
        return fallenBack;
    }

    /**
     * Sets the flag and notifies the handler at once. The request in flight keeps running, but its
     * completion callback is then suppressed.
     */
    public void cancel() {
        canceled = true;
        if (jsonResponseHandler != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jsonResponseHandler.onCancel(uri);
                        } catch (Exception e) {
                            log.error("Web2.cancel", e);
                        }
                    }
                });
            } else {
                try {
                    jsonResponseHandler.onCancel(uri);
                } catch (Exception e) {
                    log.error("Web2.cancel", e);
                }
            }
        } else if (responseHandler != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            responseHandler.onCancel(uri);
                        } catch (Exception e) {
                            log.error("Web2.cancel", e);
                        }
                    }
                });
            } else {
                try {
                    responseHandler.onCancel(uri);
                } catch (Exception e) {
                    log.error("Web2.cancel", e);
                }
            }
        }
    }

    /**
     * These codes are treated as possibly transient and retried by getContent.
     */
    public static boolean isUnreachableStatus(int statusCode) {
        return (statusCode == 404 || statusCode == 408 || statusCode == 503 || statusCode == 504);
    }

    public static boolean isNetworkError(int statusCode) {
        return (statusCode == 2000);
    }

    public static boolean isNoSpaceStatus(int statusCode) {
        return statusCode == 1000;
    }

    public String getUrl() {
        return url;
    }
    
    public Uri getUri() {
        return uri;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setStatusHandler(StatusHandler statusHandler) {
        this.statusHandler = statusHandler;
    }

    /**
     * The request still runs to completion, but it then reports to no one.
     */
    public void removeHandlers() {
        this.responseHandler = null;
        this.jsonResponseHandler = null;
        this.statusHandler = null;
    }
   
   /**
    * By default, the web2 will wait for the lib. Set this to false to avoid
    * waiting for the lib, typically when the request should happen before a lib is available.
    * 
    * @param waitForLib
    */
   public void setWaitForLib(boolean waitForLib) {
	   this.waitForLib = waitForLib;
   }
   
    public static String sanitize(String str) {
    	// Drops parenthesised and bracketed parts together with their leading whitespace, then
    	// percent-encodes. For example "My Song (Live) [Edit]" becomes "My%20Song". str must not
    	// be null.
    	return Uri.encode(str.replaceAll("\\s*\\([^)]*\\)", "").replaceAll("\\s*\\[[^\\]]*\\]", ""));
    }
   
   
    /**
     * Simple enum used for telling the status of the web request
     *
     */
    public static enum NetStatus {NETWORK_ERROR, AWAITING_RESPONSE};

    public interface JsonResponseHandler {
        /**
         * Abstract method to handle the completion of a web task.
         * 
         * @param uri The uri that was getting or posting to
         * @param url The url string that was originally used to create the uri object
         * @param o The Object resulting from the json parsing
         * @param statusCode The status code given by the server 
         */
        abstract void onCompletion(Uri uri, String url, Object o, int statusCode);
        /**
         * Method to implement that handles the cancel
         * 
         * @param uri
         */
        abstract void onCancel(Uri uri);
        
        /**
         * Called before onCompletion, off the UI thread when started by
         * getUTF8ContentInBackground. Its result becomes onCompletion's object.
         */
        abstract Object parseJson(Uri uri, String url, String jsonResult, int statusCode);
    }

    public interface ResponseHandler {
        /**
         * Abstract method to handle the completion of a web task.
         * 
         * @param uri The uri that was getting or posting to
         * @param url The url string that was originally used to create the uri object
         * @param result The string resulting from getting or posting to the given uri
         * @param statusCode The status code given by the server 
         */
        abstract void onCompletion(Uri uri, String url, String result, int statusCode);
        /**
         * Method to implement that handles the cancel
         * 
         * @param uri
         */
        abstract void onCancel(Uri uri);
    }
    
    public interface StatusHandler {
        /**
         * Implement this method to know information about the status of a GET
         * while awaitng a response.
         * 
         * @param status
         */
        public void onStatusUpdate(NetStatus status);
    }
}
