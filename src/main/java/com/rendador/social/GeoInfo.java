/*
 * Turns one geocoder placemark JSON object into a full address, a point and a bounding box in
 * integer microdegrees, plus a short "city, state, country" label. parseGeoResponse builds one
 * instance for each entry of a response's Placemark array. Parsing stops quietly at the first
 * missing or malformed required field, leaving the later fields null; getAbbreviatedAddress then
 * falls back to the full address and the span getters return 0. Instances travel as Parcelables,
 * with each point written behind a presence flag.
 */
package com.rendador.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.rendador.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoInfo implements Parcelable {
    private String address;
    private String abbreviatedAddress;
    private GeoPoint point;
    private GeoPoint northWest;
    private GeoPoint southEast;

    /**
     * Scale from degrees to the microdegrees GeoPoint stores.
     */
    private static final int MILLION = 1000 * 1000;
    
    private static final Logger log = Logger.getRootLogger();    
    
    public GeoInfo(JSONObject json)
    {
        // Any exception abandons parsing without logging; fields already set keep their values and
        // the rest stay null.
        try{
            address = json.getString("address");
            JSONObject jpoint = json.getJSONObject("Point");
            JSONArray jcoord = jpoint.getJSONArray("coordinates");
            // Coordinates list longitude first, so index 1 is latitude: [-122.08, 37.42] becomes
            // latitude 37420000 and longitude -122080000, the int cast truncating toward zero.
            point = new GeoPoint((int)(jcoord.getDouble(1) * MILLION), (int)(jcoord.getDouble(0) * MILLION));

            JSONObject jext = json.getJSONObject("ExtendedData");

            JSONObject jllb = jext.getJSONObject("LatLonBox");
            // The box's north/west and south/east corners are the two corners getLatSpan and
            // getLonSpan compare.
            northWest = new GeoPoint((int)(jllb.getDouble("north") * MILLION), (int)(jllb.getDouble("west") * MILLION));
            southEast = new GeoPoint((int)(jllb.getDouble("south") * MILLION), (int)(jllb.getDouble("east") * MILLION));
            
            
            
            
            JSONObject jad = json.getJSONObject("AddressDetails");
            // Details nest as Country, then an optional AdministrativeArea (state), an optional
            // SubAdministrativeArea, then Locality (city); with no area the locality is looked for
            // directly under Country.
            JSONObject jcountry = jad.optJSONObject("Country");
            if(jcountry != null){
                String country = jcountry.getString("CountryName");
                String state = null;
                String city = null;
                JSONObject jarea = null;
                JSONObject jlocality = null;
                jarea = jcountry.optJSONObject("AdministrativeArea");
                if(jarea != null){
                    // The state name comes from the area before the area may be replaced by its
                    // sub-area for the locality lookup.
                    state = jarea.getString("AdministrativeAreaName");
                    JSONObject jsubarea = jarea.optJSONObject("SubAdministrativeArea");
                    if(jsubarea != null){
                        jarea = jsubarea;
                    }
                    
                    jlocality = jarea.optJSONObject("Locality");
                    if(jlocality != null){
                        city = jlocality.getString("LocalityName");
                    }
                }else{
                    jlocality = jcountry.optJSONObject("Locality");
                    if(jlocality != null){
                        city = jlocality.getString("LocalityName");
                    }                    
                }
                
                // Builds, for example, "Springfield, Illinois, United States"; a missing city or
                // state drops out with its separator, leaving "Illinois, United States" or just
                // the country.
                StringBuilder sb = new StringBuilder();
                if(city != null && city.length() > 0){
                    sb.append(city);
                }
                
                if(state != null && state.length() > 0){
                    if(sb.length() > 0){
                        sb.append(", ");
                    }
                    sb.append(state);
                }
                
                if(sb.length() > 0){
                    sb.append(", ");
                }
                
                sb.append(country);                
                
                abbreviatedAddress = sb.toString();                
            }else{
                // Without a Country object the short form is the full address.
                abbreviatedAddress = address;
            }
        }catch(Exception e){
            
        }
        
        
        
    }

    public GeoInfo(Parcel source) {
        // Reads in the order writeToParcel writes; a failure leaves the remaining fields null.
        try{
            address = source.readString();
            abbreviatedAddress = source.readString();
            point = readPoint(source);
            northWest = readPoint(source);
            southEast = readPoint(source);
        }catch(Exception e){
            
        }
        
    }
    
    public int describeContents() {
        return 0;
    }

    private static void writePoint(Parcel dest, GeoPoint p) {
        // A null point is written as a single 0; otherwise 1 followed by latitude and longitude.
        dest.writeInt(p == null ? 0 : 1);
        if(p != null){
            dest.writeInt(p.getLatitudeE6());
            dest.writeInt(p.getLongitudeE6());
        }
    }

    private static GeoPoint readPoint(Parcel source) {
        if(source.readInt() == 0){
            return null;
        }
        // Java evaluates arguments left to right, so the first int read is the latitude, matching
        // writePoint.
        return new GeoPoint(source.readInt(), source.readInt());
    }

    public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(address);
            dest.writeString(abbreviatedAddress);
            // Each of point and both corners is written with a presence flag, so null ones survive.
            writePoint(dest, point);
            
            writePoint(dest, northWest);
            
            writePoint(dest, southEast);
    }    
    
    public static final Parcelable.Creator<GeoInfo> CREATOR = new Parcelable.Creator<GeoInfo>() {
        public GeoInfo createFromParcel(Parcel source) {
            return new GeoInfo(source);
        }

        public GeoInfo[] newArray(int size) {
            return new GeoInfo[size];
        }
    };   
    
    public static ArrayList<GeoInfo> parseGeoResponse(JSONObject root){
        
        ArrayList<GeoInfo> as = new ArrayList<GeoInfo>();
        
        JSONArray ja;
        try {
            // A response with no Placemark array gives an empty list; a non-object entry throws
            // and ends the loop, keeping the entries parsed so far.
            ja = root.optJSONArray("Placemark");
            
            if(ja != null){
                int l = ja.length();
                for(int i=0;i<l;++i){
    
                    as.add(new GeoInfo(ja.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            log.debug("GeoInfo.parseGeoResponse, json exception: ", e);
        }
                
        
        return as;
    }    
    
    public String getAddress(){
        return address;
    }
    
    public String getAbbreviatedAddress(){
        return abbreviatedAddress == null ? address : abbreviatedAddress;
    }
    
    public GeoPoint getPoint() {
        return point;
    }
    
    @Override
    public String toString(){
        return address;
    }
    
    public int getLatSpan(){
        if(northWest == null || southEast == null) return 0;
        // Span in microdegrees, so north 37500000 and south 37300000 give 200000; 0 when either
        // corner is missing.
        return Math.abs(northWest.getLatitudeE6() - southEast.getLatitudeE6());
    }
    
    public int getLonSpan(){
        if(northWest == null || southEast == null) return 0;
        return Math.abs(northWest.getLongitudeE6() - southEast.getLongitudeE6());
    }
}
