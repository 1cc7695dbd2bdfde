/*
 * Builds reminder dialogs for updating, expiry, feature upgrade, rating and installing another
 * package, each a PromptReminderDialog. Each has a decline button first and an action button
 * second, and its listener acts only on BUTTON2. The update and expiry dialogs attach an
 * UpdateCheck that uses checkVersion to compare the installed version code with the current or
 * minimum version reported by AndroidUtil. Choosing update in either dialog sets the
 * "next_update_check" preference one day ahead before the install starts. That is the same key the
 * update dialog's reminder uses.
 */
package com.rendador.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.PromptReminderDialog;

import java.util.Date;

public class Update {
    /**
     * A day is 86,400,000 ms, and WEEK is 604,800,000 ms, which still fits in an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int WEEK = DAY * 7;
    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Compares against the current version and is used only by the update dialog.
     */
    private static UpdateCheck checkCurrent = new UpdateCheck() {
        public int isValid(Context context) {
            return checkVersion(context, true);
        }
    };
    
    /**
     * Compares against the minimum version and is attached to the expired dialog.
     */
    public static UpdateCheck checkExpired = new UpdateCheck() {
        public int isValid(Context context) {
            return checkVersion(context, false);
        }
    };
    
    public static PromptReminderDialog createUpdateDialog (final Context context) {
        
        PromptReminderDialog pd = new PromptReminderDialog(context);
        
        final DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON2)
                    doUpdate(context, true);
            }
        };
        
        pd.setTitle(context.getString(R.string.update_title));
        pd.setMessage(context.getString(R.string.update_message));
        pd.setButton(DialogInterface.BUTTON1, context.getString(R.string.later), null, true);
        pd.setButton(DialogInterface.BUTTON2, context.getString(R.string.update), updateListener);        
        // Shares its preference key with doUpdate, so pressing update moves the stored time to one
        // day ahead; WEEK is passed in milliseconds.
        pd.setReminder("next_update_check", null, 1, WEEK);
        pd.setCheck(checkCurrent);
        
        return pd;
    }
    
    public static PromptReminderDialog createExpiredDialog (final Context context) {
        PromptReminderDialog pd = new PromptReminderDialog(context);
        
        final DialogInterface.OnClickListener expiredListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON2)
                    doUpdate(context, true);
            }
        };
        
        pd.setTitle(context.getString(R.string.expired_title));
        pd.setMessage(context.getString(R.string.expired_message));
        // Both buttons share the listener, but it acts only on BUTTON2, so the later button starts
        // no update.
        pd.setButton(DialogInterface.BUTTON1, context.getString(R.string.later), expiredListener, true);
        pd.setButton(DialogInterface.BUTTON2, context.getString(R.string.update), expiredListener);        
        pd.setCheck(checkExpired);
        
        return pd;
    }
    
    /*
     * return -1 if the minvers/current vers isn't available
     * return 0 if you are up to date
     * return 1 if you need to update
     */
    public static int checkVersion (Context context, boolean checkCurrent) {
        
        // AndroidUtil returns -1 when the target version is unknown, and that value is passed
        // through as the result.
        int vers = checkCurrent
            ? AndroidUtil.getCurVers()
            : AndroidUtil.getMinVers();
        
        int rc;
        if (vers != -1) {
            boolean up2date;            
            int codevers = AndroidUtil.getVersionCode(context);            
            // Installed code 10 against a target of 12 gives 1, meaning an update is needed. A
            // code of 12 or higher gives 0.
            up2date = (codevers >= vers);  
            rc = (up2date) ? 0 : 1;
        }
        else {
            rc = -1;
        }
        
        return rc;
    }

    public static PromptReminderDialog createFeatureDialog (
            final Context context,
            final int msgid,
            final DialogInterface.OnClickListener listener) {
        
        PromptReminderDialog pd = new PromptReminderDialog(context);
        
        // On BUTTON2 this starts the upgrade install first. It then forwards every click, from
        // either button, to listener when one is given.
        final DialogInterface.OnClickListener featureListener =
            new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface di, int which) {
                    if (which == DialogInterface.BUTTON2) {
                        AndroidUtil.installRendaDorUpgrade(context);
                    }
                    
                    if (listener != null)
                        listener.onClick(di, which);
                }
            };  
            
       pd.setTitle(context.getString(R.string.upgrade_title));
       
       // upgrade_message is a format pattern, and the text of the msgid resource is substituted
       // into it.
       String msg = String.format(
               context.getString(R.string.upgrade_message), context.getString(msgid));
       pd.setMessage(msg);
       pd.setButton(DialogInterface.BUTTON1, context.getString(R.string.later), featureListener, true);
       pd.setButton(DialogInterface.BUTTON2, context.getString(R.string.upgrade), featureListener);
       
       return pd;
    }

    public static PromptReminderDialog createRateDialog (final Context context) {
        PromptReminderDialog pd = new PromptReminderDialog(context);
        
        final DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON2)
                    doUpdate(context, false);
            }
        };
        
        pd.setTitle(context.getString(R.string.rate_title));
        pd.setMessage(context.getString(R.string.rate_message));
        pd.setButton(DialogInterface.BUTTON1, context.getString(R.string.no_thanks), null, true);
        pd.setButton(DialogInterface.BUTTON2, context.getString(R.string.rate_rendador), rateListener);    
        
        return pd;
    }
    
    /**
     * setNextCheck is false only for the rate dialog, which leaves the stored check time
     * unchanged; otherwise it is set to now plus one day in epoch milliseconds.
     */
    private static void doUpdate(Context context, boolean setNextCheck) {
        if (setNextCheck) {
            long next = new Date().getTime() + DAY;
            AndroidUtil.setLongPref(context, "next_update_check", next);       
        }
        AndroidUtil.installRendaDor(context);        
    }
    
    /**
     * Unlike the other builders, this shows the dialog itself and returns nothing; msg is a string
     * resource id for the message.
     */
    public static void promptToInstall(final Activity activity,
        final String pkg, int msg) {        
        PromptReminderDialog pd = new PromptReminderDialog(activity);
        
        DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface di, int which) {
                if ((which == DialogInterface.BUTTON2)) {
                    // When findPackage reports false, an OK prompt shows the no-market title and
                    // message.
                    boolean available = AndroidUtil.findPackage(activity, pkg, null);
                    if (!available)
                        OKPrompt.show(activity, R.string.no_market_title, R.string.no_market_message);
                }
            }
        };
        
        pd.setTitle(activity.getString(R.string.install_title));
        pd.setMessage(activity.getString(msg));
        pd.setButton(DialogInterface.BUTTON1, activity.getString(R.string.no_thanks), null, true);
        pd.setButton(DialogInterface.BUTTON2, activity.getString(R.string.install), installListener);
        pd.show();
    }
}
