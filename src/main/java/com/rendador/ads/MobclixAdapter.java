/*
 * Adapts a Mobclix extra-large banner to RendaDorAdInterface. The constructor builds the banner,
 * centres it inside a ForwarderLayout and attaches a listener, and getView hands that layout to
 * the caller. Ads load only when getNextAd is called. The inner listener turns each load outcome
 * into an adSuccess or adFailed call on the listener passed in. The age and gender arguments are
 * not read by the shown code.
 */
package com.rendador.ads;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.rendador.log.Logger;
import com.rendador.widget.ForwarderLayout;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

/**
 * Wraps a Mobclix banner and reports each load result to the RendaDorAdListener.
 */
public class MobclixAdapter implements RendaDorAdInterface {

    protected MobclixMMABannerXLAdView mobClixView;
    
    protected RendaDorAdListener mzlistener;

    protected RendaDorAdInterface nextChain;

    protected RelativeLayout parent;

    private static final Logger lgr = Logger.getRootLogger();

    public MobclixAdapter(Context activity, RendaDorAdListener listener,
            int age, Gender g) {
        mzlistener = listener;
        mobClixView = new MobclixMMABannerXLAdView(activity);
        mobClixView.setShouldRotate(false);
        // This setting goes with getNextAd, which requests every ad itself.
        mobClixView.setRefreshTime(-1);
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        vp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mobClixView.setLayoutParams(vp);

        mobClixView.addMobclixAdViewListener(new MobclixAdViewListenerImpl());

        parent = new ForwarderLayout(activity);
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        parent.setLayoutParams(parentParams);

        // Callers receive the parent layout from getView, never the banner directly, so both get
        // fill-parent sizing.
        parent.addView(mobClixView);

    }

    public void getNextAd() {
        /* 
         * Auto refresh is off, so each ad has to be requested manually.
         */
        mobClixView.getAd();
    }

    public View getView() {
        return parent;
    }

    public boolean hasAd() {
        // Always false here; load results reach the listener only through the callbacks below.
        return false;
    }

    public AdapterType getType() {
        return AdapterType.MOBCLIX;
    }

    protected class MobclixAdViewListenerImpl implements MobclixAdViewListener {

        @Override
        public String keywords() {
            // No keywords or query are supplied, so requests carry empty strings.
            return "";
        }

        @Override
        public String query() {
            return "";
        }

        @Override
        public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
        }

        @Override
        public void onFailedLoad(MobclixAdView mocla, int arg1) {
            // The Mobclix error code is dropped, and adFailed gets null as its second argument.
            mzlistener.adFailed(MobclixAdapter.this, null);
        }

        @Override
        public void onSuccessfulLoad(MobclixAdView arg0) {
            mzlistener.adSuccess(MobclixAdapter.this);
        }

        public boolean shouldTouchThrough(MobclixAdView arg0) {
            return true;
        }

    }

}
