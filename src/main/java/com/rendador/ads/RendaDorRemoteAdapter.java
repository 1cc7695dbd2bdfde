/*
 * Fetches ad HTML from the configured ad server on a low-priority thread. The HTML is either
 * loaded into this adapter's own RendaDorRemoteAdView or launched in an InterstitialAd activity.
 * The request URL is built once in the constructor from the ad type, provider, age, gender and
 * size. Banners, and subclasses whose needCallback returns true, get a local view; other types go
 * straight to an interstitial. The most recent non-banner instance is kept statically so the view
 * and click reports can reach it without a reference.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.rendador.RendadorAppProperties;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.util.Web;

public class RendaDorRemoteAdapter implements InterstitialProvider, RendaDorAdInterface {

    protected static final Logger lgr = Logger.getRootLogger();
    /**
     * Holds the most recently built non-banner adapter; getAdView and interstitialClick read it.
     */
    private static RendaDorRemoteAdapter instance;
    /**
     * User agent sent with every fetch, shared by all instances. It is taken from a WebView's
     * settings, and each instance with a local view overwrites it.
     */
    private static String userAgent;
    private Activity activity;
    protected RendaDorAdListener listener;
    private int age;
    /**
     * Set by getNextAd and cleared by the first notifyResult, so each fetch notifies the listener
     * at most once.
     */
    protected boolean calling;
    private RendaDorAdInterface.Gender gender;
    private int height;
    /**
     * True when fetched HTML goes into this adapter's own view instead of an InterstitialAd
     * activity.
     */
    protected boolean localView;
    private Uri uri;
    private RendaDorRemoteAdView view;
    private int width;
    protected AdManager.AdType type;

    public RendaDorRemoteAdapter(Activity activity, RendaDorAdListener l, int age, RendaDorAdInterface.Gender gender, int width, int height) {
        this(activity, l, AdManager.AdType.BANNER, age, gender, width, height);
    }

    public RendaDorRemoteAdapter(Activity activity, RendaDorAdListener l, AdManager.AdType type, int age, RendaDorAdInterface.Gender gender, int width, int height) {
        this.activity = activity;
        this.listener = l;
        this.type = type;
        this.age = age;
        this.gender = (gender == null) ? Gender.UNKNOWN : gender;
        this.width = width;
        this.height = height;
        // The URI is fixed here, so the x value (uptime at construction) and the other parameters
        // are the same for every later fetch.
        this.uri = Uri.parse(getURL());

        // This is called from the constructor, so a subclass override runs before that subclass's
        // own fields are initialised.
        boolean needCallback = needCallback();
        this.localView = (type == AdManager.AdType.BANNER) || needCallback;
        if (localView) {
            this.view = new RendaDorRemoteAdView(activity, this);
            userAgent = view.getSettings().getUserAgentString();
        } else if (userAgent == null) {
            // This WebView is created only to read the default user agent, and only when no
            // instance has set one yet.
            WebView wv = new WebView(activity);
            userAgent = wv.getSettings().getUserAgentString();
        }
        if (type != AdManager.AdType.BANNER) {
        	instance = this;
        }
    }

	private String getURL() {
        // The server base URL comes from the AdURL app property.
        Server server = Server.getInstance(RendadorAppProperties.getProperties().getProperty("AdURL"));
        // Alternating name/value pairs. For a banner with age 30 and size 320x50 they are
        // type=BANNER, provider=INHOUSEREMOTE, age=30, the gender name, width=320, height=50, and
        // x set to the current uptime in ms.
        String[] args = new String[] {
            "type", type.name(),
            "provider", getType().name(),
            "age", Integer.toString(age),
            "gender", gender.name(),
            "width", Integer.toString(width), "height", Integer.toString(height),
            "x", Long.toString(SystemClock.uptimeMillis())
        };
        return server.getNewUrl("getAd", args);
    }

    @Override
    public String getNextAd() {
        // Returns null at once; the outcome arrives later through the listener once getAd
        // finishes.
        calling = true;
        new LowPriThread(getAd).start();
        return null;
    }

    private Runnable getAd = new Runnable() {

        public void run() {
            // Runs on the LowPriThread, so the blocking network call stays off the UI thread.
            Web.Response resp = Web.getWebContent(uri, userAgent);
            byte[] result = resp.content;
            int status = resp.status;
            boolean error = true;
            // Only status 200 with a body counts as a result. Any other status, or a failure while
            // decoding or handing off the HTML, is reported as a failure with that status.
            if ((status == 200) && (result != null)) {
                try {
                    final String html = new String(result, "UTF-8");
                    if (localView) {
                        // WebView methods must run on the UI thread, so the load is posted there.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                            }
                        });
                    } else {
                        // The interstitial activity is started directly from this background
                        // thread.
                        RendaDorRemoteAdapter.this.launchInterstitial(html);
                    }
                    error = false;
                } catch (Exception e) {
                    lgr.error("RendaDorRemoteAdView.getAd:", e);
                }
            }
            // Every path reaches this call, so both success and failure are reported.
            RendaDorRemoteAdapter.this.notifyResult(error, status);
        }
    };
    
    protected void launchInterstitial(String html) {
        Intent adIntent = new Intent(activity, InterstitialAd.class);
        adIntent.putExtra("html", html);
        // The interstitial's display time comes from the server parameter named by the ad type's
        // timeParam.
        adIntent.putExtra("time", AndroidUtil.getLongServerParam(type.timeParam));
        adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(adIntent);
    }

    protected void notifyResult(boolean error, int status) {
        // When no fetch is pending, the call does nothing; a second result after the first was
        // reported is one example.
        if (calling && listener != null) {
            calling = false;
            if (error) listener.fetchFailure(this, getError(status), "");
	        else {
                listener.fetchSuccess(this, "");
                // Non-banner types also report overlayLaunch right after fetchSuccess.
                if (type != AdManager.AdType.BANNER) listener.overlayLaunch(this, "");
            }
        }
    }

    void notifyClick(String adId) {
        if (listener != null) listener.adClick(this, adId, "");
    }

    protected String getError(int status) {
        // Status 2000 gives "network". Status 200 (reached with no body or a decode error) gives
        // "noAd". Any other status, such as 404, gives "error-404".
        return (status == 2000) ? "network" :
        	(status == 200) ? "noAd" : "error-" + status;
    }

    /**
     * Subclasses return true to get a local view and to receive onLoaded from page script.
     */
    protected boolean needCallback() { return false; }

    protected void onLoaded(String result) { }

    /**
     * Null for types without a local view; the activity argument is not used.
     */
    public View getView(Activity activity) { return view; }

    public AdapterType getType() { return AdapterType.INHOUSEREMOTE; }

    public String getStaticClassName() { return InterstitialAd.class.getName(); }

    public String getVideoClassName() { return null; }

    public void shutdown() { }
    
    public static RendaDorRemoteAdView getAdView() { 
    	return (instance == null) ? null : instance.view;
    }
    
    public static void interstitialClick(String adId) {
    	if (instance != null) instance.notifyClick(adId);
    }
    
}
