package com.google.ads;

import android.content.Context;

import com.rendador.ads.RendaDorAdInterface;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAdSenseSpec extends AdSenseSpec {
    private String mUserCountry;
    private String mUserCity;
    private int mUserGender = -1;
    private int mUserAge = -1;
    private String mContents;
    
    public ExtendedAdSenseSpec(String clientId) {
        super(clientId);
    }
    
    public String getUserCountry() {
        return mUserCountry;
    }
    
    public String getUserCity() {
        return mUserCity;
    }
    
    public ExtendedAdSenseSpec setUserCountry(String userCountry) {
        mUserCountry=userCountry;
        return this;
    }
    
    public ExtendedAdSenseSpec setUserCity(String userCity) {
        mUserCity=userCity;
        return this;
    }
    
    public int getUserGender() {
        return mUserGender;
    }
    
    public int getUserAge() {
        return mUserAge;
    }
    
    public ExtendedAdSenseSpec setUserGender(RendaDorAdInterface.Gender gender) {
        mUserGender=-1;
        if (gender==RendaDorAdInterface.Gender.MALE) mUserGender=1;
        if (gender==RendaDorAdInterface.Gender.FEMALE) mUserGender=2;
        return this;
    }
    
    /* Even though we use Int for 'age,' this is converted to one of the
     * age buckets that adsense defines
     */
    public ExtendedAdSenseSpec setUserAge(int userAge) {
        mUserAge=-1;
        if (userAge <= 0) return this;
        
        mUserAge=1006;
        if (userAge < 18) mUserAge=1000;
        else if (userAge < 25) mUserAge=1001;
        else if (userAge < 35) mUserAge=1002;
        else if (userAge < 45) mUserAge=1003;
        else if (userAge < 55) mUserAge=1004;
        else if (userAge < 65) mUserAge=1005;
        
        return this;
    }

    public String getContents() {
      return mContents;
    }

    public ExtendedAdSenseSpec setContents(String contents) {
      mContents=contents;
      return this;
    }

    @Override
    public List<Parameter> generateParameters(Context context) {
            List<Parameter> parameters = new ArrayList<Parameter>(super.generateParameters(context));
            if (mUserCountry!=null) parameters.add( new Parameter("gl", mUserCountry) );
            if (mUserCity!=null) parameters.add( new Parameter("gcs", mUserCity) );
            if (mUserGender>=1 && mUserGender<=2) parameters.add( new Parameter("cust_gender", Integer.toString(mUserGender)) );
            if (mUserAge>=1000 && mUserAge<=1006) parameters.add( new Parameter("cust_age", Integer.toString(mUserAge)) );
            if (mContents!=null) parameters.add( new Parameter("contents", mContents) );
            return parameters;
    }

}
