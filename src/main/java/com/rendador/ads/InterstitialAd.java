/*
 * Full-screen activity that shows an ad centred on screen and finishes itself after a given delay.
 * It reads the "html" and "time" values from the intent extras, or from the saved bundle when
 * there is no intent. HTML is rendered in a new RendaDorRemoteAdView. Without HTML it reuses the
 * view held by RendaDorRemoteAdapter.getAdView(), first detaching it from its old parent.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.rendador.log.Logger;

public class InterstitialAd extends Activity {
    private static final Logger log = Logger.getRootLogger();

    public static final String INTENT_HTML = "html";
    public static final String INTENT_DISPLAY_TIME = "time";

    private String html;
    /**
     * -1 marks "not supplied". Bundle.getLong returns 0 for a missing key, so -1 survives only
     * when no bundle was read at all, and a bundle without "time" closes the ad at once.
     */
    private long time = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null) {
            // Intent extras replace the saved bundle whenever an intent exists.
            savedInstanceState = intent.getExtras();
        }
        if(savedInstanceState != null) {
            html = savedInstanceState.getString(INTENT_HTML);
            time = savedInstanceState.getLong(INTENT_DISPLAY_TIME);
        }

        if(time == -1) {
	        log.error("InterstitialAd.onCreate: no time");
            finish();
        }
        else {
            getWindow().setWindowAnimations(android.R.style.Animation_Toast);

            RendaDorRemoteAdView view;
            if(html != null) {
                view = new RendaDorRemoteAdView(this, null);
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
            else {
                view = RendaDorRemoteAdapter.getAdView();
            }

            RelativeLayout parent = new RelativeLayout(this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // A view can have only one parent, so the shared view is removed from its previous
            // layout before being added here.
            ViewParent curParent = view.getParent();
            if(curParent != null) {
                ViewGroup group = (ViewGroup) curParent;
                group.removeView(view);
            }

            parent.addView(view, params);

            setContentView(parent, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            try {
                Handler handler = new Handler();
                Runnable closer = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                // Schedules finish() after "time" milliseconds.
                handler.postDelayed(closer, time);
            } catch (Exception e) {
            	log.error("InterstitialAd.onCreate:", e);
            }
        }
    }

    /**
     * Stores html and time under the same keys onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INTENT_HTML, html);
        outState.putLong(INTENT_DISPLAY_TIME, time);
    }
}
