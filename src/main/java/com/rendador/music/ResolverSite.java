/*
 * Lists resolver sites, each with the stop and error URL fragments that ResolveHandler passes to
 * Web.resolve. A site crosses process boundaries as a Parcelable that carries only its ordinal.
 */
package com.rendador.music;

import android.os.Parcel;
import android.os.Parcelable;

public enum ResolverSite implements IResolverSite {
	/**
	 * NONE returns null for both lists.
	 */
	NONE(null,null),
	AMAZON(new String[] {"mp3?marketplace="},new String[]{"request_denied.html"}), 
	;
	
	private String[] stopUrls;
	private String[] errorUrls;
	
	private ResolverSite(String[] stopUrls,String[] errorUrls) {
		this.stopUrls = stopUrls;
		this.errorUrls = errorUrls;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest,int flags) {
		// Only the ordinal is written, so sender and receiver must agree on constant order.
		dest.writeInt(this.ordinal());
	}
	
    public static final Parcelable.Creator<IResolverSite> CREATOR
    = new Parcelable.Creator<IResolverSite>() {                                                                                                                                                      
        public ResolverSite createFromParcel(Parcel in) {
            int val = in.readInt();
            // An ordinal outside values() throws rather than returning a default.
            return ResolverSite.values()[val];
        }
        public ResolverSite[] newArray(int size) {
            return new ResolverSite[size];
        }
    };        
    
    public String[] getErrorUrls() {
		return this.errorUrls;
	}
	
	public String[] getStopUrls() {
		return this.stopUrls;
	}



}
