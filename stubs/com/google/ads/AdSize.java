// Stand-in for the Google AdMob SDK (com.google.ads), which no registry serves.
// Only what com.rendador.ads.AdMobAdapter calls.
package com.google.ads;

/**
 * A banner size in density-independent pixels.
 */
public final class AdSize {

    /** The IAB full banner, 468 x 60. */
    public static final AdSize IAB_BANNER = new AdSize(468, 60);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
