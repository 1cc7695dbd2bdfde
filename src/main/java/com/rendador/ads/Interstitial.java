/*
 * Decides whether a launch or in-app interstitial may be shown, drives one provider adapter to
 * show it, and reports the outcome to Analytics. The constructor picks the provider from the
 * comma-separated display order, builds the matching adapter, and fixes the event suffix. Static
 * showOnLaunch and showOnPlay go through shouldShow and then AdWaitActivity, while show and showAd
 * ask the adapter for its next ad. The inner Listener turns adapter callbacks into events. On
 * overlay launch it records the show in the per-type daily count and last-shown prefs that
 * shouldShow reads back.
 */
package com.rendador.ads;

import android.app.Activity;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.view.Display;

import com.rendador.RendaDorApp;
import com.rendador.ads.AdManager.AdType;
import com.rendador.ads.RendaDorAdInterface.AdapterType;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.widget.MessageDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Interstitial {
	private static final Logger log = Logger.getRootLogger();

	private static final boolean TEST_MODE = false;

    static final long INTERSTITIAL_MSG_DISPLAY_TIME = 1000;
    static final long PLAY_LAUNCH_MSG_DISPLAY_TIME = 1000;
    static final long LAUNCH_MSG_DISPLAY_TIME = 1000;

    /**
     * Shared AdManager singleton, fetched by the first constructor that finds it null; it supplies
     * age and gender to each adapter.
     */
    private static AdManager adManager;
    /**
     * When set through setForceStatic, getLaunchAdType picks static launch types whatever the
     * server 'spltype' param says.
     */
    private static boolean forceStatic;

    /**
     * Null when built through get(), in which case the Listener skips the wait-screen callbacks.
     */
    private AdWaitActivity adWaitActivity;
    private Activity activity;
    private AdType adType;
    /**
     * Message id shown by the Listener's showPrompt runnable.
     */
    private int msgid;
    private AdapterType provider;
    private RendaDorAdInterface adapter;
    /**
     * Event name logged by showAd; it stays null when no provider was resolved.
     */
    private String callEvent;
    /**
     * Appended by getEvent to result event names; replaced with one built from the provider and ad
     * type once a provider is known.
     */
    private String eventSuffix = "-UNKNOWN-UNKNOWN";

    public Interstitial(Activity activity, AdType adType, int adWidth, int adHeight, int msgid, AdWaitActivity adWaitActivity) {
        this.activity = activity;
        this.adType = adType;
        this.msgid = msgid;
        this.adWaitActivity = adWaitActivity;

        if (adManager == null) {
            adManager = AdManager.getInstance();
        }

        // The display order is a comma-separated provider list, and only its first or second token
        // is used here.
        String param = AndroidUtil.getAdDisplayOrder(false);
        if (param != null) {
	        String[] toks = param.split(",");
	        // Video types take the second token when there is more than one, so "A,B" gives B for
	        // video and A for static, while a single-token list serves both.
	        provider = AdManager.adapterTypeFromString(toks[adType.video && toks.length != 1 ? 1 : 0]);
        }

        // Without a provider no adapter is made, so get() returns null for this instance.
        if (provider != null) {
            getAdapter(adWidth, adHeight);
            callEvent = "AdCall-" + provider;
            eventSuffix = "-" + provider + "-" + adType;
        } else {
        	log.error("Interstitial.ctor: no provider: param = " + param);
        }
    }

    private String getEvent(String event) {
        return event + eventSuffix;
    }

    /**
     * Builds the adapter for this.provider, filling zero dimensions from the default display.
     * Providers other than the three handled here, or MILLENNIAL below API 9, leave adapter null,
     * and construction errors are logged and also leave it null.
     */
    private void getAdapter(int adWidth, int adHeight) {
        if (adWidth == 0 || adHeight == 0) {
	        try {
	            Display display = activity.getWindowManager().getDefaultDisplay();
	            if (adWidth == 0) {
	                adWidth = display.getWidth();
	            }
	            if (adHeight == 0) {
	                adHeight = display.getHeight();
	            }
	
	            // Swaps so width is the shorter side; for example a 1280x720 display gives width
	            // 720 and height 1280.
	            if (adWidth > adHeight) {
	                int temp = adWidth;
	                adWidth = adHeight;
	                adHeight = temp;
	            }
	        } catch (Exception e) {
	        }
        }

        RendaDorAdInterface adapter = null;
        AdapterType provider = this.provider;
        try {
         	if (provider == AdapterType.MILLENNIAL) {
          		if (Build.VERSION.SDK_INT >= 9) {
        	    		adapter = new MillennialAdapter(
                        	activity, new Listener(), adType, adManager.getAge(),
                        	adManager.getGender(), adWidth, adHeight);
                }
            } else if (provider == AdapterType.TRIBALFUSION) {
                adapter = new TribalFusionAdapter(
                    activity, new Listener(), adType, adManager.getAge(),
                    adManager.getGender(), adWidth, adHeight);
            } else if (provider == AdapterType.INHOUSEREMOTE) {
                adapter = new RendaDorRemoteAdapter(
                    activity, new Listener(), adType, adManager.getAge(),
                    adManager.getGender(), adWidth, adHeight);
            }
        } catch (Throwable t) {
        	log.error("Interstitial.getAdapter:", t);
        }
        this.adapter = adapter;
    }

    /**
     * Returns null when ads are disabled or no adapter could be built, so a non-null result always
     * has an adapter.
     */
    public static Interstitial get(Activity activity, AdType adType, int adWidth, int adHeight, int msgid) {
        Interstitial ad = null;

        if (RendaDorActivityHelper.adsEnabled()) {
	        ad = new Interstitial(activity, adType, adWidth, adHeight, msgid, null);
	        if (ad.adapter == null) {
	            ad = null;
	        }
        }
        return ad;
    }

    /**
     * For a play-triggered launch, starts AdWaitActivity with a play-launch type when the splash
     * is due and the caps allow it.
     */
    public static boolean showOnPlay(Activity activity) {
        boolean show = false;
        boolean showedStatic = false;

        if (RendaDorActivityHelper.shouldShowSplash()) {
		    AdType adType = getLaunchAdType(true);
		    showedStatic = !adType.video;
			show = shouldShow(adType);
		    if (show) {
			    AdWaitActivity.show(activity, adType);
		    }
        }
        // Music playback starts only when a static type was shown.
        if (show && showedStatic) {
        	MusicUtils.play();
        }
        return show;
    }

    /**
     * Same as showOnPlay but uses the app-launch types and never starts music.
     */
    public static boolean showOnLaunch(Activity activity) {
        boolean show = false;

        if (RendaDorActivityHelper.shouldShowSplash()) {
        	AdType adType = getLaunchAdType(false);
    		    
        	show = shouldShow(adType);
	        if (show) {
                AdWaitActivity.show(activity, adType);
	        }
        }
        return show;
    }

    /**
     * Static when forced or when the server param 'spltype' equals "s". App launches also fall
     * back to STATIC_LAUNCH while music is playing; play launches do not check music.
     */
    private static AdType getLaunchAdType(boolean playLaunch) {
        boolean isStatic;
        if (forceStatic) {
            isStatic = true;
        } else {
            String param = AndroidUtil.getParamHandler().getStringValue("spltype");
            isStatic = "s".equals(param);            
        }
        return playLaunch ? 
    		(isStatic ? 
        		AdType.STATIC_PLAY_LAUNCH :
        		AdType.VIDEO_PLAY_LAUNCH) 
    		    : 
			(isStatic || MusicUtils.isPlaying() ?
				AdType.STATIC_LAUNCH :
		    	AdType.VIDEO_LAUNCH);    		
    }

    /**
     * Checks the per-type caps before asking the adapter for an ad, and returns whether it tried.
     */
    public boolean show() {
        boolean show = shouldShow(adType);
        if (show) {
            showAd();
        }
        return show;
    }

    /**
     * Requests the adapter's next ad without checking caps. It then logs callEvent with the ad
     * type, network states and the request id, which is an empty string if getNextAd threw.
     */
    public void showAd() {
        if (adapter != null) {
    		    String request = "";
            try {
                request = adapter.getNextAd();
            } catch (Throwable t) {
            	if (Logger.shouldSelectivelyLog()) {
		        	log.error("Interstitial.showAd:", t);
                }
            }
            HashMap<String, String> args = getNetworkState("AdType", adType.name());
            args.put("AdRequest", request);
            Analytics.event(callEvent, args);
        }
    }

    /**
     * Builds an event argument map from one key/value pair plus a "NetworkState-<type>" entry for
     * each network whose state is not UNKNOWN.
     */
    private HashMap<String, String> getNetworkState(String key, String value) {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put(key, value);

        NetworkInfo[] nis = AndroidUtil.getAllNetWorkInfo();
        if(nis != null) {
            for (NetworkInfo ni: nis) {
                State state = ni.getState();
                if (state != State.UNKNOWN) {
                    args.put("NetworkState-" + ni.getTypeName(), state.name());
                }
            }
        }
        return args;
    }

    /**
     * Applies two server-controlled caps: a maximum count per day (maxParam) and a minimum gap in
     * milliseconds (intParam). A maximum of 0 disables the ad type entirely, and an interval of 0
     * skips the gap check.
     */
    public static boolean shouldShow(AdType adType)
    {
		    boolean show = true;

        long freq = AndroidUtil.getLongServerParam(adType.maxParam);
        if(freq != 0) {
        	try {
        		// The count pref holds "dayOfYear:count", as written by bumpAdsShown. For example,
        		// "45:3" with a maximum of 3 blocks on day 45, while on day 46 the stored count is
        		// ignored.
        		String pref = AndroidUtil.getStringPref(null, adType.countPref, null);
		    		if (pref != null) {
    				    String[] toks = pref.split(":");
    				    if (toks.length == 2) {
    					      int day = Integer.parseInt(toks[0]);
    					      int today = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
    					      if (day == today) {
        						    int num = Integer.parseInt(toks[1]);
        						    if (num >= freq) {
		        						show = false;
		        					}
    					      }
    				    }
    			  }

    			  if (show) {
    				    long interval = AndroidUtil.getLongServerParam(adType.intParam);
    		        if(interval != 0) {
            				long now = System.currentTimeMillis();
        	  				  long lastShown = AndroidUtil.getLongPref(null, adType.lastTimePref, 0);
        	  				  // For example, an interval of 60000 blocks the ad until a full
        	  				  // minute has passed since the last launch.
        	  				  if (now-lastShown < interval) {
	        	  					    show = false;
	                    }
		            }
	        	}
        	} catch(Exception e) {
        		// Any parse or pref error reaches this point with show still true, so the ad is
        		// allowed.
        		log.error("Interstitial.shouldShow:", e);
        	}
        } else {
        	show = false;
        }
		return show;
    }

    /**
     * Increments today's count for this ad type and stamps the last-shown time. A new day or an
     * unreadable pref restarts at 1: "45:2" on day 45 becomes "45:3", but on day 46 it becomes
     * "46:1".
     */
    private void bumpAdsShown() {
        int today = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
        int num = 0;

        String pref = AndroidUtil.getStringPref(null, adType.countPref, null);
        if (pref != null) {
            try {
                String[] toks = pref.split(":");
                if (toks.length == 2) {
                    int day = Integer.parseInt(toks[0]);
                    if (day == today) {
                        num = Integer.parseInt(toks[1]);
                    }
                }
	        } catch (Exception e) {
                log.error("Interstitial.bumpAdsShown:", e);
	        }
        }

        ++num;
        AndroidUtil.setStringPref(null, adType.countPref, today + ":" + num);
        AndroidUtil.setLongPref(null, adType.lastTimePref, System.currentTimeMillis());
    }

    /**
     * Logs a Timeout AdResult along with the current network states.
     */
    public void timeout() {
		Analytics.event(getEvent("AdResult"), getNetworkState("AdResult", "Timeout"));
    }

    /**
     * Delegates to the adapter's InterstitialProvider shutdown when an adapter exists.
     */
    public void shutdown() {
        if(adapter != null) {
            ((InterstitialProvider) adapter).shutdown();
        }
    }

    /**
     * Turns each adapter callback into an Analytics event named through getEvent. Wait-screen
     * runnables are posted only when an AdWaitActivity was supplied.
     */
    private class Listener implements RendaDorAdListener {

        private Runnable adWaitFailed = new Runnable() {
            @Override
            public void run() {
                adWaitActivity.shutdown();
            }
        };
        private Runnable adWaitLaunched = new Runnable() {
            @Override
            public void run() {
                adWaitActivity.adLaunched();
            }
        };

        /**
         * Shows the msgid dialog for adType.msgDisplayTime.
         */
        private Runnable showPrompt = new Runnable() {
            @Override
            public void run() {
                MessageDialog.show(activity, msgid, adType.msgDisplayTime);
            }
        };

        @Override
        public void adNoDisplay(RendaDorAdInterface caller, String reason, String request) {
            // Closes the wait screen on the UI thread when the ad cannot be displayed.
            if (adWaitActivity != null) {
                activity.runOnUiThread(adWaitFailed);
            }
            // A null reason is logged as "unknown".
            Analytics.event(getEvent("AdResult"), 
              "AdResult", "NoDisplay",
              "AdReason", (reason == null ? "unknown" : reason),
              "AdRequest", request);              
        }

        @Override
        public void adDisplay(RendaDorAdInterface caller, String request) {
	        Analytics.event(getEvent("AdResult"), "AdResult", "Display", "AdRequest", request);
        }

        @Override
        public void fetchFailure(RendaDorAdInterface caller, String reason, String request) {
            Analytics.event(getEvent("AdResult"), 
              "AdResult", "Fail",
              "AdReason", (reason == null ? "unknown" : reason),
              "AdRequest", request);       
        }

        @Override
        public void fetchTimeout(RendaDorAdInterface caller, String request) {
            Analytics.event(getEvent("AdResult"), "AdResult", "FetchTimeout", "AdRequest", request);
        }

        @Override
        public void fetchSuccess(RendaDorAdInterface caller, String request) {
	        Analytics.event(getEvent("AdResult"), "AdResult", "Fill", "AdRequest", request);
        }

        @Override
        public void adFetch(RendaDorAdInterface caller, String request) {
			Analytics.event(getEvent("AdFetch"), "AdRequest", request);
        }

        @Override
        public void cacheStart(RendaDorAdInterface caller, String request) {
            Analytics.event(getEvent("AdCacheStart"), "AdRequest", request);
        }

        @Override
        public void adClick(RendaDorAdInterface caller, String adId, String request) {
            // The AdId argument is included only when the provider reported one.
            if (adId != null) {
                Analytics.event(getEvent("AdClick"), "AdId", adId, "AdRequest", request);              
            } else {
                Analytics.event(getEvent("AdClick"), "AdRequest", request);
            }
        }

        /**
         * Only a launched overlay counts toward the caps: bumpAdsShown runs here, not on display
         * or fill, so shouldShow limits launches.
         */
        @Override
        public void overlayLaunch(RendaDorAdInterface caller, String request) {
	        RendaDorApp.getInstance().setKeepAlive(true);		
		
            if(adWaitActivity != null) {
                activity.runOnUiThread(adWaitLaunched);
            }

            bumpAdsShown();
            Analytics.event(getEvent("AdLaunch"), "AdRequest", request);
        }
    }

    /**
     * Affects later getLaunchAdType calls from every instance, since the flag is static.
     */
    public static void setForceStatic(boolean force) {
        forceStatic = force;
    }
}
