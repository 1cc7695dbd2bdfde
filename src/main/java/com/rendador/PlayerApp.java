/*
 * Android application object that runs the shared RendaDorClient, its manager and the playback
 * service, and starts or stops them as activities, playback, preferences and storage change.
 * activityStart, playServiceStarted, checkLeaveService and setKeepAlive go through appStart, which
 * drops pending stop messages, creates the client and queues MSG_START_MANAGER. activityStop,
 * playStop and the preference and keep-alive paths call checkStopRendaDor, which either re-checks
 * every 20 s while the library is still loading or queues a delayed MSG_STOP_SERVICES on handler.
 * A CheckLibTask on its own timer polls library status, saves the loaded flag in card-specific
 * prefs and notifies StatusListeners. Lifecycle state is guarded by lock, listeners by statusLock
 * and the license task by licenseTaskLock.
 */
package com.rendador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rendador.ads.Sponsored;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.appwidget.WidgetProvider;
import com.rendador.external.android.LibraryStatus;
import com.rendador.log.Logger;
import com.rendador.metering.MeteringWorker;
import com.rendador.metering.RendaDorMeteringAgent;
import com.rendador.rhapsody.net.RhapsodyMeteringAgent;
import com.rendador.music.AlbumArt;
import com.rendador.music.AppSettings;
import com.rendador.music.Equalizer;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.social.FacebookClient;
import com.rendador.theme.RendaDorTheme;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.util.License;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.widget.DemographicsPrompt;
import com.rendador.widget.LicensePrompt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerApp extends RendaDorApp{
	
	private static final Logger log = Logger.getRootLogger();

	// shared client instance
	private static RendaDorClient rendaDor;
	
	// milliseconds, time after playing stops before services are shut down
	private static final int PLAY_STOP_DELAY = (60 * 1000);
	/**
	 * Delay in milliseconds before MSG_STOP_ACTIVITY tells the activity helper about shutdown,
	 * used when checkStopRendaDor queued no service stop.
	 */
	private static final int ACTIVITY_STOP_DELAY = (60 * 1000);
	/**
	 * Zero, so the manager start queued by getRendaDor runs on the next pass of the handler queue,
	 * after the caller has released lock.
	 */
	private static final int MANAGER_START_DELAY = (0);
	/**
	 * Re-check interval used while the library is not loaded yet; services are never stopped in
	 * that state.
	 */
	private static final int STATUS_DELAY = (20 * 1000);
	/**
	 * Delay for merged widget refreshes, also reused as the repeat period of the library-status
	 * poll.
	 */
	private static final int WIDGET_UPDATE_DELAY = (5 * 1000);
	
	/**
	 * Message codes for handler; each case in handleMessage maps one of them to an action on the
	 * handler's thread.
	 */
	private static final int MSG_STOP_SERVICES = 1;
	private static final int MSG_STOP_MANAGER = 2;
	private static final int MSG_START_MANAGER = 3;
	private static final int MSG_UPDATE_WIDGET = 4;
	private static final int MSG_STOP_ACTIVITY = 5;
	private static final int MSG_LIB_STATUS = 6;
	
	/**
	 * Activities started and not yet stopped; shutdown is only considered at zero.
	 */
	private int activityCount;
	/**
	 * Recomputed by checkLeaveService from three prefs; while true, checkStopRendaDor stops
	 * nothing.
	 */
	private boolean leaveService;
	/**
	 * Set by setKeepAlive and cleared by activityStart; while true, no shutdown is queued.
	 */
	private boolean keepAlive;
	
	/**
	 * Marks that init has run, so later appStart calls skip it.
	 */
	private boolean inited;
	/**
	 * Set by setHelperLoaded; the periodic task in init only calls notifyUpgradeIfNeeded after
	 * this.
	 */
	private boolean helperLoaded;
	/**
	 * In-memory copy of the card-specific libLoaded pref; setLibLoaded writes both, and the value
	 * gates shutdown and listener registration.
	 */
	private boolean libLoaded;
	
	/**
	 * Guarded by statusLock, and copied before callbacks so a listener can add or remove itself
	 * during notification.
	 */
	private ArrayList<StatusListener> statusListeners;
	/**
	 * Saved for checkCallback so the delayed re-check repeats the same playStop argument.
	 */
	private boolean lastPlayStop;
	
	/**
	 * The one active license TimerTask on the shared timer, or null; start messages never add a
	 * second one.
	 */
	private TimerTask licenseTask;
	
	private Object statusLock = new Object();
	private Object licenseTaskLock = new Object();
	
	/**
	 * Guards activityCount, the client reference, the ANR thread and shutdown scheduling.
	 */
	private Object lock = new Object();
	
	private AnrMonitorThread anrThread;
	
	/**
	 * Data URI attached to the REMOUNT broadcast sent by storageChanged.
	 */
	private final Uri fileUri = Uri.parse("file:///");

	public PlayerApp()
	{
		super(new Config());
		// AndroidUtil is set up in the constructor, ahead of onCreate, which already uses it for
		// the log tag and preferences.
		AndroidUtil.init(this, RendadorAppProperties.getProperties(), "rendador_error.log", "RendaDor");
	}
	/**
	 * Re-checks whether the client can be stopped.
	 */
	private Runnable checkCallback = new Runnable(){
		
		@Override
		public void run() {
			// Posted by checkStopRendaDor while the library is loading; knownStopped is false so
			// playback state is read again.
			checkStopRendaDor(lastPlayStop, false);
		}};
	
	/**
	 * Called when the manager starts.
	 */	
	private BroadcastReceiver mgrReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context inContext, Intent intent)
		{
			// Takes the shared client and creates one under lock if it is null, so a STARTED
			// broadcast still works after stopManager has cleared it.
			RendaDorClient lClient = rendaDor;
			
			synchronized(lock)
			{
				if (lClient == null)
				{
					lClient = RendaDorClient.getInstance(instance);
					rendaDor = lClient;
				}
			}
			
			// Passes handler and MSG_LIB_STATUS so the status can come back as that message and
			// reach the listeners.
			lClient.managerMessage(intent.getAction());
			lClient.getLibraryStatus(instance, handler, MSG_LIB_STATUS);
		}
		
	};
	
	/**
	 * Monitors mount/unmount of sd card.
	 */
	
	private BroadcastReceiver mountReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context inContext, Intent intent) {			
			String action = intent.getAction();
			// Unmount stops the manager and clears library data; mount revalidates and either
			// restores the id or restarts the manager.
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
			{
				unmount();
			}
			else if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
			{
				remount();
			}			
		}
	};
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_STOP_SERVICES:{
					stopServices();
					break;
				}
				case MSG_STOP_MANAGER:{
					stopManager();
					break;
				}
				// The library poll restarts with the manager, because a new manager may report a
				// different library.
				case MSG_START_MANAGER:{
					startManager();
					checkLibId();
					break;
				}
				case MSG_UPDATE_WIDGET:{
					// msg.obj is the provider given to scheduleWidgetUpdate, where it also serves
					// as the token for dropping a pending update.
					WidgetProvider provider = (WidgetProvider)msg.obj;
					provider.updateFromSaved(null);
					break;
				}
				case MSG_STOP_ACTIVITY:{
					RendaDorActivityHelper.onServiceShutdown();
					break;
				}
				case MSG_LIB_STATUS:{
					notifyStatusListeners((LibraryStatus)msg.obj);
					break;
				}
			}
		}
	};
	
	/**
	 * Check for completion of library analysis. A cancelled task cannot run again, so each poll
	 * gets a new one.
	 */
	private TimerTask checkLibTask = new CheckLibTask();

	/**
	 * Each run reads the client's status. An id that is null or differs from the saved one marks
	 * the library not loaded and stores the new id; a matching id with every song resolved marks
	 * it loaded and cancels this task. Example: same id, 500 songs, 500 resolved means loaded and
	 * polling ends; 498 resolved means another poll in 5 s.
	 */
	private final class CheckLibTask extends TimerTask {
		
		@Override
		public void run() {
			LibraryStatus stat = null;
			if (rendaDor != null)
			{
				try{
					// Client errors are swallowed; a null status skips this round and the next
					// poll tries again.
					stat = rendaDor.getLibraryStatus(instance);
				}catch (Exception ex){}
			}
			
			if (stat != null)
			{
				ArrayList<StatusListener> tocall = new ArrayList<StatusListener>();
				
				synchronized (statusLock)
				{
					String idKey = AndroidUtil.getCardSpecificPrefKey("libId");
					String oldLib = AndroidUtil.getStringPref(instance, idKey, null);
					String newLib = stat.getLibId();
					if (newLib == null || !newLib.equals(oldLib))
					{
						setLibLoaded(false);
						AndroidUtil.setStringPref(instance, idKey, (newLib == null ? "" : newLib));
					}
					else
					{
						int numSongs = stat.getTotalSongCount();
						int numResolved = stat.getGsidReceivedCount();
						// With zero songs this holds at once, so an empty library counts as
						// loaded.
						if (numResolved >= numSongs)
						{
							setLibLoaded(true);
							cancel();
						}
					}
					
					// Callbacks run after the lock is released, on this timer thread.
					tocall.addAll(statusListeners);
				}
				
				for (StatusListener listener : tocall)
				{
					listener.onStatusUpdate(stat, libLoaded);
				}
			}
		}
	}

	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener
		= new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			try
			{
				// Each key pushes its new value to the component that caches it; the defaults
				// apply when the pref has been removed.
				if ("recommendations".equals(key))
				{
					boolean enabled = prefs.getBoolean(key, true);
					MediaPlaybackService.setRecsEnabled(enabled);
					RendaDorClient.setRecsEnabled(enabled);
				}
				else if ("auto_like_ratings".equals(key))
				{
					MediaPlaybackService.setLikeRatingEnabled(prefs.getBoolean(key, true));
				}
				else if ("auto_dislike_ratings".equals(key))
				{
					MediaPlaybackService.setDislikeRatingEnabled(prefs.getBoolean(key, false));
				}
				else if ("show_now_playing_music".equals(key))
				{
					RendaDorActivityHelper.setShowNowPlayingMusic(prefs.getBoolean(key, true));
				}
				else if ("show_now_playing_social".equals(key))
				{
					RendaDorActivityHelper.setShowNowPlayingSocial(prefs.getBoolean(key, false));
				}
				else if ("show_now_playing_port_only".equals(key))
				{
					RendaDorActivityHelper.setShowNowPlayingPortOnly(prefs.getBoolean(key, false));
				}
				else if ("scrobble".equals(key))
				{
					MediaPlaybackService.setScrobblingEnabled(prefs.getBoolean(key, false));
				}
				else if ("surprise_factor".equals(key))
				{
					// Without a client this is skipped; init applies the saved value when the
					// client is first set up.
					if (rendaDor != null)
					{
						rendaDor.setSurpriseFactor(prefs.getString(key, null));
					}
				}
				else if ("leave_service".equals(key)
					|| "lock_widget".equals(key)
					|| "lock_widget_playing".equals(key))
				{
					// All three keys feed the leaveService formula, so each re-runs it.
					checkLeaveService();
				}
				else if ("internal_storage".equals(key))
				{
					boolean internal = prefs.getBoolean(key, false);
					storageChanged(internal);
				}
			}
			catch (Exception ex)
			{
				// Errors are logged with the key and not rethrown, so one bad pref does not break
				// later notifications.
				log.error("PlayerApp.prefsListener: key = " + key, ex);
			}
		}
	};

	@Override
	public void onCreate()
	{
		String tag = AndroidUtil.getLogTag();
		// The logger is set up before super.onCreate so failures in the rest of startup are
		// recorded.
		log.init(this, new RendaDorErrorAppenderImpl(AndroidUtil.getErrorLogFile(), tag, this), tag);
		
		super.onCreate();
		
		RendaDorTheme.setTheme();
		
		SdCardHandler.init(instance);
		
		// Only on first run, when no choice is saved, SdCardHandler picks the storage default;
		// later runs keep the saved value.
		if (!AndroidUtil.prefsContain(null, "internal_storage"))
		{
			boolean internal = SdCardHandler.defaultToInternalStorage();
			AndroidUtil.setBooleanPref(null, "internal_storage", internal);
		}
		
		SdCardHandler.setState();
		
		if (AndroidUtil.newOSVersion(true))
		{
			AndroidUtil.validateMusicDirsPref();
		}

		// License timer commands come back through AppTimerHandler.
		License.init(this, RendaDorFeatures.getInstance(), new AppTimerHandler());
		
		statusListeners = new ArrayList<StatusListener>(2);
		
		MusicUtils.init(this);
		Analytics.init(this);
		
		// Restores the saved loaded state, so init skips polling for a library already loaded.
		libLoaded = getLibLoaded();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file data URI, so the filter needs this scheme to match
		// them.
		filter.addDataScheme("file");
		registerReceiver(mountReceiver, filter);
		filter = new IntentFilter();
		// Sent when the manager starts; handled by mgrReceiver.
		filter.addAction("com.rendador.android.STARTED");
		registerReceiver(mgrReceiver, filter);
		
		checkUpdate();
		
		AndroidUtil.registerPrefsListener(prefsListener);
		// Applies the current leave-service prefs, which can call appStart right away.
		checkLeaveService();
		// Start Metering
		MeteringWorker metering = MeteringWorker.getInstance();
		metering.addAgent(new RendaDorMeteringAgent(metering));
		metering.addAgent(new RhapsodyMeteringAgent(metering));
		metering.init();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	private void startAnrMonitor()
	{
		if (anrThread == null)
		{
			anrThread = new AnrMonitorThread(instance);
			anrThread.setName("ANRTHREAD");
			anrThread.start();
		}
	}
	
	private void stopAnrMonitor()
	{
		synchronized (lock)
		{
			if (anrThread != null)
			{
				anrThread.shutdown();
				anrThread = null;
			}
		}
	}
	
	@Override
	public void activityStart()
	{
		keepAlive = false;
		synchronized(lock){
			// Only the first activity after zero starts the ANR monitor and the sponsored content
			// check.
			final boolean firstStart = (activityCount++ == 0);
			if (firstStart)
			{
				startAnrMonitor();
				Sponsored.checkForContent(false);
			}
			
			appStart();
		}
	}
	
	@Override
	public void appStart(){
		synchronized(lock){
			// cancel any pending client shutdown actions
			handler.removeMessages(MSG_STOP_SERVICES);
			handler.removeMessages(MSG_STOP_MANAGER);
			handler.removeMessages(MSG_STOP_ACTIVITY);

			getRendaDor();

			startPlayService();

			// Runs once per process; it needs the client that getRendaDor just set.
			if (!inited){
				init();
				inited = true;
			}
		}		
	}

	@Override
	public void activityStop(){
		synchronized(lock){
			// The last activity to stop begins the shutdown check; playStop is false, so playback
			// state is queried.
			if (--activityCount == 0){
				checkStopRendaDor(false, false);
			}
		}
	}
	
	private void startPlayService(){
		MusicUtils.startService();
	}

	@Override
	public void playServiceStarted(){
		appStart();
		// A service started with no activities still gets the shutdown check once nothing keeps it
		// alive.
		checkStopRendaDor(true, false);
	}
	
	@Override
	public void playStop(){
		// knownStopped true skips querying MusicUtils for playback state.
		checkStopRendaDor(true, true);
	}

	private void getRendaDor(){
		// A client and a manager start are only created when none exists; stopManager resets this,
		// so the next call starts over.
		if (rendaDor == null){
			rendaDor = RendaDorClient.getInstance(instance);
			// start the manager and check the library
			Message msg = Message.obtain(handler, MSG_START_MANAGER);
			handler.sendMessageDelayed(msg, MANAGER_START_DELAY);
		}
	}

	/**
	 * Nothing stops while leaveService, keepAlive or any started activity holds. With playback
	 * idle and a client present, an unloaded library reposts checkCallback every 20 s, and a
	 * loaded one queues MSG_STOP_SERVICES after 60 s, replacing any earlier one. Example: the last
	 * activity stops, nothing plays, the library is loaded, so services stop a minute later unless
	 * appStart cancels first.
	 */
	private void checkStopRendaDor(boolean playStop, boolean knownStopped){
		boolean msgSent = false;
		synchronized(lock){
			if (!leaveService && !keepAlive && activityCount == 0){
				boolean playing = (knownStopped ? false : MusicUtils.isPlaying());
				if (!playing && rendaDor != null){
					if (!libLoaded){
						// wait until library is loaded
						handler.removeCallbacks(checkCallback);
						lastPlayStop = playStop;
						handler.postDelayed(checkCallback, STATUS_DELAY);
					}
					else{
						handler.removeMessages(MSG_STOP_SERVICES);
						Message msg = Message.obtain(handler, MSG_STOP_SERVICES);
						handler.sendMessageDelayed(msg, (playStop ? PLAY_STOP_DELAY : PLAY_STOP_DELAY));
						msgSent = true;
					}
				}
			}
		}
		// Covers the cases above that queued no service stop, such as playback running or
		// leaveService set.
		if (!msgSent && activityCount == 0){
			Message msg = Message.obtain(handler, MSG_STOP_ACTIVITY);
			handler.sendMessageDelayed(msg, ACTIVITY_STOP_DELAY);
		}
	}
	
	/**
	 * Runs on the handler thread for MSG_LIB_STATUS; listener exceptions are logged only when
	 * selective logging is on.
	 */
	private void notifyStatusListeners(LibraryStatus stat)
	{
		try{
			ArrayList<StatusListener> tocall = new ArrayList<StatusListener>();
			synchronized (statusLock)
			{
				tocall.addAll(statusListeners);
			}
			
			for (StatusListener listener : tocall){
				listener.onStatusUpdate(stat, libLoaded);
			}
		}catch (Exception ex){
			if (Logger.shouldSelectivelyLog())
			{
				log.error("PlayerApp.mgrReceiver:", ex);
			}
		}
	}
	
	private void unmount(){
		// The manager stop goes through the handler, while the library id and art cache are
		// cleared at once.
		Message msg = Message.obtain(handler, MSG_STOP_MANAGER);
		handler.sendMessage(msg);
		Server.clearLibId();
		AlbumArt.clearAlbumArtCache();
	}
	
	private void remount(){
		if (AndroidUtil.newOSVersion(true))
		{
			AndroidUtil.validateMusicDirsPref();
		}
		// Re-read because the pref key is card specific and a different card may now be mounted.
		libLoaded = getLibLoaded();
		// A loaded library only needs its id restored; otherwise the manager starts and polling
		// resumes.
		if (libLoaded){
			Server.setLibId(true);
		}
		else{
			Message msg = Message.obtain(handler, MSG_START_MANAGER);
			handler.sendMessage(msg);
		}
	}
	
	private void storageChanged(boolean internal)
	{
		// A storage switch is handled as an unmount then a remount at the new location, after dirs
		// and equalizer are re-read.
		SdCardHandler.setInternal(internal);
		
		MusicUtils.initDirs();
		Equalizer.init();
		
		unmount();
		remount();
		
		// broadcast the storage change
		Intent intent = new Intent("com.rendador.intent.action.REMOUNT");
		intent.setData(fileUri);
		instance.sendBroadcast(intent);
	}
	
	private void stopManager()
	{
		synchronized (lock)
		{
			if (rendaDor != null)
			{
				rendaDor.stopManager();
				rendaDor = null;
			}
			
			// Library polling ends with the manager; checkLibId creates a fresh task when the
			// manager restarts.
			checkLibTask.cancel();
		}
	}
	
	private void startManager()
	{
		synchronized (lock)
		{
			if (rendaDor == null)
			{
				rendaDor = RendaDorClient.getInstance(instance);
			}
		}
	
		// Called outside lock on the reference that was just made non-null.
		rendaDor.startManager();
	}
	
	private void stopServices()
	{
		// Order: manager, playback binding, ANR monitor, activity helper, then the license
		// service.
		stopManager();
		
		MusicUtils.unbindService();
		stopAnrMonitor();
		
		RendaDorActivityHelper.onServiceShutdown();

		License.unbindLicenseService();
	}
	
	@Override
	public void shutdown()
	{
		// Playback stops before services, and no activity or library checks are made first.
		MusicUtils.stop();
		stopServices();
		// Cancels the shared timer, so the repeating tasks scheduled on it stop; a fresh one serves
		// the next start.
		timer.cancel();
		timer = new java.util.Timer("timer", true);
	}



	private void init(){
		AndroidUtil.getVersionName(this);
		rendaDor.setSurpriseFactor(AndroidUtil.getStringPref(this, "surprise_factor", null));
		// Art downloads are enabled only when License.isLicensed(8) returns LICENSE_POSITIVE.
		AlbumArt.setArtDownloadEnabled(License.isLicensed(8) == License.LICENSE_POSITIVE);		
		// Polling starts only when the saved state says the library is not loaded.
		if (!libLoaded){
			checkLibId();
		}
		FacebookClient.checkToken();
		
		// First run after one minute, then every five minutes; notifyUpgrade stays true until the
		// helper is loaded, so the task cannot end before setHelperLoaded.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				boolean addfb = AndroidUtil.getBooleanPref(null, "addFacebook", false);
				
				if (addfb)
				{
					addfb = FacebookClient.addIdentity();
				}
				
				boolean sendShare = false;
				if (sendShare)
				{
					sendShare = AppSettings.sendShareLib();
				}
				boolean sendDemo = DemographicsPrompt.sendIfNeeded();
				boolean notifyUpgrade = true;
				try{
					if (helperLoaded)
					{
						notifyUpgrade = RendaDorActivityHelper.notifyUpgradeIfNeeded();
					}
				}catch (Throwable t){
					log.error("PlayerApp.sendTask:", t);
				}
				// The task cancels itself once no step reports remaining work.
				if (!addfb && !sendShare && !sendDemo && !notifyUpgrade){
					cancel();
				}
			}}, 60 * 1000, 5 * 60 * 1000);
	}
	
	private void checkLibId(){
		try{
			// A new daemon timer polls after 10 s, then every 5 s. The earlier poll is cancelled
			// first, so repeat calls add no second poll.
			checkLibTask.cancel();
			checkLibTask = new CheckLibTask();
			new Timer("statTimer", true).schedule(checkLibTask, 10 * 1000, WIDGET_UPDATE_DELAY);
		}
		catch (Exception ex){
		}
	}
	
	@Override
	public void addStatusListener(StatusListener inListener)
	{
		// If the library is already loaded, the listener gets one immediate callback with a null
		// status and is not registered; otherwise it waits for poll results.
		boolean loaded;
		synchronized (statusLock)
		{
			loaded = libLoaded;
			if (!loaded)
			{
				statusListeners.add(inListener);
			}
		}
		
		if (loaded)
		{
			// Called outside statusLock so the listener may call back into this class.
			inListener.onStatusUpdate(null, true);
		}
	}
	
	@Override
	public void removeStatusListener(StatusListener inListener)
	{
		synchronized (statusLock)
		{
			statusListeners.remove(inListener);
		}		
	}
	
	@Override
	public boolean getLibLoaded()
	{
		// The card-specific key lets each storage card keep its own loaded flag.
		String key = AndroidUtil.getCardSpecificPrefKey("libLoaded");
		boolean ret = AndroidUtil.getBooleanPref(instance, key, false);
		return ret;
	}
	
	private void setLibLoaded(boolean inLoaded)
	{
		// Called under statusLock from CheckLibTask; the field and the pref change together.
		libLoaded = inLoaded;
		String key = AndroidUtil.getCardSpecificPrefKey("libLoaded");
		AndroidUtil.setBooleanPref(instance, key, inLoaded);
	}
	
	@Override
	public boolean isLibLoaded()
    {
		return libLoaded;
	}
	
	private void checkLeaveService()
	{
		boolean oldval = leaveService;
		// && binds tighter than ||. Example: leave_service false, lock_widget true,
		// lock_widget_playing false gives true.
		leaveService = AndroidUtil.getBooleanPref(this, "leave_service", false)
			|| AndroidUtil.getBooleanPref(this, "lock_widget", false) && !AndroidUtil.getBooleanPref(this, "lock_widget_playing", false);
		// Only changes act: switching on starts the app, switching off runs the stop check.
		if (leaveService)
		{
			if (!oldval)
			{
				appStart();
			}
		}
		else if (oldval)
		{
			checkStopRendaDor(true, false);
		}
	}
	
	private void checkUpdate()
	{
		if (AndroidUtil.checkUpdate())
		{
			int prevVersion = AndroidUtil.getPrevVersion();
			// Thresholds are checked independently, so an upgrade from version 10 runs all three
			// migrations.
			if (prevVersion <= 36){
				AndroidUtil.removePref(null, "lastError");
			}
			
			if (prevVersion <= 40)
			{
				AndroidUtil.setBooleanPref(null, "facebookPrompt", true);
			}
			
			if (prevVersion <= 12)
			{
				// A stored value of 4 turns art download off; the old key is removed whether or
				// not parsing succeeds.
				String val = AndroidUtil.getStringPref(this, "download_art", Integer.toString(2));
				try
				{
					float fval = Float.parseFloat(val);
					
					if (fval == 4)
					{
						AndroidUtil.setBooleanPref(this, 
							"download_album_art", 
							false);
					}
				}
				catch (NumberFormatException ex)
				{
					log.error("PlayerApp.checkUpdate: bad pref value <" + val + ">", ex);
				}
				AndroidUtil.removePref(this, "download_art");
			}
			
			// The art cache is cleared on a low-priority thread so onCreate does not wait for it.
			new LowPriThread()
			{
				@Override
				public void run()
				{
					AlbumArt.clearAlbumArtCache(true);
				}
			}.start();
			Logger.getRootLogger().onUpdate();
		}
		// Clearing showScrobble makes this run once: scrobbling is switched on only the first time
		// the package is found.
		if (AndroidUtil.getBooleanPref(null, "showScrobble", true)
			&& AndroidUtil.isPackageInstalled(this, "net.jjc1138.android.scrobbler"))
		{
			AndroidUtil.setBooleanPref(null, "showScrobble", false);
			AndroidUtil.setBooleanPref(null, "scrobble", true);
			MediaPlaybackService.setScrobblingEnabled(true);
		}
	}
	
	@Override
	public void scheduleWidgetUpdate(WidgetProvider provider)
	{
		// Dropping the pending update for the same provider means repeated calls merge into one
		// refresh 5 s after the last call.
		handler.removeMessages(MSG_UPDATE_WIDGET, provider);
		Message msg = Message.obtain(handler, MSG_UPDATE_WIDGET, provider);
		handler.sendMessageDelayed(msg, WIDGET_UPDATE_DELAY);
	}
	
	@Override
	public void setHelperLoaded()
	{
		helperLoaded = true;
	}
	
	@Override
	public void setKeepAlive(boolean inKeepAlive)
	{
		keepAlive = inKeepAlive;
		// Turning keep-alive on starts the app; turning it off lets the stop check run on the
		// current state.
		if (keepAlive)
		{
			appStart();
		}
		else
		{
			checkStopRendaDor(true, false);
		}
	}
	
	/**
	 * Handles License timer commands under licenseTaskLock, so start and stop messages and a
	 * self-cancelling task all see the same licenseTask.
	 */
	private final class AppTimerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			
			synchronized (licenseTaskLock)
			{
				switch (what)
				{
					// stop the license timer
					case 11001:
					{
						if (licenseTask != null)
						{
							licenseTask.cancel();
							licenseTask = null;
						}
						break;
					}
					// start the hourly market license check
					case 11002:
					{
						// Ignored while a license task exists.
						if (licenseTask == null)
						{
							licenseTask = new TimerTask(){
			
								@Override
								public void run()
								{
									if (License.shouldDoPeriodicMarketLicenseCheck())
									{
										License.performPeriodicMarketLicenseCheck();
										// The result comes back to this handler as case 11004.
										License.getMarketResult(AppTimerHandler.this, 11004, 0);
									}
								}};
							
							// Runs at once, then hourly on the shared timer.
							timer.scheduleAtFixedRate(licenseTask, 0, 60 * 60 * 1000);
						}
						break;
					}
					// start the non market license check
					case 11003:
					{
						if (licenseTask == null)
						{
							licenseTask = new TimerTask(){
			
								@Override
								public void run()
								{
									if (License.shouldDoNonMarketLicenseCheck())
									{
										// complete non market license/upgrade check
										LicensePrompt.setLicense();
									} 
									else
									{
										// When no check is needed the task cancels itself and
										// clears the slot, so a later start message can schedule
										// again.
										synchronized (licenseTaskLock)
										{
											if (licenseTask != null)
											{
												licenseTask.cancel();
												licenseTask = null;
											}
										}
									}
								}};
							
							// First run after one minute, then every five minutes.
							timer.scheduleAtFixedRate(licenseTask, 60 * 1000, 5 * 60 * 1000);			
						}
						break;
					}
					// market check result
					case 11004:
					{
						RendaDorActivityHelper.notifyUpgradeInBackground();
						break;
					}
				}
			}
		}
	}
}
