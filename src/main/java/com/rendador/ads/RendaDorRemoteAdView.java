/*
 * A full-screen, transparent WebView that shows remote ad HTML and turns each link the page
 * follows into an activity launch. Links with the activity scheme name a target class, and
 * optionally a package, in query parameters; their other parameters become string extras. Any
 * other URL goes out as a plain ACTION_VIEW intent. After a launch, the click is reported to the
 * owning adapter, or through RendaDorRemoteAdapter's static interstitial instance when there is
 * none. On API 17 and above, page script can call RendaDorCallback.onLoaded, which is forwarded
 * only to adapters that ask for callbacks.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;

public class RendaDorRemoteAdView extends WebView {

    private static final String SCHEME_ACTIVITY = "activity";
    private static final String PARAM_CLASS = "cls";
    private static final String PARAM_PACKAGE = "pkg";
    /**
     * This placeholder is replaced with AndroidUtil.getAdUserId() in every link before the link is
     * parsed.
     */
    private static final String VALUE_USER_ID = "{userid}";
    /**
     * This query parameter carries the ad id reported with a click; it is kept out of the activity
     * extras.
     */
    private static final String PARAM_AD_ID = "mzAdId";
    private final static Logger log = Logger.getRootLogger();
    private RendaDorRemoteAdapter adapter;
    private Activity activity;


    public RendaDorRemoteAdView(Activity activity, RendaDorRemoteAdapter adapter) {
        super(activity);
        this.activity = activity;
        this.adapter = adapter;
        setWebViewClient(new WebClient());
        getSettings().setJavaScriptEnabled(true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Color 0 is fully transparent ARGB, so only what the page draws is visible.
        setBackgroundColor(0);
        setId(R.id.root);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // The bridge is added only from API 17, where only methods marked @JavascriptInterface are
        // reachable from script. On older devices, onLoaded is never called from the page.
        if (Build.VERSION.SDK_INT >= 17) {
            addJavascriptInterface(new JSCallback(), "RendaDorCallback");
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                url = url.replace(VALUE_USER_ID, AndroidUtil.getAdUserId());
                Intent intent = new Intent();
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (SCHEME_ACTIVITY.equals(scheme)) {
                    String className = uri.getQueryParameter(PARAM_CLASS);
                    String packageName = uri.getQueryParameter(PARAM_PACKAGE);
                    if (className != null) {
                        ComponentName comp;
                        if (packageName != null) {
                            comp = new ComponentName(packageName, className);
                        } else {
                            // Without pkg, the class name is resolved inside this activity's own
                            // package.
                            comp = new ComponentName(activity, className);
                        }
                        intent.setComponent(comp);
                        // remaining query parameters are passed on as string extras
                        String query = uri.getQuery();
                        if (query != null) {
                            // For activity:x?cls=a.B&level=3&mzAdId=9 the only extra is level=3. A
                            // pair that does not split into exactly two parts on '=', such as
                            // "flag" or "a=b=c", is skipped.
                            for (String pair : query.split("&")) {
                                String[] toks = pair.split("=");
                                if (toks.length == 2) {
                                    String name = toks[0];
                                    if (!PARAM_CLASS.equals(name) &&
                                            !PARAM_PACKAGE.equals(name) &&
                                            !PARAM_AD_ID.equals(name)) {
                                        intent.putExtra(name, toks[1]);
                                    }
                                }
                            }
                        }
                    } else {
                        // Without cls the code still goes on to start the bare ACTION_VIEW intent
                        // below.
                        log.error("RendaDorRemoteAdView.shouldOverrideUrlLoading: bad url: " + url);
                    }
                } else {
                    // Any other scheme is handed to the system to resolve as a view intent.
                    intent.setData(uri);
                }
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                // The id is read from the parsed link, so it is null when the link has no mzAdId.
                String adId = uri.getQueryParameter(PARAM_AD_ID);
                // The field is read once into a local so that the null check and the call use the
                // same reference.
                RendaDorRemoteAdapter currentAdapter = adapter;
            	if (currentAdapter != null) {
            		currentAdapter.notifyClick(adId);
            	} else {
            		RendaDorRemoteAdapter.interstitialClick(adId);
            	}
            	return true;
            } catch (Exception e) {
                if (Logger.shouldSelectivelyLog()) {
                    log.error("RendaDorRemoteAdView.shouldOverrideUrlLoading: url = " + url, e);
                }
            }
            return false;
        }
    }

    private class JSCallback {

        @JavascriptInterface
        public void onLoaded(String arg) {
            RendaDorRemoteAdapter currentAdapter = adapter;
            if (currentAdapter != null && currentAdapter.needCallback()) {
                currentAdapter.onLoaded(arg);
            }
        }
    }
}
