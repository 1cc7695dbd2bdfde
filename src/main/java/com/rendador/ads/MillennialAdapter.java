/*
 * Wraps the com.millennialmedia SDK as an ad adapter, either a banner view or an interstitial,
 * picked from the AdType through the MMAdType table. The constructor builds request metadata and
 * location, and for non-banner types creates the interstitial; getNextAd then displays a cached ad
 * or starts a fetch. Only one fetch runs at a time, guarded by lock and fetching. fetch sets the
 * flag and arms a five-minute cancel message, AdListener callbacks clear it, and a successful
 * display schedules a new fetch five seconds later.
 */
package com.rendador.ads;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.millennialmedia.android.MMActivity;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.pelmevan.util.StackTrace;
import com.rendador.LocManager;
import com.rendador.LocManager.LocListener;
import com.rendador.RendaDorApp;
import com.rendador.ads.AdManager.AdType;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.util.HashMap;
import java.util.Hashtable;

public class MillennialAdapter implements InterstitialProvider, RendaDorAdInterface {
    /**
     * Maps each AdType to a placement id, choosing the phone or tablet value when the class loads.
     */
    public static enum MMAdType {
        BANNER(AdType.BANNER, "29934", "124506"),
        VIDEO_PLAY_LAUNCH(AdType.VIDEO_PLAY_LAUNCH, "29935", "124507"),
        VIDEO_LAUNCH(AdType.VIDEO_LAUNCH, "29935", "124507"),
        STATIC_PLAY_LAUNCH(AdType.STATIC_PLAY_LAUNCH, "29936", "124508"),
        STATIC_LAUNCH(AdType.STATIC_LAUNCH, "29936", "124508"),
        VIDEO_INTERSTITIAL(AdType.VIDEO_INTERSTITIAL, "29935", "124507"),
        STATIC_INTERSTITIAL(AdType.STATIC_INTERSTITIAL, "29936", "124508"),
        FAIL_INTERSTITIAL(AdType.FAIL_INTERSTITIAL, "1", "1");

        /**
         * Per-type request counter, seeded with seconds since the epoch at class load and
         * incremented by getNextAd; it is shared by every adapter of that type.
         */
        private int request;

        private AdType type;
        private String apid;

        private MMAdType(AdType type, String hApid, String tApid) {
            this.request = (int) (System.currentTimeMillis() / 1000);
            this.type = type;
            apid = !AndroidUtil.isTablet() ? hApid : tApid;
        }
    }

    private static final Logger log = Logger.getRootLogger();

    private static final long FETCH_DELAY = 5000;
    private static final long CANCEL_FETCH_DELAY = 5 * 60000;

    private static final int MSG_FETCH = 1;
    private static final int MSG_CANCEL_FETCH = 2;

    /**
     * Reverse lookup from AdType to MMAdType, filled in the static block; each AdType appears once
     * in the enum, so no entry is overwritten.
     */
    private static HashMap<AdType, MMAdType> adTypes;
    /**
     * Last location reported, shared so that later adapters set it directly instead of requesting
     * it again.
     */
    private static Location loc;

    private final RendaDorAdListener listener;
    private final AdType type;
    private final Hashtable<String, String> meta;

    private MMAdType mmType;
    private MMAd adView;
    /**
     * Id of the latest getNextAd call, passed with every listener event; it is empty until the
     * first call.
     */
    private String request = "";

    private final Object lock = new Object();
    private boolean fetching;

    /**
     * Caches the location statically and passes it to MMRequest; SDK errors are logged only when
     * selective logging is on.
     */
    private LocListener locListener = new LocListener() {
        @Override
        public void result(Location authLoc) {
            loc = authLoc;
            try {
                MMRequest.setUserLocation(authLoc);
            } catch (Throwable t) {
            	if (Logger.shouldSelectivelyLog()) {
                	log.error(t);
               	}
            }
        }
    };

    static {
        MMAdType[] mmtypes = MMAdType.values();
        int num = mmtypes.length;
        adTypes = new HashMap<AdType, MMAdType>(num);
        for (int i = 0; i < num; ++i) {
            MMAdType mmtype = mmtypes[i];
            adTypes.put(mmtype.type, mmtype);
        }
        // Initializes the SDK once, when the class loads and before any adapter uses it.
        MMSDK.initialize(RendaDorApp.getInstance());
        MMSDK.setLogLevel(0);
    }

    public class AdListener implements RequestListener {
        @Override
        public void MMAdOverlayLaunched(MMAd adview) {
            listener.overlayLaunch(MillennialAdapter.this, request);
        }

        @Override
        public void MMAdRequestIsCaching(MMAd adview) {
            listener.cacheStart(MillennialAdapter.this, request);
        }

        @Override
        public void requestCompleted(MMAd adview) {
            // Clears fetching and the cancel timer before reporting the result.
            fetchCompleted("requestCompleted");
            listener.fetchSuccess(MillennialAdapter.this, request);
        }

        @Override
        public void requestFailed(MMAd adview, MMException mex) {
            fetchCompleted("requestFailed");
            listener.fetchFailure(MillennialAdapter.this, mex.getMessage(), request);
        }
    }

