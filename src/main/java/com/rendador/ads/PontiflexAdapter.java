/*
 * Presents Pontiflex offers as a separate activity rather than as an embedded view. getNextAd
 * launches MultiOfferActivity and at once reports success and an overlay launch to the listener.
 * getView returns null because nothing is placed in a layout. Only the activity and listener from
 * the constructor are kept for later calls.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.rendador.RendaDorApp;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdManager;
import com.pontiflex.mobile.webview.sdk.activities.MultiOfferActivity;

public class PontiflexAdapter implements RendaDorAdInterface, InterstitialProvider {

	private IAdManager adManager;
	private Activity activity;
	private RendaDorAdListener listener;
	
	public PontiflexAdapter(Activity activity, RendaDorAdListener l,
			AdManager.AdType type, int age, Gender g, int desiredWidth, int desiredHeight) {
		
		this.activity = activity;
		this.listener = l;
		this.adManager = AdManagerFactory.createInstance(RendaDorApp.getInstance());
	}


	@Override
	public void getNextAd() {
		Intent intent = new Intent(activity, MultiOfferActivity.class);
		intent.putExtra("offerCount", 3);
		activity.startActivity(intent);
		// Success is reported as soon as the activity is started, not when offers appear; a null
		// listener skips both calls.
		if(listener != null) {
			listener.adSuccess(this);
			listener.overlayLaunched(this);
		}
	}
	
	public String getStaticClassName() {
		return MultiOfferActivity.class.getName();
	}


	public String getVideoClassName() {
		return null;
	}


	public View getView() {
		return null;
	}


	public AdapterType getType() {
		return AdapterType.PONTIFLEX;
	}

	@Override
	public void shutdown() {
	}
}
