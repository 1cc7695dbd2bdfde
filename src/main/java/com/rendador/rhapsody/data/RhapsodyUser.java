package com.rendador.rhapsody.data;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.User;
import com.rendador.log.Logger;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton object that represents the currently logged-in user. This object
 * allows the user's credentials to be set and updated, and it can be queried to
 * obtain their current status.
 */
public class RhapsodyUser extends User {

    private static final Logger log = Logger.getRootLogger();
    
    private final Server server;
    
    /**
     * tag is the accountType string sent by the server, desc is a string resource id, and
     * subscriber marks paid levels. INVALID and UNKNOWN have no tag.
     */
    public enum AccountType {
        INVALID(null, R.string.radio_account_type_invalid, false),
        UNKNOWN(null, R.string.radio_account_type_unknown, false),
        RHAPSODY_RADIO("RHAPSODY_RADIO", R.string.radio_account_type_radio, false),
        RHAPSODY_25("RHAPSODY_25", R.string.radio_account_type_radio, false),
        RHAPSODY_PREMIER("RHAPSODY_PREMIER", R.string.radio_account_type_premier, true),
        RHAPSODY_TOGO("RHAPSODY_TOGO", R.string.radio_account_type_premier_plus, true);
        
        private String tag;
        public int desc;
        private boolean subscriber;
        /**
         * Mutable state on the shared enum constant, not per user. initUser sets it, and it stays
         * until the next initUser that picks the same constant.
         */
        private boolean suspended;

        AccountType(String tag, int desc, boolean subscriber) {
            this.tag = tag;
            this.desc = desc;
            this.subscriber = subscriber;
        }
        
        public String toString() {
            return name() + ", subscriber = " + subscriber + 
            ", suspended = " + suspended;
        }
    }

    private static final RhapsodyUser instance = new RhapsodyUser();
    
    private static final HashMap<String, AccountType> accountTypes;
    
    private AccountType accountType = AccountType.INVALID;
    private String username;
    private String password;
    private Object lock = new Object();

    private final ArrayList<UserListener> listeners;
    private volatile boolean checking;
    
    static {
        AccountType[] accountTypeVals = AccountType.values();
        int len = accountTypeVals.length;
        accountTypes = new HashMap<String, AccountType>(len);
        // Starts at 1 to skip INVALID, so this relies on INVALID being declared first. UNKNOWN's
        // null tag ends up under the null key.
        for (int i = 1; i < len; ++i) {
            AccountType at = accountTypeVals[i];
            accountTypes.put(at.tag, at);
        }
    }

    private RhapsodyUser() {
        server = Server.getInstance();
        listeners = new ArrayList<UserListener>(3);
        // An empty stored username means no user. No check starts and the status stays INVALID.
        final String user = getUsername();
        if (user != null && user.length() != 0) {
            // Set before the check starts, so getStatus(true) callers wait for its result instead
            // of seeing INVALID.
            checking = true;
            if (AndroidUtil.onMainThread()) {
                // Must not block indefinitely on the main thread.
                new Thread() {
                    public void run() {
                        // set is false because these credentials were just read from the
                        // preferences.
                        update(user, getPassword(), false, null);
                    }
                }.start();
            } else {
                update(user, getPassword(), false, null);
            }
        }
    }
    
    /**
     * Gets the singleton instance for the currently logged in user.
     * @return The RhapsodyUser object.
     */
    public static RhapsodyUser getInstance() {
        return instance;
    }
    
    /**
     * Adds a new UserListener object to the list of registered UserListener
     * objects.  Each registered listener will be notified
     * when changes to the current user have been made.
     * @param msgReceiver The listener to be added.
     */
    public void addListener(UserListener msgReceiver) {
        synchronized (listeners) {
            listeners.add(msgReceiver);
        }
    }
    
    /**
     * Removes the given UserListener object from the list of registered objects.
     * @param msgReceiver The listener to be removed.
     */
    public void removeListener(UserListener msgReceiver) {
        synchronized (listeners) {
            listeners.remove(msgReceiver);
        }
    }
    
    /**
     * Updates the current user with a new username and password.
     * The new user's account properties are retrieved from the server
     * and checked for validity.
     * 
     * This method can block for a lengthy period, and so it <b>must not</b>
     * be called on the main thread.
     * 
     * @param username The users's logon name.
     * @param password The user's password.
     * @param set A flag that indicates whether the given credentials
     * are to be stored.
     * @param accountData A JSON object containing account information.
     * @return The result of the current user's login:  a non-null value
     * if an error occurred.
     */
    public String update(String username, String password, boolean set, JSONObject accountData) {
        // Credentials and the reset state change together under the lock, so getStatus never sees
        // the new user with the old account type.
        synchronized (lock) {
            if (set)
                setCredentials(username, password);
            accountType = AccountType.INVALID;
            checking = true;
        }

        final RhapsodyServer enserver = RhapsodyServer.getInstance();
        // The network call is made outside the lock, so getStatus(false) does not block while it
        // runs. A non-null result is an error message.
        String res = enserver.getAccountProperties(accountData);
        
        synchronized (lock) {
            // Wakes getStatus(true) waiters whether or not the call succeeded.
            checking = false;
            lock.notifyAll();
        }
        
        // Runs on every outcome. Idle timeout is on unless the user is an unsuspended subscriber.
        RendaDorActivityHelper.enableIdleTimeout(!isSubscriber());
        if (res == null) {
            // Listeners are told only on success. A listener that adds or removes a listener
            // inside the callback changes the list during iteration, which ArrayList rejects with
            // ConcurrentModificationException.
            synchronized (listeners) {
                for (UserListener l : listeners)
                    l.onUserChanged(username);
            }
        }
        return res;
    }
    
