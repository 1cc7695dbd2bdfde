/*
 * Base for info pages shown in a WebView. Subclasses supply either a URL or an HTML string, and
 * update() loads whichever changed, preferring the URL. The inflated layout is kept across
 * onCreateView calls and detached from its old parent before reuse, so the WebView and its history
 * survive view recreation. The zoom level is shared through the "infoScale" preference. onStart
 * applies it and reloads an already loaded page if it differs, onStop stores any change, and the
 * WebViewClient tracks scale changes and turns the activity's progress indicator on and off.
 * onBack steps back through the WebView history.
 */
package com.rendador.info;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;

import java.net.URLEncoder;

public abstract class WebFragment extends InfoFragment
    implements MediaInfoActivity.BackHistory
{
    private static final Logger log = Logger.getRootLogger();

    private WebView webView;

    private TextView textView;

    /**
     * orgScale is the value last read from or written to the "infoScale" preference; scale is the
     * current zoom in percent.
     */
    private int orgScale;

    private int scale;

    /**
     * Set by update when it started a new load, so onStart skips its own zoom reload.
     */
    protected boolean reloaded;

    private View cachedLayout;

    /**
     * True once any URL or content has been loaded; onStart reloads only in that case.
     */
    private boolean loaded;

    private String url;

    private String content;

    private final WebViewClient webClient = new WebViewClient() {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reapplying the tracked scale on each navigation keeps the user's zoom on newly
            // opened pages.
            view.setInitialScale(scale);
            activity.setProgress(true);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished(view, url);
        }

        public void onScaleChanged(WebView view, float oldScale,
            float newScale)
        {
            // Converts the factor to the percent units setInitialScale takes; for example,
            // newScale 1.5 gives scale 150.
            scale = Math.round(newScale * 100f);
            super.onScaleChanged(view, oldScale, newScale);
        }
        
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrlLoading(view, url);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // The first call inflates and configures the layout; later calls reuse it.
        if (cachedLayout == null) {
            View layout = inflater.inflate(getLayout(), container, false);
            cachedLayout = layout;

            WebView web = (WebView) layout.findViewById(R.id.web);
            webView = web;
            web.setWebViewClient(webClient);
    
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setNeedInitialFocus(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // setDisplayZoomControls exists only from API 11; zooming stays enabled while the
            // on-screen buttons are hidden.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                settings.setDisplayZoomControls(false);
            }
            textView = (TextView) layout.findViewById(R.id.text);
        } else {
            // A view can have only one parent, so the cached layout is removed from its previous
            // container before the framework adds it again.
            ViewParent parent = cachedLayout.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(cachedLayout);
            }
        }
        return cachedLayout;
    }

    protected int getLayout() {
        return RendaDorR.layout.info_web_view;
    }

    @Override
    public void onStart() {
        // Apply the saved zoom level and reload the page if it differs from the current one
        orgScale = AndroidUtil.getIntPref(null, "infoScale", 0);
        webView.setInitialScale(orgScale);
        // For example, a saved value of 120 while scale is 100 gives changed = true. Both start at
        // 0, so the first start with no saved value is unchanged.
        boolean changed = scale != orgScale;
        scale = orgScale;

        super.onStart();

        // Skipped when update has just started a fresh load (reloaded) or when nothing has been
        // loaded yet.
        if (!reloaded && changed && loaded) {
            activity.setProgress(true);
            // Reloads the page currently displayed, including one reached through a link, rather
            // than the last URL passed to loadUrl, so the new initial scale applies.
            webView.loadUrl("javascript:window.location.reload(false)");
        }
    }

    @Override
    public void onStop() {
        // Save the zoom level if it has changed
        super.onStop();
        // If onScaleChanged never fired, scale still equals orgScale, so the WebView's actual
        // scale is read instead; getScale() of 1.25 gives 125.
        if (orgScale == scale) {
            scale = Math.round(webView.getScale() * 100f);
        }
        if (orgScale != scale) {
            orgScale = scale;
            AndroidUtil.setIntPref(null, "infoScale", scale);
        }
    }

    @Override
    public void update() {
        reloaded = false;

        String newUrl = getUrl();
        // A non-null URL always takes precedence and clears content, so a later switch back to
        // content reloads it even if the string is unchanged.
        if (newUrl == null) {
            url = null;
        } else {
            if (!newUrl.equals(url)) {
                url = newUrl;
                loadUrl(url);
                reloaded = true;
            }
            content = null;
            return;
        }

        String newContent = getContent();
        if (newContent != null) {
            // Unchanged content is not reloaded; null content makes the text view visible over the
            // web view.
            if (!newContent.equals(content)) {
                loadContent(newContent);
                reloaded = true;
            }
        } else {
            textView.setVisibility(View.VISIBLE);
        }
        content = newContent;
    }

    private void loadUrl(String u) {
        textView.setVisibility(View.GONE);
        activity.setProgress(true);
        loaded = true;
        webView.loadUrl(u);
    }

    protected void loadContent(String c) {
        textView.setVisibility(View.GONE);
        activity.setProgress(true);
        loaded = true;
        // HTML is loaded with no base URL and no MIME type, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, c, null, "UTF-8", null);
    }

    @Override
    protected void showError(int resId) {
        activity.setProgress(false);
        // A resId of 0 clears the message instead of showing text.
        if (resId != 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected boolean overrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView follow links itself; subclasses may intercept them.
        return false;
    }

    protected void pageFinished(WebView view, String url) {
        activity.setProgress(false);
    }

    protected abstract String getContent();

    protected abstract String getUrl();

    public boolean onBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the URL-encoded cleaned artist, then '+' and the encoded cleaned title when both are
     * present. For example, cleaned "Foo" and "Bar" give "Foo+Bar". On any exception the error is
     * logged and sb is returned with whatever was appended so far.
     */
    protected StringBuilder buildQuery(StringBuilder sb, boolean trackTitle) {
        try {
            String qArtist = getArtist();
            boolean a = qArtist.length() != 0;
            if (a) {
                sb.append(URLEncoder.encode(cleanTag(qArtist, true), "UTF-8"));
            }
            if (trackTitle) {
                String qTitle = getTitle();
                if (qTitle.length() != 0) {
                    if (a) {
                        sb.append('+');
                    }
                    sb.append(URLEncoder.encode(cleanTag(qTitle, false), "UTF-8"));
                }
            }
        } catch (Exception e) {
            log.error("MediaInfoActvity.buildQuery", e);
        }
        return sb;
    }
}
