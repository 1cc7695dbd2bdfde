package com.rendador.ads;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MillenialAdapter implements RendaDorAdInterface {
	private static final Logger lgr= Logger.getRootLogger();

	protected MMAdView millenialView;
	
	protected RendaDorAdListener mzlistener;
	protected RendaDorAdInterface nextChain;
	
	public MillenialAdapter(Context activity, RendaDorAdListener l, int age, Gender gender) {
		mzlistener=l;
    Hashtable<String, String> map = new Hashtable<String,String>();
    
    if (age > 0)
      map.put("age", Integer.toString(age));
    if (gender != null && !gender.equals(Gender.UNKNOWN))
      map.put("gender", gender.name().toLowerCase()); 
		millenialView=new MMAdView(activity, "14867", -1, map);
		millenialView.setListener(new MyAdListener());
		FrameLayout.LayoutParams vp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		millenialView.setLayoutParams(vp);
	}

	public void getNextAd() {
		millenialView.callForAd();
	}
	
	public class MyAdListener implements MMAdView.MMAdListener {

		public void MMAdFailed(MMAdView adview) {
			mzlistener.mzAdFailed(MillenialAdapter.this);
		}

		public void MMAdReturned(MMAdView adview) {
			mzlistener.mzAdSuccess(MillenialAdapter.this);
		}
		
	}
	protected class MyWebViewClient extends WebViewClient {
		protected String first;
		protected boolean failed=false;
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			if (first==null) {
				first=url;
			}
			else if (url.equals(first)) {
				failed=false;
			}
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}
		
	}

	public View getView() {
		return millenialView;
	}

	public boolean hasAd() {
		return false; // MillenialAdapter always calls for a new ad 
	}

	public AdapterType getType() {
		return AdapterType.MILLENIAL;
	}
}
