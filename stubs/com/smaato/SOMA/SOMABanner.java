// Stand-in for the Smaato SOMA Android SDK (com.smaato.SOMA), which no registry serves.
// Only what com.rendador.ads.SmaatoAdapter calls. A plain view in the given background colour:
// there is no ad service, so every load fails ("no ad") through the listeners on the main thread.
package com.smaato.SOMA;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

public class SOMABanner extends View implements AdDownloader {

    /** How a new banner replaces the old one. */
    public enum AnimationType {
        NO_ANIMATION
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<AdListener> listeners = new CopyOnWriteArrayList<AdListener>();
    private int publisherId;
    private int adSpaceId;
    private boolean autoRefresh = true;
    private boolean hideWhenError = true;
    private AnimationType animationType;
    private int fontColor;
    private MediaType mediaType = MediaType.ALL;
    private int age;
    private String gender;
    private boolean locationUpdateEnabled;
    private double latitude, longitude;

    public SOMABanner(Activity activity) {
        super(activity);
    }

    public void addAdListener(AdListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void setPublisherId(int id) {
        publisherId = id;
    }

    public void setAdSpaceId(int id) {
        adSpaceId = id;
    }

    public void setAutoRefresh(boolean refresh) {
        autoRefresh = refresh;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    /** Whether the view is hidden while a load has failed. */
    public void setHideWhenError(boolean hide) {
        hideWhenError = hide;
    }

    public void setSOMABackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    public void setMediaType(MediaType type) {
        mediaType = type;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
        locationUpdateEnabled = enabled;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Starts loading a banner. The answer comes later through the listeners: an ad space or
     * publisher of 0 is unknown, otherwise there is simply no ad without an ad service.
     */
    public void asyncLoadNewBanner() {
        final ErrorCode error = (publisherId == 0 || adSpaceId == 0)
                ? ErrorCode.UNKNOWN_PUBLISHER_OR_ADSPACE_ID : ErrorCode.NO_AD_AVAILABLE;
        handler.post(new Runnable() {
            public void run() {
                if (hideWhenError) {
                    setVisibility(GONE);
                }
                for (AdListener l : listeners) {
                    l.onFailedToReceiveAd(SOMABanner.this, error);
                }
            }
        });
    }
}
