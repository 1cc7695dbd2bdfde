/*
 * Wraps one SOMABanner view as an ad source for both inline banners and full-screen overlay ads.
 * The constructor sets the banner up under lock, picking ad space and media type from the ad type,
 * adding age and gender targeting, and applying a location taken from a static cache or from a
 * LocManager request whose callback sets it later. getNextAd starts an asynchronous load, and
 * adListener passes the outcome to the RendaDorAdListener. shutdown only sets a flag that stops
 * later overlay launches.
 */
package com.rendador.ads;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import com.rendador.LocManager;
import com.rendador.log.Logger;
import com.smaato.SOMA.AdDownloader;
import com.smaato.SOMA.AdListener;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMABanner;
import com.smaato.SOMA.SOMAReceivedBanner;

import java.util.Locale;

public class SmaatoAdapter implements InterstitialProvider, RendaDorAdInterface {
		
	private static final Logger log = Logger.getRootLogger();
	private static final int PUB_ID = 923826263;
	private static final int AD_ID_BANNER = 65731492, AD_ID_STATIC = 65758291, AD_ID_VIDEO = 65758268;
	private RendaDorAdListener listener;
	private AdManager.AdType type;
	private SOMABanner adView;
	private boolean inactive;
	private Object lock = new Object();
	private LocManager.LocListener locListener;
	/**
	 * Static, so the first location received is reused by every adapter created later, and those
	 * adapters skip the LocManager request.
	 */
	private static Location loc;

	public SmaatoAdapter(Activity app, RendaDorAdListener l, AdManager.AdType type, int age, Gender gender) { 
		locListener = new LocManager.LocListener() {
			@Override
			public void result(Location l) {
				loc = l;
				// The constructor holds the same lock during setup, so a callback that arrives
				// early waits until adView is fully configured.
				synchronized(lock) {
					if (adView != null) {
						try {
							adView.setLocation(loc.getLatitude(), loc.getLongitude());
						} catch (Throwable t) {
							if (Logger.shouldSelectivelyLog()) log.error(t);
						}
					}					
				}				
			}
		};
		this.type = type;
		listener = l;
		
		synchronized(lock) {
			try {
				adView = new SOMABanner(app);
				adView.addAdListener(adListener);
				adView.setPublisherId(PUB_ID);
				// With auto refresh off, a new ad loads only when getNextAd calls
				// asyncLoadNewBanner.
				adView.setAutoRefresh(false);
				adView.setAnimationType(SOMABanner.AnimationType.NO_ANIMATION);
				adView.setHideWhenError(false);
				adView.setSOMABackgroundColor(Color.BLACK);
				adView.setFontColor(Color.WHITE);
				int adNum;
				AdDownloader.MediaType mediaType;
				// BANNER uses the banner space with all media types, a video type uses the video
				// space, and any other type uses the static space with MEDRECT media.
				if (type == AdManager.AdType.BANNER) { 
					adNum = AD_ID_BANNER;
					mediaType = AdDownloader.MediaType.ALL;
				} else if (type.video) {
					adNum = AD_ID_VIDEO;
					mediaType = AdDownloader.MediaType.VIDEO;
				} else {
					adNum = AD_ID_STATIC; 
					mediaType = AdDownloader.MediaType.MEDRECT;
				}
				adView.setAdSpaceId(adNum);
				adView.setMediaType(mediaType);
				
				// An age of zero or below is treated as unknown and is not sent.
				if (age > 0) adView.setAge(age);
				if (gender != null && !gender.equals(Gender.UNKNOWN)) {
					// The English locale keeps lowercasing independent of the device locale.
					adView.setGender(gender.name().toLowerCase(Locale.ENGLISH));
				}

				// The SDK's own location updates are off, so the only location the banner gets
				// comes from loc.
				adView.setLocationUpdateEnabled(false);
				if (loc != null) {
					adView.setLocation(loc.getLatitude(), loc.getLongitude());
				} else {
					// The result arrives later in locListener, which applies it to adView.
					new LocManager(app, locListener).request();
				}
				
				FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams
		        		(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				adView.setLayoutParams(vp);
			} catch (Throwable t) {
				// Any failure is logged, which can leave adView null or partly configured.
				if (Logger.shouldSelectivelyLog()) log.error(t);
			}
		}
	}

	/**
	 * Always returns null; the loaded ad is reported through adListener.
	 */
	public String getNextAd() {
		if (adView != null) {
			try {
				adView.asyncLoadNewBanner();
			} catch (Throwable t) {
				if (Logger.shouldSelectivelyLog()) log.error(t);
			}
		}
		return null;
	}

	@Override
	public View getView(Activity app) {
		// Only banners expose the view; overlay types return null.
		return type == AdManager.AdType.BANNER ? adView : null;
	}
	
	public AdapterType getType() {
		return AdapterType.SMAATO;				
	}
	
	private AdListener adListener = new AdListener() {
		public void onFailedToReceiveAd(AdDownloader downloader, ErrorCode reason) {
			if (listener != null) {
				// The ErrorCode constant name becomes the error string.
				listener.fetchFailure(SmaatoAdapter.this, reason.name(), "");
			}
		}
		public void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner rc) {
			if (listener != null) {
				listener.fetchSuccess(SmaatoAdapter.this, "");
				// For overlay types the ad is launched as soon as it arrives, unless shutdown has
				// been called.
				if (type != AdManager.AdType.BANNER && !inactive) {
					listener.overlayLaunch(SmaatoAdapter.this, "");
				}
			}	
		}
	};

	@Override
	public String getStaticClassName() {
		return null;
	}

	@Override
	public String getVideoClassName() {
		return null;
	}
	
	/**
	 * Does not cancel a pending load; it only keeps onReceiveAd from launching an overlay.
	 */
	public void shutdown() {
		inactive = true;
	}
}
