/*
 * Base class for playback policies; it permits every action and keeps per-user JSON state in one
 * file. On construction it registers as a user listener and loads the current user's state on a
 * thread pool. A user change saves the previous user's state and then loads the new one.
 * Subclasses supply readState and writeState and call schedulePersist, and saves run on one shared
 * background handler thread, debounced by 10 seconds.
 */
package com.rendador.policy;

import android.os.Handler;
import android.os.HandlerThread;

import com.rendador.RendaDorApp;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Track;
import com.rendador.util.RendaDorPrefs;

import org.json.JSONObject;

public class MusicPolicy implements RhapsodyUser.UserListener {
    protected static final Logger log = Logger.getRootLogger();
    /**
     * One handler thread for all policy instances, created once in the static block below.
     */
    private static final Handler handler;
    /**
     * Evaluated at class load, so the application instance must already exist.
     */
    private static final String stateFile = RendaDorApp.getInstance().getFilesDir() + "/policyState";

    private final Object lock = new Object();
    /**
     * Holds the file contents: a JSON object keyed by username, each value being the subclass's
     * state for that user.
     */
    private JSONObject state;
    private String curUsername;

    /**
     * Never assigned in this class; subclasses check it for null before reading.
     */
    protected JSONObject config;

    static {
        HandlerThread t = new HandlerThread("PolicyPersister");
        t.start();
        handler = new Handler(t.getLooper());
    }

    public MusicPolicy() {
        final RhapsodyUser user = RhapsodyUser.getInstance();
        user.addListener(this);
        RendaDorActivity.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // load the current user's state off the calling thread
                initUser(user.getUsername());
            }
        });
    }

    /**
     * Receives null when there is no username or no saved entry for the user.
     */
    protected void readState(JSONObject state) {}
    protected void writeState(JSONObject state) {}

    protected void schedulePersist() {
        // Dropping this policy's pending callback collapses repeated calls into a single save 10 s
        // after the last one.
        handler.removeCallbacks(persist);
        handler.postDelayed(persist, 10 * 1000);
    }

    @Override
    public void onUserReset() {}

    @Override
    public void onUserChanged(String username) {
        initUser(username);
    }

    /**
     * Does nothing without a username; otherwise it gets or creates the user's nested object, lets
     * writeState fill it and writes the whole object to the file. A failed write is only logged
     * when selective logging is on.
     */
    private void persistState() {
        synchronized (lock) {
            final String username = curUsername;
            if (username != null && username.length() != 0) try {
                JSONObject state = this.state;
                if (state == null) this.state = state = new JSONObject();
                JSONObject userState = state.optJSONObject(username);
                if (userState == null) {
                    userState = new JSONObject();
                    state.put(username, userState);
                }
                writeState(userState);
                if (! RendaDorPrefs.writeToFile(state, stateFile) && Logger.shouldSelectivelyLog()) {
                    log.error(getClass(), "persistState: failed to write to " + stateFile);
                }
            } catch (Exception e) {
                log.error(getClass(), e);
            }
        }
    }

    private final Runnable persist = new Runnable() {
        @Override
        public void run() {
            persistState();
        }
    };

    /**
     * Cancels any pending save and saves right away before switching, so pending changes land
     * under the previous user. The file is read only while state is still null; later users come
     * from the in-memory object. readState is always called, with null for an empty username or a
     * missing entry.
     */
    private void initUser(String username) {
        synchronized (lock) {
            handler.removeCallbacks(persist);
            persistState();

            JSONObject userState = null;
            curUsername = username;
            if (username != null && username.length() != 0) {
                JSONObject state = this.state;
                if (state == null) {
                    state = RendaDorPrefs.readFromFile(stateFile);
                    this.state = state;
                }
                if (state != null) {
                    userState = state.optJSONObject(username);
                }
            }
            readState(userState);
        }
    }

    public enum Action {
        PLAY_STATION, PLAY_SONG, NEXT, PREV, SEEK
    }

    /**
     * The default policy permits every action; subclasses override it to restrict some actions.
     */
    public boolean allowed(Action action, Track track) {
        return true;
    }

}
