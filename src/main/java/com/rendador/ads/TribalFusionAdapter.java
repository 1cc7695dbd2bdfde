/*
 * Remote ad adapter that reports each load at most once, using the calling flag it clears. A
 * failed status is reported from notifyResult. A loaded page that contains the default tag counts
 * as having no ad. Any other page launches the interstitial, reports success, and for non-banner
 * types requests an overlay.
 */
package com.rendador.ads;

import android.app.Activity;

public class TribalFusionAdapter extends RendaDorRemoteAdapter {
	
	private static final String DEFAULT_TAG = "id=\"MixZingDefaultTag\"";
	
	public TribalFusionAdapter(Activity app, RendaDorAdListener l, AdManager.AdType type, int age, RendaDorAdInterface.Gender gender, int width, int height) {
		super(app, l, type, age, gender, width, height);
	}
	
	public TribalFusionAdapter(Activity app, RendaDorAdListener l, int age, RendaDorAdInterface.Gender gender, int width, int height) {
		super(app, l, age, gender, width, height);
	}
	
	protected boolean needCallback() {
		return true;
	}
	
	public RendaDorAdInterface.AdapterType getType() {
		return RendaDorAdInterface.AdapterType.TRIBALFUSION;
	}
	
	protected void notifyResult(boolean fail, int status) {
		// Only failures are reported here; success waits for onLoaded.
		if (calling && listener != null && fail) {
			calling = false;
			listener.fetchFailure(this, getError(status), "");
		}
	}
	
	protected void onLoaded(String c) {
		if (calling && listener != null) {
			calling = false;
			// A page with the default tag means no real ad was served.
			if (c != null && c.contains(DEFAULT_TAG)) {
				listener.fetchFailure(this, "noAd", "");				
			} else {
				launchInterstitial(null);
				listener.fetchSuccess(this, "");
				if (type != AdManager.AdType.BANNER) {
					listener.overlayLaunch(this, "");
				}
			}	
		}				
	}
}
