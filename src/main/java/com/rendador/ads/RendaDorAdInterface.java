/*
 * Common ad adapter contract: getNextAd starts the next ad and returns a request string, getView
 * supplies a view, and getType names the provider. It also holds the provider and gender enums.
 */
package com.rendador.ads;

import android.app.Activity;
import android.view.View;

public interface RendaDorAdInterface {
    public String getNextAd();
    public View getView(Activity activity);
    public AdapterType getType();

    public enum AdapterType {
        QUATTRO,
		ADMOB,
        MOBCLIX,
        MILLENNIAL,
        SMAATO,
        INHOUSEREMOTE,
        PONTIFLEX,
        RHYTHM,
        TRIBALFUSION,
    }

    public enum Gender {
        MALE,
        FEMALE,
        UNKNOWN,
    }
}
