/*
 * Coordinates work shared by all of the app's activities: it counts visible activities, cycles an
 * ad view between shown and hidden on timers, runs a fixed sequence of start-up prompts, and
 * manages a now-playing bar. A host activity creates a helper with itself and forwards its
 * lifecycle calls (onCreate, onStart, onRestart, onStop, onDestroy, onActivityResult). Most state
 * is static and shared, and all delayed work goes through one static Handler that reaches the most
 * recently started helper through curHelper. onStart posts MSG_INIT; init picks the current
 * StartPhase, and each phase either opens a prompt and waits for onActivityResult or a dialog
 * listener, or posts MSG_NEXT_START_PHASE to advance. Ads move through MSG_SHOW_ADS,
 * MSG_SET_VISIBLE and MSG_HIDE_ADS with delays from AndroidUtil, and the ad manager is stopped 15
 * seconds after the last activity stops unless another activity starts first.
 */
package com.rendador;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.ads.AdManager;
import com.rendador.ads.RendaDorAdInterface;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.DeviceInfo;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.ExpiredActivity;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MediaListActivity;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.update.Update;
import com.rendador.util.License;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.widget.BackgroundPrompt;
import com.rendador.widget.DemographicsPrompt;
import com.rendador.widget.FacebookPrompt;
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

/**
 * Controls the ad display/hide functionality
 * 
 */
public class RendaDorActivityHelper {
    private final static Logger log = Logger.getRootLogger();

    /**
     * Incremented on every onStart and never decremented; the DONE phase offers the playlist
     * restore prompt when this is 1, 11, 21 and so on (activityStarts % 10 == 1).
     */
    private static int activityStarts = 0;

    /**
     * True until init first runs with dialogs enabled, and set true again by onServiceShutdown.
     * While true, onCreate reloads the start counters, showAds hides ads instead of starting them,
     * and hideAds waits INIT_DELAY before showing again.
     */
    private static boolean firstActivity = true;

    /**
     * Cleared by the first onStop, so onStart logs device info only on the first start in this
     * process.
     */
    private static boolean firstStart = true;

    /**
     * Raised by onStart and lowered by onStop. Zero means no activity is visible:
     * haveVisibleActivity then returns false, and the handler skips its prompt messages.
     */
    private static int activityCount = 0;

    /**
     * Set lazily by getAdManager. onStop schedules a stop only when it is non-null, that is, once
     * ads have been started or stopped at least once.
     */
    private static AdManager adMgr;

    /**
     * Created when the class loads, so its messages run on the thread that loaded it. Every case
     * reaches instance state through curHelper.
     */
    private static Handler activityHandler;

    private static final int MSG_STOP_AD_MGR = 1;

    private static final int MSG_SHOW_ADS = 2;

    private static final int MSG_HIDE_ADS = 3;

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

    /**
     * Milliseconds between adReady and making the ad view visible. It is also added to the hide
     * delay, so the ad stays visible for the full display time.
     */
    private static final int AD_DISPLAY_DELAY = 1000;

    /**
     * Request codes 100 to 113 share one namespace with currentChildActivity. They must stay
     * distinct from each other and from 0, which means no prompt is open.
     */
    private static final int DEMO_PROMPT = 106;

    /**
     * Milliseconds after the last activity stops before the ad manager is stopped. onStart removes
     * the pending message, so returning within 15 seconds keeps ads running.
     */
    private static final int AD_MGR_STOP_DELAY = 15000;

    /**
     * Milliseconds after the last activity stops before checkBackground runs.
     */
    private static final int CHECK_BACKGROUND_DELAY = 2000;

    /**
     * Delay used by hideAds before showing ads again while firstActivity is still set.
     */
    private static final int INIT_DELAY = 5000;

    /**
     * backgroundStatus starts here and is set at most once, the first time checkBackground finds
     * music playing with no activity visible.
     */
    private static final int BACKGROUND_UNCHECKED = 0;

    private static final int BACKGROUND_OK = 1;

    private static final int BACKGROUND_HAS_BUG = 2;

    private static int backgroundStatus = BACKGROUND_UNCHECKED;

    /**
     * In-memory copy of the "reenableEq" pref. checkBackground sets it when it turns the equalizer
     * off, and onStart consumes it when an activity becomes visible again.
     */
    private static boolean reEnableEq = false;

    /**
     * Built by the first helper constructed and then reused by every MSG_DIALOG_UPDATE.
     */
    private static PromptReminderDialog updateDialog;

    /**
     * Wall-clock milliseconds of the first onCreate since firstActivity was last set;
     * shouldShowSplash measures elapsed time from it.
     */
    private static long startTime;

    private static final int UPDATE_DIALOG = 101;

    /**
     * True when the stored "lastUIVersion" differs from the current version code; setVersion
     * clears it once notes or the welcome wizard have been shown.
     */
    private static boolean updated = false;

    private static final int WELCOME_DIALOG = 100;

    private static final int LICENSE_PROMPT = 103;

    private static final int MARKET_LICENSE_PROMPT = 104;

    private static final int OK_PROMPT = 105;

    private static final int MARKET_UNINSTALLED_PROMPT = 107;

    private static final int SD_MOVE_PROMPT = 108;

    private static final int NO_SPACE_PROMPT = 110;

    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 ms, so after the no-space prompt closes it is suppressed for
     * two hours.
     */
    private static final long NO_SPACE_WARNING_INTERVAL = 1000 * 60 * 60 * 2;

    private static final int BAD_PREFS_PROMPT = 112;

    private static final int PLAYLISTS_PROMPT = 113;

    /**
     * Starts at 0, so the first no-space check in a process always passes the time test.
     */
    private static long nextNoSpaceWarningTime = 0;

    /**
     * Cap on playlist restore prompts per calendar week, counted in the "plsPrompts" pref as
     * "week:count".
     */
    private static final int PLAYLIST_PROMPTS_PER_WEEK = 2;

    public static final int SET_FACEBOOK = 102;

    public static final int FACEBOOK_DISCONNECT = 109;

    public static final String INTENT_FROM_MPA = "launchedByMPA";

    private boolean showDialogs = true; // set to false by activities for which dialogs are undesirable

    /**
     * Each phase carries the DialogState that init uses to decide whether resuming means
     * re-showing a dialog, and a minAppStarts value that lets getNextPhase skip it until the app
     * has been started that many times. For example, SHOW_DEMOGRAPHICS is skipped until the third
     * start.
     */
    private enum StartPhase {
        // Note absolute order is very important here:
        // phases are run in declaration order.

        SHOW_WELCOME(DialogState.NONE, 1),
          SHOW_UPDATE_NOTES(DialogState.NONE, 1),
          SHOW_FACEBOOK(DialogState.NONE, 1),
          CHECK_PREFS(DialogState.NONE, 1),
          CHECK_SD_MOVE(DialogState.NONE, 1),
          CHECK_UPGRADE(DialogState.NONE, 1),
          SHOW_DEMOGRAPHICS(DialogState.NONE, 3),
          CHECK_STORAGE(DialogState.STORAGE_DIALOG, 1),
          DONE(DialogState.NONE, 1);

        private DialogState dialogState;

        private int minAppStarts;

        StartPhase(DialogState dialogState, int minAppStarts) {
            this.dialogState = dialogState;
            this.minAppStarts = minAppStarts;
        }

