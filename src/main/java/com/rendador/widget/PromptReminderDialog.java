/*
 * An alert dialog that can limit how often it appears, using a next-due time stored in
 * preferences. setReminder names the preference keys and the interval settings. shouldShow
 * compares the current time with the stored next-due time and, when it is due, defers to an
 * optional UpdateCheck; showIfShould shows the dialog only when that result is 1. A button added
 * with cancel set wraps its listener, so pressing it or cancelling the dialog both move the
 * next-due time forward before the caller's listener runs, and the createOKDialog factories build
 * a one-button dialog wired that way.
 */
package com.rendador.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.update.UpdateCheck;

import java.util.Date;

public class PromptReminderDialog extends AlertDialog {

  private static final Logger log = Logger.getRootLogger();
  
  /**
   * Applied in onCreate only when not null, so setContent has to be called before the dialog is
   * first shown.
   */
  private View content;
  private Context context;
  private UpdateCheck check;
  
  private String reminderNext;
  private String reminderInterval;
  private String reminderDefault;
  private int reminderMultiplier;
  
  
  public PromptReminderDialog(Context context) {
    super(context);
    this.context = context;
    setCancelable(true);
  }

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (content != null) setContentView(content);
  }

  
  public void setButton(int button, String text, OnClickListener listener) {
    setButton(button, text, listener, false);
  }


  /**
   * With cancel true, one Listener serves both as this button's click listener and as the dialog's
   * cancel listener, so cancelling behaves like pressing this button; button values other than
   * BUTTON1, BUTTON2 and BUTTON3 are ignored.
   */
  public void setButton(int button, String text, OnClickListener listener, boolean cancel) {
    if (cancel) {
      Listener l = new Listener(button, listener);
      setOnCancelListener(l);
      listener = l;
    }
    if (button == BUTTON1) {
      setButton(text, listener);
    } else if (button == BUTTON2) {
      setButton2(text, listener);
    } else if (button == BUTTON3) {
      setButton3(text, listener);
    }
  }

  
  
  /**
   * Bridges clicks and cancels to a single path that reschedules the reminder and then forwards to
   * the caller's listener.
   */
  private class Listener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private int button;
    private OnClickListener listener;
    
    private Listener(int button, OnClickListener listener) {
      this.button = button;
      this.listener = listener;
    }
    
    
    private void processClick(DialogInterface dialog) {
      // The reminder is only advanced when setReminder has supplied a key to store it under.
      if (reminderNext != null) {
        setNextReminder();
      }
      if (listener != null) {
        // Passes the stored button id rather than the callback's argument, so a cancel also
        // reports the button it stands for.
        listener.onClick(dialog, button);
      }
    }
    
    
    public void onCancel(DialogInterface dialog) {
      processClick(dialog);
    }

    
    public void onClick(DialogInterface dialog, int which) {
      processClick(dialog);
    }    
  }
  
  
  /**
   * Reads the interval as a string preference named by reminderInterval, falling back to
   * reminderDefault when there is no key or no stored value, and uses the default again if parsing
   * fails; e.g. a preference of "3" with multiplier 60000 gives 180000 ms, about three minutes
   * from now.
   */
  public void setNextReminder() {
    String intervalS;
    if (reminderInterval == null) {
      intervalS = reminderDefault;
    } else {
      intervalS = AndroidUtil.getStringPref(context, reminderInterval, reminderDefault);
    }
    
    long interval;
    try {
      interval = Long.parseLong(intervalS);
    } catch (Exception e) {
      log.error("PromptDialog.setNextReminder: error parsing reminder pref " + intervalS,
                e);
      interval = Long.parseLong(reminderDefault);
    }
    // The int multiplier is promoted to long here, so the product is computed in long arithmetic.
    setNextReminder(interval * reminderMultiplier);
  }


  /**
   * Stores an absolute time in milliseconds since the epoch, the same scale that shouldShow
   * compares against.
   */
  private void setNextReminder(long interval) {
    long now = new Date().getTime();
    long next = now + interval;
    AndroidUtil.setLongPref(context, reminderNext, next);
  }

  
  /**
   * Returns 0 when not yet due, 1 when due and no check is set, otherwise the check's result; an
   * absent stored time reads as 0, so the first call is due, and a dialog without a reminder key
   * is always due.
   */
  public int shouldShow() {
    int rc = 0;
    long now = 0;
    long next = 0;
    if (reminderNext != null) {
      now = new Date().getTime();
      next = AndroidUtil.getLongPref(context, reminderNext, 0);
    }
    if ((reminderNext == null) || (now > next)) {
      if (check == null) {
        rc = 1;
      } else {
        rc = check.isValid(context);
      }
    }
    return rc;
  }


  public void showIfShould() {
    // Only exactly 1 shows the dialog; any other result from the check keeps it hidden.
    if (shouldShow() == 1) {
      show();
    }
  }
  
  
  public void setContent(View content) {
    this.content = content;
  }
  
  
  public void setCheck(UpdateCheck check) {
    this.check = check;
  }


  /**
   * The default is kept as a string so setNextReminder can parse it the same way as the stored
   * preference.
   */
  public void setReminder(String reminderNext,
                          String reminderInterval,
                          int reminderDefault,
                          int reminderMultiplier) {
    this.reminderNext = reminderNext;
    this.reminderInterval = reminderInterval;
    this.reminderDefault = Integer.toString(reminderDefault);
    this.reminderMultiplier = reminderMultiplier;
  }
  
  
  public static PromptReminderDialog createOKDialog(Context context,
                                                    String title,
                                                    String msg,
                                                    int icon,
                                                    OnClickListener click) {
    PromptReminderDialog pd = new PromptReminderDialog(context);
    pd.setTitle(title);
    pd.setMessage(msg);
    // Cancel is set, so both OK and the back key reschedule the reminder.
    pd.setButton(BUTTON1, context.getString(R.string.ok), click, true);
    pd.setIcon(icon);
    return pd;
  }


  public static PromptReminderDialog createOKDialog(Context context,
                                                    int titleId,
                                                    int msgId,
                                                    int icon,
                                                    OnClickListener click) {
    String title = context.getString(titleId);
    String msg = context.getString(msgId);
    return createOKDialog(context, title, msg, icon, click);
  }

  public static PromptReminderDialog createOKDialog(Context context,
                                                    int titleId,
                                                    int msgId,
                                                    OnClickListener click) {
    return createOKDialog(context,
                          titleId,
                          msgId,
                          android.R.drawable.ic_dialog_info,
                          click);
  }
  
  public static PromptReminderDialog createOKDialog(Context context, int titleId, int msgId) {
    return createOKDialog(context,
                          titleId,
                          msgId,
                          android.R.drawable.ic_dialog_info,
                          null);
  }
  
  public static PromptReminderDialog createOKDialog(Context context, String title, String msg) {
    return createOKDialog(context, title, msg, android.R.drawable.ic_dialog_info, null);
  }

}
