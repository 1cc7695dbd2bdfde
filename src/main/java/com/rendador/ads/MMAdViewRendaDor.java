package com.rendador.ads;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.apache.log4j.Logger;

public class MMAdViewRendaDor extends WebView{
	private static final Logger lgr= Logger.getRootLogger();
	private static final String TAG="MMADVIEW";
	private final String SDKVER="10.1.18.a";
	private String apid="357";
	private String auid="203.0.113.21" ;
	private String baseUrl="http://androidsdk.ads.mp.mydas.mobi/getAd.php5?";
	private int refreshInt=60 * 1000;
	private int refreshCount=1000;
	
	public MMAdViewRendaDor(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public MMAdViewRendaDor(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
		init(ctx);
	}	

	public MMAdViewRendaDor(Context ctx, String apid,int refreshAds) {
		super(ctx);
		this.apid=apid;
		if (refreshAds==0){
			refreshCount=0;
			refreshInt=0;
		}		
		init(ctx);
	}	

	private void init(Context ctx){
		this.getSettings().setJavaScriptEnabled(true);
		this.setBackgroundColor(0x00000000);
		TelephonyManager mTelephonyMgr;
		auid="android_id";
		try {
			mTelephonyMgr = (TelephonyManager)
			ctx.getSystemService(Context.TELEPHONY_SERVICE); 
			auid = mTelephonyMgr.getDeviceId();
		} catch (Exception e) {
		}

	}
	
	public void getAd(){
		String adUrl=baseUrl+"apid="+apid+"&auid="+auid+"&mmisdk="+SDKVER;
		this.loadUrl(adUrl);
	}
}