        /**
         * Scans the phases after this one in declaration order and returns the first whose
         * minAppStarts is at most appStartCounter. DONE is the fallback. From CHECK_UPGRADE with a
         * count of 2, SHOW_DEMOGRAPHICS (needs 3) is passed over and CHECK_STORAGE is returned.
         * Called on DONE, the loop body never runs and DONE is returned.
         */
        protected StartPhase getNextPhase() {
            StartPhase ret = DONE;
            for (int i = ordinal() + 1; i <= DONE.ordinal(); i++) {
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
     * Set by flagAsMPA and cleared by onStart and onMPABackKeyPressed. Android calls onRestart
     * before onStart, so onRestart still sees any flag set since the last start.
     */
    private static boolean mpaTopActivity = false;

    private static final Class<MediaPlaybackActivity> mpaClass = MediaPlaybackActivity.class;

    private String cls; // class name (for logging)

    /**
     * Container handed to the ad manager when ads start.
     */
    private ViewGroup adParent;

    private ViewGroup adView;

    /**
     * Ad view of the most recently started activity. Its visibility is copied into the next
     * activity's ad view, so a hidden or shown ad stays that way across screens.
     */
    private static View lastAdView;

    /**
     * Previous "lastUIVersion" read by isUpdated, or -1 if none is stored; SHOW_UPDATE_NOTES uses
     * it to choose which release notes to show.
     */
    private int prevVers;

    private Activity activity;

    /**
     * Set from a "fromUpgrade" intent extra and cleared by restartCheckUpgrade, so each detected
     * upgrade intent triggers at most one recheck.
     */
    private static boolean detectedUpgradeIntent = false;

    /**
     * Persisted as "startCount" and incremented once per onCreate while firstActivity is set;
     * getNextPhase compares it with minAppStarts.
     */
    private static int appStartCounter = 0;

    /**
     * Shared by all activities, so start-up progress continues on whichever screen is visible.
     */
    private static StartPhase initPhase = StartPhase.SHOW_WELCOME;

    /**
     * True after the first upgrade check result is handled and false after a recheck, so
     * MSG_NEXT_START_PHASE can preempt the phase order for an upgrade recheck only once.
     */
    private static boolean canPreemptForUpgrade = false;

    /**
     * Request code of the prompt currently open, or 0. init posts nothing while it is non-zero,
     * and only an onActivityResult with the same code (or a playlist "no" answer) resets it.
     */
    private static int currentChildActivity = 0;

    /**
     * Starts true and becomes false only when showAds actually starts. The handler drops show,
     * hide and set-visible messages while it is true.
     */
    private static boolean adsStopped = true;

    /**
     * Helper of the most recently started activity; the target of all handler work.
     */
    private static RendaDorActivityHelper curHelper;

    /**
     * Set once the storage prompt has been answered, cancelled, or found unnecessary, so it is not
     * offered again in this process.
     */
    private static boolean storageCheckDone = false;

    /**
     * True while a license upgrade check result is outstanding. It blocks init and keeps
     * CHECK_UPGRADE and restartCheckUpgrade from issuing a second request.
     */
    private static boolean waitingOnCheckUpgrade = false;

    /**
     * Set when the market-uninstalled notice arrives and cleared when it is answered. While set,
     * the DONE phase posts the notice again.
     */
    private static boolean requeueMarketUninstalledDialog = false;

    /**
     * Lets CHECK_SD_MOVE re-enable the "sdMovePrompt" pref only once per process while the app is
     * installed internally.
     */
    private static boolean setSdMovePrompt = true;

    private static enum DialogState {
        NONE,
          STORAGE_DIALOG
    }

    /**
     * STORAGE_DIALOG while the storage prompt is showing; init then re-shows that prompt instead
     * of rerunning the phase.
     */
    private static DialogState showingDialog = DialogState.NONE;

    /**
     * The storage prompt this helper is showing, if any; onStop dismisses it and the button and
     * cancel listeners drop it.
     */
    private PromptDialog storageDialog;

    /**
     * Set by setAsSocialActivity; picks showNowPlayingSocial over showNowPlayingMusic in onStart.
     */
    private boolean isSocialActivity;

    /**
     * The three now-playing flags are read from prefs when the class loads; the static setters
     * below change only these in-memory copies.
     */
    private static boolean showNowPlayingMusic;

    private static boolean showNowPlayingSocial;

    private static boolean showNowPlayingPortOnly;

    private View nowPlaying;

    private boolean nowPlayingVisible;

    private TextView nowPlayingTitle;

    private TextView nowPlayingArtist;

    private ImageView nowPlayingButton;

    /**
     * Drawable id currently on the play/pause button, kept so updateNowPlaying sets the image only
     * when it changes.
     */
    private int curPlayPauseImage;

    /**
     * Non-null while a queue-closed receiver is registered for this activity; onStart registers it
     * at most once and onStop unregisters it.
     */
    private BroadcastReceiver statusListener;

    static {
        RendaDorApp.setHelperLoaded();

        showNowPlayingMusic = AndroidUtil.getBooleanPref(null,
          "show_now_playing_music", true);

        showNowPlayingSocial = AndroidUtil.getBooleanPref(null,
          "show_now_playing_social", false);

        showNowPlayingPortOnly = AndroidUtil.getBooleanPref(null,
          "show_now_playing_port_only", false);

        // One handler serves every activity; each message type is handled by one case.
        activityHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {

                case MSG_STOP_AD_MGR:
                    // activityCount is re-checked under the class lock because an activity may
                    // have started during the 15-second delay.
                    synchronized (RendaDorActivityHelper.class) {
                        if (adMgr != null && activityCount == 0) {
                            stopAdManager();
                        }
                    }
                    break;

                case MSG_SET_VISIBLE:
                    if (!adsStopped) {
                        curHelper.setAdVisible();
                    }
                    break;

                case MSG_HIDE_ADS:
                    if (!adsStopped) {
                        curHelper.hideAds(false);
                    }
                    break;

                case MSG_SHOW_ADS:
                    if (!adsStopped) {
                        curHelper.showAds(false);
                    }
                    break;

                // Shows the update dialog when shouldShow() returns 1, then schedules itself again
                // in six hours. The chain ends when no activity is visible, and onStart removes
                // any pending copy.
                case MSG_DIALOG_UPDATE:
                    if (haveVisibleActivity()) {
                        int sa = updateDialog.shouldShow();
                        if (sa == 1) {
                            updateDialog.show();
                        }

                        activityHandler.sendMessageDelayed(Message.obtain(activityHandler,
                          MSG_DIALOG_UPDATE), 1000 * 60 * 60 * 6); // six hours
                    }
                    break;

                case MSG_CHECK_BACKGROUND:
                    checkBackground();
                    break;

                case MSG_CURRENT_START_PHASE:
                    if (haveVisibleActivity()) {
                        curHelper.processCurrentStartPhase();
                    }
                    break;

                // An upgrade recheck takes priority if one is pending and allowed. Otherwise the
                // phase advances before running, and in DONE the end-of-start checks run again.
                case MSG_NEXT_START_PHASE:
                    if (haveVisibleActivity()) {
                        if (shouldRecheckUpgrade() && canPreemptForUpgrade && !waitingOnCheckUpgrade) {
                            // run the upgrade check again after an upgrade intent was seen
                            restartCheckUpgrade();
                        } else if (initPhase != StartPhase.DONE) {
                            // advance the phase
                            initPhase = initPhase.getNextPhase();
                            curHelper.processCurrentStartPhase();
                        } else {
                            curHelper.processCurrentStartPhase();
                        }
                    }
                    break;

                // msg.obj carries the License.UpgradeAction from the first check. Clearing
                // waitingOnCheckUpgrade here lets init and later phases run again.
                case MSG_CHECK_UPGRADE_PROMPT:
                    waitingOnCheckUpgrade = false;
                    if (haveVisibleActivity()) {
                        canPreemptForUpgrade = true;
                        License.UpgradeAction action = (License.UpgradeAction)msg.obj;
                        curHelper.checkUpgradePrompt(action);
                    }
                    break;

                // Same as the first check, but it clears canPreemptForUpgrade so a recheck result
                // cannot start another recheck.
                case MSG_RECHECK_UPGRADE_PROMPT:
                    waitingOnCheckUpgrade = false;
                    if (haveVisibleActivity()) {
                        canPreemptForUpgrade = false;
                        License.UpgradeAction action = (License.UpgradeAction)msg.obj;
                        curHelper.checkUpgradePrompt(action);
                    }
                    break;

                // Re-shows the storage prompt only if it is still marked as showing; its listeners
                // reset showingDialog when it is answered or cancelled.
                case MSG_SHOW_DIALOG:
                    if (haveVisibleActivity() && showingDialog == DialogState.STORAGE_DIALOG) {
                        curHelper.checkStoragePrompt();
                    }
                    break;

                // The requeue flag is set before the visibility test. If start-up is unfinished or
                // nothing is visible, the DONE phase posts this message again later.
                case MSG_SHOW_MARKET_UNINSTALLED:
                    requeueMarketUninstalledDialog = true;
                    if (initPhase == StartPhase.DONE && haveVisibleActivity()) {
                        OKPrompt.show(
                          curHelper.activity,
                          MARKET_UNINSTALLED_PROMPT,
                          R.string.license_market_uninstalled_title,
                          curHelper.activity.getString(R.string.license_market_uninstalled_message),
                          true,
                          R.drawable.ic_dialog_alert);
                        currentChildActivity = MARKET_UNINSTALLED_PROMPT;
                    }
                    break;

                case MSG_INIT:
                    // Posted from onStart so that init runs after the activity's start has
                    // returned.
                    curHelper.init();
                    break;
                }
            }
        };

    }

