/*
 * Rotates banner ads inside one parent view, using provider adapters built from a colon-separated
 * display-order string. start() parses that order and creates the first adapter at once. It then
 * adds one more adapter every five seconds through the handler, rebuilding a
 * PriorityOrderScheduler over the grown list each time. getNextAd asks the scheduler for a
 * provider, attaches that provider's view, requests an ad and queues the next rotation after the
 * configured hide time. Providers report back through the RendaDorAdListener callbacks: a fill
 * posts the view for display and a failure reschedules. The adapter list, the scheduler and the
 * current provider are shared under providerLock, and started gates handler messages and the two
 * fetch callbacks.
 */
package com.rendador.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivityHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class AdManager implements RendaDorAdListener 
{
	/**
	 * Reason strings passed to fetchFailure and reported as the AdReason analytics value;
	 * fetchFailure reports ERR_UNKNOWN when the reason is null.
	 */
	public static final String ERR_NETWORK = "network"; 
	public static final String ERR_UNKNOWN = "unknown";
	public static final String ERR_NOT_CACHED = "notCached";
	public static final String ERR_NO_AD = "noAd";
	
	/**
	 * Per-kind settings: a message display time in ms, the names of a max, interval and time
	 * parameter, two preference keys for a display count and a last-display time, and a video
	 * flag. The PLAY_LAUNCH and LAUNCH kinds share the interval and time parameters and the
	 * last-display key but keep separate max and count keys; BANNER and FAIL_INTERSTITIAL carry
	 * none.
	 */
	public enum AdType
	{
		BANNER(0,null,null,null,null,null,false),FAIL_INTERSTITIAL(0,null,null,null,null,null,false), 
		VIDEO_PLAY_LAUNCH(1000L,"psplmax","splint","spltime","playSplashCount","lastSplashDisplayTime",true), 
		STATIC_PLAY_LAUNCH(0,"psplmax","splint","spltime","playSplashCount","lastSplashDisplayTime",false),
		VIDEO_LAUNCH(1000L,"splmax","splint","spltime","splashCount","lastSplashDisplayTime",true), 
		STATIC_LAUNCH(1000L,"splmax","splint","spltime","splashCount","lastSplashDisplayTime",false),
		VIDEO_INTERSTITIAL(1000L,"ismax","isint","istime","interstitialCount","lastInterstitialTime",true), 
		STATIC_INTERSTITIAL(1000L,"ismax","isint","istime","interstitialCount","lastInterstitialTime",false);
		
		long msgDisplayTime;
		String maxParam;
		String intParam;
		String timeParam;
		String countPref;
		String lastTimePref;	
		boolean video;
		
		private AdType(long msgDisplayTime, String maxParam, String intParam, String timeParam, String countPref, String lastTimePref, boolean video)
		{
			this.msgDisplayTime = msgDisplayTime;
			this.maxParam = maxParam;
			this.intParam = intParam;
			this.timeParam = timeParam;
			this.countPref = countPref;
			this.lastTimePref = lastTimePref;
			this.video = video;
		}
	}
	
	private static final Logger lgr = Logger.getRootLogger();
	private static AdManager instance = null;
	/**
	 * Always the string "BANNER"; it goes into the analytics event suffix and the AdCall event.
	 */
	private static final String adType = AdType.BANNER.name();
	/**
	 * MSG_GET_NEXT_AD carries in msg.obj the provider that was last asked; MSG_ENABLE_VIEW carries
	 * the provider that filled.
	 */
	private static final int MSG_GET_NEXT_AD = 1;
	private static final int MSG_ENABLE_VIEW = 2;
	private static final int MSG_INIT_NEXT_PROVIDER = 3;
	private static final int INIT_PROVIDER_DELAY = 5000;
	private RendaDorAdInterface curProvider;
	protected Activity activity;
	protected ViewGroup parentView;
	private RendaDorActivityHelper helper;
	protected View curView;
	private String eventSuffix;
	protected AdScheduler scheduler;
	/**
	 * Adapters created so far, in display order; adapters that come back null are never added.
	 */
	protected ArrayList<RendaDorAdInterface> adProviders;
	private int numProviders;
	/**
	 * Index of the next adTypes entry to instantiate. With three types, start creates index 0 and
	 * sets this to 1, and two timer messages then create indexes 1 and 2.
	 */
	private int nextProvider;
	protected ArrayList<RendaDorAdInterface.AdapterType> adTypes;	
	private Object providerLock = new Object();
	protected boolean started;
	
	//when show of provider order has changed, all bets are off and we need to start over
	private boolean initProviders = true;
	protected static String prevDisplayOrder;
	protected static ArrayList<RendaDorAdInterface.AdapterType> adProviderOrder;
	protected RendaDorAdInterface.Gender gender;
	protected int age;
	protected int birthYear;
	private int width;
	private int height;
	/**
	 * Display-order string the provider table was last built from; haveProvidersChanged compares
	 * against it.
	 */
	private String lastProviders;
	
	/**
	 * Creates the singleton lazily under a lock on the class; the empty constructor leaves all
	 * setup to start().
	 */
	public static AdManager getInstance()
	{
		synchronized(AdManager.class)
		{
			if(instance == null)
			{
				instance = new AdManager();
			}
		}
		return instance;
	}
	
	private AdManager()
	{
		
	}
	
	/**
	 * On a new activity, captures the views and the parent's layout width and height, which can be
	 * the MATCH_PARENT or WRAP_CONTENT constants rather than pixels. The provider table is rebuilt
	 * only when initProviders is set or the stored order has changed; otherwise the staggered init
	 * timer resumes if providers remain. The method ends by marking the manager started and
	 * requesting an ad.
	 */
	public void start(Activity activity, ViewGroup parentView, RendaDorActivityHelper helper)
	{
		boolean activityChange = activity != this.activity;
		
		//if we have changed activities, start new processing for the new layout, otherwise just restart
		//without building the new provider table
		if(activityChange)
		{	
			this.activity = activity;
			this.parentView = parentView;
			this.helper = helper;
			this.curView=null;
			ViewGroup.LayoutParams params = parentView.getLayoutParams();
			this.width = params.width;
			this.height = params.height;
			// Demographics load only while none are known; getDemo sets initProviders when it
			// finds some, so the adapters are rebuilt with age and gender.
			if(gender == null && age == 0)
			{
				getDemo();
			}
		}

		// The order string is rechecked only on an activity change; restarting on the same
		// activity reuses the existing table.
		if(!initProviders && activityChange)
			initProviders = haveProvidersChanged();
		if(initProviders)
		{
			initProviders = false;
			synchronized(providerLock)
			{
				adTypes = getAdProviders();
				numProviders = adTypes.size();
				// With no providers, nextProvider stays 0, so the timer message adds nothing and
				// the scheduler gets an empty list.
				adProviders = new ArrayList<RendaDorAdInterface>(numProviders);
				if(numProviders == 0)
				{
					nextProvider = 0;
				}
				else
				{
					nextProvider = 1;
					// A null adapter is skipped, but nextProvider still moves past its type.
					RendaDorAdInterface provider = adapterFactory(adTypes.get(0));
					if(provider != null)
					{
						adProviders.add(provider);
					}
				}
				scheduler = new PriorityOrderScheduler(adProviders);
				// Starts the staggered creation: each MSG_INIT_NEXT_PROVIDER adds one adapter and
				// reschedules itself while types remain.
				handler.sendMessageDelayed(Message.obtain(handler, MSG_INIT_NEXT_PROVIDER), INIT_PROVIDER_DELAY);				
			}
		}
		else if(nextProvider < numProviders)
		{
			// Removes any pending init message first, so a restart never leaves two init chains
			// running.
			handler.removeMessages(MSG_INIT_NEXT_PROVIDER);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_INIT_NEXT_PROVIDER), INIT_PROVIDER_DELAY);
		}
		started = true;
		// A null previous provider lets the scheduler choose from scratch.
		getNextAd(null);		
	}
	
	/**
	 * Makes child the only child of parent. Nothing happens when child is null or already in
	 * parent; exceptions from the remove or add are swallowed, leaving the ad unshown.
	 */
	private void addView(ViewGroup parent, View child)
	{
		//if views are same, then we don't need to do anything
		//if views are different, remove new view from current parent (okay for it to be something other than what
		//we expected since we do a remove all children before add new view), then remove all children from this parent
		//and add new view.
		if(child != null)
		{
			ViewParent actualParent = child.getParent();
			if(actualParent != parent)
			{
				try
				{
					if(actualParent != null)
					{
						ViewGroup viewgroup = (ViewGroup)actualParent;
						viewgroup.removeView(child);
					}
					parent.removeAllViews();
					parent.addView(child);
				}
				catch (Exception e){}					
			}
		}
	}
	
	/**
	 * Drops every pending message (rotation, view enable and provider init), so start() re-arms
	 * the init timer. Clearing curProvider makes later fetch callbacks fail the provider ==
	 * curProvider check.
	 */
	public void stop()
	{
		handler.removeCallbacksAndMessages(null);
		started = false;
		curProvider = null;
	}
	
	/**
	 * Returns true and stores the new string whenever it differs from lastProviders, including the
	 * first call, when lastProviders is still null.
	 */
	private boolean haveProvidersChanged()
	{
		String providers = AndroidUtil.getAdDisplayOrder(true);
		boolean ret = false;
		if(!providers.equals(lastProviders))
		{
			ret = true;
			lastProviders = providers;
		}
		return ret;
	}
	
	private ArrayList<RendaDorAdInterface.AdapterType> getAdProviders()
	{
		// Records the order so that a later haveProvidersChanged compares against the string
		// actually used.
		lastProviders = AndroidUtil.getAdDisplayOrder(true);
		return buildAdProvidersOrder(lastProviders);				
	}
	
	/**
	 * Maps one token to an AdapterType; a token with no matching branch, such as "4" or null,
	 * gives null.
	 */
	public static RendaDorAdInterface.AdapterType adapterTypeFromString(String adProvider)
	{
		RendaDorAdInterface.AdapterType adapterType = null;
		
		if("3".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.MILLENNIAL;
		}
		else if("8".equals(adProvider))
		{
		    adapterType = RendaDorAdInterface.AdapterType.RHYTHM;
		}
		else if("5".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.INHOUSEREMOTE;
		}
		else if("9".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.TRIBALFUSION;
		}
		else if("7".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.PONTIFLEX;
		}
		else if("1".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.SMAATO;
		}
		else if("0".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.MOBCLIX;
		}
		else if("2".equals(adProvider))
		{
			adapterType = RendaDorAdInterface.AdapterType.ADMOB;
		}
		return adapterType;
	}
	
	/**
	 * StringTokenizer skips empty tokens and unknown codes are dropped, while order and duplicates
	 * are kept: "2::1:x:2" gives ADMOB, SMAATO, ADMOB.
	 */
	private ArrayList<RendaDorAdInterface.AdapterType> buildAdProvidersOrder(String adDisplayOrder)
	{
		ArrayList<RendaDorAdInterface.AdapterType> newAdProviderOrder = new ArrayList<RendaDorAdInterface.AdapterType>();
		for(StringTokenizer tok = new StringTokenizer(adDisplayOrder, ":"); tok.hasMoreTokens(); )
		{
			String adProvider = tok.nextToken();
			RendaDorAdInterface.AdapterType adapterType = adapterTypeFromString(adProvider);
			if(adapterType != null)
			{
				newAdProviderOrder.add(adapterType);				
			}
		}
		return newAdProviderOrder;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
	 * all message work runs there.
	 */
	protected Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Messages that arrive while stopped are ignored.
			if(started)
			{
				switch(msg.what)
				{
				case MSG_GET_NEXT_AD:
					RendaDorAdInterface prevProvider = (RendaDorAdInterface)msg.obj;
					getNextAd(prevProvider);
					break;
				case MSG_ENABLE_VIEW:
					RendaDorAdInterface curAdProvider = (RendaDorAdInterface)msg.obj;
					// curView is null when getNextAd switched providers after this message was
					// queued, or when getView threw.
					if(curView != null)
					{
						try
						{
							addView(parentView, curView);
							// Tells the host activity helper which provider's ad is now showing.
							helper.adReady(curAdProvider.getType());
						}
						catch(Throwable t)
						{
							lgr.error("AdManager.handler:", t);
						}
					}
					else
					{
						lgr.error("AdManager.handler: null curView with provider = " + curAdProvider);
					}
					break;
				case MSG_INIT_NEXT_PROVIDER:
				{
					synchronized(providerLock)
					{
						if(nextProvider < numProviders)
						{
							// The local variable shadows the field, so the index is read through
							// AdManager.this.
							RendaDorAdInterface nextProvider = adapterFactory(adTypes.get(AdManager.this.nextProvider));
							if(nextProvider != null)
							{
								adProviders.add(nextProvider);
								// A fresh scheduler over the grown list replaces the old one,
								// under the same lock getNextAd uses.
								scheduler = new PriorityOrderScheduler(adProviders);
							}
							if(++AdManager.this.nextProvider < numProviders)
							{
								sendMessageDelayed(Message.obtain(this, MSG_INIT_NEXT_PROVIDER), INIT_PROVIDER_DELAY);
							}
						}						
					}
					break;
				}
				}
			}
		}
	};
	
	/**
	 * Builds the adapter with the demographics, activity and parent size captured in start. It
	 * returns null for types without a case and when a constructor throws; callers skip null.
	 */
	protected RendaDorAdInterface adapterFactory(RendaDorAdInterface.AdapterType adapterType)
	{
		RendaDorAdInterface adProvider;
		try
		{

			switch(adapterType)
			{
			case SMAATO:
				adProvider = new SmaatoAdapter(activity, this, AdType.BANNER, age, gender);
				break;
			case MILLENNIAL:
				// Below API level 9 this type gets no adapter.
				adProvider = Build.VERSION.SDK_INT < 9 ? null : new MillennialAdapter(activity, this, AdType.BANNER, age, gender, width, height);
				break;
			case TRIBALFUSION:
				adProvider = new TribalFusionAdapter(activity, this, age, gender, width, height);
				break;
			case MOBCLIX:
				// MobClix is disabled
				adProvider = null;
				break;
			case ADMOB:
				adProvider = new AdMobAdapter(activity, this, birthYear, gender);
				break;
			case INHOUSEREMOTE:
				adProvider = new RendaDorRemoteAdapter(activity, this, age, gender, width, height);
				break;
			// RHYTHM and PONTIFLEX have no case, so they reach this default and produce null.
			default:
				adProvider = null;
				break;
			}
		}
		catch(Throwable t)
		{
			lgr.error("AdManager.adapterFactory:", t);
			adProvider = null;
		}
		return adProvider;
	}
	
	protected void getDemo()
	{
		getGender();
		getAge();
		// Only a known gender or a nonzero age forces the providers to be rebuilt.
		if(gender != null || age != 0)
		{
			initProviders = true;
		}
	}
	
	public RendaDorAdInterface.Gender getGender()
	{
		if(null == this.gender)
		{
			String genderStr = AndroidUtil.getStringPref(null, "gender", null);
			if( genderStr != null )
			{
				try
				{
					gender = RendaDorAdInterface.Gender.valueOf( genderStr );
				}
				catch( Exception ex)
				{
					lgr.error("AdManager.getGender:", ex);
				}
			}
		}
		return this.gender;
	}
	
	/**
	 * Age is the current calendar year minus the stored birth year, clamped at 0. A birth year
	 * later than the current year gives 0, and 0 means unknown, so the age is recomputed on each
	 * call until it is positive.
	 */
	public int getAge()
	{
		if(0 == this.age)
		{
			int birthyear = getYear();
			if( birthyear != 0 )
			{
				this.age = Calendar.getInstance().get( Calendar.YEAR )-birthyear;
				if(age < 0)
				{
					age = 0;
				}
			}
		}
		return age;
	}
	
	/**
	 * The preference default of 0 means unknown, so the preference is re-read on every call until
	 * it returns a nonzero year.
	 */
	public int getYear()
	{
		if( 0 == this.birthYear)
		{
			birthYear = AndroidUtil.getIntPref(null, "birthyear", 0);
		}
		return birthYear;
	}
		
	/**
	 * A change of provider discards curView, so the new provider's own view is fetched before its
	 * request.
	 */
	private void getNextAd(RendaDorAdInterface prevProvider)
	{
		long adHideTime;
		RendaDorAdInterface adServer;
		synchronized(providerLock)
		{
			adServer = scheduler.getNextAdServer(prevProvider);			
			if(adServer != curProvider)
			{
				curProvider = adServer;
				curView = null;
			}
		}
		adHideTime = AndroidUtil.getAdHideTime();
		
		// Queued before the request and even when adServer is null, so rotation keeps going when a
		// provider never calls back or none is available.
		getNextAdMessage(adServer, adHideTime);
		
		if(adServer != null)
		{
			String adProvider = adServer.getType().name();
			// The fetch callbacks read this through getEvent, so their results are tagged with the
			// most recently requested provider.
			eventSuffix = "-" + adProvider + "-" + adType;
			String ret = "";
			try
			{
				if(curView == null)
				{
					curView = adServer.getView(activity);
				}
				ret = adServer.getNextAd();
			}
			catch(Throwable t)
			{
				if(Logger.shouldSelectivelyLog(1000))
					lgr.error("AdManager.getNextAd:", t);
			}
			// ret stays "" when getView or getNextAd threw.
			Analytics.event("AdCall-" + adProvider, "AdType", adType, "AdRequest", ret);
		}
	}
	
	private String getEvent(String str)
	{
		return str + eventSuffix;
	}

	/**
	 * Removing first keeps at most one rotation pending.
	 */
	private void getNextAdMessage(RendaDorAdInterface adServer, long adHideTime)
	{
		handler.removeMessages(MSG_GET_NEXT_AD);
		handler.sendMessageDelayed(Message.obtain(handler, MSG_GET_NEXT_AD, adServer), adHideTime);			
	}
			
	/**
	 * Always records the failure. For the current provider, it asks the scheduler what would
	 * follow: if the same provider would be picked again, the retry waits the hide time, otherwise
	 * it runs with no delay. The message carries the failed provider, so getNextAd passes it to
	 * the scheduler as the previous one.
	 */
	public void fetchFailure(RendaDorAdInterface provider, String reason, String ret) 
	{
		Analytics.event(getEvent("AdResult"), "AdResult", "Fail", "AdReason", reason != null ? reason : ERR_UNKNOWN, "AdRequest", ret);
		synchronized(providerLock)
		{
			if(started && provider == curProvider)
			{
				RendaDorAdInterface adServer = scheduler.getNextAdServer(provider);
				long adHideTime = adServer == provider ? AndroidUtil.getAdHideTime() : 0;
				getNextAdMessage(provider, adHideTime);
			}
		}
	}

	public void fetchSuccess(RendaDorAdInterface provider, String ret) 
	{
		// The pending rotation is removed only for the current provider. Nothing here queues another
		// request after a fill.
		synchronized(providerLock)
		{
			if(started && provider == curProvider)
			{
				handler.removeMessages(MSG_GET_NEXT_AD);
				// Posts the view attach to the handler rather than doing it in the callback; the
				// fill analytics below are recorded even for a stale provider.
				handler.sendMessage(Message.obtain(handler, MSG_ENABLE_VIEW, provider));
			}
		}
		Analytics.event(getEvent("AdResult"), "AdResult", "Fill", "AdRequest", ret);		
	}

	/**
	 * These listener callbacks are no-ops here.
	 */
	public void cacheStart(RendaDorAdInterface provider, String ret) {}

	/**
	 * Records the click with the ad id when the provider supplied one; unlike the fetch callbacks,
	 * it does not check started or the current provider.
	 */
	public void adClick(RendaDorAdInterface provider, String adId, String ret) 
	{
		if(adId != null)
		{
			Analytics.event(getEvent("AdClick"), "AdId", adId, "AdRequest", ret);						
		}
		else
		{
			Analytics.event(getEvent("AdClick"), "AdRequest", ret);			
		}		
	}

	public void adFetch(RendaDorAdInterface provider, String ret) {}
	
	public void fetchTimeout(RendaDorAdInterface provider, String ret) {}

	public void overlayLaunch(RendaDorAdInterface provider, String ret) {}

	public void adDisplay(RendaDorAdInterface provider, String ret) {}

	public void adNoDisplay(RendaDorAdInterface provider, String reason,
			String ret) {}
		
}
