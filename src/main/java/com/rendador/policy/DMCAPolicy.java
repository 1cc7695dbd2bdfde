/*
 * Enforces per-station skip limits. PLAY_STATION selects or creates the station's SkipLimit in a
 * static map shared by all instances, NEXT counts a skip in the current period and refuses it once
 * the limit is exceeded, and PREV and SEEK are always refused. Limits come from the config object
 * "skipLimits" (limit, plus duration in minutes) and default to 6 per hour. Skip counts are saved
 * through the base class's per-user state via writeState and readState, with schedulePersist after
 * each allowed skip.
 */
package com.rendador.policy;

import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMCAPolicy extends MusicPolicy {
    /**
     * Static, so it is shared across instances; it is keyed by station source id and synchronized
     * on itself.
     */
    private static final HashMap<String, SkipLimit> skipLimits = new HashMap<String, SkipLimit>();
    private static final String STATE_SKIP_LIMITS = "skipLimits";
    private static final String STATE_STATION = "station";
    private static final String STATE_NUM_SKIPS = "numSkips";
    private static final String STATE_PERIOD_END = "periodEnd";
    private int maxSkipsPerPeriod;
    private long skipPeriod;
    private SkipLimit curLimit;

    public DMCAPolicy() {
        if (config != null) {
            try {
                JSONObject skipLimits = config.getJSONObject(STATE_SKIP_LIMITS);
                maxSkipsPerPeriod = skipLimits.getInt("limit");
                // Converts minutes to milliseconds; for example, a duration of 30 gives 1,800,000.
                skipPeriod = (long) (skipLimits.getDouble("duration") * 60 * 1000);
            } catch (Exception e) {
                log.error(getClass(), "bad config: " + config, e);
                // A missing key or a wrong type resets both values to defaults, even if limit was
                // already read.
                initToDefaults();
            }
        } else initToDefaults();
    }

    private void initToDefaults() {
        maxSkipsPerPeriod = 6;
        // Six skips per 60 minutes (3,600,000 ms).
        skipPeriod = 60 * 60 * 1000;
    }

    @Override
    public boolean allowed(Action action, Track track) {
        boolean allowed = true;
        switch (action) {
            case PLAY_STATION:
                // Sets curLimit, which NEXT depends on, so a station must be played before its
                // skips can be counted.
                getSkipLimit(track.getSource());
                break;
            case NEXT:
                // NEXT without an earlier PLAY_STATION is logged but still allowed.
                if (curLimit == null) {
                    log.error(getClass(), "allowed: no curLimit set for NEXT action on " + track);
                } else allowed = checkSkips();
                break;
            case SEEK:
            case PREV:
                allowed = false;
                break;
            default:
                break;
        }
        return allowed;
    }

    private void getSkipLimit(Source station) {
        final String key = station.getSourceId();
        synchronized (skipLimits) {
            SkipLimit limit = skipLimits.get(key);
            if (limit == null) {
                limit = new SkipLimit();
                skipLimits.put(key, limit);
            }
            curLimit = limit;
        }
    }

    private boolean checkSkips() {
        boolean allowed = true;
        final SkipLimit limit = curLimit;
        final long now = System.currentTimeMillis();
        final long periodEnd = limit.periodEnd;
        // Starts a new period when the current one has ended, or when periodEnd lies more than one
        // period ahead; the skip being made counts as the first. Example with a limit of 6 per
        // hour: six skips within the hour pass, and the seventh raises the count to 7, which is
        // over 6, so it is rolled back to 6 and refused.
        if (now > periodEnd || (now + skipPeriod < periodEnd)) {
            curLimit.numSkips = 1;
            curLimit.periodEnd = now + skipPeriod;
        } else if (++limit.numSkips > maxSkipsPerPeriod) {
            --limit.numSkips;
            allowed = false;
        }

        // Only allowed skips change the counters, so only they trigger a save.
        if (allowed) schedulePersist();
        return allowed;
    }

    @Override
    protected void writeState(JSONObject state) {
        super.writeState(state);

        final long now = System.currentTimeMillis();
        final JSONArray jlimits = new JSONArray();
        synchronized (skipLimits) {
            final Iterator<Map.Entry<String, SkipLimit>> entries = skipLimits.entrySet().iterator();
            try {
                while (entries.hasNext()) {
                    final Map.Entry<String, SkipLimit> entry = entries.next();
                    final SkipLimit limit = entry.getValue();
                    // Expired entries are removed from the map and not written, since checkSkips
                    // would reset them anyway.
                    if (now > limit.periodEnd) {
                        entries.remove();
                        continue;
                    }
                    final String station = entry.getKey();
                    final JSONObject jlimit = new JSONObject();
                    jlimit.put(STATE_STATION, station);
                    jlimit.put(STATE_NUM_SKIPS, limit.numSkips);
                    jlimit.put(STATE_PERIOD_END, limit.periodEnd);
                    jlimits.put(jlimit);
                }
                state.put(STATE_SKIP_LIMITS, jlimits);
            } catch (Exception e) {
                log.error(getClass(), e);
            }
        }
    }

    @Override
    protected void readState(JSONObject state) {
        super.readState(state);

        synchronized (skipLimits) {
            // The map is static, so clearing it affects every instance; a null state (no user or
            // no saved entry) leaves it empty, and an error partway through keeps the entries
            // already read.
            skipLimits.clear();
            if (state != null) {
                try {
                    final JSONArray jlimits = state.getJSONArray(STATE_SKIP_LIMITS);
                    for (int i = 0, len = jlimits.length(); i < len; ++i) {
                        final JSONObject jlimit = jlimits.getJSONObject(i);
                        final SkipLimit limit = new SkipLimit(    jlimit.getInt(STATE_NUM_SKIPS),
                                                                jlimit.getLong(STATE_PERIOD_END));
                        skipLimits.put(jlimit.getString(STATE_STATION), limit);
                    }
                } catch (Exception e) {
                    log.error(getClass(), "readState: state = " + state);
                    log.error(getClass(), e);
                }
            }
        }
    }

    public int getMaxSkipsPerPeriod() {
        return maxSkipsPerPeriod;
    }

    /**
     * Non-static inner class because the no-argument constructor reads the outer skipPeriod.
     */
    private class SkipLimit {
        private int numSkips;
        private long periodEnd;

        private SkipLimit() {
            // A new entry has no skips and a period that starts now.
            this(0, System.currentTimeMillis() + skipPeriod);
        }

        private SkipLimit(int numSkips, long periodEnd) {
            this.numSkips = numSkips;
            this.periodEnd = periodEnd;
        }

        @Override
        public String toString() {
            return "numSkips = " + numSkips + ", periodEnd = " + periodEnd;
        }
    }

}
