/*
 * Asks the user to connect Facebook, running authorization through a FacebookClient that is kept
 * across configuration changes. The first OK starts authorization and keeps the form open. The
 * client's listener reports the outcome, and after a success the next OK closes the form.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.social.FacebookClient;

public class FacebookPrompt extends Form {

	private FacebookClient fb;
	/**
	 * Set only by onSuccess, and it decides whether OK completes the form.
	 */
	private boolean validToken;
	private FacebookPrompt activity; 
	private static final Logger log = Logger.getRootLogger();
    
	@Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        activity = this;
        
        // Reuses the client retained across a configuration change instead of creating a new one;
        // it then reports to this activity.
        fb = (FacebookClient) getLastNonConfigurationInstance();
        if (fb == null) {
        	fb = new FacebookClient(this, listener);
        } else {
        	fb.setListener(this, listener);
        }
    }
	
   @Override
   public Object onRetainNonConfigurationInstance() {
        return fb;
    }
	
    private void authorize() {
        setProgress(true);
        fb.authorize();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded, because the authorization flow returns its result
		// through this callback.
		fb.authorizeCallback(requestCode, resultCode, data);
	}
	
	private FacebookClient.FacebookListener listener = new FacebookClient.FacebookListener() {
        public void onSuccess() {
        	validToken = true;
            setProgress(false);
	        setMessage(getString(R.string.facebook_valid_message));
	        // After a success only the OK button remains.
	        cancelBtn.setVisibility(View.GONE);
        }

        public void onCancel() {
            setProgress(false);
            // If the user cancels authorization, the whole prompt is cancelled.
            activity.onCancel();
        }

        public void onError() {
            setProgress(false);
            setMessage(getString(R.string.facebook_error_message));
        }
    };
    
    @Override
    protected boolean onOK() {
    	boolean done = false;
    	if (!validToken) {
    		authorize();
    	} else {
    		done = true;
    	}
    	return done;
    }
    
	public static boolean shouldShow() {
		// The preference defaults to true, so the prompt is offered until something stores false.
		return AndroidUtil.getBooleanPref(null, "facebookPrompt", true) && FacebookClient.isEnabled();
	}
	
	public static void show(Activity activity, int requestCode) {
		show(activity, FacebookPrompt.class, 0, R.string.facebook_prompt_message, requestCode,
					 false, 0, R.drawable.facebook);
		}
    
}
