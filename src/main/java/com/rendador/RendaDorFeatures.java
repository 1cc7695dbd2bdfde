/*
 * Singleton feature provider for License that exposes bit flags, their combined mask and encoded
 * feature strings, and pairs each flag with a string resource as a License.Feature. On the first
 * getInstance call it registers itself as a License listener. From then on, each change event that
 * lacks the lock widget bit sets the "lock_widget" preference to false.
 */
package com.rendador;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.util.License;
import com.rendador.util.LicenseListener;

public class RendaDorFeatures implements License.FeatureProvider, LicenseListener {
    /**
     * Each flag is a distinct power of two, so features combine with bitwise OR and are tested
     * with AND.
     */
    public final static int ALL_RECS = 0x1;
    public final static int EXTERNAL_RECS = 0x02;
    public final static int BASIC_INFO = 0x04;
    public final static int ALBUM_ART = 0x08;
    public final static int SIGNATURES = 0x10;
    public final static int LOCK_WIDGET = 0x20;
	public final static int BASIC_TAGS = 0x40;
	public final static int YOU_TUBE = 0x80;
	public final static int BANNER_ADS = 0x100;
	public final static int FREE_DOWNLOADS = 0x200;
	public final static int PREMIUM_TAGS = 0x400;
	
    /**
     * OR of the ten flags from ALL_RECS through FREE_DOWNLOADS, giving 0x3FF (1023), and
     * PREMIUM_TAGS (0x400) lies outside this mask.
     */
    public static final int allFeatures = ALL_RECS | EXTERNAL_RECS | BASIC_INFO 
		| ALBUM_ART | SIGNATURES | LOCK_WIDGET | BASIC_TAGS | YOU_TUBE | BANNER_ADS | FREE_DOWNLOADS;
    public static final String expiredFeatures = "3tWXGjkZFwJd0U7pfYzqV6H5plohYMpl/RHMTnSU/DCBl/TmP3pBHIUEBHuR9sMWnw7sE5QRg9grJAfMqzRE1A==";
    public static final String licenseEnteredFeatures = "3tWXGjkZFwJd0U7pfYzqV54Pg9GsdnV1hLtuH2yWbDSz6bMbMblylJK2SWAwU61cXtYfgVOvO84Q4KdMgC7KAw==";
    public static final String trialFeatures = "3tWXGjkZFwJd0U7pfYzqVx2VYqH4ZYJc2ID2UJ4mbFtTo6ijezHMhsIztNys9pzs";
    
    public static int allFeaturesTmp;
    public static String expiredFeaturesTmp;
    public static String licenseEnteredFeaturesTmp;
    public static String trialFeaturesTmp;
    
    public static License.Feature AllRecs = new License.Feature( ALL_RECS, R.string.feature_all_recs );
    public static License.Feature ExternalRecs = new License.Feature( EXTERNAL_RECS, R.string.feature_external_recs );
    public static License.Feature BasicInfo = new License.Feature( BASIC_INFO, R.string.feature_basic_info );
    public static License.Feature AlbumArt = new License.Feature( ALBUM_ART, R.string.feature_album_art );
    public static License.Feature Signatures = new License.Feature( SIGNATURES, R.string.feature_signatures );
    public static License.Feature LockWidget = new License.Feature( LOCK_WIDGET, R.string.feature_lock_widget );
    public static License.Feature BasicTags = new License.Feature( BASIC_TAGS, R.string.feature_basic_tags );
    /**
     * Unlike most features, these pass 0 instead of a string resource id.
     */
    public static License.Feature PremiumTags = new License.Feature( PREMIUM_TAGS, 0 );
    public static License.Feature YouTube = new License.Feature( YOU_TUBE, 0 );
    public static License.Feature BannerAds = new License.Feature( BANNER_ADS, 0 );
    public static License.Feature FreeDownloads = new License.Feature( FREE_DOWNLOADS, R.string.feature_downloads );

    private static RendaDorFeatures instance;
    
    private RendaDorFeatures() {
    	// singleton
    }

    /**
     * Locking on the class makes the creation and the init call happen once, even when threads
     * race on the first call.
     */
    public static RendaDorFeatures getInstance() {
    	synchronized(RendaDorFeatures.class) {
    		if (instance == null) {
    			instance = new RendaDorFeatures();
    			instance.init();
    		}
    		return instance;
    	}
    }
    
    /**
     * Registers this object with License, and getInstance calls it only when it creates the
     * instance.
     */
    public void init() {
    	License.addListener(this);
    }

    public int  getAllFeatures() {
    	return allFeatures;
    }
    
    public String  getExpiredFeatures() {
    	return expiredFeatures;
    }
    
    public String  getLicenseEnteredFeatures() {
    	return licenseEnteredFeatures;
    }
    
    public String  getTrialFeatures() {
    	return trialFeatures;
    }

	/**
	 * Example: event 0x1F gives 0x1F & 0x20 = 0, so the lock_widget preference is set to false,
	 * while event 0x20 leaves it untouched.
	 */
	public void onChange(int  event) {
		if ((event &  RendaDorFeatures.LOCK_WIDGET) ==  0) 
			AndroidUtil.setBooleanPref(null, "lock_widget", false );
	}
}
