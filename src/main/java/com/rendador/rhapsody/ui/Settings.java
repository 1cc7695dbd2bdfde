/*
 * Settings screen for the radio account. It shows username and account type. Non-subscribers see
 * play-limit usage; subscribers see a high-quality stream toggle. Buttons let the user sign in or
 * out, open the account or password-reset page, start the trial upsell, or open help. updateScreen
 * redraws everything from RhapsodyUser and RhapsodyPolicy; it runs on resume, after the sign
 * button, after a background status check, and on playback events. svcListener, registered between
 * onStart and onStop, attaches musicListener to the playback service, and musicListener hands its
 * events to updateHandler.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.rhapsody.policy.RhapsodyPolicy;
import com.rendador.ui.RendaDorActivityHelper;

import java.text.DateFormat;
import java.util.Date;

public class Settings extends BaseActivity {

	private static final Logger log = Logger.getRootLogger();

	/**
	 * Account page base; getAccountUrl appends ACCOUNT_USERNAME plus the encoded username when one
	 * is known.
	 */
	private final static String ACCOUNT_URL = "https://account.rhapsody.com/myacct/login.jsp";
	private final static String ACCOUNT_USERNAME = "?j_username=";

	private final static String PASS_RESET_URL = "https://account.rhapsody.com/myacct/forgotpassworddefault.html";

	private final static String HELP_URL = "https://c.getsatisfaction.com/rhapsody";

	private IRendadorPlaybackService svc;

	private final RhapsodyUser user = RhapsodyUser.getInstance();
	private final RhapsodyPolicy rhapPolicy = RhapsodyPolicy.getInstance();

	private TextView username;
	private TextView accountType;
	private Button signOutIn;
	private TextView myAccountTitle;
	private TextView myAccountText;
	private View myAccount;
	private View playLimit;
	private View trialButton;
	private View help;
	private View hq;
	private View progress;
	private CheckBox hqCheckbox;

	/**
	 * Request code passed to UpsellPrompt when the trial button is clicked.
	 */
	private final static int REQUEST_CODE_UPSELL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.radio_settings_title));
		
		username = (TextView) findViewById(R.id.username);
		accountType = (TextView) findViewById(R.id.accountType);

		playLimit = findViewById(R.id.playLimit);
		hq = findViewById(R.id.hq);
		progress = findViewById(R.id.mainProgress);

		myAccountTitle = (TextView) findViewById(R.id.myAccountTitle);
		signOutIn = (Button) findViewById(R.id.signOutIn);
		signOutIn.setOnClickListener(clickListener);
		myAccountText = (TextView) findViewById(R.id.myAccountText);
		myAccount = findViewById(R.id.myAccount);
		myAccount.setOnClickListener(clickListener);

		trialButton = findViewById(R.id.trialButton);
		trialButton.setOnClickListener(clickListener);

		help = findViewById(R.id.help);
		help.setOnClickListener(clickListener);

		hqCheckbox = (CheckBox) findViewById(R.id.hqCheckbox);
		// The checkbox starts from the "hqStream" preference, default false; clicking it writes
		// the new state back.
		hqCheckbox.setChecked(AndroidUtil.getBooleanPref(null, "hqStream", false));
		hqCheckbox.setOnClickListener(clickListener);

		TextView version = (TextView) findViewById(R.id.version);
		version.setText(getString(R.string.radio_settings_version, AndroidUtil.getVersionName(), AndroidUtil.getVersionCode()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateScreen();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MusicUtils.addListener(svcListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MusicUtils.removeListener(svcListener);
	}

	/**
	 * Status last shown on screen. clickListener reads it to choose sign-out versus sign-in and
	 * which web page to open, so a click acts on what the user sees.
	 */
	private RhapsodyUser.UserStatus status;

	private void updateScreen() {
		// Queried with false here; only the background check below calls getStatus(true), and then
		// redraws.
		status = user.getStatus(false);
		if (status == RhapsodyUser.UserStatus.VALID) {
			username.setText(user.getUsername());
			accountType.setText(user.getAccountDesc());
			accountType.setVisibility(View.VISIBLE);
			signOutIn.setText(R.string.radio_settings_sign_out);
			myAccountTitle.setText(R.string.radio_settings_account_title);
			myAccountText.setText(R.string.radio_settings_account_text);

			if (user.isSubscriber()) {
				playLimit.setVisibility(View.GONE);
				hq.setVisibility(View.VISIBLE);
			}
			else {
				playLimit.setVisibility(View.VISIBLE);
				hq.setVisibility(View.GONE);

				RhapsodyPolicy.PlayPolicy playPolicy = rhapPolicy.getPlayPolicy();
				// periodEnd is read as epoch milliseconds by Date and shown in the default
				// locale's date style.
				long periodEnd = playPolicy.periodEnd;
				Date date = new Date(periodEnd);
				DateFormat format = DateFormat.getDateInstance();
				String dateStr = format.format(date);

				int numPlays = playPolicy.numPlays;
				int maxPlaysPerPeriod = playPolicy.maxPlaysPerPeriod;
				// The plural form follows numPlays, so 1 picks the singular wording and 5 the
				// plural.
				String plays = getResources().getQuantityText(R.plurals.Ntracks, numPlays).toString();

				TextView tv = (TextView) findViewById(R.id.playLimitText);
				tv.setText(getString(R.string.radio_settings_play_limit_text, numPlays, plays, dateStr, maxPlaysPerPeriod));
				tv = (TextView) findViewById(R.id.maxPlays);
				tv.setText(Integer.toString(maxPlaysPerPeriod));

				ProgressBar pb = (ProgressBar) findViewById(R.id.numPlays);
				pb.setProgress(numPlays);
				pb.setMax(maxPlaysPerPeriod);
			}
		}
		else {
			// signed out:
			username.setText(R.string.radio_settings_signed_out);
			accountType.setVisibility(View.GONE);
			signOutIn.setText(R.string.radio_settings_sign_in);
			playLimit.setVisibility(View.GONE);
			hq.setVisibility(View.GONE);
			myAccountTitle.setText(R.string.radio_settings_pass_title);
			myAccountText.setText(R.string.radio_settings_pass_text);

			// While the status is CHECKING the spinner is shown and getStatus(true) runs on
			// threadPool. The result is applied on the UI thread by hiding the spinner and calling
			// updateScreen again, which schedules another check if the status is still CHECKING.
			if (status == RhapsodyUser.UserStatus.CHECKING) {
				progress.setVisibility(View.VISIBLE);
				threadPool.execute(new Runnable() {
					public void run() {
						user.getStatus(true);
						runOnUiThread(new Runnable() {
							public void run() {
								progress.setVisibility(View.GONE);
								updateScreen();
							}
						});
					}
				});
			}
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == signOutIn) {
				if (status == RhapsodyUser.UserStatus.VALID) {
					// Signing out resets the user, closes the play queue and finishes open
					// activities. It then relaunches the home class with CLEAR_TOP and NEW_TASK
					// plus a launchSettings extra.
					user.reset();
					MusicUtils.closeQueue(true);
					RendaDorActivityHelper.finishActivities(true);
					
					Intent i = new Intent(Settings.this, RendaDorApp.getConfig().getHomeClass());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("launchSettings", true);
					startActivity(i);
				}
				else {
					// Not signed in, so the login prompt is shown with the radio "other" customer
					// path.
					LoginPrompt.show(Settings.this, null, true, RhapsodyUrlManager.CustomerPath.android_radio_other);
				}
				// Runs after either branch, so the sign-out case immediately redraws in the
				// signed-out layout.
				updateScreen();
			}
			else if (v == myAccount) {
				Intent i = new Intent("android.intent.action.VIEW");
				// A signed-in user goes to the account page, prefilled with the username; anyone
				// else goes to password reset.
				i.setData(Uri.parse(status == RhapsodyUser.UserStatus.VALID ? getAccountUrl() : PASS_RESET_URL));
				startActivity(i);
			}
			else if (v == trialButton) {
				UpsellPrompt.show(Settings.this, UpsellPrompt.UpsellType.SETTINGS, REQUEST_CODE_UPSELL);
			}
			else if (v == help) {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse(HELP_URL));
				startActivity(i);
			}
			else if (v == hqCheckbox) {
				// The preference is stored before setPlaybackFormat is called.
				AndroidUtil.setBooleanPref(null, "hqStream", hqCheckbox.isChecked());
				RhapsodyServer.getInstance().setPlaybackFormat();
			}
		}
	};

	@Override
	protected int getContentLayout() {
		return R.layout.rhap_settings;
	}

	/**
	 * Example: username "a b" gives ACCOUNT_URL + "?j_username=a%20b". A null or empty username
	 * returns the bare ACCOUNT_URL.
	 */
	public static String getAccountUrl() {
		String acctUrl = ACCOUNT_URL;
		String username = RhapsodyUser.getInstance().getUsername();
		if (username != null && username.length() != 0) {
			acctUrl += ACCOUNT_USERNAME + Uri.encode(username);
		}
		return acctUrl;
	}

	private ServiceListener svcListener = new ServiceListener() {
		public void onServiceConnected(IRendadorPlaybackService service) {
			svc = service;
			// The service can arrive as null; then no music listener is attached.
			if (svc != null) {
				try {
					svc.addMusicListener(musicListener);
				}
				catch (RemoteException e) {
					log.error(e);
				}
			}
		}

		// Detaches the listener from the last service seen; svc itself is left set.
		public void onServiceDisconnected() {
			if (svc != null) {
				try {
					svc.removeMusicListener(musicListener);
				}
				catch (RemoteException e) {
					log.error(e);
				}
			}
		}
	};

	private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		public void onMusicEvent(int inevent, MetaData meta, SongInfo info) throws RemoteException {
			// inevent is used as a MediaEvent ordinal, so a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inevent];
			if (event == MusicUtils.MediaEvent.ASYNC_OPEN_SUCCEEDED || event == MusicUtils.MediaEvent.META_CHANGED) {
				// Music events arrive on a binder thread, so the redraw is posted to updateHandler
				// instead of touching views here.
				updateHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates it, so this
	 * one must be created on the main thread for updateScreen to run there.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			updateScreen();
		}
	};

}