    /**
     * The class-name tag is used only to prefix log messages.
     */
    public RendaDorActivityHelper(Activity activity) {
        this.activity = activity;
        cls = "RendaDorActivityHelper::" + activity.getClass().getSimpleName();

        if (updateDialog == null) {
            updateDialog = Update.createUpdateDialog(activity);
        }

    }

    /**
     * Activities in onCreate order, removed in onDestroy; getTopActivity walks it from the end.
     */
    private static ArrayList<Activity> activities = new ArrayList<Activity>();

    public void onCreate(Bundle savedInstanceState) {
        synchronized (activities) {
            activities.add(activity);
        }

        if (showDialogs) {
            // The extra is removed and the intent is stored back, so recreating the activity from
            // the same intent does not detect the upgrade twice.
            if (!detectedUpgradeIntent) {
                Intent intent = activity.getIntent();
                if (intent != null && intent.hasExtra("fromUpgrade")) {
                    detectedUpgradeIntent = intent.getBooleanExtra("fromUpgrade", false);
                    intent.removeExtra("fromUpgrade");
                    activity.setIntent(intent);
                }
            }
        }

        // Only the first creation per process, or after onServiceShutdown, records the start time,
        // version state and start count, so the count rises once per app start rather than once
        // per activity.
        if (firstActivity) {
            startTime = System.currentTimeMillis();

            updated = isUpdated();

            appStartCounter = AndroidUtil.getIntPref(null, "startCount", 0);
            appStartCounter++;
            AndroidUtil.setIntPref(null, "startCount", appStartCounter);
        }
    }

