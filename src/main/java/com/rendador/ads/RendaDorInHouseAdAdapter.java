package com.rendador.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rendador.android.AndroidUtil;

import org.apache.log4j.Logger;

public class RendaDorInHouseAdAdapter implements RendaDorAdInterface {
	private static final Logger lgr= Logger.getRootLogger();

	protected Context activity;
	protected RelativeLayout parent;
	protected RendaDorAdListener listener;
	protected View.OnClickListener ocl= new View.OnClickListener() {

		public void onClick(View v) {
			AndroidUtil.incrementAdClick("4");
			AndroidUtil.installRendaDorUpgrade(activity);
		}};

	public RendaDorInHouseAdAdapter(Context con, RendaDorAdListener l) {
		activity=con;
		listener=l;
		
		WebView webView = new WebView(activity);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(params);
		webView.loadUrl("file:///android_asset/defaultAd.html");
		
		FrameLayout front=new FrameLayout(activity);
		params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		front.setLayoutParams(params);
		front.setBackgroundColor(0x00000000);
		front.setOnClickListener(ocl);
		
		parent=new RelativeLayout(activity);
		params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		parent.setLayoutParams(params);
    parent.addView(webView);
		parent.addView(front);
	}
	
	public void getNextAd() {
		AndroidUtil.incrementAdImpression("4");
    listener.mzAdSuccess(this);
	}

	public View getView() {
		return parent;
	}

	public boolean hasAd() {
		return true; // InHouseAdapter always returns an ad 
	}

	public AdapterType getType() {
		return AdapterType.INHOUSELOCAL;
	}
}
