/*
 * Shows a two-field form, an issue number and a code, before emailing a log, traces or the media
 * database for support. show looks up the action by key and stores it and the library id in static
 * fields, then opens the form. onOK reads both: the code must equal the part of the library id
 * before the first colon. The email runs on a new thread, and the result goes back to the UI
 * thread, which finishes the form on success or shows the action's error text.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

public class SupportPrompt extends Form {

	/**
	 * Static, because show sets these before the form instance exists.
	 */
	private static String libraryId;
	private static Action action;
	private Activity activity;
	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * Indexes into fields, in the same order as the labels built in show.
	 */
	private static final int ISSUE = 0;
	private static final int CODE = 1;

    /**
     * Each action has a lookup key, a progress text and an error text; DUMP_TRACES passes 0 for
     * its progress text.
     */
    private enum Action {
		DUMP_LOG ("dump_log", R.string.dumping_log, R.string.log_dump_error),
		DUMP_TRACES ("dump_traces", 0, R.string.traces_missing),
		DUMP_DB ("dump_db", R.string.dumping_db, R.string.db_dump_error);

		private String key;
		private int progressMsg;
		private int errorMsg;

		private Action(String key, int progressMsg, int errorMsg) {
			this.key = key;
			this.progressMsg = progressMsg;
			this.errorMsg = errorMsg;
		}

		/**
		 * Linear search by key; an unknown key gives null.
		 */
		private static Action find(String key) {
			for (Action action : values()) {
				if (action.key.equals(key)) return action;
			}
			return null;
		}
		
	}
    
	/**
	 * Both fields accept only numbers with an optional decimal point.
	 */
	@Override public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		activity = this;
		EditText code = fields[CODE];
		code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		EditText issue = fields[ISSUE];
		issue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	//Form
	protected boolean onOK() {
		String issueStr = fields[ISSUE].getText().toString();
		boolean ok = issueStr.length() != 0;
		
		if (ok) {
			String code = fields[CODE].getText().toString();
			// With libraryId "1234:abc" the code must be "1234"; when libraryId is null or starts
			// with "-", only an empty code matches.
			String match = (libraryId != null && !libraryId.startsWith("-")) ?  libraryId.split(":")[0] : "";
			ok = match.equals(code);
		}
		if (!ok) {
			Toast.makeText(this, R.string.support_error, Toast.LENGTH_LONG).show();;
		} else {
			// Hides the soft keyboard before the progress display appears.
			View view = getCurrentFocus();
	        if (view instanceof EditText) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

	        setProgress(true, action.progressMsg);
	        new Thread() {
				public void run() {
					boolean sent;
					// Any action other than DUMP_DB or DUMP_LOG sends traces.
					if (SupportPrompt.action == Action.DUMP_DB) {
						sent = MusicUtils.emailMediaDb(activity, issueStr);
					} else if (SupportPrompt.action == Action.DUMP_LOG) {
						sent = MusicUtils.emailLog(activity, issueStr);
					} else {
						sent = MusicUtils.emailTraces(activity, issueStr);
					}
					// Progress and the form itself are UI objects, so the result is handled on the
					// UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							setProgress(false, 0);
							if (sent) {
								finish();
							} else {
								Toast.makeText(activity, getString(action.errorMsg), Toast.LENGTH_LONG).show();
							}
						}
					});
				};
			}.start();
		}
		// Always returns false; a successful send finishes the form from the UI callback instead.
		return false;
	}	
	
	public static void show(Activity src, int id, String actionKey, String libId) {
		Action found = Action.find(actionKey);
		if (found != null) {
			action = found;
			libraryId = libId;
			Class<SupportPrompt> cls = SupportPrompt.class;
			String[] labels = { 
					src.getString(R.string.support_issue), 
					src.getString(R.string.support_code) 
			};
			// The fields start from a fresh array of the same length as labels.
			show(src, cls, 0, R.string.support_prompt_title, 0, new String[labels.length], labels, null, id, false, 0);
		} else {
			// An unknown key only logs, so no form is shown.
			log.error("SupportPrompt.show: bad key " + actionKey);
		}
	}
}