    /**
     * Runs on the handler after onStart. It does nothing for activities with dialogs disabled,
     * while an upgrade check is pending, or while a prompt is open. Otherwise it starts, resumes
     * or finishes the phase sequence.
     */
    private void init() {
        if (showDialogs && !waitingOnCheckUpgrade && currentChildActivity == 0) {
            if (firstActivity) {
                // License is told where to post a market-uninstalled notice, and expiry is
                // checked, before the first phase runs.
                License.setMessageHandler(activityHandler, MSG_SHOW_MARKET_UNINSTALLED);
                checkExpired();
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_CURRENT_START_PHASE));
                firstActivity = false;
            } else if (initPhase != StartPhase.DONE) {
                // Phases without a dialog simply rerun. The storage phase reruns only if its
                // dialog is not already marked as showing; otherwise it is shown again through
                // MSG_SHOW_DIALOG.
                if (initPhase.getDialogState() == DialogState.NONE ||
                  showingDialog != initPhase.getDialogState()) {
                    activityHandler.sendMessage(Message.obtain(activityHandler,
                      MSG_CURRENT_START_PHASE));
                } else {
                    activityHandler.sendMessage(Message.obtain(activityHandler,
                      MSG_SHOW_DIALOG));
                }
            } else if ((!storageCheckDone) && activity instanceof MediaListActivity) {
                initPhase = StartPhase.CHECK_STORAGE;
                activityHandler.sendMessage(Message.obtain(activityHandler, MSG_CURRENT_START_PHASE));
            } else {
                // With phases DONE, MSG_NEXT_START_PHASE either runs a pending upgrade recheck or
                // reruns the DONE checks.
                activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
            }
        }
    }

    /**
     * A missing pref yields -1, so a first run counts as updated unless the version code is also
     * -1.
     */
    private boolean isUpdated() {
        prevVers = AndroidUtil.getIntPref(null, "lastUIVersion", -1);
        int curVers = AndroidUtil.getVersionCode();
        return prevVers != curVers;
    }

    /**
     * Clears the intent flag before requesting, so only one recheck follows each detected upgrade
     * intent.
     */
    private static void restartCheckUpgrade() {
        if (detectedUpgradeIntent) {
            detectedUpgradeIntent = false;
            License.startBackgroundCheckUpgrade(activityHandler, MSG_RECHECK_UPGRADE_PROMPT);
            waitingOnCheckUpgrade = true;
        }
    }

    private static boolean shouldRecheckUpgrade() {
        return detectedUpgradeIntent;
    }

    public void onStart() {
        // Set first so that every handler message posted from here on reaches this activity's
        // helper.
        curHelper = this;

        RendaDorApp.activityStart();

        Activity a = activity;

        mpaTopActivity = false;

        Analytics.startSession(a);

        if (firstStart) { // only log on after-install first start
            if (AndroidUtil.isUpdated() || AndroidUtil.isInstalled()) {
                AndroidUtil.logDeviceInfo();
            }
        }

        // On later starts, pending stop, background and update messages from the previous screen
        // are cancelled. A pending phase advance is applied at once instead of being lost, so this
        // activity resumes at the next phase when MSG_INIT runs.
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

        activityStarts++;
        activityCount++;

        // The first activity to become visible again re-enables the equalizer if checkBackground
        // turned it off while the app ran in the background.
        if (activityCount == 1) {
            if (backgroundStatus == BACKGROUND_HAS_BUG) {
                if (reEnableEq || AndroidUtil.getBooleanPref(null, "reenableEq", false)) {
                    AndroidUtil.setBooleanPref(null, "enable_eq", true);
                    AndroidUtil.setBooleanPref(null, "reenableEq", false);
                    reEnableEq = false;
                }
            }
        }

        // nowPlaying related
        nowPlayingVisible = false;
        // The bar may show in portrait, or in landscape when showNowPlayingPortOnly is false. The
        // social or music flag then decides. For example, a landscape music screen with port-only
        // set stays hidden.
        boolean isPortrait = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean orientationOk = isPortrait ? true
          : showNowPlayingPortOnly ? false : true;

        boolean shouldShow = orientationOk ? isSocialActivity ? showNowPlayingSocial
          : showNowPlayingMusic : false;

        if (nowPlaying != null) {
            if (shouldShow) {
                // The receiver is registered only once per helper, and only while the bar is
                // allowed.
                if (statusListener == null) {
                    IntentFilter f = new IntentFilter();

                    f.addAction("com.rendador.music.queueclosed");

                    a.registerReceiver(getStatusListener(), f);
                }
                // Shown only when the play queue is valid; otherwise the view is set to GONE.
                nowPlayingVisible = MusicUtils.isValidQueue();

            }
            nowPlaying.setVisibility(nowPlayingVisible ? View.VISIBLE : View.GONE);
        }

        adView = (ViewGroup)a.findViewById(R.id.adView);

        if (adView != null) {
            adParent = (ViewGroup)a.findViewById(R.id.adParent);

            ImageView dismiss = (ImageView)a.findViewById(R.id.dismiss);

            if (dismiss != null) {
                dismiss.setOnClickListener(dismissListener);
                // Alpha 128 out of 255 draws the dismiss icon at about half opacity.
                dismiss.setAlpha(128);

            }

            if (lastAdView != null) {
                adView.setVisibility(lastAdView.getVisibility());
            }

            lastAdView = adView;

            // Ads are started only when this license check is positive and the display time is
            // non-zero; otherwise a visible ad view is hidden and the manager is stopped.
            if (License.isLicensed(256) == License.LICENSE_POSITIVE) {

                long adtime = AndroidUtil.getAdDisplayTime();
                if (adtime != 0) {

                    showAds(true);
                } else if (adView.getVisibility() == View.VISIBLE) {
                    hideAds(true);
                }
            } else if (adView.getVisibility() == View.VISIBLE) {
                hideAds(true);
            }
        }

        activityHandler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * True only for a positive license check, when either this is not the first start and the
     * version has not changed, or more than three minutes (180,000 ms) have passed since the first
     * onCreate. For example, the second start after an update shows no splash until three minutes
     * have passed.
     */
    public static boolean shouldShowSplash() {

        return License.isLicensed(256) == License.LICENSE_POSITIVE
          && ((appStartCounter > 1 && !updated) || (System.currentTimeMillis() - startTime > 1000 * 60 * 3));

    }

    /**
     * When an MPA was last flagged on top and a different activity restarts, playback state is
     * set, MediaPlaybackActivity is opened, and this activity finishes.
     */
    public void onRestart() {

        if (mpaTopActivity && !activity.getClass().equals(mpaClass)) {
            MusicUtils.setState(2);
            Intent next = new Intent(Intent.ACTION_VIEW);

            next.setClass(activity, mpaClass);
            activity.startActivity(next);
            activity.finish();
        }
    }

    /**
     * Tells helper that the current activity MUST be a MediaPlaybackActivity
     * 
     * Call this method upon receipt of the MPA intent
     */
    public void flagAsMPA() {
        mpaTopActivity = true;
    }

    /**
     * Tells helper that the current activity is no longer an MPA.
     */
    public void onMPABackKeyPressed() {
        mpaTopActivity = false;
    }

    /**
     * Never consumes the key; the host activity's own handling applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

    /**
     * A delayed call without window focus postpones itself by the absolute display time, and only
     * one such message is queued. Otherwise ads are marked running, and the manager starts unless
     * firstActivity is still set.
     */
    private void showAds(boolean now) {
        if (adView != null) {
            if (!now && !activity.hasWindowFocus()) {

                if (!activityHandler.hasMessages(MSG_SHOW_ADS)) {
                    Message m = Message.obtain(activityHandler, MSG_SHOW_ADS);

                    activityHandler.sendMessageDelayed(m, Math.abs(AndroidUtil.getAdDisplayTime()));
                }

            } else {
                adsStopped = false;

                if (firstActivity) {
                    // During the first activity's start-up, ads are hidden and rescheduled after
                    // INIT_DELAY rather than started.
                    hideAds(false);

                } else if (License.isLicensed(256) == License.LICENSE_POSITIVE) {
                    getAdManager().start(activity, adParent, this);
                }
            }
        }
    }

    /**
     * Called when the ad manager has an ad; it shows the view after AD_DISPLAY_DELAY. A positive
     * display time hides it after that time plus the delay. For example, 30,000 ms means visible
     * at 1 s and hidden at 31 s, and hideAds then schedules the next show. A negative time keeps
     * it up and restarts showAds after its magnitude, and zero leaves it visible.
     */
    public void adReady(RendaDorAdInterface.AdapterType a) {

        activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_SET_VISIBLE),
          AD_DISPLAY_DELAY);

        long adtime = AndroidUtil.getAdDisplayTime();

        if (adtime > 0) {
            if (!activityHandler.hasMessages(MSG_HIDE_ADS)) {
                Message m = Message.obtain(activityHandler, MSG_HIDE_ADS);
                activityHandler.sendMessageDelayed(m, adtime + AD_DISPLAY_DELAY);
            }
        } else if (adtime < 0) {
            activityHandler.removeMessages(MSG_HIDE_ADS);
            activityHandler.removeMessages(MSG_SHOW_ADS);
            Message m = Message.obtain(activityHandler, MSG_SHOW_ADS);
            activityHandler.sendMessageDelayed(m, -adtime);
        }
    }

    private void setAdVisible() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With now true, the ad manager is stopped and pending ad messages are dropped. Otherwise only
     * the view is hidden and one show is scheduled, after INIT_DELAY during start-up or after
     * getAdHideTime later.
     */
    private void hideAds(boolean now) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }

        if (now) {
            stopAdManager();
        } else if (adView != null && !activityHandler.hasMessages(MSG_SHOW_ADS)) {
            Message m = Message.obtain(activityHandler, MSG_SHOW_ADS);

            activityHandler.sendMessageDelayed(m, firstActivity ? INIT_DELAY
              : AndroidUtil.getAdHideTime());
        }
    }

    /**
     * Setting adsStopped first makes any ad message already being handled do nothing.
     */
    private static void stopAdManager() {

        adsStopped = true;
        getAdManager().stop();

        activityHandler.removeMessages(MSG_SHOW_ADS);
        activityHandler.removeMessages(MSG_HIDE_ADS);
    }

    /**
     * The dismiss icon hides the ad only until the next scheduled show; it does not stop the
     * manager.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        public void onClick(View v) {
            hideAds(false);

        }
    };

    /**
     * Dialogs and receivers belong to this activity, so they are released here. The process-wide
     * counters are then updated.
     */
    public void onStop() {

        if (storageDialog != null) {
            storageDialog.dismiss();
            storageDialog = null;
        }

        if (statusListener != null) {
            // Unregistering can throw if the receiver is no longer registered; the error is logged
            // and the reference is cleared anyway.
            try {
                activity.unregisterReceiver(statusListener);
            } catch (Exception e) {
                log.error(cls + ".onStop:", e);
            }
            statusListener = null;
        }

        Analytics.endSession(activity);

        RendaDorApp.activityStop();
        firstStart = false;
        activityCount--;
        // When the last visible activity stops, the background check and, if ads were used, the ad
        // manager stop are scheduled. onStart cancels both if an activity returns first.
        if (activityCount == 0) {
            activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_CHECK_BACKGROUND,
              activity), CHECK_BACKGROUND_DELAY);

            if (adMgr != null) {
                activityHandler.sendMessageDelayed(
                  Message.obtain(activityHandler, MSG_STOP_AD_MGR), AD_MGR_STOP_DELAY);
            }
        }

    }

    private static boolean haveVisibleActivity() {
        return activityCount > 0;
    }

    public void onDestroy() {

        synchronized (activities) {
            activities.remove(activity);
        }
    }

    /**
     * Runs only while no activity is visible, music is playing, and the device has not already
     * been found fine. When DeviceInfo reports the condition, the equalizer is turned off unless
     * "enable_eq_always" is set, a re-enable is recorded for onStart, and BackgroundPrompt is
     * shown the first time only.
     */
    private static void checkBackground() {
        if (activityCount == 0 && backgroundStatus != BACKGROUND_OK && MusicUtils.isPlaying(false)) {
            if (backgroundStatus == BACKGROUND_UNCHECKED) {
                backgroundStatus = DeviceInfo.isBackground() ? BACKGROUND_HAS_BUG
                  : BACKGROUND_OK;
            }

            if (backgroundStatus == BACKGROUND_HAS_BUG) {
                if (MediaPlaybackService.isEqEnabled() && !AndroidUtil.getBooleanPref(null, "enable_eq_always", false)) {
                    AndroidUtil.setBooleanPref(null, "enable_eq", false);
                    AndroidUtil.setBooleanPref(null, "reenableEq", true);
                    reEnableEq = true;

                    //  show a prompt first time the situation arises
                    if (AndroidUtil.getBooleanPref(null, "backgroundPrompt", true)) {
                        AndroidUtil.setBooleanPref(null, "backgroundPrompt", false);
                        Context c = RendaDorApp.getInstance();

                        Intent intent = new Intent(c, BackgroundPrompt.class);

                        // FLAG_ACTIVITY_NEW_TASK is needed because the prompt is started from the
                        // application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(intent);
                    }

                } else {
                    AndroidUtil.setBooleanPref(null, "reenableEq", false);
                    reEnableEq = false;
                }
            }
        }
    }

    /**
     * Makes the next onCreate reload the start counters and the next init rerun the first-activity
     * path, including the expiry check.
     */
    public static void onServiceShutdown() {
        firstActivity = true;
    }

    /**
     * Maps the license check result to one prompt. Prompts shown as child activities record their
     * request code, so onActivityResult advances the phases. NONE and unknown actions advance at
     * once, and UPGRADE_PROMPT advances from its dialog button instead.
     */
    private void checkUpgradePrompt(License.UpgradeAction action) {
        // A negative license result stops ads before any prompt is shown.
        if (adView != null && License.isLicensed(256) == License.LICENSE_NEGATIVE) {
            hideAds(true);
        }

        String msg;
        int msgId;
        switch (action) {
        case NONE:
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
            break;

        case LICENSE_PROMPT:
            // The server notification runs on a low-priority thread so the prompt is not delayed.
            notifyUpgradeInBackground();
            LicensePrompt.show(activity, LICENSE_PROMPT, true);
            currentChildActivity = LICENSE_PROMPT;
            break;

        case INVALID_PROMPT:
            msg = String.format(
              activity.getString(R.string.license_invalid_message),
              activity.getString(R.string.license_menu_setting));
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_invalid_title,
              msg,
              true,
              R.drawable.ic_dialog_alert);

            currentChildActivity = OK_PROMPT;

            AndroidUtil.setBooleanPref(null,
              "notifyInvalidLicense", false);
            break;

        case UNCONFIRMED_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_unconfirmed_title,
              activity.getString(R.string.license_unconfirmed_message),
              true,
              R.drawable.ic_dialog_alert);

            currentChildActivity = OK_PROMPT;
            AndroidUtil.setBooleanPref(null,
              "notifyUnconfirmedLicense", false);
            break;

        case EXPIRED_PROMPT:
            msg = String.format(activity.getString(R.string.license_expired_message),
              activity.getString(R.string.license_menu_setting));
            OKPrompt.show(activity, OK_PROMPT, R.string.license_expired_title, msg, true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            break;

        case REMINDER_PROMPT:
            long ms = License.timeRemaining("licenseGraceStart",
              259200000L);
            // Integer division truncates to whole hours, so 5,400,000 ms gives 1 and selects the
            // singular "hour" string.
            long hrs = ms / (1000 * 60 * 60);
            msgId = hrs == 1 ? R.string.hour : R.string.hours;

            msg = String.format(
              activity.getString(R.string.license_reminder_message),
              hrs, activity.getString(msgId),
              activity.getString(R.string.license_menu_setting));
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_reminder_title,
              msg,
              true,
              R.drawable.ic_dialog_info);
            currentChildActivity = OK_PROMPT;
            break;

        case UPGRADE_PROMPT:
            DialogInterface.OnClickListener upgradePromptOnClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activityHandler.sendMessage(Message.obtain(activityHandler,
                      MSG_NEXT_START_PHASE));
                }
            };
            Update.createFeatureDialog(activity, R.string.feature_general,
              upgradePromptOnClickListener).show();
            break;

        case MARKET_LOOKUP_PROMPT:
            notifyUpgradeInBackground();
            MarketLicensePrompt.show(activity, MARKET_LICENSE_PROMPT);
            currentChildActivity = MARKET_LICENSE_PROMPT;
            break;

        case MARKET_INVALID_PROMPT:
            notifyUpgradeInBackground();

            msg = String.format(
              activity.getString(R.string.license_market_invalid_message),
              activity.getString(R.string.license_menu_setting));
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_market_invalid_title,
              msg,
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            AndroidUtil.setBooleanPref(null,
              "notifyInvalidLicense", false);
            break;

        case MARKET_UNCONFIRMED_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_market_unconfirmed_title,
              activity.getString(R.string.license_market_unconfirmed_message),
              true,
              R.drawable.ic_dialog_alert);

            currentChildActivity = OK_PROMPT;
            AndroidUtil.setBooleanPref(null,
              "notifyUnconfirmedLicense", false);
            break;

        case MARKET_ERROR_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_market_error_title,
              activity.getString(R.string.license_market_error_message),
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            AndroidUtil.setBooleanPref(null,
              "notifyMarketError", false);
            break;

        case MARKET_SIGN_IN_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_market_sign_in_title,
              activity.getString(R.string.license_market_sign_in_message),
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            break;

        case MARKET_UNINSTALLED_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_market_uninstalled_title,
              activity.getString(R.string.license_market_uninstalled_message),
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            break;

        case BAD_PACKAGE_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_bad_package_title,
              activity.getString(R.string.license_bad_package_message),
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            break;

        case BAD_STATE_PROMPT:
            OKPrompt.show(
              activity,
              OK_PROMPT,
              R.string.license_bad_state_title,
              activity.getString(R.string.license_bad_state_message),
              true,
              R.drawable.ic_dialog_alert);
            currentChildActivity = OK_PROMPT;
            break;

        default:
            log.error(cls + ".checkUpgradePrompt: unhandled action = " + action);
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
        }

    }

    /**
     * Only devices with internal storage get a prompt. If the default-location prompt has been
     * answered, a second prompt offers switching when internal storage is in use and the card is
     * mounted. When nothing is shown, storage is marked checked and the phase advances.
     */
    private void checkStoragePrompt() {

        boolean show = false;
        boolean hasInternal = SdCardHandler.hasInternal();

        if (hasInternal) {
            boolean isInternal = SdCardHandler.isInternal();

            if (AndroidUtil.getBooleanPref(null, "storageDefaultPrompt", true)) {
                show = true;
                storageDialog = new PromptDialog(activity);

                int titleId, msgId;
                // The internal-default prompt only acknowledges, so its listener does not toggle
                // storage. The external-default prompt offers keep or change.
                if (isInternal) {
                    titleId = R.string.storage_default_internal_title;
                    msgId = R.string.storage_default_internal_message;

                    DialogInterface.OnClickListener onClickListener =
                      getStorageListener(false, "storageDefaultPrompt");

                    storageDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                      activity.getString(R.string.ok),
                      onClickListener);
                } else {
                    titleId = R.string.storage_default_external_title;
                    msgId = R.string.storage_default_external_message;

                    DialogInterface.OnClickListener onClickListener =
                      getStorageListener(true, "storageDefaultPrompt");

                    storageDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                      activity.getString(R.string.keep),
                      onClickListener);

                    storageDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                      activity.getString(R.string.change),
                      onClickListener);
                }

                storageDialog.setTitle(titleId);
                storageDialog.setMessage(activity.getString(msgId));

                storageDialog.setOnCancelListener(getCancelListener());

            } else if (isInternal
              && SdCardHandler.isMounted(false)
              && AndroidUtil.getBooleanPref(null, "storageChangePrompt", true)) {
                show = true;
                storageDialog = new PromptDialog(activity);
                storageDialog.setTitle(R.string.storage_change_title);
                storageDialog.setMessage(activity.getString(R.string.storage_change_message));

                DialogInterface.OnClickListener onClickListener =
                  getStorageListener(true, "storageChangePrompt");

                storageDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                  activity.getString(R.string.keep),
                  onClickListener);

                storageDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                  activity.getString(R.string.change),
                  onClickListener);

                storageDialog.setOnCancelListener(getCancelListener());

            }

            if (show) {
                showingDialog = DialogState.STORAGE_DIALOG;
                storageDialog.show();
            }

        }

        // With no dialog to wait for, the phase must advance here or start-up would stall.
        if (!show) {
            storageCheckDone = true;
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
        }
    }

    /**
     * Builds the button handler for a storage prompt. toggleStorage lets the positive button flip
     * "internal_storage", and resetKey names the pref that stops this prompt from being offered
     * again.
     */
    private DialogInterface.OnClickListener getStorageListener(final boolean toggleStorage,
      final String resetKey) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the positive ("change") button flips the setting; "keep" and "OK" just
                // record the answer.
                if (toggleStorage && which == DialogInterface.BUTTON_POSITIVE) {
                    AndroidUtil.setBooleanPref(null, "internal_storage",
                      !AndroidUtil.getBooleanPref(null, "internal_storage", false));
                }

                AndroidUtil.setBooleanPref(null, resetKey, false);
                storageDialog = null;
                showingDialog = DialogState.NONE;
                storageCheckDone = true;

                // Advancing from the listener is what moves start-up past CHECK_STORAGE once the
                // dialog closes.
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));

            }
        };
        return onClickListener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for the prompt this helper recorded clears it, so a stale result cannot
        // unblock init while another prompt is open.
        if (currentChildActivity == requestCode) {
            currentChildActivity = 0;
        }
        switch (requestCode) {
        case WELCOME_DIALOG:
            AndroidUtil.setBooleanPref(null, "showWelcome", false);
            break;
        case LICENSE_PROMPT:
            if (adView != null && License.isLicensed(256) == License.LICENSE_NEGATIVE) {
                hideAds(true);
            }
            break;
        case MARKET_LICENSE_PROMPT:
            if (adView != null && License.isLicensed(256) == License.LICENSE_NEGATIVE) {
                hideAds(true);
            }
            // After a successful lookup, the stored market status is turned into a follow-up
            // prompt. Actions that do nothing or would reopen a lookup or license prompt are not
            // posted.
            if (resultCode == Activity.RESULT_OK) {
                License.UpgradeAction action = License.processStoredMarketStatus();
                if (action != License.UpgradeAction.NONE
                  && action != License.UpgradeAction.MARKET_LOOKUP_PROMPT
                  && action != License.UpgradeAction.LICENSE_PROMPT) {
                    Message m = Message.obtain(activityHandler, MSG_CHECK_UPGRADE_PROMPT, action);
                    activityHandler.sendMessage(m);
                }
            }
            break;
        case MARKET_UNINSTALLED_PROMPT:
            requeueMarketUninstalledDialog = false;
            // The update dialog check is scheduled 30 seconds after the notice is closed, the same
            // delay the DONE phase uses.
            activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_DIALOG_UPDATE),
              1000 * 30);
            break;
        case SD_MOVE_PROMPT:
            AndroidUtil.setBooleanPref(null, "sdMovePrompt", false);
            break;
        case DEMO_PROMPT:
            AndroidUtil.setBooleanPref(null, "demoPrompt", false);
            break;
        case SET_FACEBOOK:
            AndroidUtil.setBooleanPref(null, "facebookPrompt", false);
            break;
        case NO_SPACE_PROMPT:
            // The no-space prompt is suppressed for NO_SPACE_WARNING_INTERVAL after it is closed.
            nextNoSpaceWarningTime = System.currentTimeMillis() + NO_SPACE_WARNING_INTERVAL;
            break;
        case BAD_PREFS_PROMPT:
            AndroidUtil.setBooleanPref(null, "checkPrefs", false);
            break;

        }
        // Each closed prompt moves start-up along unless it has already finished.
        if (initPhase != StartPhase.DONE) {
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
        }

    }

    private void setVersion() {
        AndroidUtil.setIntPref(null, "lastUIVersion", AndroidUtil.getVersionCode());
        updated = false;
    }

    /**
     * Runs the work for initPhase. Every case either opens a prompt and records its request code,
     * leaving the advance to the result or listener, or posts MSG_NEXT_START_PHASE itself.
     */
    private void processCurrentStartPhase() {

        switch (initPhase) {
        case SHOW_WELCOME:
            if (AndroidUtil.getBooleanPref(null, "showWelcome", true)) {
                // Storing the current version here also clears updated, so SHOW_UPDATE_NOTES does
                // not follow the welcome wizard on the same run.
                setVersion();
                Wizard.show(activity, R.string.welcome_title, R.array.welcome_pages, WELCOME_DIALOG);
                currentChildActivity = WELCOME_DIALOG;
            } else {
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));
            }
            break;

        case SHOW_UPDATE_NOTES:
            if (updated) {
                setVersion();
                int res = -1;
                // The first bound above prevVers picks the notes. For example, prevVers 34 fails
                // every test up to 33 and selects the 36 pages. A prevVers of 44 or more leaves
                // res at -1, so no wizard is shown and the phase advances.
                if (prevVers < 21) {
                    res = R.array.welcome_update_21_pages;
                } else if (prevVers < 22) {
                    res = R.array.welcome_update_22_pages;
                } else if (prevVers < 24) {
                    res = R.array.welcome_update_24_pages;
                } else if (prevVers < 25) {
                    res = R.array.welcome_update_25_pages;
                } else if (prevVers < 26) {
                    res = R.array.welcome_update_26_pages;
                } else if (prevVers < 27) {
                    res = R.array.welcome_update_27_pages;
                } else if (prevVers < 28) {
                    res = R.array.welcome_update_28_pages;
                } else if (prevVers < 30) {
                    res = R.array.welcome_update_30_pages;
                } else if (prevVers < 32) {
                    res = R.array.welcome_update_32_pages;
                } else if (prevVers < 33) {
                    res = R.array.welcome_update_33_pages;
                } else if (prevVers < 36) {
                    res = R.array.welcome_update_36_pages;
                } else if (prevVers < 37) {
                    res = R.array.welcome_update_37_pages;
                } else if (prevVers < 39) {
                    res = R.array.welcome_update_39_pages;
                } else if (prevVers < 41) {
                    res = R.array.welcome_update_41_pages;
                } else if (prevVers < 42) {
                    res = R.array.welcome_update_42_pages;
                } else if (prevVers < 44) {
                    res = R.array.welcome_update_44_pages;
                }

                if (res != -1) {
                    Wizard.show(activity, R.string.welcome_update_title, res, UPDATE_DIALOG);
                    currentChildActivity = UPDATE_DIALOG;
                    break;
                }
            }
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
            break;

        case SHOW_FACEBOOK:
            if (FacebookPrompt.shouldShow()) {
                FacebookPrompt.show(activity, SET_FACEBOOK);
                currentChildActivity = SET_FACEBOOK;
            } else {
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));
            }
            break;

        case CHECK_PREFS:
            boolean proceed = true;
            // SHOW_WELCOME runs earlier and its result stores "showWelcome", so the key is
            // normally present by this point. Its absence triggers a report based on
            // getPrefsState: 1 means missing prefs, 0 unknown, anything else bad.
            if (AndroidUtil.getBooleanPref(null, "checkPrefs", true)) {
                if (!AndroidUtil.prefsContain(null, "showWelcome")) {

                    StringBuilder prefs = new StringBuilder();

                    int res = AndroidUtil.getPrefsState(prefs);
                    int msg = res == 1 ? R.string.missing_prefs
                      : res == 0 ? R.string.unknown_prefs
                        : R.string.bad_prefs;

                    OKPrompt.show(activity, BAD_PREFS_PROMPT, R.string.bad_prefs_title, msg, true,
                      R.drawable.ic_dialog_alert);

                    currentChildActivity = BAD_PREFS_PROMPT;
                    proceed = false;
                    log.error(cls + ".processCurrentStartPhase: bad prefs: " + prefs);

                } else {
                    // Prefs looked sound, so this check is turned off for later starts.
                    AndroidUtil.setBooleanPref(null, "checkPrefs", false);
                }
            }
            if (proceed) {
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));
            }
            break;

        case CHECK_SD_MOVE:
            if (AndroidUtil.isInstalledOnExternalStorage()) {
                if (AndroidUtil.getBooleanPref(null, "sdMovePrompt", true)) {
                    OKPrompt.show(activity, SD_MOVE_PROMPT, R.string.sd_move_title,
                      R.string.sd_move_message, true, R.drawable.ic_dialog_alert);
                    currentChildActivity = SD_MOVE_PROMPT;
                }
            } else {
                // while installed internally, re-arm the sdMove prompt once
                if (setSdMovePrompt) {
                    AndroidUtil.setBooleanPref(null, "sdMovePrompt", true);
                    setSdMovePrompt = false;
                }
            }
            // advance the phase if we are not currently displaying the above
            if (currentChildActivity != SD_MOVE_PROMPT) {
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));
            }
            break;

        case CHECK_UPGRADE:
            // Does not advance. The result arrives later as MSG_CHECK_UPGRADE_PROMPT, and
            // checkUpgradePrompt continues from there.
            if (!waitingOnCheckUpgrade) {
                License.getCheckUpgradeResult(activityHandler, MSG_CHECK_UPGRADE_PROMPT);
                waitingOnCheckUpgrade = true;
            }
            break;

        case SHOW_DEMOGRAPHICS:
            if (AndroidUtil.getBooleanPref(null, "demoPrompt", true)) {
                Intent intent = new Intent(activity, DemographicsPrompt.class);

                // Unlike the other prompts, this one is started directly as an activity for a
                // result.
                activity.startActivityForResult(intent, DEMO_PROMPT);
                currentChildActivity = DEMO_PROMPT;
                break;
            }
            activityHandler.sendMessage(Message.obtain(activityHandler,
              MSG_NEXT_START_PHASE));
            break;

        case CHECK_STORAGE:
            // Only a MediaListActivity whose own test asks for the prompt runs the storage check;
            // other activities pass through this phase.
            if ((!storageCheckDone) && activity instanceof MediaListActivity)
            {
                if (((MediaListActivity)activity).shouldShowStoragePrompt()) {
                    checkStoragePrompt();
                    break;
                }
            }
            activityHandler.sendMessage(Message.obtain(activityHandler, MSG_NEXT_START_PHASE));
            break;

        case DONE:
            // Checks run in a fixed order until one shows something: the playlist restore offer on
            // the 1st, 11th, 21st and later activity starts, then the no-space warning, then a
            // queued market-uninstalled notice. If none shows, the update dialog check is
            // scheduled in 30 seconds.
            if (activityStarts % 10 == 1 && checkPlaylistsPrompt()) {
                currentChildActivity = PLAYLISTS_PROMPT;
                break;
            }

            if (RendaDorClient.isNoSpace() && System.currentTimeMillis() > nextNoSpaceWarningTime) {
                OKPrompt.show(activity, NO_SPACE_PROMPT, R.string.no_space_title,
                  R.string.no_space_message, true, R.drawable.ic_dialog_alert);
                currentChildActivity = NO_SPACE_PROMPT;
                break;
            }

            if (requeueMarketUninstalledDialog) {
                requeueMarketUninstalledDialog = false;
                // Posted instead of shown directly, so the handler re-tests visibility and sets
                // the requeue flag again until the notice is answered.
                activityHandler.sendMessage(Message.obtain(activityHandler, MSG_SHOW_MARKET_UNINSTALLED));
                break;
            }

            activityHandler.sendMessageDelayed(Message.obtain(activityHandler, MSG_DIALOG_UPDATE),
              1000 * 30);
            currentChildActivity = 0;

            break;
        }

    }

    /**
     * Offers the restore only while "plsDeleted" is non-zero and fewer than two prompts were shown
     * this week. For example, "12:2" in week 12 blocks the prompt, while "11:2" in week 12 counts
     * from zero and writes "12:1". A malformed value is logged and the prompt proceeds.
     */
    private boolean checkPlaylistsPrompt() {
        boolean ret = false;
        ret = AndroidUtil.getLongPref(null, "plsDeleted", 0) != 0;

        if (ret) {
            String pref = AndroidUtil.getStringPref(null, "plsPrompts", null);

            int weekPrompts = 0;
            GregorianCalendar gc = new GregorianCalendar();
            int currentWeek = gc.get(Calendar.WEEK_OF_YEAR);
            if (pref != null) {
                try {
                    String[] toks = pref.split(":");

                    if (toks.length == 2) {
                        int prefWeek = Integer.parseInt(toks[0]);

                        if (prefWeek == currentWeek) {
                            weekPrompts = Integer.parseInt(toks[1]);
                            if (weekPrompts >= PLAYLIST_PROMPTS_PER_WEEK) {
                                ret = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error(cls + ".checkPlaylistsPrompt:", e);
                }
            }
            if (ret) {
                AndroidUtil.setStringPref(null, "plsPrompts", currentWeek + ":"
                  + (weekPrompts + 1));
                PromptDialog pd = new PromptDialog(activity);

                pd.setTitle(R.string.restore_playlists_title);
                pd.setMessage(activity.getString(R.string.restore_playlists_message));

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Either answer removes the flag, so the offer is not repeated after any
                        // reply.
                        AndroidUtil.removePref(null, "plsDeleted");
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(activity, PlaylistRestoreChooser.class);
                            activity.startActivityForResult(intent, PLAYLISTS_PROMPT);
                        } else {
                            // Declining frees the prompt slot here; accepting keeps
                            // PLAYLISTS_PROMPT until the chooser returns its result.
                            currentChildActivity = 0;
                        }
                    }
                };
                pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                  activity.getString(R.string.no),
                  listener);
                pd.setButton(DialogInterface.BUTTON_POSITIVE,
                  activity.getString(R.string.yes),
                  listener);
                pd.show();
            }
        }
        return ret;
    }

    /**
     * Cancelling the storage dialog clears it and advances the phase like a button press. Unlike
     * the buttons, it does not write the pref or mark storage checked, so the prompt can appear
     * again later.
     */
    private DialogInterface.OnCancelListener getCancelListener()
    {
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (showingDialog == DialogState.STORAGE_DIALOG) {
                    storageDialog = null;
                }
                showingDialog = DialogState.NONE;
                activityHandler.sendMessage(Message.obtain(activityHandler,
                  MSG_NEXT_START_PHASE));

            }
        };
        return listener;
    }

    /**
     * Locked on the class so the handler's MSG_STOP_AD_MGR check and lazy creation see the same
     * instance.
     */
    private static AdManager getAdManager() {
        synchronized (RendaDorActivityHelper.class) {
            if (adMgr == null) {
                adMgr = AdManager.getInstance();
            }
            return adMgr;
        }
    }

    public static void notifyUpgradeInBackground() {

        new LowPriThread() {
            public void run() {
                notifyUpgrade();
            }
        }.start();
    }

    /**
     * Returns true and stores "sendUpgrade" true when there is no library id or the server call
     * fails, so notifyUpgradeIfNeeded retries later. A success stores false.
     */
    private static boolean notifyUpgrade() {
        boolean resend = true;
        if (Server.hasLibId()) {
            Server server = Server.getInstance();

            if (server.notifyUpgrade()) {
                resend = false;
            } else {
                resend = true;
            }
        }

        AndroidUtil.setBooleanPref(null, "sendUpgrade", resend);
        return resend;
    }

    /**
     * Makes a network attempt only if an earlier notification was recorded as failed; returns
     * whether another retry is still needed.
     */
    public static boolean notifyUpgradeIfNeeded() {
        boolean resend = false;
        boolean send = AndroidUtil.getBooleanPref(null, "sendUpgrade", false);

        if (send) {
            resend = notifyUpgrade();
        }
        return resend;
    }

    private void checkExpired() {
        // A positive result from Update.checkVersion replaces this activity with ExpiredActivity,
        // clearing the activities above it.
        if (Update.checkVersion(activity, false) > 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent next = new Intent(activity, ExpiredActivity.class);
                    next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(next);
                    activity.finish();
                }
            });
        }
    }

    /**
     * Pass false to disable the start-up dialogs for this activity.
     */
    public void setShowDialogs(boolean val) {
        showDialogs = val;
    }

    public static void setShowNowPlayingMusic(boolean showNowPlaying) {
        showNowPlayingMusic = showNowPlaying;
    }

    public static void setShowNowPlayingSocial(boolean showNowPlaying) {
        showNowPlayingSocial = showNowPlaying;
    }

    public static void setShowNowPlayingPortOnly(boolean showNowPlaying) {
        showNowPlayingPortOnly = showNowPlaying;
    }

    /**
     * Call from onCreate to show social version of now playing
     */
    public void setAsSocialActivity() {

        isSocialActivity = true;
    }

    private View.OnClickListener getNowPlayingListener(final Context context) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, MediaPlaybackActivity.class);
                context.startActivity(intent);
            }
        };
    }

    /**
     * toggleNowPlayingState returns -1 when nothing changed; the button image and cached id are
     * left alone in that case.
     */
    private View.OnClickListener getPlayPauseListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int res = MusicUtils.toggleNowPlayingState();
                if (res != -1) {
                    curPlayPauseImage = res;
                    nowPlayingButton.setImageResource(res);
                }

            }
        };
    }

    /**
     * The host must call this after its layout is set and before onStart, since onStart manages
     * the bar only when nowPlaying was found. The button view is assumed present whenever the bar
     * is.
     */
    public void initNowplayingView() {
        nowPlaying = activity.findViewById(R.id.now_playing);
        if (nowPlaying != null) {
            nowPlaying.setOnClickListener(getNowPlayingListener(activity));
            nowPlayingTitle = (TextView)activity.findViewById(R.id.now_playing_title);
            nowPlayingArtist = (TextView)activity.findViewById(R.id.now_playing_artist);
            nowPlayingButton = (ImageView)activity.findViewById(R.id.now_playing_button);

            nowPlayingButton.setOnClickListener(getPlayPauseListener());
        }
    }

    /**
     * Dropping the view reference makes onStart, updateNowPlaying and setNowPlayingVisibility
     * ignore the bar.
     */
    public void disableNowPlayingView() {
        nowPlaying = null;
        nowPlayingVisible = false;
    }

    /**
     * Acts only on metadata or play-state events while the bar is allowed, fetching metadata from
     * the service when none is passed in. Failures talking to the service leave the bar as it is.
     */
    public void updateNowPlaying(IRendadorPlaybackService svc, MusicUtils.MediaEvent event, MetaData meta) {
        if (nowPlayingVisible) {
            if (event == MusicUtils.MediaEvent.META_CHANGED || event == MusicUtils.MediaEvent.PLAYSTATE_CHANGED) {
                try {
                    if (meta == null) {
                        meta = svc.getMeta();
                    }

                    boolean playing = svc.isPlaying();
                    nowPlayingArtist.setText(meta.getArtist());
                    nowPlayingTitle.setText(meta.getTitle());
                    int res = playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play;

                    if (curPlayPauseImage != res) {
                        curPlayPauseImage = res;
                        nowPlayingButton.setImageResource(res);
                    }

                    nowPlaying.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    public boolean isNowPlayingVisible() {
        return nowPlayingVisible;
    }

    /**
     * The receiver hides the bar when the queue closes; it is stored so onStop can unregister it.
     */
    private BroadcastReceiver getStatusListener() {
        statusListener = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.rendador.music.queueclosed")) {
                    if (nowPlaying != null) {
                        nowPlaying.setVisibility(View.GONE);
                    }
                }
            }
        };
        return statusListener;
    }

    public void setNowPlayingVisibility(boolean visible) {
        if (nowPlaying != null) {
            // Showing requires the bar to have been allowed by onStart; hiding always applies.
            if (visible && nowPlayingVisible) {
                nowPlaying.setVisibility(View.VISIBLE);
            } else {
                nowPlaying.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Returns the most recently created activity that is not finishing, or null if every tracked
     * activity is finishing or none exist.
     */
    public static Activity getTopActivity() {
        Activity ret = null;
        synchronized (activities) {
            int count = activities.size();
            while (count-- > 0) {
                Activity a = activities.get(count);

                if (!a.isFinishing()) {
                    ret = a;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Asks every tracked activity to finish and then empties the list, so later lookups find none
     * even before their onDestroy runs.
     */
    public static void finishActivities() {

        synchronized (activities) {

            try {
                for (Activity a : activities) {
                    a.finish();
                }
            } catch (Exception e) {
                if (Logger.shouldSelectivelyLog()) {
                    log.error("RendaDorActivityHelper.finishActivities:", e);

                }
            }
            activities.clear();
        }
    }
}
