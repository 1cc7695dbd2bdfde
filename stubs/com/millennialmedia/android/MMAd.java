// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls.
package com.millennialmedia.android;

/**
 * What banners and interstitials share: placement id, listener and request data.
 */
public interface MMAd {
    void setApid(String apid);

    void setListener(RequestListener listener);

    void setMMRequest(MMRequest request);
}