    /**
     * Resets the current user to a default empty user.  The logon
     * credentials are cleared, the logged-in status is set to invalid,
     * and registered UserListener objects are notified.
     */
    public void reset() {
        // Listeners are notified every time, even if the user was already invalid. id becomes ""
        // rather than null.
        accountType = AccountType.INVALID;
        setCredentials(null, null);
        this.id = "";
        synchronized (listeners) {
            for (UserListener l : listeners)
                l.onUserReset();
        }
    }
    
    /*
     * Sets this user's logon credentials in memory and in the Android preferences table.
     */
    private void setCredentials(String user, String pass) {
        // getUsername and getPassword reload from the "rhu" and "rhp" preferences only while these
        // fields are null.
        this.username = user;
        this.password = pass;
        AndroidUtil.setStringPref(null, "rhu", user);
        AndroidUtil.setStringPref(null, "rhp", pass);
    }
    
    /**
     * Initialize the current user object from the contents of the given JSONObject.
     * This method is called after a user has logged in successfully.
     * @param jobj The JSONObject to be used to initialize user properties.
     * @throws JSONException if jobj is an improperly formatted JSON object.
     */
    public void initUser(JSONObject jobj) throws JSONException {
        synchronized (lock) {
            // "guid", "accountType" and "isSuspended" are required, and a missing one throws after
            // the earlier fields have changed. An unrecognised account type maps to UNKNOWN, which
            // counts as valid but not as a subscriber.
            this.id = jobj.getString("guid");
            String acctType = jobj.getString("accountType");
            accountType = accountTypes.get(acctType);
            if (accountType == null)
                accountType = AccountType.UNKNOWN;
            accountType.suspended = jobj.getBoolean("isSuspended");

            setDemo(jobj.optString("zip", null));
        }
        
        // pass the account data on to the server
        server.setRhapsodyUser(jobj);
    }
    
    /**
     * Returns the current login status of this user:  checking,
     * valid, or invalid.
     * @param block A flag to indicate whether the caller is willing
     * to block indefinitely until a definite status has been determined.
     * @return The current status of this user.
     */
    public UserStatus getStatus(boolean block) {
        synchronized (lock) {
            // An interrupt is swallowed and the loop goes on, so a blocking caller returns only
            // once checking clears.
            while (checking && block) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    /* Ignore. */
                }
            }
            // Without block this returns CHECKING while update is still in flight.
            return checking
                    ? UserStatus.CHECKING
                    : (isValid() ? UserStatus.VALID : UserStatus.INVALID);
        }
    }
    
    /**
     * A enum that represents a user's current status:  
     * CHECKING, VALID, or INVALID.
     */
    public enum UserStatus {
        CHECKING, VALID, INVALID
    }
    
    /**
     * Determines whether the current user is a valid user as opposed
     * to a default empty user.
     * @return true if this is a valid user.
     */
    public boolean isValid() {
        // UNKNOWN counts as valid. Only INVALID does not.
        return accountType != AccountType.INVALID;
    }
    
    /**
     * Determines whether the current user is a subscriber user who
     * has not been suspended.
     * @return true if this user is an active subscriber.
     */
    public boolean isSubscriber() {
        return accountType.subscriber && !accountType.suspended;
    }
    
    /**
     * Determines whether the current user is a suspended subscriber.
     * @return true if this subscriber is suspended.
     */
    public boolean isSuspended() {
        return accountType.suspended;
    }
    
    /**
     * Gets the name representation of the current user's subscriber level.
     * @return The name for this user's account type. 
     */
    public String getAccountTypeName() {
        return accountType.name();
    }
    
    /**
     * Gets the resource identifier for the localized description
     * of the current user's subscriber level.
     * @return The resource ID for this user's account type description.
     */
    public int getAccountDesc() {
        return accountType.desc;
    }

    /**
     * Gets the current user's logon name.
     * @return This user's logon name.
     */
    public String getUsername() {
        // Loaded lazily with "" as default, so the result is never null.
        if (username == null)
            username = AndroidUtil.getStringPref(null, "rhu", "");
        return username;
    }

    /**
     * Gets the current user's password.
     * @return This user's password.
     */
    public String getPassword() {
        if (password == null)
            password = AndroidUtil.getStringPref(null, "rhp", "");
        return password;
    }

    /**
     * Gets this user's string representation.  This consists of this
     * user's logon name plus the subscriber account type.
     * @return This user's string representation.
     */
    @Override
    public String toString() {
        return "username = " + username + ", accountType = " + accountType;
    }

    /**
     * UserListener objects are used to receive
     * notifications of changes to the current user.
     */
    public interface UserListener {
        /**
         * Called when the current user has been updated successfully.
         * @param username The new user's logon name.
         */
        void onUserChanged(String username);
        
        /**
         * Called when the current user's status is reset (to an
         * invalid user). 
         */
        void onUserReset();
    }

}
