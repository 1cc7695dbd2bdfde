package com.google.ads;

import android.content.Context;
import android.view.View;

import com.rendador.ads.RendaDorAdInterface;
import com.rendador.ads.RendaDorAdListener;
import com.rendador.android.AndroidUtil;
import com.rendador.music.MusicUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class GoogleAdsenseAdapter implements RendaDorAdInterface {
  private static final Logger lgr = Logger.getRootLogger();
  protected ExtendedAdSenseSpec adSenseSpec;
  protected GoogleAdView googleView;
  protected RendaDorAdListener mzlistener;
  
  private static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
  private static final String COMPANY_NAME = "Example Media Inc";
  private static final String APP_NAME = "RendaDor";

  // default keyword entry: { keywords, channel, contents }; "_a_" is replaced by the artist name
  protected String[] artistKwa = { "_a_,music",  "0072041371",
                                    "0"};
  
  protected ArrayList<String[]> keywordList;

  private String lastArtist=null;
  private int nextIndex=0;

  private static String keywords;

  private static String contents;
  
  private boolean testmode=false;
  
  public static void setKeywords(String val) { keywords=val; }
  public static void setContents(String val) { contents=val; }
  
  private GoogleAdsenseAdapter(Context activity, RendaDorAdListener l, int age, Gender gender, String city, String country) {
    mzlistener=l;
    googleView=new GoogleAdView(activity);

    try {
      keywordList=AndroidUtil.getAdsenseKeywords();
    }
    catch(Exception e) {
      // allow the fall through code to execute
    }
      
    if (keywordList==null || keywordList.size()==0) {
      keywordList = new ArrayList<String[]>();
      keywordList.add(artistKwa);
    }
    
    adSenseSpec=new ExtendedAdSenseSpec(CLIENT_ID);
    adSenseSpec.setCompanyName(COMPANY_NAME);
    adSenseSpec.setAppName(APP_NAME);
    adSenseSpec.setAdType(AdSenseSpec.AdType.TEXT);
                                   
    if (age > 0) adSenseSpec.setUserAge(age);
    if (gender != null) adSenseSpec.setUserGender(gender);
    if (city != null) adSenseSpec.setUserCity(city);
    if (country != null) adSenseSpec.setUserCountry(country);
    
    googleView.setAdViewListener(new AdSenseListener());
  }
  
  public GoogleAdsenseAdapter(Context activity, RendaDorAdListener l, int age, Gender gender) {
    this(activity, l, age, gender, AndroidUtil.getCity(), AndroidUtil.getCountry());
  }
  
  protected String[] getNextKeyword() {
    String[] kw = null;
    
    if (nextIndex >= keywordList.size()) nextIndex=0;
    kw= keywordList.get(nextIndex);
    nextIndex++;
    return kw;
  }

  protected String[] getNextNonArtistKeyword() {
    String[] kw=null;
    
    for (int i = 0; i < keywordList.size(); i++) {
      kw=getNextKeyword();
      if (kw[0].contains("_a_")==  false) break;
    }
    return kw;
  }
  
  public void getNextAd() {
    String ch=null;
    String kw=null;
    String co=null;
    String artist = MusicUtils.getCurrentArtistName();

    if (artist==null || artist.equalsIgnoreCase("<unknown>")) {
      String[] kwa = getNextNonArtistKeyword();
      kw = kwa[0];
      ch = kwa[1];
      
      if ("0".equals(kwa[2])) {
        // don't set contents string
      }
      else {
        co = artist == null ? kwa[2] : kwa[2].replaceAll("_a_", artist);
      }
    }
    else {
      String[] kwa=null;

      if (artist.equalsIgnoreCase(lastArtist)==false) {
        kwa = artistKwa;
      }
      else {
        kwa = getNextKeyword();
      }

      kw = kwa[0].replaceAll("_a_", Matcher.quoteReplacement(artist));      

      ch = kwa[1];
      
      if ("0".equals(kwa[2])) {
        // don't set contents string
      }
      else {
        co = kwa[2].replaceAll("_a_", Matcher.quoteReplacement(artist));      
      }
    }

    if (testmode && keywords != null) {
      kw=keywords;
    }
    
    if (testmode && contents != null) {
      co=contents;
    }
    
    lastArtist = artist;

    kw=kw.replaceAll("\\s+", "+");
    
    adSenseSpec.setAdTestEnabled(this.testmode);
    adSenseSpec.setChannel(ch);
    adSenseSpec.setKeywords(kw);
    adSenseSpec.setContents(co);
    googleView.showAds(adSenseSpec, false, true);
  }
  
  protected class AdSenseListener implements AdViewListener {

    @Override
    public void onClickAd() {
    }

    @Override
    public void onFinishFetchAd() {
      hasAd = true;
      mzlistener.mzAdSuccess(GoogleAdsenseAdapter.this);
    }

    @Override
    public void onStartFetchAd() {
    }
    
  }

  @Override
  public boolean hasAd() {
    return hasAd;
  }
  
  boolean hasAd = false;
  
  @Override
  public View getView() {
    return googleView;
  }

  @Override
  public AdapterType getType() {
    return AdapterType.GOOGLEADSENSE;
  }
}
