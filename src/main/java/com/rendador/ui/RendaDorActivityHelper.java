/*
 * Drives app-wide behaviour for every activity that owns one of these helpers: a one-time chain of
 * startup prompts, banner ad rotation, the now-playing bar, idle timeouts and a
 * background-playback check. Each activity forwards its lifecycle calls (onCreate, onStart,
 * onStop, onDestroy, onActivityResult), and onStart makes its helper curHelper. Static state such
 * as initPhase, activityCount and currentChildActivity is shared by all helpers, and the single
 * main-looper activityHandler acts on curHelper. The startup chain moves through StartPhase via
 * MSG_CURRENT_START_PHASE and MSG_NEXT_START_PHASE; each phase either shows a prompt and waits for
 * its result or posts the next step.
 */
package com.rendador.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.ServiceListener;
import com.rendador.ads.AdManager;
import com.rendador.ads.RendaDorAdInterface;
import com.rendador.amazon.KindleUpgrade;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.DeviceInfo;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.ExpiredActivity;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MediaListActivity;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.music.MusicUtils.MediaEvent;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.theme.RendaDorTheme;
import com.rendador.update.Update;
import com.rendador.util.License;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.widget.BackgroundPrompt;
import com.rendador.widget.DemographicsPrompt;
import com.rendador.widget.LicensePrompt;
import com.rendador.widget.MarketLicensePrompt;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.PlaylistRestoreChooser;
import com.rendador.widget.PromptDialog;
import com.rendador.widget.PromptReminderDialog;
import com.rendador.widget.Wizard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class RendaDorActivityHelper {
	public static final String INTENT_FROM_MPA = "launchedByMPA";
	/**
	 * Log prefix built from the activity's simple class name in the constructor.
	 */
	protected String cls;
	private Activity activity;
	/**
	 * When false, init() does nothing and onCreate ignores the upgrade extra, so this activity
	 * never drives the startup prompts.
	 */
	private boolean showDialogs = true;
	/**
	 * UI version code stored before this run, set by isUpdated; -1 when none was stored.
	 */
	private int prevVers;
	/**
	 * Lifecycle stage of this helper; getTopActivity treats only STARTED helpers as visible.
	 */
	private State state = State.NEW;
	private static final Logger log = Logger.getRootLogger();
	/**
	 * True until init() runs for the first time after process start or after onServiceShutdown; ad
	 * hiding and the first-run checks branch on it.
	 */
	private static boolean firstActivity = true;
	private static boolean firstStart = true;
	/**
	 * Set from the fromUpgrade extra and cleared by restartCheckUpgrade, so at most one recheck
	 * happens per detection.
	 */
	private static boolean detectedUpgradeIntent = false;
	/**
	 * Persistent count of app starts; StartPhase compares it with each phase's minAppStarts to
	 * skip phases not yet due.
	 */
	private static int appStartCounter = 0;
	/**
	 * Current step of the startup chain, shared by all helpers so a newly started activity resumes
	 * where the last one left off.
	 */
	protected static StartPhase initPhase = StartPhase.SHOW_WELCOME;
	/**
	 * Number of helpers between onStart and onStop; zero means no activity is started.
	 */
	private static int activityCount;
	/**
	 * True only after the first upgrade-check answer, which lets a detected upgrade intent preempt
	 * the next phase step.
	 */
	private static boolean canPreemptForUpgrade = false;
	/**
	 * Total onStart calls in this process; the DONE phase checks it modulo 10.
	 */
	private static int activityStarts;
	/**
	 * Request code of the prompt currently awaited, or 0; init() does nothing while it is
	 * non-zero.
	 */
	private static int currentChildActivity = 0;
	/**
	 * While true, queued show, hide and set-visible ad messages are ignored by the handler.
	 */
	private static boolean adsStopped = true;
	private static boolean storageCheckDone = false;
	/**
	 * True while an upgrade check answer is outstanding; init() and CHECK_UPGRADE wait on it
	 * instead of sending another request.
	 */
	private static boolean waitingOnCheckUpgrade = false;
	/**
	 * Set each time the market-uninstalled message arrives and cleared when that prompt returns,
	 * so DONE can queue it again if it was not seen.
	 */
	private static boolean requeueMarketUninstalledDialog = false;
	/**
	 * Wall-clock time before which the no-space prompt stays hidden; the initial zero lets the
	 * first check pass.
	 */
	private static long nextNoSpaceWarningTime;
	/**
	 * Lets sdMovePrompt be reset to true only once per process.
	 */
	private static boolean setSdMovePrompt = true;

	/**
	 * Listener plus the two delays the idle timer uses: idleDelay without user action before
	 * onIdleTimeout, then promptDelay more before onInactiveTimeout.
	 */
	public static class IdleConfig {
		public IdleListener listener;
		public long idleDelay;
		public long promptDelay;

		public IdleConfig(IdleListener listener, long idleDelay, long promptDelay) {
			this.listener = listener;
			this.idleDelay = idleDelay;
			this.promptDelay = promptDelay;
		}
	}

	/**
	 * May be null, in which case every idle feature is skipped.
	 */
	private static final IdleConfig idleConfig = RendaDorApp.getConfig().getIdleConfig();
	private static IdleHandler idleHandler;
	/**
	 * Uptime of the last recorded user action; IdleHandler measures idleDelay from it.
	 */
	private static long lastAction;
	private static boolean idleTimeoutEnabled;
	/**
	 * Idle progress; the *_PENDING values mean the timeout fired while no activity was visible,
	 * and onStart replays it.
	 */
	private static IdleState idleState = IdleState.ACTIVE;

	/**
	 * Callbacks for the idle timer; curAct is curHelper's activity and foreground says whether any
	 * helper was STARTED when it fired.
	 */
	public interface IdleListener {
		void onIdleTimeout(Activity curAct, boolean foreground);
		void onInactiveTimeout(Activity curAct, boolean foreground);
		void onIdleReset();
	}

	public enum IdleState {
		ACTIVE,
		IDLE_PENDING,
		IDLE,
		INACTIVE_PENDING,
		INACTIVE;
	}

	/**
	 * Two hours in milliseconds between no-space prompts.
	 */
	private static final long NO_SPACE_WARNING_INTERVAL = 2 * 60 * 60 * 1000;
	/**
	 * Request codes for prompt activities; onActivityResult and currentChildActivity compare
	 * against them.
	 */
	private static final int WELCOME_DIALOG = 100;
	private static final int UPDATE_DIALOG = 101;
	public static final int SET_FACEBOOK = 102;
	private static final int LICENSE_PROMPT = 103;
	private static final int MARKET_LICENSE_PROMPT = 104;
	public static final int FACEBOOK_DISCONNECT = 109;
	private static final int OK_PROMPT = 105;
	private static final int DEMO_PROMPT = 106;
	private static final int MARKET_UNINSTALLED_PROMPT = 107;
	private static final int SD_MOVE_PROMPT = 108;
	private static final int NO_SPACE_PROMPT = 110;
	private static final int BAD_PREFS_PROMPT = 111;
	private static final int PLAYLISTS_PROMPT = 112;
	/**
	 * Playlist-restore prompts stop for the rest of the week of year once this many were shown in
	 * it.
	 */
	private static final int PLAYLIST_PROMPTS_PER_WEEK = 2;

	private static final Class<? extends Activity> homeClass = RendaDorApp.getConfig().getHomeClass();
	private static final boolean isAmazonDevice = AndroidUtil.isAmazonDevice();
	/**
	 * Message codes for activityHandler; IdleHandler reuses this space for MSG_IDLE_CHECK and
	 * MSG_IDLE_INACTIVE.
	 */
	private static final int MSG_STOP_AD_MGR = 1;
	private static final int MSG_SHOW_ADS = 2;
	private static final int MSG_HIDE_ADS = 3;
	// display ad but keep it hidden until we know it's ready
	private static final int MSG_SET_VISIBLE = 4;
	private static final int MSG_DIALOG_UPDATE = 5;
	private static final int MSG_CHECK_BACKGROUND = 6;
	private static final int MSG_CURRENT_START_PHASE = 7;
	private static final int MSG_NEXT_START_PHASE = 8;
	private static final int MSG_CHECK_UPGRADE_PROMPT = 9;
	private static final int MSG_RECHECK_UPGRADE_PROMPT = 10;
	private static final int MSG_SHOW_DIALOG = 11;
	private static final int MSG_SHOW_MARKET_UNINSTALLED = 12;
	private static final int MSG_INIT = 13;
	private static final int MSG_IDLE_CHECK = 14;
	private static final int MSG_IDLE_INACTIVE = 15;
	/**
	 * Delay before checkBackground runs after the last activity stops.
	 */
	private static final int CHECK_BACKGROUND_DELAY = 2000;
	private static final int AD_DISPLAY_DELAY = 1000;
	/**
	 * Grace period after the last stop before the ad manager is stopped; a new onStart cancels it.
	 */
	private final static int AD_MGR_STOP_DELAY = 15 * 1000;
	/**
	 * Result of the one-time background check, cached for the life of the process.
	 */
	private static final int BACKGROUND_UNCHECKED = 0;
	private static final int BACKGROUND_OK = 1;
	private static final int BACKGROUND_HAS_BUG = 2;
	private static int backgroundStatus = BACKGROUND_UNCHECKED;
	/**
	 * In-memory copy of the reenableEq pref, set when checkBackground turned the equalizer off.
	 */
	private static boolean reEnableEq;
	/**
	 * Wall-clock time of the first activity's onCreate; shouldShowSplash compares against it.
	 */
	private static long startTime;
	/**
	 * True when the stored UI version differs from the current version code, until setVersion
	 * runs.
	 */
	private static boolean updated;
	/**
	 * Uptime when the current ad display window began; showAds measures the show/hide cycle from
	 * it.
	 */
	private static long lastAdShow;
	/**
	 * Created lazily by getAdManager; null also means there is no ad manager to stop.
	 */
	private static AdManager adMgr;
	private TextView nowPlayingTitle;
	private TextView nowPlayingArtist;
	private ImageView nowPlayingAlbum;
	private ImageView nowPlayingPlayPause;
	private View nowPlayingPlayProgress;
	private View nowPlayingProgress;
	private View nowPlayingNext;
	private View nowPlayingPrev;
	private View nowPlaying;
	/**
	 * Width from the album art area's layout params, used to scale fetched artwork.
	 */
	private int nowPlayingAlbumArtSize;
	/**
	 * Set once svcListener has been registered, so onStop only removes a listener that was added.
	 */
	private boolean listenerAdded;
	/**
	 * Whether this activity's settings allow the now-playing bar; media events are dropped while
	 * false unless forced.
	 */
	private boolean showNowPlaying;
	private static RendaDorApp app = RendaDorApp.getInstance();

	static {
		// Runs after the app field above is set, because static initializers run in text order.
		app.setHelperLoaded();
	}

	/**
	 * Preferences read once at class load; the static setters below change them for later onStart
	 * calls.
	 */
	private static boolean showNowPlayingMusic = RendaDorApp.getConfig().alwaysShowNowPlaying() || AndroidUtil.getBooleanPref(null, "show_now_playing_music", true);
	private static boolean showNowPlayingSocial = AndroidUtil.getBooleanPref(null, "show_now_playing_social", false);
	private static boolean showNowPlayingPortOnly = AndroidUtil.getBooleanPref(null, "show_now_playing_port_only", false);
	/**
	 * Every helper between onCreate and onDestroy, in creation order; all access synchronizes on
	 * the list.
	 */
	private static ArrayList<RendaDorActivityHelper> helpers = new ArrayList<RendaDorActivityHelper>();
	private ViewGroup adView;
	/**
	 * Ad container of the last started activity, whose visibility the next activity copies.
	 */
	private static View lastAdView;
	private ViewGroup adParent;
	/**
	 * Main-looper handler created in the static block below; every message it handles acts on
	 * curHelper.
	 */
	private static Handler activityHandler;
	private boolean isSocialActivity;
	/**
	 * Playback service from the last onServiceConnected, used by the music listener and on
	 * disconnect.
	 */
	private IRendadorPlaybackService svc;
	/**
	 * Set while the storage dialog is pending; it survives onStop so a later init can show the
	 * dialog again.
	 */
	private static DialogState showingDialog = DialogState.NONE;
	/**
	 * Helper of the most recently started activity; null until the first onStart.
	 */
	private static RendaDorActivityHelper curHelper;
	private PromptDialog storageDialog;

	public RendaDorActivityHelper(Activity activity) {
		this.activity = activity;
		this.cls = "RendaDorActivityHelper::" + activity.getClass().getSimpleName();
	}

	/**
	 * Registers the helper, picks up the upgrade flag from the launch intent and, until init()
	 * first runs, records the start time, the updated flag and the persistent start count.
	 */
	public void onCreate(Bundle b, boolean withActionbar) {
		if (withActionbar) {
			initActionBar();
		}

		state = State.CREATED;
		synchronized (helpers) {
			helpers.add(this);
		}
		// The extra is removed and the intent written back so a recreated activity does not report
		// the upgrade again.
		if (showDialogs && !detectedUpgradeIntent) {
			Intent intent = activity.getIntent();
			if (intent != null && intent.hasExtra("fromUpgrade")) {
				detectedUpgradeIntent = intent.getBooleanExtra("fromUpgrade", false);
				intent.removeExtra("fromUpgrade");
				activity.setIntent(intent);
			}
		}
		// Each pass bumps the persisted startCount by one, e.g. a stored 4 becomes 5, and runs
		// until init() clears firstActivity.
		if (firstActivity) {
			startTime = System.currentTimeMillis();
			updated = isUpdated();
			appStartCounter = AndroidUtil.getIntPref(null, "startCount", 0);
			++appStartCounter;
			AndroidUtil.setIntPref(null, "startCount", appStartCounter);
		}
	}


	/**
	 * Sets the logo and enables the home button on whichever ActionBarSherlock activity type hosts
	 * the helper; other activity types are left alone.
	 */
	public void initActionBar() {
		ActionBar actionBar = null;

		if (activity instanceof SherlockFragmentActivity) {
			actionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		} else if (activity instanceof SherlockActivity) {
			actionBar = ((SherlockActivity) activity).getSupportActionBar();
		} else if (activity instanceof SherlockPreferenceActivity) {
			actionBar = ((SherlockPreferenceActivity) activity).getSupportActionBar();
		}

		if (actionBar != null) {
			actionBar.setIcon(com.rendador.basic.RendaDorR.drawable.logo_header);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Posted as MSG_INIT after each onStart; it does nothing while dialogs are off, an upgrade
	 * check is pending or a prompt result is awaited.
	 */
	private void init() {
		if (showDialogs
				&& !waitingOnCheckUpgrade
				&& currentChildActivity == 0) {
			// First run: hooks the license message handler, checks for an expired build and
			// processes the current phase, which starts as SHOW_WELCOME.
			if (firstActivity) {
				License.setMessageHandler(activityHandler, MSG_SHOW_MARKET_UNINSTALLED);
				checkExpired();
				activityHandler.sendMessage(Message.obtain(activityHandler, MSG_CURRENT_START_PHASE));
				firstActivity = false;
			} else if (initPhase != StartPhase.DONE) {
				if (initPhase.getDialogState() != DialogState.NONE && showingDialog == initPhase.getDialogState()) {
					activityHandler.sendMessage(Message.obtain(activityHandler, MSG_SHOW_DIALOG));
				} else {
					activityHandler.sendMessage(Message.obtain(activityHandler, MSG_CURRENT_START_PHASE));
				}
			} else if (activity instanceof MediaListActivity && !storageCheckDone) {
				initPhase = StartPhase.CHECK_STORAGE;
				activityHandler.sendMessage(Message.obtain(activityHandler, MSG_CURRENT_START_PHASE));
			} else {
				activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			}
		}
	}

	/**
	 * Compares the stored lastUIVersion with the current version code; a missing pref reads as -1,
	 * so a fresh install counts as updated.
	 */
	private boolean isUpdated() {
		prevVers = AndroidUtil.getIntPref(null, "lastUIVersion", -1);
		int curVers = AndroidUtil.getVersionCode();
		return prevVers != curVers;
	}

	/**
	 * Starts one background upgrade recheck whose answer arrives as MSG_RECHECK_UPGRADE_PROMPT;
	 * clearing the flag first keeps it to one per detection.
	 */
	private static void restartCheckUpgrade() {
		if (detectedUpgradeIntent) {
			detectedUpgradeIntent = false;
			License.startBackgroundCheckUpgrade(activityHandler, MSG_RECHECK_UPGRADE_PROMPT);
			waitingOnCheckUpgrade = true;
		}
	}

	protected boolean shouldRecheckUpgrade() {
		return detectedUpgradeIntent;
	}

	public void onStart() {
		state = State.STARTED;
		// From here on every activityHandler message acts on this helper.
		curHelper = this;
		app.activityStart();
		Activity activity = this.activity;
		Analytics.startSession(activity);
		if (firstStart && (AndroidUtil.isUpdated() || AndroidUtil.isInstalled())) {
			AndroidUtil.logDeviceInfo();
		}

		// Cancel work queued by the previous activity's onStop or phase flow; a pending phase
		// advance is applied here rather than dropped, and MSG_INIT below re-runs the phase.
		if (!firstActivity) {
			if (adMgr != null) {
				activityHandler.removeMessages(MSG_STOP_AD_MGR);
			}

			activityHandler.removeMessages(MSG_CHECK_BACKGROUND);
			activityHandler.removeMessages(MSG_DIALOG_UPDATE);
			if (activityHandler.hasMessages(MSG_NEXT_START_PHASE)) {
				activityHandler.removeMessages(MSG_NEXT_START_PHASE);
				initPhase = initPhase.getNextPhase();
			}

			activityHandler.removeMessages(MSG_CURRENT_START_PHASE);
		}

		++activityStarts;
		++activityCount;
		// On flagged devices, the device's own upgrade check runs when the started count goes from
		// zero to one.
		if (activityCount == 1 && isAmazonDevice) {
			new KindleUpgrade(activity).checkUpgrade();
		}

		// Turns the equalizer back on once an activity is in front again after checkBackground
		// switched it off; the pref covers a process restart in between.
		if (activityCount == 1 && backgroundStatus == BACKGROUND_HAS_BUG
				&& (reEnableEq || AndroidUtil.getBooleanPref(null, "reenableEq", false))) {
			AndroidUtil.setBooleanPref(null, "enable_eq", true);
			AndroidUtil.setBooleanPref(null, "reenableEq", false);
			reEnableEq = false;
		}

		initNowplayingView();
		if (nowPlaying != null) {
			// The bar is allowed in portrait or when not limited to portrait, and then only for
			// the home activity or when the social or music preference for this activity kind is
			// on; e.g. landscape with port-only set disallows it everywhere.
			boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			boolean showNowPlaying = (isPortrait || !showNowPlayingPortOnly)
				&& ((homeClass.isInstance(activity)) || (isSocialActivity ? showNowPlayingSocial : showNowPlayingMusic));
			this.showNowPlaying = showNowPlaying;
			// Even when allowed, the bar stays hidden until the queue is valid; later media events
			// can show it.
			boolean visible = (showNowPlaying && MusicUtils.isValidQueue());
			if (visible) {
				nowPlaying.setVisibility(View.VISIBLE);
			} else {
				nowPlaying.setVisibility(View.GONE);
			}

			MusicUtils.addListener(svcListener);
			listenerAdded = true;
		}

		adView = (ViewGroup)activity.findViewById(com.rendador.basic.R.id.adView);
		if (adView != null) {
			adParent = (ViewGroup)activity.findViewById(com.rendador.basic.R.id.adParent);
			ImageView x = (ImageView)activity.findViewById(com.rendador.basic.R.id.dismiss);
			if (x != null) {
				x.setOnClickListener(dismissListener);
				x.setAlpha(0x80);
			}

			// Carries the previous activity's banner visibility over, so switching activities
			// keeps the current show/hide state.
			if (lastAdView != null) {
				adView.setVisibility(lastAdView.getVisibility());
			}

			lastAdView = adView;
			// Ads are off for this activity but a banner was inherited as visible: hide it and
			// stop the manager.
			if (bannerAdsEnabled()) {
				showAds(true);
			} else if (adView.getVisibility() == View.VISIBLE) {
				hideAds(true);
			}
		}

		// Replay a timeout that fired while nothing was visible; otherwise count the start as user
		// activity.
		if (idleConfig != null && idleTimeoutEnabled) {
			if (idleState == IdleState.IDLE_PENDING) {
				idleTimeout();
			} else if (idleState == IdleState.INACTIVE_PENDING) {
				inactivityTimeout();
			} else {
				updateIdleTimeout();
			}
		}

		// Posted rather than called, so init() runs after this lifecycle callback returns and acts
		// on curHelper.
		activityHandler.sendEmptyMessage(MSG_INIT);
	}

	/**
	 * Ads require the device flag to be off and License.isLicensed(256) to answer
	 * LICENSE_POSITIVE.
	 */
	public static boolean adsEnabled() {
		return !isAmazonDevice
			&& License.isLicensed(256) == License.LICENSE_POSITIVE;
	}

	/**
	 * An AdActivity can also opt out, and a zero ad display time disables banners.
	 */
	private boolean bannerAdsEnabled() {
		return adsEnabled() && (!(activity instanceof AdActivity)
				|| ((AdActivity)activity).bannerAdsEnabled())
			&& AndroidUtil.getAdDisplayTime() != 0;
	}

	/**
	 * Splash only with ads on, and either a repeat start that is not the first after an update or
	 * more than 15 minutes since the first onCreate.
	 */
	public static boolean shouldShowSplash() {
		return adsEnabled()
			&& ((appStartCounter > 1 && !updated)
				|| System.currentTimeMillis() - startTime > 15*60*1000);
	}

	/**
	 * Hands the content root to RendaDorTheme.checkIncludes; a root that is not a ViewGroup is
	 * only logged.
	 */
	public void onContentChanged() {
		View root = activity.findViewById(android.R.id.content);
		if (root instanceof ViewGroup) {
			RendaDorTheme.checkIncludes((ViewGroup)root);
		} else {
			log.error(getClass(), "content view isn't a ViewGroup: " + root);
		}
	}

	/**
	 * Called by IdleHandler after idleDelay without action, or by onStart for a pending one.
	 * Without a visible activity the state becomes IDLE_PENDING so onStart fires it again; either
	 * way the inactive step is scheduled promptDelay later.
	 */
	private static void idleTimeout() {
		if (idleTimeoutEnabled) {
			boolean foreground = haveVisibleActivity();
			idleState = foreground ? IdleState.IDLE : IdleState.IDLE_PENDING;
			// Needs curHelper to be set, so the timer assumes some activity has started at least
			// once.
			idleConfig.listener.onIdleTimeout(curHelper.activity, foreground);
			idleHandler.sendEmptyMessageDelayed(MSG_IDLE_INACTIVE, idleConfig.promptDelay);
		}
	}

	/**
	 * Final stage: nothing more is scheduled, and onStart replays the INACTIVE_PENDING form.
	 */
	private static void inactivityTimeout() {
		if (idleTimeoutEnabled) {
			boolean foreground = haveVisibleActivity();
			idleState = foreground ? IdleState.INACTIVE : IdleState.INACTIVE_PENDING;
			idleConfig.listener.onInactiveTimeout(curHelper.activity, foreground);
		}
	}

	/**
	 * Enabling creates the main-looper IdleHandler once; disabling drops its queued checks but
	 * keeps idleState. Enabling does not start the timer; startIdleTimeout does.
	 */
	public static void enableIdleTimeout(boolean enable) {
		if (idleTimeoutEnabled != enable) {
			idleTimeoutEnabled = enable;
			if (enable) {
				if (idleHandler == null) {
					idleHandler = new IdleHandler(Looper.getMainLooper());
				}
			} else if (idleHandler != null) {
				idleHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * Arms a fresh idle cycle: back to ACTIVE, queued checks cleared, first check scheduled
	 * idleDelay from now, and the listener told.
	 */
	public static void startIdleTimeout() {
		if (idleConfig != null && idleTimeoutEnabled) {
			idleState = IdleState.ACTIVE;
			lastAction = SystemClock.uptimeMillis();
			idleHandler.removeCallbacksAndMessages(null);
			idleHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, idleConfig.idleDelay);
			idleConfig.listener.onIdleReset();
		}
	}

	/**
	 * Marks user activity without rescheduling; a queued MSG_IDLE_CHECK sees the new lastAction
	 * and waits again.
	 */
	public static void resetIdleTimeout() {
		idleState = IdleState.ACTIVE;
		lastAction = SystemClock.uptimeMillis();
	}

	/**
	 * Moves lastAction forward but leaves idleState as it is.
	 */
	public static void updateIdleTimeout() {
		lastAction = SystemClock.uptimeMillis();
	}

	/**
	 * True only while the timer is enabled and in an inactive state, pending or not.
	 */
	public static boolean isIdleInactive() {
		return idleTimeoutEnabled
			&& (idleState == IdleState.INACTIVE || idleState == IdleState.INACTIVE_PENDING);
	}

	public boolean hasIdleTimeout() {
		return idleConfig != null;
	}

	/**
	 * Starts or schedules the ad manager by a show/hide cycle: ads run for |adDisplayTime| after
	 * lastAdShow and then stay off for adHideTime.
	 */
	private void showAds(boolean force) {
		if (adView != null) {
			// Without focus and not forced, try again after one display time unless a show is
			// already queued.
			if (force || activity.hasWindowFocus()) {
				adsStopped = false;
				// On the very first activity the banner is held back; hideAds(false) queues a show
				// 5 seconds later.
				if (firstActivity) {
					hideAds(false);
				} else if (adsEnabled()) {
					long toShow = Math.abs(AndroidUtil.getAdDisplayTime());
					long toHide = toShow + AndroidUtil.getAdHideTime();
					long curTime = SystemClock.uptimeMillis();
					long delta = curTime - lastAdShow;
					// Example: display 30000, hide 60000 and 45000 ms since lastAdShow give toHide
					// 90000, so the next show is queued 45000 ms out; at 100000 ms delta turns
					// negative and a new cycle starts now; at 20000 ms the manager starts inside
					// the current window.
					if (delta < toShow) {
						getAdManager().start(activity, adParent, this);
					} else {
						delta = toHide - delta;
						if (delta < 0) {
							lastAdShow = curTime;
							getAdManager().start(activity, adParent, this);
						} else {
							activityHandler.removeMessages(MSG_SHOW_ADS);
							Message msg = Message.obtain(activityHandler, MSG_SHOW_ADS);
							activityHandler.sendMessageDelayed(msg, delta);
						}
					}
				}
			} else {
				if (!activityHandler.hasMessages(MSG_SHOW_ADS)) {
					Message msg = Message.obtain(activityHandler, MSG_SHOW_ADS);
					activityHandler.sendMessageDelayed(msg, Math.abs(AndroidUtil.getAdDisplayTime()));
				}
			}
		}
	}

	/**
	 * Called back by the ad manager; the banner becomes visible AD_DISPLAY_DELAY later.
	 */
	public void adReady(RendaDorAdInterface.AdapterType adType) {
		activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_SET_VISIBLE), AD_DISPLAY_DELAY);
		long adDisplayTime = AndroidUtil.getAdDisplayTime();
		// A positive display time queues the hide after that time plus the reveal delay, e.g.
		// 30000 gives a hide at 31000 ms; a negative one never hides but queues a fresh show after
		// its magnitude; zero only reveals.
		if (adDisplayTime > 0) {
			if (!activityHandler.hasMessages(MSG_HIDE_ADS)) {
				Message msg = Message.obtain(activityHandler, MSG_HIDE_ADS);
				activityHandler.sendMessageDelayed(msg,
						adDisplayTime + AD_DISPLAY_DELAY);
			}
		} else if (adDisplayTime < 0) {
			activityHandler.removeMessages(MSG_HIDE_ADS);
			activityHandler.removeMessages(MSG_SHOW_ADS);
			Message msg = Message.obtain(activityHandler, MSG_SHOW_ADS);
			activityHandler.sendMessageDelayed(msg, -adDisplayTime);
		}
	}

	private void setAdVisible() {
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With false the manager keeps running and the next show is queued after adHideTime, or 5
	 * seconds on the first activity; with true the manager stops and queued ad messages are
	 * cleared.
	 */
	private void hideAds(boolean stopAdManager) {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}

		if (stopAdManager) {
			stopAdManager();
		} else if (adView != null && !activityHandler.hasMessages(MSG_SHOW_ADS)) {
			Message msg = Message.obtain(activityHandler, MSG_SHOW_ADS);
			activityHandler.sendMessageDelayed(msg, firstActivity ?
					5000 : AndroidUtil.getAdHideTime());
		}
	}

	/**
	 * Shared by all activities; setting adsStopped makes the handler ignore any ad message already
	 * in flight.
	 */
	private static void stopAdManager() {
		adsStopped = true;
		getAdManager().stop();
		activityHandler.removeMessages(MSG_SHOW_ADS);
		activityHandler.removeMessages(MSG_HIDE_ADS);
	}

	public void onStop() {
		// Any value other than STARTED takes the helper out of getTopActivity's search.
		state = State.RESUMED;
		// Dismissing does not clear showingDialog, so the next init can show the storage dialog
		// again.
		if (storageDialog != null) {
			storageDialog.dismiss();
			storageDialog = null;
		}

		if (listenerAdded) {
			MusicUtils.removeListener(svcListener);
		}

		Analytics.endSession(activity);
		app.activityStop();
		firstStart = false;
		--activityCount;
		// Last activity stopped: schedule the background-playback check and, if ads ran, a delayed
		// ad manager stop that a new onStart cancels.
		if (activityCount == 0) {
			activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_CHECK_BACKGROUND, activity), CHECK_BACKGROUND_DELAY);
			if (adMgr != null) {
				activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_STOP_AD_MGR), AD_MGR_STOP_DELAY);
			}
		}
	}

	/**
	 * True when at least one helper is STARTED.
	 */
	private static boolean haveVisibleActivity() {
		return getTopActivity() != null;
	}

	/**
	 * Removes the helper from the registry; a failed removal, e.g. after finishActivities cleared
	 * it, is only logged.
	 */
	public void onDestroy() {
		state = State.DESTROYED;
		synchronized (helpers) {
			boolean success = helpers.remove(this);
			if (!success && Logger.shouldSelectivelyLog()) {
				log.error(getClass(), "onDestroy: failed to remove: " + this);
			}
		}
	}

	/**
	 * Runs CHECK_BACKGROUND_DELAY after the last onStop, only while music plays and the status is
	 * not already OK. The first run asks DeviceInfo.isBackground() and caches the answer for the
	 * process.
	 */
	private static void checkBackground() {
		if (activityCount == 0
				&& backgroundStatus != BACKGROUND_OK
				&& MusicUtils.isPlaying(false)) {
			if (backgroundStatus == BACKGROUND_UNCHECKED) {
				backgroundStatus = DeviceInfo.isBackground() ? BACKGROUND_HAS_BUG : BACKGROUND_OK;
			}

			// With the background issue, an equalizer not set to always-on is switched off and
			// flagged for onStart to re-enable, and the explanatory prompt is launched at most
			// once via the backgroundPrompt pref.
			if (backgroundStatus == BACKGROUND_HAS_BUG) {
				if (MediaPlaybackService.isEqEnabled()
					&& !AndroidUtil.getBooleanPref(null, "enable_eq_always", false)) {
					AndroidUtil.setBooleanPref(null, "enable_eq", false);
					AndroidUtil.setBooleanPref(null, "reenableEq", true);
					reEnableEq = true;
					if (AndroidUtil.getBooleanPref(null, "backgroundPrompt", true)) {
						AndroidUtil.setBooleanPref(null, "backgroundPrompt", false);
						Intent intent = new Intent(app, BackgroundPrompt.class);
						// Started from the application context with no activity in front, so a new
						// task is needed.
						intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						app.startActivity(intent);
					}
				} else {
					AndroidUtil.setBooleanPref(null, "reenableEq", false);
					reEnableEq = false;
				}
			}
		}
	}

	/**
	 * Resets firstActivity so the next init repeats the first-run path.
	 */
	public static void onServiceShutdown() {
		firstActivity = true;
	}

	/**
	 * Maps the upgrade check's action to a prompt. Prompts started as child activities set
	 * currentChildActivity so onActivityResult advances the chain; NONE and unknown actions
	 * advance at once.
	 */
	private void checkUpgradePrompt(License.UpgradeAction action) {
		// A negative license answer means banners must not run, so they are hidden and the manager
		// stopped.
		if (adView != null
			&& License.isLicensed(256) == License.LICENSE_NEGATIVE) {
			hideAds(true);
		}

		switch (action) {
		case NONE:
			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			break;
		case LICENSE_PROMPT:
			notifyUpgradeInBackground();
			LicensePrompt.show(activity, LICENSE_PROMPT, true);
			currentChildActivity = LICENSE_PROMPT;
			break;
		case INVALID_PROMPT:
		{
			String msg = String.format(activity.getString(com.rendador.basic.R.string.license_invalid_message),
				activity.getString(com.rendador.basic.R.string.license_menu_setting));
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_invalid_title,
				msg, true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			AndroidUtil.setBooleanPref(null, "notifyInvalidLicense", false);
			break;
		}
		case UNCONFIRMED_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_unconfirmed_title,
				activity.getString(com.rendador.basic.R.string.license_unconfirmed_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			AndroidUtil.setBooleanPref(null, "notifyUnconfirmedLicense", false);
			break;
		case EXPIRED_PROMPT:
		{
			String msg = String.format(activity.getString(com.rendador.basic.R.string.license_expired_message),
				activity.getString(com.rendador.basic.R.string.license_menu_setting));
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_expired_title,
					msg, true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			break;
		}
		case REMINDER_PROMPT:
		{
			// hours uses integer division, e.g. 5400000 ms left gives 1 and the singular string,
			// 7200000 gives 2 and the plural.
			long timeRemaining = License.timeRemaining("licenseGraceStart",
				259200000L);
			long hours = timeRemaining / (60 * 60 * 1000);
			String msg = String.format(activity.getString(com.rendador.basic.R.string.license_reminder_message),
				hours,
				activity.getString(hours == 1 ? com.rendador.basic.R.string.hour : com.rendador.basic.R.string.hours),
				activity.getString(com.rendador.basic.R.string.license_menu_setting));
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_reminder_title, msg,
				true, android.R.drawable.ic_dialog_info);
			currentChildActivity = OK_PROMPT;
			break;
		}
		case UPGRADE_PROMPT:
		{
			// This dialog is not a child activity, so its button click itself advances the chain.
			OnClickListener upgradePromptOnClickListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
				}
			};

			Update.createFeatureDialog(activity, com.rendador.basic.R.string.feature_general, upgradePromptOnClickListener).show();
			break;
		}
		case MARKET_LOOKUP_PROMPT:
			notifyUpgradeInBackground();
			MarketLicensePrompt.show(activity, MARKET_LICENSE_PROMPT);
			currentChildActivity = MARKET_LICENSE_PROMPT;
			break;
		case MARKET_INVALID_PROMPT:
		{
			notifyUpgradeInBackground();
			String msg = String.format(activity.getString(com.rendador.basic.R.string.license_market_invalid_message),
				activity.getString(com.rendador.basic.R.string.license_menu_setting));
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_market_invalid_title,
				msg, true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			AndroidUtil.setBooleanPref(null, "notifyInvalidLicense", false);
			break;
		}
		case MARKET_UNCONFIRMED_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_market_unconfirmed_title,
				activity.getString(com.rendador.basic.R.string.license_market_unconfirmed_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			AndroidUtil.setBooleanPref(null, "notifyUnconfirmedLicense", false);
			break;
		case MARKET_ERROR_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_market_error_title,
				activity.getString(com.rendador.basic.R.string.license_market_error_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			AndroidUtil.setBooleanPref(null, "notifyMarketError", false);
			break;
		case MARKET_SIGN_IN_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_market_sign_in_title,
				activity.getString(com.rendador.basic.R.string.license_market_sign_in_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			break;
		case MARKET_UNINSTALLED_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_market_uninstalled_title,
				activity.getString(com.rendador.basic.R.string.license_market_uninstalled_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			break;
		case BAD_PACKAGE_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_bad_package_title,
				activity.getString(com.rendador.basic.R.string.license_bad_package_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			break;
		case BAD_STATE_PROMPT:
			OKPrompt.show(activity, OK_PROMPT, com.rendador.basic.R.string.license_bad_state_title,
				activity.getString(com.rendador.basic.R.string.license_bad_state_message),
				true, android.R.drawable.ic_dialog_alert);
			currentChildActivity = OK_PROMPT;
			break;
		default:
			log.error(cls + ".checkUpgradePrompt: unhandled action = " + action);
			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
		}
	}

	/**
	 * Only on devices with internal storage. The first prompt confirms the current default
	 * (internal: OK only; external: Keep or Change); later, if internal is in use and a card is
	 * mounted, a one-time change prompt offers the switch. Each shown dialog returns early and the
	 * chain waits for its listener.
	 */
	private void checkStoragePrompt() {
		final boolean hasInternal = SdCardHandler.hasInternal();
		if (hasInternal) {
			boolean isInternal = SdCardHandler.isInternal();
			if (AndroidUtil.getBooleanPref(null, "storageDefaultPrompt", true)) {
				storageDialog = new PromptDialog(activity);
				int dlgTitle;
				int dlgMsg;
				if (isInternal) {
					dlgTitle = com.rendador.basic.R.string.storage_default_internal_title;
					dlgMsg = com.rendador.basic.R.string.storage_default_internal_message;
					OnClickListener onClickListener = getStorageListener(false,
						"storageDefaultPrompt");
					storageDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(com.rendador.basic.R.string.ok),
						onClickListener);
				} else {
					dlgTitle = com.rendador.basic.R.string.storage_default_external_title;
					dlgMsg = com.rendador.basic.R.string.storage_default_external_message;
					OnClickListener onClickListener = getStorageListener(true,
							"storageDefaultPrompt");
					storageDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(com.rendador.basic.R.string.keep),
						onClickListener);
					storageDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(com.rendador.basic.R.string.change),
						onClickListener);
				}

				storageDialog.setTitle(dlgTitle);
				storageDialog.setMessage(activity.getString(dlgMsg));
				storageDialog.setOnCancelListener(getCancelListener());
				showingDialog = DialogState.STORAGE_DIALOG;
				storageDialog.show();
				return;
			} else if (isInternal && SdCardHandler.isMounted(false)
					&& AndroidUtil.getBooleanPref(null, "storageChangePrompt",
					true)) {
				storageDialog = new PromptDialog(activity);
				storageDialog.setTitle(com.rendador.basic.R.string.storage_change_title);
				storageDialog.setMessage(activity.getString(com.rendador.basic.R.string.storage_change_message));
				OnClickListener onClickListener = getStorageListener(true, "storageChangePrompt");
				storageDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(com.rendador.basic.R.string.keep),
					onClickListener);
				storageDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(com.rendador.basic.R.string.change),
					onClickListener);
				storageDialog.setOnCancelListener(getCancelListener());
				showingDialog = DialogState.STORAGE_DIALOG;
				storageDialog.show();
				return;
			}
		}

		// No prompt needed: mark the check done so init stops rewinding to CHECK_STORAGE.
		storageCheckDone = true;
		activityHandler.sendMessage(Message.obtain(activityHandler,
			MSG_NEXT_START_PHASE));
	}

	/**
	 * A positive click on a change dialog flips internal_storage; any click clears keyToReset so
	 * that prompt is not shown again, then the chain advances.
	 */
	private DialogInterface.OnClickListener getStorageListener(final boolean isChange,
			final String keyToReset) {
		return new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isChange && which == Dialog.BUTTON_POSITIVE) {
					AndroidUtil.setBooleanPref(null, "internal_storage",
						!AndroidUtil.getBooleanPref(null, "internal_storage", false));
				}

				AndroidUtil.setBooleanPref(null, keyToReset, false);
				storageDialog = null;
				showingDialog = DialogState.NONE;
				storageCheckDone = true;
				activityHandler.sendMessage(Message.obtain(activityHandler,
						MSG_NEXT_START_PHASE));
			}
		};
	}

	/**
	 * Returns true when the request code is one of the prompts handled here. Any result, known or
	 * not, advances the startup chain while it is unfinished.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the awaited prompt clears the wait; a result for another code leaves it.
		if (currentChildActivity == requestCode) {
			currentChildActivity = 0;
		}

		boolean didIt = true;
		switch (requestCode) {
		case WELCOME_DIALOG:
			AndroidUtil.setBooleanPref(null, "showWelcome", false);
			break;
		case SET_FACEBOOK:
			AndroidUtil.setBooleanPref(null, "facebookPrompt", false);
			break;
		case LICENSE_PROMPT:
			if (adView != null
				&& License.isLicensed(256) == License.LICENSE_NEGATIVE) {
				hideAds(true);
			}
			break;
		case MARKET_LICENSE_PROMPT:
			if (adView != null
				&& License.isLicensed(256) == License.LICENSE_NEGATIVE) {
				hideAds(true);
			}

			// After a successful market lookup, a stored status that needs a further prompt is fed
			// back through MSG_CHECK_UPGRADE_PROMPT; NONE and the two prompts that lead here are
			// ignored.
			if (resultCode == Activity.RESULT_OK) {
				License.UpgradeAction upgradeAction = License.processStoredMarketStatus();
				if (upgradeAction != License.UpgradeAction.NONE
					&& upgradeAction != License.UpgradeAction.MARKET_LOOKUP_PROMPT
					&& upgradeAction != License.UpgradeAction.LICENSE_PROMPT) {
					Message msg = Message.obtain(activityHandler, MSG_CHECK_UPGRADE_PROMPT, upgradeAction);
					activityHandler.sendMessage(msg);
				}
			}
			break;
		case OK_PROMPT:
			break;
		case MARKET_UNINSTALLED_PROMPT:
			requeueMarketUninstalledDialog = false;
			// Restart the periodic update-dialog check once this prompt is closed.
			activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_DIALOG_UPDATE), 30000);
			break;
		case DEMO_PROMPT:
			AndroidUtil.setBooleanPref(null, "demoPrompt", false);
			break;
		case SD_MOVE_PROMPT:
			AndroidUtil.setBooleanPref(null, "sdMovePrompt", false);
			break;
		case NO_SPACE_PROMPT:
			// Snooze the no-space prompt for NO_SPACE_WARNING_INTERVAL.
			nextNoSpaceWarningTime = System.currentTimeMillis()
				+ NO_SPACE_WARNING_INTERVAL;
			break;
		case BAD_PREFS_PROMPT:
			AndroidUtil.setBooleanPref(null, "checkPrefs", false);
			break;
		default:
			didIt = false;
			break;
		}

		if (initPhase != StartPhase.DONE) {
			activityHandler.sendMessage(Message.obtain(activityHandler,
					MSG_NEXT_START_PHASE));
		}

		return didIt;
	}

	/**
	 * Stores the current version so isUpdated is false on later runs.
	 */
	private void setVersion() {
		AndroidUtil.setIntPref(null, "lastUIVersion", AndroidUtil.getVersionCode());
		updated = false;
	}

	/**
	 * Runs the step for initPhase on this helper's activity. Each case either shows a prompt and
	 * sets currentChildActivity, waiting for onActivityResult or a listener, or posts
	 * MSG_NEXT_START_PHASE at once.
	 */
	protected void processCurrentStartPhase() {
		switch (initPhase) {
		case SHOW_WELCOME:
			if (AndroidUtil.getBooleanPref(null, "showWelcome", true)) {
				// Recording the version here clears updated, so a fresh install skips
				// SHOW_UPDATE_NOTES.
				setVersion();
				Wizard.show(activity, com.rendador.basic.R.string.welcome_title,
						com.rendador.basic.R.array.welcome_pages,
						WELCOME_DIALOG);
				currentChildActivity = WELCOME_DIALOG;
				break;
			}

			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			break;

		case SHOW_UPDATE_NOTES:
			if (updated) {
				setVersion();
				int msgId = -1;
				// Picks the notes for the first release after prevVers, e.g. 50 selects the 51
				// pages and 54 or 55 the 56 pages; 57 and above leave msgId at -1 and the chain
				// moves on.
				if (prevVers < 48) {
					msgId = com.rendador.basic.R.array.welcome_update_48_pages;
				} else if (prevVers < 49) {
					msgId = com.rendador.basic.R.array.welcome_update_49_pages;
				} else if (prevVers < 50) {
					msgId = com.rendador.basic.R.array.welcome_update_50_pages;
				} else if (prevVers < 51) {
					msgId = com.rendador.basic.R.array.welcome_update_51_pages;
				} else if (prevVers < 52) {
					msgId = com.rendador.basic.R.array.welcome_update_52_pages;
				} else if (prevVers < 53) {
					msgId = com.rendador.basic.R.array.welcome_update_53_pages;
				} else if (prevVers < 54) {
					msgId = com.rendador.basic.R.array.welcome_update_54_pages;
				} else if (prevVers < 56) {
					msgId = com.rendador.basic.R.array.welcome_update_56_pages;
				} else if (prevVers < 57) {
					msgId = com.rendador.basic.R.array.welcome_update_57_pages;
				}

				if (msgId != -1) {
					Wizard.show(activity, com.rendador.basic.R.string.welcome_update_title, msgId, UPDATE_DIALOG);
					currentChildActivity = UPDATE_DIALOG;
					break;
				}
			}

			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			break;

		case CHECK_PREFS:
			boolean proceed = true;
			if (AndroidUtil.getBooleanPref(null, "checkPrefs", true)) {
				// A stored showWelcome value means the prefs survived, so this check is turned off
				// for good.
				if (AndroidUtil.prefsContain(null, "showWelcome")) {
					AndroidUtil.setBooleanPref(null, "checkPrefs", false);
				} else {
					StringBuilder report = new StringBuilder();
					int diff = AndroidUtil.getPrefsState(report);
					// getPrefsState's result picks the message: 1 missing, 0 unknown, anything
					// else bad.
					int msg = diff == 1 ? com.rendador.basic.R.string.missing_prefs
						: diff == 0 ? com.rendador.basic.R.string.unknown_prefs
						: com.rendador.basic.R.string.bad_prefs;
					OKPrompt.show(activity, BAD_PREFS_PROMPT, com.rendador.basic.R.string.bad_prefs_title,
						msg, true, android.R.drawable.ic_dialog_alert);
					currentChildActivity = BAD_PREFS_PROMPT;
					proceed = false;
					log.error(cls + ".processCurrentStartPhase: bad prefs: " + report);
				}
			}

			if (proceed) {
				activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			}

			break;

		case CHECK_SD_MOVE:
			if (AndroidUtil.isInstalledOnExternalStorage()) {
				if (AndroidUtil.getBooleanPref(null, "sdMovePrompt", true)) {
					OKPrompt.show(activity, SD_MOVE_PROMPT, com.rendador.basic.R.string.sd_move_title,
							com.rendador.basic.R.string.sd_move_message,
							true, android.R.drawable.ic_dialog_alert);
					currentChildActivity = SD_MOVE_PROMPT;
				} else {
					activityHandler.sendMessage(Message.obtain(
							activityHandler, MSG_NEXT_START_PHASE));
				}
			} else {
				// Not on external storage: re-arm sdMovePrompt so a later move to external storage
				// prompts again.
				if (setSdMovePrompt) {
					AndroidUtil.setBooleanPref(null, "sdMovePrompt", true);
					// so we don't set sdMovePrompt more than once in this RendaDor run
					setSdMovePrompt = false;
				}

				// Always true in this branch, so the phase advances. On external storage, the
				// advance comes from onActivityResult once a shown prompt closes.
				if (currentChildActivity != SD_MOVE_PROMPT) {
					activityHandler.sendMessage(Message.obtain(
							activityHandler, MSG_NEXT_START_PHASE));
				}
			}
			break;

		// Off flagged devices the answer arrives as MSG_CHECK_UPGRADE_PROMPT and
		// checkUpgradePrompt continues the chain.
		case CHECK_UPGRADE:
			if (isAmazonDevice) {
				new KindleUpgrade(activity).checkStatus(false);
			} else if (!waitingOnCheckUpgrade) {
				License.getCheckUpgradeResult(activityHandler, MSG_CHECK_UPGRADE_PROMPT);
				waitingOnCheckUpgrade = true;
			}
			break;

		case SHOW_DEMOGRAPHICS:
			if (AndroidUtil.getBooleanPref(null, "demoPrompt", true)) {
				Intent intent = new Intent(activity, DemographicsPrompt.class);

				activity.startActivityForResult(intent, DEMO_PROMPT);
				currentChildActivity = DEMO_PROMPT;
				break;
			}
			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			break;

		// Only media list activities whose shouldShowStoragePrompt agrees run the storage dialogs;
		// returning leaves the chain waiting on the dialog.
		case CHECK_STORAGE:
			if (!storageCheckDone && activity instanceof MediaListActivity) {
				if (((MediaListActivity) activity).shouldShowStoragePrompt()) {
					checkStoragePrompt();
					return;
				}
			}

			activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
			break;

		// Final phase, re-run on later starts. Every tenth start from the first (1, 11, 21) may
		// offer playlist restore, then the no-space warning, then a queued market-uninstalled
		// prompt; otherwise the update-dialog check is queued in 30 seconds and the wait cleared.
		case DONE:
			if (activityStarts % 10 == 1 && checkPlaylistsPrompt()) {
				currentChildActivity = PLAYLISTS_PROMPT;
			} else if (RendaDorClient.isNoSpace()
					&& System.currentTimeMillis() > nextNoSpaceWarningTime) {
				OKPrompt.show(activity, NO_SPACE_PROMPT, com.rendador.basic.R.string.no_space_title,
						com.rendador.basic.R.string.no_space_message, true, android.R.drawable.ic_dialog_alert);
				currentChildActivity = NO_SPACE_PROMPT;
			} else if (requeueMarketUninstalledDialog) {
				requeueMarketUninstalledDialog = false;
				activityHandler.sendMessage(Message.obtain(activityHandler,
					MSG_SHOW_MARKET_UNINSTALLED));
			} else {
				activityHandler.sendMessageDelayed(Message.obtain(
					activityHandler, MSG_DIALOG_UPDATE), 30000);
				currentChildActivity = 0;
			}
			break;
		}
	}

	/**
	 * Offers playlist restore while plsDeleted is set, at most PLAYLIST_PROMPTS_PER_WEEK times per
	 * week of year. plsPrompts holds week:count, e.g. 12:1 in week 12 allows one more and becomes
	 * 12:2; a value from another week restarts at count 1.
	 */
	private boolean checkPlaylistsPrompt() {
		boolean shouldShow = AndroidUtil.getLongPref(null,
			"plsDeleted", 0L) != 0;
		if (shouldShow) {
			String value = AndroidUtil.getStringPref(null, "plsPrompts", null);
			int num = 0;
			int thisWeek = new GregorianCalendar().get(Calendar.WEEK_OF_YEAR);
			if (value != null) {
				try {
					String[] toks = value.split(":");
					if (toks.length == 2) {
						int week = Integer.parseInt(toks[0]);
						if (week == thisWeek) {
							num = Integer.parseInt(toks[1]);
							if (num >= PLAYLIST_PROMPTS_PER_WEEK) {
								shouldShow = false;
							}
						}
					}
				} catch (Exception e) {
					log.error(cls + ".checkPlaylistsPrompt:", e);
				}
			}

			if (shouldShow) {
				AndroidUtil.setStringPref(null, "plsPrompts", thisWeek + ":" + (num + 1));
				PromptDialog pd = new PromptDialog(activity);
				pd.setTitle(com.rendador.basic.R.string.restore_playlists_title);
				pd.setMessage(activity.getString(com.rendador.basic.R.string.restore_playlists_message));
				// Either button clears plsDeleted; Yes opens the chooser under PLAYLISTS_PROMPT,
				// No clears the wait.
				OnClickListener listener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AndroidUtil.removePref(null, "plsDeleted");
						if (which == Dialog.BUTTON_POSITIVE) {
							Intent intent = new Intent(activity, PlaylistRestoreChooser.class);
							activity.startActivityForResult(intent, PLAYLISTS_PROMPT);
						} else {
							currentChildActivity = 0;
						}
					}
				};

				pd.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(com.rendador.basic.R.string.no), listener);
				pd.setButton(Dialog.BUTTON_POSITIVE, activity.getString(com.rendador.basic.R.string.yes), listener);
				pd.show();
			}
		}
		return shouldShow;
	}

	/**
	 * Back or outside cancel counts as closing the dialog for the chain but leaves the prompt pref
	 * and storageCheckDone untouched, so a later media list start can ask again.
	 */
	private OnCancelListener getCancelListener() {
		return new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (showingDialog == DialogState.STORAGE_DIALOG) {
					storageDialog = null;
				}

				showingDialog = DialogState.NONE;
				activityHandler.sendMessage(Message.obtain(activityHandler,
						MSG_NEXT_START_PHASE));
			}
		};
	}

	/**
	 * Ordered startup steps. dialogState names a dialog that init can show again for that phase;
	 * minAppStarts is the app start count a phase needs before it runs.
	 */
	protected enum StartPhase {
		SHOW_WELCOME(DialogState.NONE, 1),
		SHOW_UPDATE_NOTES(DialogState.NONE, 1),
		CHECK_PREFS(DialogState.NONE, 1),
		CHECK_SD_MOVE(DialogState.NONE, 1),
		CHECK_UPGRADE(DialogState.NONE, 1),
		SHOW_DEMOGRAPHICS(DialogState.NONE, 3),
		CHECK_STORAGE(DialogState.STORAGE_DIALOG, 1),
		DONE(DialogState.NONE, 1);

		private DialogState dialogState;
		private int minAppStarts;

		private StartPhase(DialogState dialogState, int minAppStarts) {
			this.dialogState = dialogState;
			this.minAppStarts = minAppStarts;
		}

		/**
		 * Returns the first later phase whose minAppStarts is met, else DONE; e.g. on the second
		 * app start CHECK_UPGRADE skips SHOW_DEMOGRAPHICS (needs 3) and returns CHECK_STORAGE.
		 * DONE returns itself.
		 */
		protected StartPhase getNextPhase() {
			StartPhase ret = StartPhase.DONE;
			for (int i = ordinal() + 1; i <= StartPhase.DONE.ordinal(); ++i) {
				ret = StartPhase.values()[i];
				if (appStartCounter >= ret.minAppStarts) {
					break;
				}
			}

			return ret;
		}

		protected DialogState getDialogState() {
			return dialogState;
		}
	}

	/**
	 * Runs notifyUpgrade on a LowPriThread so the server call stays off the caller's thread.
	 */
	public static void notifyUpgradeInBackground() {
		new LowPriThread() {
			@Override
			public void run() {
				notifyUpgrade();
			}
		}.start();
	}

	/**
	 * Stores in sendUpgrade whether the notice still needs sending: false only when a library id
	 * exists and the server call succeeds.
	 */
	private static boolean notifyUpgrade() {
		boolean resend = true;
		if (Server.hasLibId()) {
			Server server = Server.getInstance();
			resend = true;
			if (server.notifyUpgrade()) {
				resend = false;
			}
		}

		AndroidUtil.setBooleanPref(null, "sendUpgrade", resend);
		return resend;
	}

	/**
	 * Retries a notice left pending by notifyUpgrade; returns whether it is still pending, false
	 * when none was.
	 */
	public static boolean notifyUpgradeIfNeeded() {
		boolean resend = false;
		boolean send = AndroidUtil.getBooleanPref(null, "sendUpgrade", false);
		if (send) {
			resend = notifyUpgrade();
		}

		return resend;
	}

	/**
	 * A positive Update.checkVersion result replaces this activity with ExpiredActivity on a
	 * cleared task.
	 */
	private void checkExpired() {
		int versCheck = Update.checkVersion(activity, false);
		if (versCheck > 0) {
			Intent intent = new Intent(activity, ExpiredActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	public void setShowDialogs(boolean val) {
		this.showDialogs = val;
	}

	/**
	 * Takes effect at each activity's next onStart.
	 */
	public static void setShowNowPlayingMusic(boolean val) {
		showNowPlayingMusic = val;
	}

	public static void setShowNowPlayingSocial(boolean val) {
		showNowPlayingSocial = val;
	}

	public static void setShowNowPlayingPortOnly(boolean val) {
		showNowPlayingPortOnly = val;
	}

	/**
	 * Social activities follow the social now-playing preference instead of the music one.
	 */
	public void setAsSocialActivity() {
		this.isSocialActivity = true;
	}

	/**
	 * Opens the full playback screen from the bar without a transition animation.
	 */
	private View.OnClickListener getNowPlayingListener(final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, MediaPlaybackActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}
		};
	}

	private View.OnClickListener getPlayPauseListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == nowPlayingPlayPause || v == nowPlayingPlayProgress) {
					int res = MusicUtils.toggleNowPlayingState();
					setNowPlayingPlayPause(res);
				} else if (v == nowPlayingNext) {
					MusicUtils.next();
				} else if (v == nowPlayingPrev) {
					MusicUtils.prev();
				}
			}
		};
	}

	/**
	 * res 0 means a state change is in progress, so the progress view replaces the button when the
	 * layout has one; -1 leaves the views as they are; any other value is a drawable id shown on
	 * the button.
	 */
	private void setNowPlayingPlayPause(int res) {
		if (res == 0) {
			if (nowPlayingPlayProgress != null) {
				nowPlayingPlayProgress.setVisibility(View.VISIBLE);
				nowPlayingPlayPause.setVisibility(View.GONE);
			}
		} else if (res != -1) {
			if (nowPlayingPlayProgress != null) {
				nowPlayingPlayProgress.setVisibility(View.GONE);
			}

			nowPlayingPlayPause.setVisibility(View.VISIBLE);
			nowPlayingPlayPause.setImageResource(res);
		}
	}

	/**
	 * Finds and wires the bar once per helper; layouts without now_playing leave it null and all
	 * now-playing code is skipped. A layout with the bar must contain now_playing_button or play,
	 * since the button listener is set unconditionally.
	 */
	public void initNowplayingView() {
		if (nowPlaying == null) {
			nowPlaying = activity.findViewById(com.rendador.basic.R.id.now_playing);
			if (nowPlaying != null) {
				View.OnClickListener listener = getNowPlayingListener(activity);
				// The title area opens the playback screen when present; otherwise the whole bar
				// does.
				View infoArea = nowPlaying.findViewById(com.rendador.basic.R.id.artistTitle);
				if (infoArea != null) {
					infoArea.setOnClickListener(listener);
				} else {
					nowPlaying.setOnClickListener(listener);
				}

				nowPlayingTitle = (TextView)nowPlaying.findViewById(com.rendador.basic.R.id.now_playing_title);
				nowPlayingArtist = (TextView)nowPlaying.findViewById(com.rendador.basic.R.id.now_playing_artist);
				nowPlayingAlbum = (ImageView)nowPlaying.findViewById(com.rendador.basic.R.id.albumArt);
				if (nowPlayingAlbum != null) {
					nowPlayingAlbum.setOnClickListener(listener);
					nowPlayingProgress = nowPlaying.findViewById(com.rendador.basic.R.id.nowPlayingProgress);
					View art = nowPlaying.findViewById(com.rendador.basic.R.id.albumArtArea);
					// Requires albumArtArea whenever albumArt exists.
					nowPlayingAlbumArtSize = art.getLayoutParams().width;
				}

				nowPlayingPlayPause = (ImageView)nowPlaying.findViewById(com.rendador.basic.R.id.now_playing_button);
				if (nowPlayingPlayPause == null) {
					nowPlayingPlayPause = (ImageView)nowPlaying.findViewById(com.rendador.basic.R.id.play);
				}

				nowPlayingPlayProgress = nowPlaying.findViewById(com.rendador.basic.R.id.playProgress);
				listener = getPlayPauseListener();
				nowPlayingPlayPause.setOnClickListener(listener);
				if (nowPlayingPlayProgress != null) nowPlayingPlayProgress.setOnClickListener(listener);
				nowPlayingNext = nowPlaying.findViewById(com.rendador.basic.R.id.next);
				if (nowPlayingNext != null) {
					nowPlayingNext.setOnClickListener(listener);
				}

				nowPlayingPrev = nowPlaying.findViewById(com.rendador.basic.R.id.prev);
				if (nowPlayingPrev != null) {
					nowPlayingPrev.setOnClickListener(listener);
				}
			}
		}
	}

	/**
	 * Runs on the main looper for each Event. A null meta marks the first sync after connection,
	 * so metadata comes from the service and artwork is loaded as well.
	 */
	private void updateNowPlaying(Event event) {
		if (nowPlaying != null) {
			MediaEvent mediaEvent = event.event;
			if (mediaEvent == MediaEvent.QUEUE_CLOSED) {
				nowPlaying.setVisibility(View.GONE);
			} else try {
				IRendadorPlaybackService svc = event.svc;
				if (showNowPlaying && svc.isValidQueue()) {
					nowPlaying.setVisibility(View.VISIBLE);
					MetaData meta = event.meta;
					boolean initing = meta == null;
					if (initing) meta = svc.getMeta();
					// ART_REQUESTED shows the placeholder and spinner until ALBUM_ART delivers the
					// image.
					if (mediaEvent == MediaEvent.ART_REQUESTED) {
						if (nowPlayingAlbum != null) {
							nowPlayingAlbum.setImageResource(RendaDorR.drawable.default_art_now_playing);
							nowPlayingProgress.setVisibility(View.VISIBLE);
						}
					} else if (mediaEvent == MediaEvent.ALBUM_ART) {
						if (nowPlayingAlbum != null) {
							setArtwork(svc, initing, meta);
						}
					} else {
						nowPlayingArtist.setText(meta.getArtist());
						nowPlayingTitle.setText(meta.getTitle());
						setNowPlayingPlayPause(MusicUtils.getNowPlayingState());
						int key = svc.getSelectionKey();
						if (nowPlayingNext != null) {
							// Next stays enabled with selection key 13, any repeat mode or a later
							// queue item; e.g. position 4 of 5 with no repeat disables it.
							boolean canNext = key == 13
								|| svc.getRepeatMode() != 0
								|| svc.getQueuePosition() < (svc.getQueueLength() - 1);
							nowPlayingNext.setEnabled(canNext);
						}

						// Previous is disabled for selection keys 12 and 13 unless the user
						// singleton reports a subscriber.
						if (nowPlayingPrev != null) {
							nowPlayingPrev.setEnabled((key != 12
								&& key != 13)
								|| RhapsodyUser.getInstance().isSubscriber());
						}

						if (initing && nowPlayingAlbum != null) {
							setArtwork(svc, true, meta);
						}
					}
				} else {
					nowPlaying.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				if (Logger.shouldSelectivelyLog()) {
					log.error("RendaDorActivityHelper.updateNowPlaying:", e);
				}
			}
		}
	}

	/**
	 * Hides the spinner, then fetches and scales the service artwork to nowPlayingAlbumArtSize
	 * when forced or when meta has non-default art; a null result falls back to the default image.
	 */
	private void setArtwork(IRendadorPlaybackService svc, boolean forced, MetaData meta)
		throws RemoteException {
		nowPlayingProgress.setVisibility(View.GONE);
		Bitmap bitmap = null;
		if (forced || !meta.isDefaultArt()) {
			bitmap = MusicUtils.scaleBitmap(svc.getArtwork(),
				nowPlayingAlbumArtSize, false);
		}

		if (bitmap != null) {
			nowPlayingAlbum.setImageBitmap(bitmap);
		} else {
			nowPlayingAlbum.setImageResource(RendaDorR.drawable.default_art_now_playing);
		}
	}

	/**
	 * Events are posted to eventHandler because music callbacks can arrive on a binder thread;
	 * forced lets the first sync through even while the bar is disallowed.
	 */
	private void onMediaEvent(IRendadorPlaybackService svc, MediaEvent event, MetaData meta, boolean forced) {
		if (showNowPlaying || forced) {
			eventHandler.sendMessage(Message.obtain(eventHandler, 0, new Event(svc, event, meta)));
		}
	}

	/**
	 * Carries one callback's arguments to eventHandler.
	 */
	private static class Event {
		private IRendadorPlaybackService svc;
		private MediaEvent event;
		private MetaData meta;

		private Event(IRendadorPlaybackService svc, MediaEvent event, MetaData meta) {
			this.svc = svc;
			this.event = event;
			this.meta = meta;
		}
	}

	private Handler eventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			updateNowPlaying((Event)msg.obj);
		}
	};

	/**
	 * Added in onStart and removed in onStop when the bar exists; on connect it registers the
	 * music listener and forces a first refresh with null meta.
	 */
	private ServiceListener svcListener = new ServiceListener() {
		@Override
		public void onServiceConnected(IRendadorPlaybackService svc) {
			RendaDorActivityHelper.this.svc = svc;
			if (svc != null) {
				try {
					svc.addMusicListener(musicListener);
					onMediaEvent(svc, MediaEvent.META_CHANGED, null, true);
				} catch (RemoteException e) {
					log.error(cls, e);
				}
			}
		}

		@Override
		public void onServiceDisconnected() {
			if (svc != null) {
				try {
					svc.removeMusicListener(musicListener);
				} catch (RemoteException e) {
					log.error(cls, e);
				}
			}
		}
	};

	/**
	 * The int is a MediaEvent ordinal, so sender and receiver must share the enum order.
	 */
	private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		@Override
		public void onMusicEvent(int inevent, MetaData meta, SongInfo info)
			throws RemoteException {
			MediaEvent event = MediaEvent.values()[inevent];
			onMediaEvent(svc, event, meta, false);
		}
	};

	/**
	 * Reflects the settings check from the last onStart, not the view's actual visibility.
	 */
	public boolean isNowPlayingVisible() {
		return showNowPlaying;
	}

	/**
	 * Can hide the bar, but shows it only when the last onStart allowed it.
	 */
	public void setNowPlayingVisibility(boolean show) {
		if (nowPlaying != null) {
			if (show && showNowPlaying) {
				nowPlaying.setVisibility(View.VISIBLE);
			} else {
				nowPlaying.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scans from the newest helper back and returns the activity of the first STARTED one; when
	 * nothing matches the loop ends with i at -1 and null is returned.
	 */
	public static Activity getTopActivity() {
		synchronized (helpers) {
			RendaDorActivityHelper helper = null;
			int i = helpers.size();
			while (--i >= 0) {
				helper = helpers.get(i);
				if (helper.state == State.STARTED) {
					break;
				}
			}

			return i >= 0 ? helper.activity : null;
		}
	}

	/**
	 * Finishes every registered activity, sparing curHelper's unless top is true, then empties the
	 * registry even if a finish threw.
	 */
	public static void finishActivities(boolean top) {
		synchronized (helpers) {
			try {
				RendaDorActivityHelper top_ = curHelper;
				Iterator<RendaDorActivityHelper> it = helpers.iterator();
				while (it.hasNext()) {
					RendaDorActivityHelper helper = it.next();
					if (helper != top_ || top) {
						helper.activity.finish();
					}
				}
			} catch (Exception e) {
				if (Logger.shouldSelectivelyLog()) {
					log.error("RendaDorActivityHelper.finishActivities:", e);
				}
			}

			helpers.clear();
		}
	}

	/**
	 * Logs every helper, with curHelper last.
	 */
	private void dumpActivities() {
		synchronized (helpers) {
			log.debug(getClass(), "dumpActivities:");
			Iterator<RendaDorActivityHelper> it = helpers.iterator();
			while (it.hasNext()) {
				RendaDorActivityHelper helper = it.next();
				if (helper != curHelper) {
					log.debug("  " + helper);
				}
			}

			log.debug("  " + curHelper);
		}
	}

	/**
	 * Synchronized on the class, as is the MSG_STOP_AD_MGR check, so only one manager instance is
	 * fetched.
	 */
	private static AdManager getAdManager() {
		synchronized(RendaDorActivityHelper.class) {
			if (adMgr == null) {
				adMgr = AdManager.getInstance();
			}

			return adMgr;
		}
	}

	static {
		// Central main-looper dispatcher for startup, ads, dialogs and background checks; most
		// cases do nothing unless some helper is STARTED.
		activityHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_INIT:
					curHelper.init();
					break;
				case MSG_STOP_AD_MGR:
					synchronized (RendaDorActivityHelper.class) {
						if (adMgr != null && activityCount == 0) {
							stopAdManager();
						}
					}
					break;
				// Ad messages queued before stopAdManager are dropped through adsStopped.
				case MSG_SHOW_ADS:
					if (!adsStopped) {
						curHelper.showAds(false);
					}
					break;
				case MSG_HIDE_ADS:
					if (!adsStopped) {
						curHelper.hideAds(false);
					}
					break;
				case MSG_SET_VISIBLE:
					if (!adsStopped) {
						curHelper.setAdVisible();
					}
					break;
				// Shows the storage dialog again after its activity stopped with it pending.
				case MSG_SHOW_DIALOG:
					if (haveVisibleActivity()
							&& showingDialog == DialogState.STORAGE_DIALOG) {
						curHelper.checkStoragePrompt();
					}
					break;
				case MSG_SHOW_MARKET_UNINSTALLED:
					// Remember the prompt until it has been seen; during startup it waits for DONE
					// to queue it again.
					requeueMarketUninstalledDialog = true;
					if (initPhase == StartPhase.DONE
							&& haveVisibleActivity()) {
						OKPrompt.show(curHelper.activity, MARKET_UNINSTALLED_PROMPT,
							com.rendador.basic.R.string.license_market_uninstalled_title,
							curHelper.activity.getString(com.rendador.basic.R.string.license_market_uninstalled_message), true,
							android.R.drawable.ic_dialog_alert);
						currentChildActivity = MARKET_UNINSTALLED_PROMPT;
					}
					break;
				case MSG_RECHECK_UPGRADE_PROMPT:
				case MSG_CHECK_UPGRADE_PROMPT:
					// Both answers end the wait; only the first check's answer lets a later
					// recheck preempt the chain.
					waitingOnCheckUpgrade = false;
					if (haveVisibleActivity()) {
						canPreemptForUpgrade = msg.what == MSG_CHECK_UPGRADE_PROMPT;
						License.UpgradeAction action = (License.UpgradeAction)msg.obj;
						curHelper.checkUpgradePrompt(action);
					}
					break;
				case MSG_NEXT_START_PHASE:
					if (haveVisibleActivity()) {
						// A detected upgrade intent preempts one phase step with a background
						// recheck; the chain resumes when that answer is handled.
						if (curHelper.shouldRecheckUpgrade()
								&& canPreemptForUpgrade
								&& !waitingOnCheckUpgrade) {
							restartCheckUpgrade();
						} else if (initPhase != StartPhase.DONE) {
							initPhase = initPhase.getNextPhase();
							curHelper.processCurrentStartPhase();
						} else {
							curHelper.processCurrentStartPhase();
						}
					}
					break;
				case MSG_CURRENT_START_PHASE:
					if (haveVisibleActivity()) {
						curHelper.processCurrentStartPhase();
					}
					break;
				case MSG_CHECK_BACKGROUND:
					checkBackground();
					break;
				// Shows the update dialog when it asks to be shown, then checks again every 6
				// hours while an activity is visible; with none visible the cycle stops until DONE
				// restarts it.
				case MSG_DIALOG_UPDATE:
					if (haveVisibleActivity()) {
						PromptReminderDialog dialog = Update.createUpdateDialog(curHelper.activity);
						int shouldShow = dialog.shouldShow();
						if (shouldShow == 1) {
							dialog.show();
						}

						activityHandler.sendMessageDelayed(Message.obtain(activityHandler,
							MSG_DIALOG_UPDATE), 6 * 60 * 60 * 1000);
					}
					break;
				}
			}
		};
	}

	@Override
	public String toString() {
		return super.toString() + ": activity = " + activity + ", state = " + state;
	}

	/**
	 * Implemented by activities that can turn off banners for themselves.
	 */
	public static interface AdActivity {
		boolean bannerAdsEnabled();
	}

	/**
	 * Names a dialog that can stay pending across activity restarts.
	 */
	private static enum DialogState {
		NONE,
		STORAGE_DIALOG;
	}

	/**
	 * Runs idle checks on the main looper. MSG_IDLE_CHECK takes the time left as idleDelay minus
	 * the time since lastAction, e.g. idleDelay 60000 with the last action 20000 ms ago checks
	 * again in 40000 ms; at zero or less it fires the idle timeout.
	 */
	private static class IdleHandler extends Handler {
		public IdleHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == MSG_IDLE_CHECK) {
				long diff = SystemClock.uptimeMillis() - lastAction;
				diff = idleConfig.idleDelay - diff;
				if (diff <= 0) {
					idleTimeout();
				} else {
					sendEmptyMessageDelayed(MSG_IDLE_CHECK, diff);
				}
			} else if (what == MSG_IDLE_INACTIVE) {
				inactivityTimeout();
			}
		}
	}

	/**
	 * The dismiss button hides the banner but keeps the manager, so the banner returns after the
	 * hide time.
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideAds(false);
		}
	};

	/**
	 * Per-helper lifecycle stage; getTopActivity counts only STARTED, and onStop moves a helper to
	 * RESUMED.
	 */
	private enum State {
		NEW,
		CREATED,
		STARTED,
		RESUMED,
		DESTROYED,
	}
}
