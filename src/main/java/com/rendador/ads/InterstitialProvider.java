/*
 * Interface for interstitial adapters: names their video and static activity classes and supports
 * shutdown.
 */
package com.rendador.ads;

public interface InterstitialProvider {
    public String getVideoClassName();
    public String getStaticClassName();
    public void shutdown();
}
