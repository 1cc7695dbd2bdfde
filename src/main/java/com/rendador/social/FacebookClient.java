/*
 * Drives Facebook login through the SDK's Facebook object, then looks up the user's id with a
 * Graph request on a background thread and reports the outcome to a FacebookListener on the UI
 * thread. The id and token live in static fields backed by preferences, so every instance and the
 * static helpers share one login, and writes to them hold the class lock. After a login the
 * identity is sent to the app's server, and a timer task checks the token against the Graph API
 * every two hours, clearing the login when it is rejected. Callers start with authorize() and must
 * pass their activity result to authorizeCallback so that the SDK can finish.
 */
package com.rendador.social;

import com.rendador.RendadorAppProperties;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.util.Server;
import com.rendador.util.Web;

import java.io.IOException;
import java.util.TimerTask;

import org.json.JSONObject;

public class FacebookClient {
    
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    /**
     * Graph API base, overridable through the GraphUrl app property; paths are appended directly,
     * so the value must end with a slash.
     */
    private static final String GRAPH_BASE = RendadorAppProperties.getProperties().getProperty("GraphUrl", "https://graph.facebook.com/");
    private static final String OAUTH_ERROR = "OAuthException";
    /**
     * Passed to the SDK as the request code: 0 for the first attempt and -1 when retrying after a
     * result that was not OK.
     */
    private static final int AUTH_PHASE_2 = -1, AUTH_PHASE_1 = 0;

    private static final long TOKEN_CHECK_PERIOD = 7200000; // how many milliseconds between token checks  (2 hours)
    
    private static final Logger log = Logger.getRootLogger();
    private static RendaDorApp app = RendaDorApp.getInstance();
    /**
     * Loaded from preferences when the class initializes, so a login survives restarts.
     */
    private static String userid = AndroidUtil.getStringPref(null, "facebook_id", null);
    private static String token = AndroidUtil.getStringPref(null, "facebook_token", null);
    private static String[] perms;
    /**
     * At most one periodic token check exists; scheduleTokenCheck cancels the previous task before
     * replacing it.
     */
    private static TimerTask tokenCheckTask;
    
    private Facebook facebook;
    private Activity activity;
    private FacebookListener listener;    

