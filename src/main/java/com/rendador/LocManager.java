/*
 * Wraps the Android LocationManager to deliver a location fix to one callback. The constructor
 * picks the best enabled provider for fine accuracy with no cost and no altitude, bearing or
 * speed. request subscribes to updates; a location change passes the fix to the listener, while a
 * disabled provider or any status other than available passes null, and each of these first
 * removes the subscription. getLast and hasProvider report null or false when no provider matched.
 */
package com.rendador;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.rendador.log.Logger;

public class LocManager {
    private static final Logger log = Logger.getRootLogger();
    private LocationManager locmgr;
    private LocListener listener;
    private String provider;
    /**
     * 1000 × 60 = 60,000 ms, the minimum time between updates asked of the provider.
     */
    private static final long MIN_TIME = 1000 * 60;

    //
    // for listening to location changes
    //
    public interface LocListener {
        public void result(Location loc);
    }

    /**
     * Each reporting callback goes through notifyListener, which unsubscribes, so a further fix
     * needs another request call.
     */
    private LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            notifyListener(loc);
        }

        public void onProviderDisabled(String provider) {
            notifyListener(null);
        }

        public void onProviderEnabled(String provider) { }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != LocationProvider.AVAILABLE)
                notifyListener(null);
        }
    };


    public LocManager(Context ctx, LocListener listener) {
        this.listener = listener;
        locmgr = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        crit.setAltitudeRequired(false);
        crit.setBearingRequired(false);
        crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
        crit.setCostAllowed(false);
        crit.setSpeedRequired(false);

        // Passing true limits the choice to enabled providers; provider stays null if none fits
        // the criteria.
        provider = locmgr.getBestProvider(crit, true);
    }


    /**
     * Returns false and subscribes nothing when no provider was found; a minimum distance of 0
     * means movement alone never suppresses an update.
     */
    public boolean request() {
        boolean ret = false;
        if (provider != null) {
            locmgr.requestLocationUpdates(provider, MIN_TIME, 0, locListener);
            ret = true;
        }
        return ret;
    }


    public void cancel() {
        locmgr.removeUpdates(locListener);
    }


    public Location getLast() {
        return (provider == null ? null : locmgr.getLastKnownLocation(provider));
    }

    /**
     * Updates are removed before the callback, and a null listener just drops the result.
     */
    private void notifyListener(Location loc) {
        locmgr.removeUpdates(locListener);
        if (listener != null)
            listener.result(loc);
    }

    public boolean hasProvider() {
        return provider != null;
    }
}
