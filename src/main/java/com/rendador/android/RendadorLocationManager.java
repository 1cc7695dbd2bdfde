/*
 * Supplies a current Location, and registers or unregisters a Handler for device location.
 */
package com.rendador.android;

import android.location.Location;
import android.os.Handler;

public interface RendadorLocationManager {
    public Location getLocation();
    public void registerForLocationFromDevice(Handler hndlr);
    public void unRegisterForLocationFromDevice();
}
