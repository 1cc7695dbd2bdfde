/*
 * Enforces a per-period play limit for users who are not subscribers, on top of the skip rules
 * inherited from DMCAPolicy. A single shared instance reads its limits from the inherited config,
 * or falls back to defaults. It counts plays in numPlays against a window ending at periodEnd, and
 * rolls the window forward once it lapses. allowed() sends PLAY_SONG to the play counter and every
 * other action to the base policy, opening a PolicyPrompt on a refused play or skip. The counter
 * and window end are written and read through writeState/readState.
 */
package com.rendador.rhapsody.policy;

import com.rendador.policy.DMCAPolicy;
import com.rendador.policy.MusicPolicy;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.ui.data.Track;

import org.json.JSONObject;

public class RhapsodyPolicy extends DMCAPolicy {
    
    private final static RhapsodyPolicy instance = new RhapsodyPolicy();
    
    /**
     * numPlays counts plays in the current window. periodEnd is the window's end in epoch
     * milliseconds, and it stays 0 until a first window is started.
     */
    private volatile int numPlays;
    private volatile long periodEnd;
    
    /**
     * Window length and idle timeout are both in milliseconds.
     */
    private long playPeriod;
    private int maxPlaysPerPeriod;
    private long idleDelay;
    
    private final RhapsodyUser user;
    
    private RhapsodyPolicy() {
        super();
        
        user = RhapsodyUser.getInstance();
        
        if (config != null) {
            try {
                JSONObject playLimits = config.getJSONObject("trackLimits");
                maxPlaysPerPeriod = playLimits.getInt("limit");
                // Config durations are in minutes, so a duration of 1.5 gives 1.5 * 60000 = 90000
                // ms.
                playPeriod = (long) (playLimits.getDouble("duration") * (1000 * 60)); 
                
                idleDelay = (long) (config.getDouble("inactivityTimeout") * (1000 * 60)); 
                
            } catch (Exception e) {
                log.error(getClass(), "bad config: " + config, e);
                // Any missing key or wrong type resets all three settings to defaults, including
                // fields already read successfully.
                initToDefaults();
            }
        } else {
            initToDefaults();
        }
    }
    
    private void initToDefaults() {
        // About 30.44 days in milliseconds.
        final long oneMonth = 2629740000L;
        
        maxPlaysPerPeriod = 300;
        playPeriod = oneMonth;        
        // One hour.
        idleDelay = 60 * 60 * 1000;
    }
    
    public static RhapsodyPolicy getInstance() {
        return instance;
    }
    
    public boolean allowed(MusicPolicy.Action action, Track track) {
        
        boolean allowed = true;
        // Subscribers are never limited.
        if (! user.isSubscriber()) {
        
            if (action == MusicPolicy.Action.PLAY_SONG) {
                allowed = checkPlays();
                if (! allowed) {
                    new PolicyPrompt(action, this).show();
                }
            } else {
                // Non-play actions follow the inherited rules. Only a refused NEXT opens a prompt;
                // other refusals just return false.
                allowed = super.allowed(action, track);
                if (! allowed) {
                    if (action == MusicPolicy.Action.NEXT) {
                        new PolicyPrompt(action, this).show();
                    }
                }
            }
        }
        return allowed;
    }
    
    /**
     * Counts the play being asked for. A fresh window starts the count at 1 for this play;
     * otherwise the play is refused once numPlays has reached the limit. With a limit of 300,
     * numPlays 299 becomes 300 and the play is allowed, while numPlays 300 is refused.
     */
    private boolean checkPlays() {
        boolean allowed = true;
        
        if (checkNewPlayPeriod()) {
            numPlays = 1;
        } else if (numPlays >= maxPlaysPerPeriod) {
            allowed = false;
        } else {
            ++numPlays;
        }
        
        if (allowed) {
            // Only a counted play schedules a save; a refusal changes nothing.
            schedulePersist();
        }
        
        return allowed;
    }
    
    /**
     * Returns true when the window has lapsed, or when it ends more than one period after now. In
     * either case it moves periodEnd to the first boundary after now.
     */
    private boolean checkNewPlayPeriod() {
        boolean newPeriod = false;
        long now = System.currentTimeMillis();
        
        // check for explicit user adjustments far into the future
        
        boolean userMovedClockBack = (periodEnd > now + playPeriod);
        
        // check for old period
        
        newPeriod = userMovedClockBack || (periodEnd < now);
        
        if (newPeriod) {
        
            // reset first period or if clock was explicitly adjusted by user
            
            if (periodEnd == 0 || userMovedClockBack) {
                // The very first window, or one set too far ahead, restarts from now. A merely
                // lapsed window keeps stepping from its old end, so boundaries stay on the same
                // grid.
                periodEnd = now;
            }
                
            // advance period to include now
            
            do {
                // Always runs at least once. For example, with period 10, periodEnd 100 and now
                // 125, periodEnd goes 110, 120, 130 and stops at 130 because 130 > 125.
                periodEnd += playPeriod;
            } while (periodEnd <= now);
        }
        
        return newPeriod;
    }
    
    protected void writeState(JSONObject config) {
        super.writeState(config);
        
        JSONObject jlimits = new JSONObject();
        try {
            jlimits.put("numPlays", numPlays);
            jlimits.put("periodEnd", periodEnd);
            config.put("playLimits", jlimits);
        } catch (Exception e) {
            log.error(getClass(), e);
        }
    }
    
    /**
     * Starts from 0/0, so missing or malformed saved state means an empty count and a window that
     * begins at load time.
     */
    protected void readState(JSONObject config) {
        super.readState(config);
        
        numPlays = 0;
        periodEnd = 0;
        
        if (config != null) {
            try {
                JSONObject jlimits = config.getJSONObject("playLimits");
                numPlays = jlimits.getInt("numPlays");
                periodEnd = jlimits.getLong("periodEnd");
                
            } catch (Exception e) {
                log.error(getClass(), "readState: state = " + config);
                log.error(getClass(), e);
            }
        }
                
           // A lapsed window on load resets the count to 0 rather than 1, because no play is being
           // counted here.
           if (checkNewPlayPeriod()) {
               numPlays = 0;
           }
    }
    
    /**
     * Snapshot of the play-limit state for the UI. Its fields are copied at call time and do not
     * follow later changes.
     */
    public static class PlayPolicy {
        public int numPlays;
        public long playPeriod;
        public long periodEnd;
        public int maxPlaysPerPeriod;
        
        private PlayPolicy(int numPlays, long playPeriod, long periodEnd, int maxPlaysPerPeriod) {
            super();
            this.numPlays = numPlays;
            this.playPeriod = playPeriod;
            this.periodEnd = periodEnd;
            this.maxPlaysPerPeriod = maxPlaysPerPeriod;
        }
    }
    
    public PlayPolicy getPlayPolicy() {
        return new PlayPolicy(numPlays, playPeriod, periodEnd, maxPlaysPerPeriod);
    }
    
    public long getIdleDelay() {
        return idleDelay;
    }
    
    /**
     * True for non-subscribers, the users these limits apply to.
     */
    public boolean isDmca() {
        return ! user.isSubscriber();
    }
}
