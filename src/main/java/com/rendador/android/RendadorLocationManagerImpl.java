package com.rendador.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.rendador.log.Logger;
import com.rendador.servicelayer.LibraryService;

/**
 * The device's location for the manager's pings: coarse (network) updates at most every
 * "locdel" ms (a server parameter), delivered on the registering handler's thread; before the
 * first update the last known location.
 */
public class RendadorLocationManagerImpl implements RendadorLocationManager {

    private static final Logger log = Logger.getRootLogger();

    private final Context context;
    private final LibraryService libService;
    private volatile Location latest;
    private LocationListener listener;

    public RendadorLocationManagerImpl(Context context, LibraryService libService) {
        this.context = context;
        this.libService = libService;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        Location loc = latest;
        if (loc == null) {
            LocationManager lm = manager();
            try {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc == null) {
                    loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (Exception e) {
                // no permission or no such provider
            }
        }
        return loc;
    }

    public synchronized void registerForLocationFromDevice(Handler hndlr) {
        unRegisterForLocationFromDevice();
        listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                latest = location;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        try {
            manager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                libService.getLocationDelay(), 0, listener, hndlr.getLooper());
        } catch (Exception e) {
            log.debug("RendadorLocationManagerImpl: no location updates: " + e);
            listener = null;
        }
    }

    public synchronized void unRegisterForLocationFromDevice() {
        if (listener != null) {
            try {
                manager().removeUpdates(listener);
            } catch (Exception e) {
            }
            listener = null;
        }
    }
}
