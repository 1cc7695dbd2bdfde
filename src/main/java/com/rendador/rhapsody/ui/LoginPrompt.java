/*
 * Login and account-creation screen that switches between signing in to an existing account and
 * creating a new one. Callers start it through show, which packs the customer path ordinal, an
 * optional station request id and header text into the intent. onCreate unpacks these, prefills
 * the fields from the stored user, and restores typed values when the activity is rebuilt.
 * Submitting validates the input, then signs in on a pool thread, falls back to account creation
 * when needed, and reports back on the UI thread. Success or Back passes the outcome to
 * RhapsodyWorker.loginComplete when a request id was given.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.ui.RendaDorActivity;

public class LoginPrompt extends Activity {

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back when the activity is
	 * rebuilt.
	 */
	private static final String STATE_EXISTING		=		"existing";
	private static final String STATE_EMAIL			= 		"email";
	private static final String STATE_PASS			=		"pass";
	private static final String STATE_PASS_CONFIRM	= 		"passConfirm";
	private static final String STATE_OPTIN			=		"optin";
	private static final String STATE_ERROR_MSG		=		"errmsg";
	
	/**
	 * Intent extra keys that show writes and onCreate reads.
	 */
	private static final String EXTRA_SIGN_IN		=		"signIn";
	private static final String EXTRA_HEADER_NAME	= 		"headerName";
	private static final String EXTRA_HEADER_DESC	=		"headerDesc";

	private static final String EXTRA_CPATH			= 		"cpath";
	
	private static final String EXTRA_ID			= 		"lpId";
	
	private static final Logger log = Logger.getRootLogger();
	
	private TextView text, subText, signInLabel, signIn;
	private EditText email, pass, passConfirm;
	private CheckBox optIn;
	private Button create;
	/**
	 * True means sign-in mode and false means sign-up mode; setState keeps the visible fields in
	 * line with it.
	 */
	private boolean existingAccount;
	private View progress;
	/**
	 * Holds the last error, or null for none; the submit handler uses it as the result of
	 * validation, and Back reports it.
	 */
	private String errorMsg;
	/**
	 * Stays -1 when no station request started the login, and then loginComplete is never called.
	 */
	private int loginRequestId;
	private RhapsodyUrlManager.CustomerPath cpath;
	
	private final RhapsodyUser user = RhapsodyUser.getInstance();
	private final RhapsodyWorker worker = RhapsodyWorker.getInstance();
	
    private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (v == create) {
				if (!RhapsodyWorker.checkNetwork(LoginPrompt.this, true, false))
					return;
				// Clearing first lets errorMsg carry the result of every check below. Each failing
				// check overwrites it and shows a toast, so the last failure is the one left on
				// screen.
				setErrorMessage(null, false);
				final String username = email.getText().toString().trim();
				if (username.length() == 0) {
					setErrorMessage(getString(R.string.radio_email_invalid), true);
				}
				final String password = pass.getText().toString().trim();
				if (existingAccount) {
					if (password.length() == 0) {
						setErrorMessage(getString(R.string.radio_pass_invalid_existing), true);
					}
				} else {
					// A new account needs a trimmed password of at least 6 characters that matches
					// the confirmation.
					if (password.length() < 6) {
						setErrorMessage(getString(R.string.radio_pass_invalid), true);
					}
					String confirm = passConfirm.getText().toString().trim();
					if (!password.equals(confirm)) {
						setErrorMessage(getString(R.string.radio_pass_confirm_fail), true);
					}
				}
				if (errorMsg == null) {
					progress.setVisibility(View.VISIBLE);
					RendaDorActivity.getThreadPool().execute(new Runnable() { public void run() {
						// Sign-in is tried first in both modes; if it succeeds in sign-up mode,
						// the entered email already belongs to a working account.
						errorMsg = user.update(username, password, true, null);
						// True only in sign-up mode when sign-in succeeded; for example, signing
						// up with valid existing credentials leads to the account-exists prompt.
						final boolean createdAccountExisted = existingAccount || errorMsg != null ? false : true;
						if (!existingAccount && (errorMsg != null)) {
							RhapsodyServer server = RhapsodyServer.getInstance();
							// A new account is created only when sign-in failed in sign-up mode,
							// and its result, null on success, replaces the sign-in error.
							errorMsg = server.createAccount(username, password, optIn.isChecked(), cpath);
						}
						runOnUiThread(new Runnable() { public void run() {
							progress.setVisibility(View.GONE);
							if (errorMsg == null) {
								// The suspended-account check applies only in sign-in mode.
								if (existingAccount && user.isSuspended()) {
									setErrorMessage(getString(R.string.radio_suspended_msg), false);
									showSuspendedPrompt(LoginPrompt.this);
								} else if (createdAccountExisted) {
									setErrorMessage(getString(R.string.radio_account_exists_msg), false);
									showAccountExistsPrompt();
								} else
									success();
							} else {
								setErrorMessage(errorMsg, true);
							}
						}});
					}});
				}
			} else if (v == signIn) {
				setState(!existingAccount);
			}
		}
	};
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.account_login);
		text = (TextView)findViewById(R.id.text);
		subText = (TextView)findViewById(R.id.subText);
		email = (EditText)findViewById(R.id.email);
		pass = (EditText)findViewById(R.id.password);
		passConfirm = (EditText)findViewById(R.id.passwordConfirm);
		pass.setTypeface(Typeface.DEFAULT);
		passConfirm.setTypeface(Typeface.DEFAULT);
		optIn = (CheckBox)findViewById(R.id.optIn);
		// Converts 6 dp to pixels with rounding; at density 1.5 this adds 9 px of left padding to
		// the checkbox.
		final float scale = getResources().getDisplayMetrics().density;
		int dp = 6;
		optIn.setPadding(optIn.getPaddingLeft() + (int)(dp * scale + 0.5f), optIn.getPaddingTop(), optIn.getPaddingRight(), optIn.getPaddingBottom());
		create = (Button) findViewById(R.id.create);
		create.setOnClickListener(clickListener);
		signInLabel = (TextView)findViewById(R.id.signInLabel);
		signIn = (TextView)findViewById(R.id.signIn);
		signIn.setOnClickListener(clickListener);
		progress = findViewById(R.id.progress);
		
		if (savedInstanceState != null) {
			email.setText(savedInstanceState.getString(STATE_EMAIL));
			pass.setText(savedInstanceState.getString(STATE_PASS));
			passConfirm.setText(savedInstanceState.getString(STATE_PASS_CONFIRM));
			optIn.setChecked(savedInstanceState.getBoolean(STATE_OPTIN));
			existingAccount = savedInstanceState.getBoolean(STATE_EXISTING);
			errorMsg = savedInstanceState.getString(STATE_ERROR_MSG);
			if (errorMsg != null)
				setErrorMessage(errorMsg, false);
		}
		
		String headerName = null;
		loginRequestId = -1;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// A missing extra gives -1, and that array lookup throws and is logged, which
				// leaves cpath null for the fallback below.
				int cpathOrd = extras.getInt(EXTRA_CPATH, -1);
				try { cpath = RhapsodyUrlManager.CustomerPath.values()[cpathOrd]; }
				catch (Exception e) { log.error(getClass(), "invalid cpath value " + cpathOrd, e); }
				loginRequestId = extras.getInt(EXTRA_ID, -1);
				headerName = extras.getString(EXTRA_HEADER_NAME);
				((TextView)findViewById(R.id.headerDesc)).setText(extras.getString(EXTRA_HEADER_DESC));
				if (savedInstanceState == null) {	// set by caller unless we're rebuilding / restoring activity
					existingAccount = extras.getBoolean(EXTRA_SIGN_IN);
				}
			}
		}
		if (cpath == null) {
			cpath = RhapsodyUrlManager.CustomerPath.android_radio_other;
			log.error(getClass(), "no cpath, intent = " + AndroidUtil.dumpIntent(intent, "  "));
		}
		
		// A stored username forces sign-in mode, overriding the caller's flag and any restored
		// mode, and replaces any restored email text. Otherwise the device email, if there is one,
		// prefills the field.
		String username = user.getUsername();
		if (username == null || username.length() == 0)
			username = AndroidUtil.getEmail();
		else
			existingAccount = true;
		if (username != null)
			email.setText(username);
		
		String password = user.getPassword();
		if (password != null) {
			pass.setText(password);
		}
		
		// setState also clears errorMsg and hides the message, including any error restored above.
		setState(existingAccount);
		
		// Without a station title from the intent, the whole header is hidden.
		if (headerName != null) {
			((TextView)findViewById(R.id.headerName)).setText(headerName);
		} else {
			findViewById(R.id.header).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_EMAIL, email.getText().toString().trim());
		outState.putString(STATE_PASS, pass.getText().toString().trim());
		outState.putString(STATE_PASS_CONFIRM, passConfirm.getText().toString().trim());
		outState.putBoolean(STATE_OPTIN, optIn.isChecked());
		outState.putBoolean(STATE_EXISTING, existingAccount);
		outState.putString(STATE_ERROR_MSG, errorMsg);
	}

	private void success() {
		setResult(RESULT_OK);

		// A null error tells the waiting worker request that login succeeded.
		if (loginRequestId != -1) 
			worker.loginComplete(loginRequestId, null);

		// The soft keyboard is hidden before finishing so it does not stay on screen over the next
		// activity.
		View v = getCurrentFocus();
		if (v instanceof EditText) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		finish();
	}

	private void setErrorMessage(String errorMsg, boolean toast) {
		this.errorMsg = errorMsg;
		if (errorMsg != null) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(errorMsg);
			if (toast)
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		} else
			subText.setVisibility(View.GONE);
	}
	
	private void setState(boolean sign) {
		existingAccount = sign;
		if (sign) {
			text.setText(R.string.radio_sign_in_text);
			signInLabel.setText(R.string.radio_sign_up_label);
			signIn.setText(R.string.radio_sign_up);
			email.setHint(R.string.radio_sign_in_email_hint);
			pass.setHint(R.string.radio_sign_in_pass_hint);
			passConfirm.setVisibility(View.GONE);
			create.setText(R.string.radio_sign_in);
			optIn.setVisibility(View.GONE);
		} else {
			text.setText(R.string.radio_sign_up_text);
			signInLabel.setText(R.string.radio_sign_in_label);
			signIn.setText(R.string.radio_sign_in);
			email.setHint(R.string.radio_sign_up_email_hint);
			pass.setHint(R.string.radio_sign_up_pass_hint);
			passConfirm.setVisibility(View.VISIBLE);
			create.setText(R.string.radio_create_account);
			optIn.setVisibility(View.VISIBLE);
		}
		setErrorMessage(null, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back marks the result as cancelled and reports an error to the worker, either the last
		// message or a generic invalid-user text, before the default handling closes the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(RESULT_CANCELED);
				if (errorMsg == null)
					errorMsg = getString(RendaDorR.string.radio_invalid_user);
				if (loginRequestId != -1)
					worker.loginComplete(loginRequestId, errorMsg);
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private void showAccountExistsPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.radio_account_exists_title);
		String msg = getString(R.string.radio_account_exists_msg) + getString(R.string.radio_account_exists_prompt);
		builder.setMessage(msg);
		builder.setCancelable(false);
		// Try again resets the stored user and keeps the screen open, while OK treats the existing
		// account as a successful login.
		builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				user.reset();
			}
		});
		builder.setPositiveButton(R.string.radio_account_exists_ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				success();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}	

	/**
	 * Static so other activities can show it. OK opens the account URL through ACTION_VIEW, and
	 * Close only dismisses the dialog.
	 */
	public static void showSuspendedPrompt(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.radio_suspended_title);
		String msg = act.getString(R.string.radio_suspended_msg) + act.getString(R.string.radio_suspended_prompt);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.close, null);
		builder.setPositiveButton(R.string.radio_suspended_ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(Settings.getAccountUrl()));
				act.startActivity(intent);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();	
	}

	/**
	 * cpath must not be null, because its ordinal is taken. signIn sets the starting mode unless a
	 * stored username forces sign-in.
	 */
	public static void show(Activity activity, RhapsodyWorker.StationReq request, boolean signIn, RhapsodyUrlManager.CustomerPath cpath) {
		Intent intent = new Intent(activity, LoginPrompt.class);		
		intent.putExtra(EXTRA_CPATH, cpath.ordinal());
		if (request != null) {
			intent.putExtra(EXTRA_ID, request.id);
			Station station = request.station;
			if (station != null) {
				String name = station.getTitle();
				intent.putExtra(EXTRA_HEADER_NAME, name);
				intent.putExtra(EXTRA_HEADER_DESC, station.getType().desc);
			}
		}
		intent.putExtra(EXTRA_SIGN_IN, signIn);
		activity.startActivity(intent);
	}
}