    /**
     * MSG_FETCH refills the interstitial after a display. MSG_CANCEL_FETCH fires when a fetch got
     * no callback within five minutes; it clears fetching so a new fetch may start, and reports a
     * timeout.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FETCH) {
                MMInterstitial ad = (MMInterstitial)adView;
                if(ad != null) {
                    fetch(ad);
                }
            } else {
                synchronized (lock) {
                    fetching = false;
                    listener.fetchTimeout(MillennialAdapter.this, request);
                }
            }
        }
    };

    /**
     * Metadata gets age only when above 0, gender only when MALE or FEMALE, and each size only
     * when nonzero.
     */
    public MillennialAdapter(Activity activity, RendaDorAdListener listener, AdType adType, int age, Gender gender, int adWidth, int adHeight) {
        this.listener = listener;
        this.type = adType;

        Hashtable<String, String> meta = new Hashtable<String, String>();
        if(age > 0) {
            meta.put("age", Integer.toString(age));
        }
        if(gender == Gender.MALE) {
            meta.put("gender", "male");
        }
        else if(gender == Gender.FEMALE) {
            meta.put("gender", "female");
        }
        if(adHeight != 0) {
            meta.put("height", Integer.toString(adHeight));
        }
        if(adWidth != 0) {
            meta.put("width", Integer.toString(adWidth));
        }

        this.meta = meta;

        // Location is requested only while no earlier request has returned one.
        if(loc != null) {
            MMRequest.setUserLocation(loc);
        }
        else {
            LocManager locMgr = new LocManager(activity, locListener);
            locMgr.request();
        }

        // Banners build their view later in getView; other types get their interstitial now so
        // that getNextAd has one.
        if (adType != AdType.BANNER) {
            getAdView(activity);
        }
    }

    @Override
    public String getNextAd() {
        if (adView != null) {
            MMAdType mmType = this.mmType;            
            // Bumps the shared type counter to form the request id; a counter at 500 yields "501".
            request = Integer.toString(++mmType.request);

            if (type == AdType.BANNER) {
                MMAdView mmAdview = (MMAdView) adView;
                mmAdview.getAd();
            } else {                
                boolean display = false;

                MMInterstitial ad = (MMInterstitial)adView;
                // Shows a cached ad if one is ready. On success it schedules the next fetch after
                // FETCH_DELAY, replacing any pending one.
                boolean available = ad.isAdAvailable();
                if(available) {
                    display = ad.display();
                }
                if(display) {
                    listener.adDisplay(this, request);
                    handler.removeMessages(MSG_FETCH);
                    handler.sendEmptyMessageDelayed(MSG_FETCH, FETCH_DELAY);                    
                } else {
				    // Otherwise fetches now, unless a fetch is already in flight. It reports
				    // "noAd" when an available ad failed to display and "notCached" when none was
				    // cached.
				    fetch(ad);
                    String reason = available ? "noAd" : "notCached";
                    listener.adNoDisplay(this, reason, request);                        
                }
            }
        } else {
        	log.error(this.getClass(), "getNextAd: called with null adView:", StackTrace.getStackTrace(false));
        }


        return request;
    }

    /**
     * Starts at most one fetch at a time. The flag is reset if the SDK throws so that a later call
     * can retry, a pending refill is dropped, and a fresh cancel timer replaces the old one.
     */
    private void fetch(MMInterstitial ad) {
        synchronized (lock) {
            if (!fetching) {
                fetching = true;
                try {
                    ad.fetch();
                    listener.adFetch(this, request);
                    handler.removeMessages(MSG_FETCH);
                    handler.removeMessages(MSG_CANCEL_FETCH);
                    handler.sendEmptyMessageDelayed(MSG_CANCEL_FETCH, CANCEL_FETCH_DELAY);
                } catch (Throwable t) {
                	fetching = false;
                	log.error(this.getClass(), t);
                }
            }
        }
    }

    /**
     * Banner requests don't go through fetch, so they skip the flag. For interstitials, a
     * completion with no fetch in flight, such as one after the cancel timer fired, is logged.
     */
    private void fetchCompleted(String tag) {
        if (type != AdType.BANNER) {
            handler.removeMessages(MSG_CANCEL_FETCH);
            synchronized (lock) {
                if(fetching) {
                    fetching = false;
                }
                else {
                	log.error("MillennialAdapter." + tag + ": called when not fetching");
                }
            }
        }
    }


    /**
     * Builds the SDK view for this type with its placement id, an AdListener and the metadata
     * request. An unmapped type leaves adView and mmType unset, which getNextAd then logs as an
     * error.
     */
    private void getAdView(Activity activity) {
        MMAd view;
        MMAdType mmType = adTypes.get(type);
        if (mmType != null) {
            if (type == AdType.BANNER) {
                MMAdView adView = new MMAdView(activity);
                adView.setId(MMSDK.getDefaultAdId());
                adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                adView.setTransitionType(0);

                view = adView;
            } else {
                view = new MMInterstitial(activity);
            }
            view.setApid(mmType.apid);
            view.setListener(new AdListener());

            MMRequest req = new MMRequest();
            req.setMetaValues(meta);
            view.setMMRequest(req);

            adView = view;
            this.mmType = mmType;
        } else {
        	log.error("MillennialAdapter.getView: no match for type " + type);
        }
    }    

    /**
     * Only banners have a view here, and each call builds a new MMAdView that replaces the
     * previous one.
     */
    @Override
    public View getView(Activity activity) {
        View view = null;
        if (type == AdType.BANNER) {
		    getAdView(activity);
	        view = (MMAdView)adView;
		}
        else {
        	log.error(this.getClass(), "getView: called with type = " + type, StackTrace.getStackTrace(false));
        }
        return view;
    }

    @Override
    public AdapterType getType() {
        return AdapterType.MILLENNIAL;
    }

    @Override
    public String getStaticClassName() {
        // Static and video ads both use the SDK's own activity class.
        return MMActivity.class.getName();
    }

    @Override
    public String getVideoClassName() {
        return MMActivity.class.getName();
    }

    @Override
    public void shutdown() {
    }
}
