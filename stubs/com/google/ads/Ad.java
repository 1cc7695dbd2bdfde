// Stand-in for the Google AdMob SDK (com.google.ads, 4.x/6.x era), which no registry serves.
// Only what com.rendador.ads.AdMobAdapter calls. No ad network is contacted.
package com.google.ads;

/**
 * Something that shows ads; handed to every {@link AdListener} callback.
 */
public interface Ad {
}
