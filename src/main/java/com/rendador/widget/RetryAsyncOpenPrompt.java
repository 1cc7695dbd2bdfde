/*
 * Shows a modal prompt reporting a server song error, with a retry button that calls
 * MusicUtils.play and a cancel button. A static showing flag is set once the dialog is shown and
 * cleared by either button, and isShowing reports it.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.DialogInterface;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

public class RetryAsyncOpenPrompt {
    
    private static final Logger log = Logger.getRootLogger();
    private static boolean showing = false;
    
    /**
     * Only static methods are offered, so no instances are made.
     */
    private RetryAsyncOpenPrompt() {
    }
    
    public static void showDialog(Context dialogContext) {
        String msg = dialogContext.getString( R.string.server_song_error );
            
        PromptDialog pd = PromptDialog.createDialog(dialogContext, -1, msg, android.R.drawable.ic_dialog_alert, R.string.retry, 
                new DialogInterface.OnClickListener() { 
                    public void onClick( DialogInterface d, int button ) {
                        try {
                            showing = false;
                            MusicUtils.play();
                        } catch (Exception e) {
                            // Play failures are logged, not rethrown, since this runs inside a
                            // dialog click callback.
                            log.error("MediaPlaybackActivity.mHandler.ASYNC_OPEN_FAILED.PromptDialog.OnOkClick: service error", e);
                        }
                    }
                });  
            
        DialogInterface.OnClickListener cancelAsyncOpen = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface di, int button ) {
                showing = false;
            }
        };
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, dialogContext.getString( R.string.cancel ), cancelAsyncOpen);
        pd.show();
        // Set after show, so isShowing stays false if show throws.
        showing = true;
        return;
    }
    
    public static boolean isShowing() {
        return showing;
    }
}
