/*
 * Singleton idle listener that shows modal prompts when the activity helper reports an idle or an
 * inactive timeout. OK on the idle prompt restarts the idle timer, while OK on the inactive prompt
 * only forgets that dialog. idleDialog and inactiveDialog each hold the open dialog of their kind;
 * showing a prompt dismisses the other kind and any earlier one of the same kind, and onIdleReset
 * dismisses and forgets both. Timeouts show a prompt only when the top activity is visible.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.rhapsody.policy.RhapsodyPolicy;
import com.rendador.ui.RendaDorActivityHelper;

public class IdleTimeout implements RendaDorActivityHelper.IdleListener {

	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * Created eagerly, so getInstance always returns this one object.
	 */
	private static IdleTimeout instance = new IdleTimeout();

	private AlertDialog idleDialog, inactiveDialog;

	public static IdleTimeout getInstance() {
		return instance;
	}

	@Override
	public void onIdleTimeout(Activity top, boolean visible) {
		if (visible) {
			if (idleDialog != null) {
				try {
					idleDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
			idlePrompt(top, true);
		}
	}

	@Override
	public void onInactiveTimeout(Activity top, boolean visible) {
		if (visible) {
			if (inactiveDialog != null) {
				try {
					inactiveDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
			idlePrompt(top, false);
		}
	}

	@Override
	public void onIdleReset() {
		if (idleDialog != null) {
			try {
				idleDialog.dismiss();
			} catch (Exception ignore) {
			}
			idleDialog = null;
		}
		if (this.inactiveDialog != null) {
			try {
				inactiveDialog.dismiss();
			} catch (Exception ignore) {
			}
			inactiveDialog = null;
		}
	}

	
	/**
	 * Can be called from any thread. With no activity given it falls back to the helper's top
	 * activity, does nothing if there is none, and builds the dialog on that activity's UI thread.
	 */
	public void showInactivePrompt(Activity top) {
		if (top == null)
			top = RendaDorActivityHelper.getTopActivity();
		if (top != null) {
			final Activity act = top;
			top.runOnUiThread(new Runnable() { public void run () {
				if (inactiveDialog != null) {
					try {
						inactiveDialog.dismiss();
					} catch (Exception ignore) {
					}
				}
				idlePrompt(act, false);
			}});
		}
	}	

	private void idlePrompt(final Activity act, boolean idle) {
		int title;
		String text;
		if (idle) {
			title = R.string.radio_idle_title;
			text = act.getString(R.string.radio_idle_text);
			if (inactiveDialog != null) {
				try {
					inactiveDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
		} else {
			title = R.string.radio_inactive_title;
			// The policy delay is divided by milliseconds per hour, so 7,200,000 shows as 2 hours;
			// integer division drops any remainder, so 90 minutes shows as 1 hour.
			long idleDelay = RhapsodyPolicy.getInstance().getIdleDelay() / (60 * 60 * 1000);
			String units = act.getString(idleDelay == 1 ? R.string.hour : R.string.hours);
			text = act.getString(R.string.radio_inactive_text, idleDelay, units);
			if (idleDialog != null) {
				try {
					idleDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(text);
		// The dialog cannot be cancelled, so only the OK button closes it and runs its listener.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, idle ? idleListener : inactiveListener);
		AlertDialog dialog = builder.create();
		if (idle) {
			idleDialog = dialog;
		} else {
			inactiveDialog = dialog;
		}
		dialog.show();
	}

	private final DialogInterface.OnClickListener idleListener = new DialogInterface.OnClickListener() { 
		@Override public void onClick(DialogInterface dialog, int which) {
			idleDialog = null;
			// The field is cleared before the timer restarts, so a later reset does not try to
			// dismiss a dialog that is already closed.
			RendaDorActivityHelper.startIdleTimeout();
		}
	};
	
	private final DialogInterface.OnClickListener inactiveListener = new DialogInterface.OnClickListener() { 
		@Override public void onClick(DialogInterface dialog, int which) {
			inactiveDialog = null; // we do not restart inactivity
		}
	};
}
