/*
 * Adapts a banner view from the Google Mobile Ads library to RendaDorAdInterface. The constructor
 * builds the view and one AdRequest that carries an optional birthday and gender, and getNextAd
 * reloads that same request. The nested listener turns library callbacks into fetchSuccess,
 * fetchFailure and adClick calls on the listener passed in.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.rendador.log.Logger;

public class AdMobAdapter implements RendaDorAdInterface {

	private final static Logger lgr = Logger.getRootLogger();
	private com.google.ads.AdView adView;
	private static final String UNIT_ID = "YOUR_ADMOB_UNIT_ID";
	private RendaDorAdListener mzlistener;
	private AdRequest req;

	public AdMobAdapter(Activity activity, RendaDorAdListener l, int year,
			Gender gender) {
		mzlistener = l;
		adView = new com.google.ads.AdView(activity, AdSize.IAB_BANNER, UNIT_ID);
		adView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		AdListener listener = new AdmobListener();
		adView.setAdListener(listener);

		AdRequest admreq = new AdRequest();
		if (year > 0) {
			// The birthday string is the year followed by "0701", and it is sent only when the
			// year is positive.
			admreq.setBirthday(year + "0701");
		}
		// A null or UNKNOWN gender is left unset; any other value that is not MALE is sent as
		// FEMALE.
		if (gender != null && gender != Gender.UNKNOWN) {
			admreq
					.setGender(gender == Gender.MALE ? AdRequest.Gender.MALE
							: AdRequest.Gender.FEMALE);
		}
		// Test mode is on exactly when the app is built debuggable.
		admreq.setTesting((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		this.req = admreq;
	}

	/**
	 * The result arrives through AdmobListener, so the request string returned is always null.
	 */
	public String getNextAd() {
		adView.loadAd(req);
		return null;
	}

	public View getView(Activity activity) {
		return adView;
	}

	public AdapterType getType() {
		return AdapterType.ADMOB;
	}

	protected class AdmobListener implements com.google.ads.AdListener {

		/**
		 * Leaving the app is reported as a click without an ad id.
		 */
		public void onLeaveApplication(Ad d) {
			mzlistener.adClick(AdMobAdapter.this, null, "");
		}

		public void onDismissScreen(Ad d)
		{}

		public void onFailedToReceiveAd(Ad d, AdRequest.ErrorCode errorCode)
		{
			String reason;
			// NO_FILL and NETWORK_ERROR map to the shared AdManager codes; any other code is
			// reported by its toString.
			if(errorCode == AdRequest.ErrorCode.NO_FILL)
			{
				reason = AdManager.ERR_NO_AD;
			}
			else if(errorCode == AdRequest.ErrorCode.NETWORK_ERROR)
			{
				reason = AdManager.ERR_NETWORK;
			}
			else
			{
				reason = errorCode.toString();
			}
			mzlistener.fetchFailure(AdMobAdapter.this, reason, "");
		}

		public void onPresentScreen(Ad d)
		{}

		public void onReceiveAd(Ad d)
		{
			mzlistener.fetchSuccess(AdMobAdapter.this, "");			
		}
	}	
}
