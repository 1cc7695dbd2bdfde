/*
 * Adapts the imported display-ad SDK to RendaDorAdInterface. Banners use a per-adapter inline
 * view, while interstitials share one of two static InterView holders, one for video and one for
 * static ads. Each holder keeps a prefetched takeover view and a three-state machine (init,
 * fetching, ready), driven by SDK callbacks and delayed Handler messages. display shows a ready ad
 * and schedules a refetch 30 seconds later, and a fetch not finished within 5 minutes is reported
 * as a timeout. Each getNextAd call takes a new request number, which is passed with the listener
 * callbacks.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelmevan.util.StackTrace;
import com.rendador.RendaDorApp;
import com.rendador.log.Logger;
import com.qualara.sdk.AdParameters;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.RhythmActivity;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdEventListener;
import com.qualara.sdk.display.AdStatus;
import com.qualara.sdk.display.AdUnit;
import com.qualara.sdk.display.DisplayAdPlacement;
import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.video.RhythmVideoActivity;

public class RhythmAdapter implements InterstitialProvider, RendaDorAdInterface {

    private final static Logger log = Logger.getRootLogger();

    /**
     * Starts at seconds since the epoch when the class loads, and is incremented under lock by
     * every getNextAd.
     */
    private static int requestNum = (int) (System.currentTimeMillis() / 1000);

    private static final String APP_ID = "rendador_android";
    private static final String MEDIA_TYPE_ALL = "all";
    private static final String MEDIA_TYPE_DISPLAY = "display";

    static {
    	// These SDK parameters are process-wide and are set once when the class loads.
    	AdParameters.setTestMode(false);
    	AdParameters.setAppId(APP_ID);
    }
    
    private static final Context context = RendaDorApp.getInstance();
    /**
     * Guards requestNum, request and the binding of the shared InterView holders, across all
     * adapter instances.
     */
    private static final Object lock = new Object();
    /**
     * Both holders outlive any single adapter, and each new non-banner adapter of the matching
     * kind rebinds one to itself.
     */
    private static final InterView videoView = new InterView(true);
    private static final InterView staticView = new InterView(false);

	private final AdManager.AdType type;
    private final RendaDorAdListener listener;

    private RhythmDisplayAdView bannerView;
    private InterView interView;
    String request = "";

    public RhythmAdapter(Activity activity, final RendaDorAdListener listener, final AdManager.AdType type, int year, RendaDorAdInterface.Gender g, int width, int height) {
        this.type = type;
        this.listener = listener;
        // Birthday and gender are global SDK settings, so each new adapter overwrites what earlier
        // ones set. A year of 0 or less, or a null or UNKNOWN gender, leaves the previous value in
        // place.
        if (year > 0) {
            AdParameters.setBirthday(year, 7, 1); // approximate birthday from the year
        }
        if ((g != null) && (! g.equals(RendaDorAdInterface.Gender.UNKNOWN))) {
            AdParameters.setGender((g == Gender.MALE) ? AdParameters.Gender.male : AdParameters.Gender.female);
        }
        if (type != AdManager.AdType.BANNER) {
	        synchronized (lock) {
    	        InterView iv = type.video ? videoView : staticView;
        	    // init rebinds the holder to this adapter and listener, and starts a first fetch
        	    // only if no view exists yet.
        	    iv.init(this, listener);
        	    interView = iv;
	        }
        }
    }

    public String getNextAd() {
        synchronized(lock) {
        	// The new number is returned and reported with later callbacks. A callback reports
        	// whatever request string is current when it fires.
        	request = Integer.toString(++requestNum);
	        if (type == AdManager.AdType.BANNER) {
	            if (bannerView != null) {
					bannerView.requestNewAd();
	            } else {
    	            // A banner view exists only after getView has been called.
    	            log.error(getClass(), "getNextAd: called with null adView:", StackTrace.getStackTrace(false));
            	}
    	    } else {
    	    	// For interstitials this shows the prefetched ad at once instead of starting a
    	    	// fetch.
    	    	interView.display();
    	    }
    	}
    	return request;
    }

    public View getView(Activity activity) {
    	RhythmDisplayAdView v = null;
        if (type == AdManager.AdType.BANNER) {
	        // Each call creates a new banner view that replaces any earlier one.
	        bannerView = new RhythmDisplayAdView(activity, AdUnit.banner, DisplayAdPlacement.inpage);
        	bannerView.setAdEventListener(new BannerAdListener());
        	v = bannerView;
       } else {
            log.error(getClass(), "getView: called with type = " + type, StackTrace.getStackTrace(false));
        }
        return v;
    }

    public AdapterType getType() {
        return AdapterType.RHYTHM;
    }

    public String getStaticClassName() {
        return RhythmActivity.class.getName();
    }

    public String getVideoClassName() {
        return RhythmVideoActivity.class.getName();
    }

    public void shutdown() { }

    private class BannerAdListener extends AdEventAdapter<RhythmDisplayAdView> {

    	@Override
		public void onAdReceived(RhythmDisplayAdView userObj) {             
    	      
        }
    	
    	@Override 
    	public void onWillRequestAd(RhythmDisplayAdView userObject) { 
    		         
    	}

        @Override
		public void onAdReady(RhythmDisplayAdView userObj, AdStatus status) { 
            listener.fetchSuccess(RhythmAdapter.this, request);
        }

        @Override
		public void onNoAdReceived(RhythmDisplayAdView userObj, NoAdReason reason) {
        	listener.fetchFailure(RhythmAdapter.this, reason.name(), request);
        }
    }
    
    static class InterView 
    {
    	private static final int STATE_INIT = 0;
        private static final int MSG_FETCH = 1;
        private static final int MSG_CANCEL_FETCH = 2;
        private static final int STATE_FETCHING = 1;
        private static final int STATE_READY = 2;
		/**
		 * 30000 ms, that is 30 s, from a display attempt to the next fetch.
		 */
		private static final long FETCH_DELAY = 30000L;
		/**
		 * 300000 ms, that is 5 minutes, before a pending fetch is reported as timed out.
		 */
		private static final long CANCEL_FETCH_DELAY = 300000L;

        private final boolean video;

        private RhythmDisplayAdView view;
        RhythmAdapter adapter;
        RendaDorAdListener listener;
        /**
         * Holds STATE_INIT, STATE_FETCHING or STATE_READY; it is changed only while lock is held.
         */
        int state;
        final Object lock = new Object();

        /**
         * The no-argument Handler binds to the looper of the thread that first loads
         * RhythmAdapter, and both messages are handled there.
         */
        private final Handler handler = new Handler()
        {
            public void handleMessage(Message msg) 
            {
                if (msg.what == MSG_FETCH) {
                	fetch();
                } else {
                	// On MSG_CANCEL_FETCH the state resets and the listener gets fetchTimeout. A
                	// later SDK result for the same view then finds the state not fetching, so
                	// fetchCompleted only logs it.
                	synchronized (lock) {
	                    state = STATE_INIT;
	                    listener.fetchTimeout(adapter, adapter.request);
                	}
                }
            }
        };

        private InterView(boolean video) {
        	this.video = video;
        }

        private void init(RhythmAdapter adapter, RendaDorAdListener listener) {
        	this.adapter = adapter;
        	this.listener = listener;
        	// Later adapters reuse the existing view and any ad already fetched for it.
        	if (view == null) fetch();
        }

        private void getView() {
        	// Every fetch creates a fresh view, so callbacks from the previous view fail the
        	// identity checks in InterAdListener.
        	view = new RhythmDisplayAdView(context, AdUnit.interstitial, DisplayAdPlacement.screenchange);
        	view.enableVideoCache(true);
            // Video holders accept all media types; static holders accept only display ads.
            view.setMediaType(video ? MEDIA_TYPE_ALL : MEDIA_TYPE_DISPLAY);
            view.setAdEventListener(new InterAdListener());
        }
        
        private void display() {
        	boolean show = false;
        	boolean ready = false;
        	synchronized (lock) { 
    	        // The state stays READY after showing; the delayed refetch below replaces the
    	        // view.
    	        if (state == STATE_READY) {
		            ready = true;
		        	show = view.showAsTakeover();
		        }
	        	if (show) {
            		listener.adDisplay(adapter, adapter.request);
            		listener.overlayLaunch(adapter, adapter.request);
            	} else {
        	    	// "noAd" means the ad was ready but showAsTakeover returned false; "notCached"
        	    	// means no ready ad existed.
        	    	listener.adNoDisplay(adapter, ready ? "noAd" : "notCached", adapter.request);
				}
        	    // Any queued refetch is pushed back, so the next fetch runs 30 s after the latest
        	    // display attempt, whether or not it showed.
        	    handler.removeMessages(MSG_FETCH);
	            handler.sendEmptyMessageDelayed(MSG_FETCH, FETCH_DELAY);
			}
        }

	    final void fetch() {
            synchronized (lock) {
                // A fetch in progress is not restarted. From READY or INIT a new fetch begins and
                // drops any ready ad.
                if (state != STATE_FETCHING) {
                	state = STATE_FETCHING;
                    try {
           	            getView();
            	        view.requestNewAd();
                        listener.adFetch(adapter, adapter.request);
                        // Clearing MSG_FETCH keeps a queued refetch from repeating this one, and
                        // the timeout restarts at 5 minutes.
                        handler.removeMessages(MSG_FETCH);
                        handler.removeMessages(MSG_CANCEL_FETCH);
                        handler.sendEmptyMessageDelayed(MSG_CANCEL_FETCH, CANCEL_FETCH_DELAY);
                    } catch (Throwable t) {
                        // On failure the state goes back to INIT so a later fetch can try again.
                        state = STATE_INIT;
                        log.error(getClass(), t);
                    }
                }
            }
        }

        private void fetchCompleted(String fn, boolean ready) {
        	// Cancels the pending timeout for this fetch.
        	handler.removeMessages(MSG_CANCEL_FETCH);
        	synchronized (lock) {
	            if (state == STATE_FETCHING) {
            		// A failed fetch returns to INIT, so display reports "notCached" until a fetch
            		// succeeds.
            		state = ready ? STATE_READY : STATE_INIT;
            	} else {
	        		log.error(adapter + "." + fn + ": called when not fetching");
   	        	}
            }
        }
        
        private class InterAdListener implements AdEventListener<RhythmDisplayAdView> {

            @Override
			public void onAdReceived(RhythmDisplayAdView userObj) {             
            	      
            }

           	@Override 
           	public void onWillRequestAd(RhythmDisplayAdView userObject) { 
                		         
           	}

            @Override
			public void onAdReady(RhythmDisplayAdView userObj, AdStatus status) {               
        	    status.isVideoCached();
                synchronized (lock) { 
                	// Callbacks from a view already replaced by a newer fetch are ignored.
                	if (userObj == view) {
            	        fetchCompleted("onAdReady", true);
                        listener.fetchSuccess(adapter, adapter.request);
                    }
                }
            }

			public void onAdClick(RhythmDisplayAdView userObj, String uri)
			{
			     if (userObj == view) { // enforce that old adView gets no callbacks
			        listener.adClick(adapter, null, adapter.request);
		         }
			}

	        public void adWillExpand(RhythmDisplayAdView userObject) {
	        	     	 
	        }
            
	        public void adDidCollapse(RhythmDisplayAdView userObject) {
	        }

	        public void willDismissLandingPageView(
	        		RhythmDisplayAdView userObject) {
	        	
	        }
            @Override
			public void onNoAdReceived(RhythmDisplayAdView userObj, NoAdReason reason) {
                synchronized (lock) { 
                	if (userObj == view) {
          	            fetchCompleted("onNoAdReceived", false);
                        // The SDK's reason enum name is passed as the failure reason.
                        listener.fetchFailure(adapter, reason.name(), adapter.request);
                    }
                }
            }

			public void adDidExpand(RhythmDisplayAdView userObject) {
				
			}


			public void adWillCollapse(RhythmDisplayAdView userObject) {
				
			}

	        public void willPresentLandingPageView(RhythmDisplayAdView userObject) {
            			
            }
            
	        public void didPresentLandingPageView(RhythmDisplayAdView userObject) {
            			
            }
            
	        public void didDismissLandingPageView(RhythmDisplayAdView userObject) {
	        	            
	        }
        }
    }
}
