/*
 * Shows a dialog when a play or skip has been refused, and opens an upsell screen if the user
 * accepts. show() finds the activity in front and raises a static showing flag. prompt() builds
 * the title and message from the policy's limits. The shared listener lowers the flag on either
 * button and picks the upsell type from the stored action. Because the flag is static, only one
 * prompt can be up at a time across all instances.
 */
package com.rendador.rhapsody.policy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.policy.MusicPolicy;
import com.rendador.rhapsody.ui.UpsellPrompt;
import com.rendador.ui.RendaDorActivityHelper;

import java.text.DateFormat;
import java.util.Date;

public class PolicyPrompt {
	
	private final static Logger log = Logger.getRootLogger();
    
    /**
     * Static, so it is shared by every PolicyPrompt. It is set in show() and cleared only by the
     * button listener, which keeps repeated refusals from stacking dialogs.
     */
    private static boolean showing;
    
    private MusicPolicy.Action action;
    private RhapsodyPolicy policy;
    /**
     * Set in prompt() to the activity the dialog was built on, so the listener can open the upsell
     * on that same activity.
     */
    private Activity activity;
    
    public PolicyPrompt(MusicPolicy.Action action, RhapsodyPolicy policy) {
        this.action = action;
        this.policy = policy;
    }
    
    public void show() {
        // A dialog is already up, so a further refusal while it shows is dropped silently.
        if (showing) {
            return;
        }
        
        Activity topACtivity = RendaDorActivityHelper.getTopActivity();
        // With no activity in front there is nothing to attach a dialog to, so no prompt appears
        // and the flag stays down.
        if (topACtivity != null) {
            showing = true;
            prompt(topACtivity);
        }
    }
    
    private final DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Cleared before anything else so that either button lets the next refusal prompt
            // again.
            showing = false;
            
            switch (which) {
            
            case DialogInterface.BUTTON_POSITIVE:
                // NEXT maps to the skip-limit upsell. Any other action maps to the play limit, and
                // in practice that is PLAY_SONG, since prompt() shows no dialog for other actions.
                UpsellPrompt.UpsellType type = 
                    (action == MusicPolicy.Action.NEXT) ? UpsellPrompt.UpsellType.SKIP_LIMIT : UpsellPrompt.UpsellType.PLAY_LIMIT;
                UpsellPrompt.show(activity, type, -1);
                break;
        
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            
            }
        }
    };
    
    private void prompt(Activity topActivity) {
        this.activity = topActivity;
        int titleText;
        String messageText;
        
        if (action == MusicPolicy.Action.NEXT) {
            titleText = R.string.radio_skip_prompt_title;
            // The skip message is filled with the policy's maximum number of skips per period.
            messageText = topActivity.getString(R.string.radio_skip_prompt_text, policy.getMaxSkipsPerPeriod());
        } else if (action == MusicPolicy.Action.PLAY_SONG) {
            titleText = R.string.radio_play_prompt_title;
            RhapsodyPolicy.PlayPolicy playPolicy = policy.getPlayPolicy();
            // The play message shows the play limit and the end of the current window, with
            // periodEnd in epoch milliseconds formatted by the default locale's date style.
            long time = playPolicy.periodEnd;
            DateFormat dateFormat = DateFormat.getDateInstance();
            String date = dateFormat.format(new Date(time));
            messageText = topActivity.getString(R.string.radio_play_prompt_text, playPolicy.maxPlaysPerPeriod, date);
        } else {
            // Other actions get no dialog.
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        // Not cancelable, so the back key cannot dismiss the dialog without passing through the
        // listener that clears the flag.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.radio_upsell_button, listener);
        builder.setNegativeButton(R.string.radio_upsell_cancel, listener);
        builder.create().show();
    }
}