    private Facebook.DialogListener authListener = new Facebook.DialogListener(){

        @Override
        public void onComplete(Bundle values) {
            // The token arrives in the dialog's result bundle; a bundle without one is reported as
            // an error.
            final String token = values.getString("access_token");            
            
            if(token != null){
                // The Graph lookup is a blocking network call, so it runs off the calling thread;
                // results reach the listener through notifyListener.
                new Thread(){
                    public void run() {
                        String userid = getUserId(token);
                        if(userid != null){
                            // The id, token, preferences and timer are changed together under the
                            // class lock, which the token-check task also takes.
                            synchronized (FacebookClient.class) {
                                FacebookClient.userid = userid;
                                FacebookClient.token = token;
                                AndroidUtil.setStringPref(null, "facebook_id", userid);                                    
                                AndroidUtil.setStringPref(null, "facebook_token", token);
                                scheduleTokenCheck(TOKEN_CHECK_PERIOD);
                            }
                        
                            notifyListener(true);
                            // The server registration happens after the listener is told; its
                            // outcome only sets the addFacebook preference.
                            addIdentity(userid, token);
                        } else if(listener != null){
                            notifyListener(false);
                        }
                    }                    
                }.start();
            }else if(listener != null){
                listener.onError();
            }
        }

        @Override
        public void onCancel() {
            if(listener != null){
                listener.onCancel();
            }
        }

        @Override
        public void onError(DialogError e) {
            if(listener != null){
                listener.onError();
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            if(listener != null){
                listener.onError();
            }
        }
        
    }; 
    
    public FacebookClient(Activity a, FacebookListener l){
        activity = a;
        listener = l;
        facebook = new Facebook(APP_ID);
    }
    
    /** Reports to a new activity, such as the one recreated after a configuration change. */
    public void setListener(Activity a, FacebookListener l){
        activity = a;
        listener = l;
    }

    public void authorize(){
        authorize(AUTH_PHASE_1);
    }
    
    private void authorize(int phase){
        facebook.authorize(activity, getPerms(), phase, authListener);
    }
    
    private void notifyListener(final boolean success){
        // The activity supplies the UI thread and the listener receives the result; if either is
        // missing, the outcome is dropped.
        if(listener != null && activity != null){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(success){
                        listener.onSuccess();
                    }else{
                        listener.onError();
                    }
                }                
            });
        }
    }
    
    public void authorizeCallback(int rc, int rs, Intent data){
        // Only an OK result with data and no error extra goes to the SDK, which then calls
        // authListener.
        if(rs == Activity.RESULT_OK && data != null && data.getStringExtra("error") == null)
        {
            facebook.authorizeCallback(rc, rs, data);
        } else {
            // not authorized, so go back through permissions
            authorize(AUTH_PHASE_2);
        }                
    }
    
    private String getUserId(String token){
        String userid = null;
        // The token is URI-encoded because it is appended as a query parameter.
        String url = GRAPH_BASE +"me?access_token=" + Uri.encode(token);
        
        
        // Uses a 30-second timeout; when no JSON comes back the id stays null, which the login
        // thread treats as failure.
        JSONObject jo = Web.getJSONObject(url, 30 * 1000, 2, true);
        if(jo != null){
            userid = jo.optString("id");
        }
        return userid;
    }
    
    private static boolean sendToServer(String id, String token){
        boolean success = false;
        // Nothing is sent until the server library id exists, and the call then counts as a
        // failure.
        if(Server.hasLibId()){
            try{
                success = Server.getInstance().addIdentity("facebook", id, token);
            }catch(IOException e){
                // network error: not sent, so the add is retried later
            }catch(Exception e){
                log.error("FacebookClient.sendToServer: server error:", e);
            }
        }
        return success;
    }
        
    public static boolean addIdentity(){
        boolean retry = false;                  
        // Returns true when the send failed and must be retried; with no stored id it returns
        // false and leaves the addFacebook flag as it was.
        String id = AndroidUtil.getStringPref(null, "facebook_id", null);
        if (id != null) {
            String access_token = AndroidUtil.getStringPref(null, "facebook_token", null);
            retry = addIdentity(id, access_token);
        }
        return retry;
    }
    
    private static boolean addIdentity(String id, String access_token)
    {
        boolean fail = !sendToServer(id, access_token);
        // addFacebook records whether the identity still needs sending: true after a failure,
        // false after a success.
        AndroidUtil.setBooleanPref(null, "addFacebook", fail);
        return fail;
    }
        
    /*
     * Check token validity.
     */
    public static void checkToken(){
        synchronized (FacebookClient.class) {
            if (userid != null) {
                // A zero delay runs a check at once, then every TOKEN_CHECK_PERIOD after.
                scheduleTokenCheck(0);
            }
        }
    }
    
    
    
    private static void scheduleTokenCheck(long after){
        try{
            if(tokenCheckTask != null){
                tokenCheckTask.cancel();
            }
            
            tokenCheckTask = new TimerTask() {
                public void run() {
                    synchronized (FacebookClient.class) {
                        // Validation holds the class lock, so it cannot interleave with a login
                        // storing a new token; a false result stops all further checks.
                        if (!validateToken(true)) {
                            tokenCheckTask.cancel();
                            tokenCheckTask = null;
                        }
                    }
                }                
            };
            
            // Runs on the app's shared timer; any scheduling exception is only logged.
            app.getTimer().scheduleAtFixedRate(tokenCheckTask, after, TOKEN_CHECK_PERIOD);
        }catch(Exception e){
            log.error("FacebookClient.scheduleTokenCheck:", e);
        }
    }
    
    private static boolean validateToken(boolean logout){
        // A response that is missing, carries an error of another type, or lacks an id returns the
        // logout argument; the timer task passes true, so such failures keep the checks running.
        boolean valid = logout;
        String url = GRAPH_BASE + userid + "?access_token=" + Uri.encode(token);
        
        JSONObject json = Web.getJSONObject(url, 30 * 1000, 2, true);
        if(json != null){
            JSONObject jerr = json.optJSONObject("error");
            
            if(jerr != null){
                String type = jerr.optString("type");
                // Only an OAuthException counts as a rejected token: the login is cleared in
                // memory and in preferences, and facebookPrompt is set.
                if(type != null &&
                   type.equals(OAUTH_ERROR))
                {
                    synchronized (FacebookClient.class) {
                        token = null;
                        userid = null;
                        AndroidUtil.removePref(null, "facebook_id");
                        AndroidUtil.removePref(null, "facebook_token");
                        AndroidUtil.setBooleanPref(null, "facebookPrompt", true);
                        valid = false;
                    }
                }
            }else if(json.has("id")){
                valid = true;
            }
        }
        
        return valid;
    }
    
    
    private static String[] getPerms(){
        // The fbperm server parameter is comma-separated, so "a,b" gives {"a", "b"}; missing or
        // empty gives null, which also makes isEnabled false.
        String perm = AndroidUtil.getStringServerParam("fbperm");
        
        if(perm != null && perm.length() != 0){
            perms = perm.split(",");
        }else{
            perms = null;
        }

        return perms;
    }
    
    /*
     * Whether or not FacebookClient is enabled for us.
     */
    public static boolean isEnabled(){
        return getPerms() != null;
    }
    
    /**
     * Reflects the in-memory id, which validateToken clears when the token is rejected.
     */
    public static boolean isSet(){
        return userid != null;
    }
    
    public interface FacebookListener{
        public void onSuccess();
        public void onCancel();
        public void onError();
    }
    
    
}
