/*
 * Represents a place on the map as a UserItem, adding a phone number and a UserData profile built
 * from the listing's name, address, image and URLs. It is parcelled by writing its own two fields
 * after the superclass's data, and read back in the same order.
 */
package com.rendador.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.rendador.ui.data.Site;

import java.util.ArrayList;

public class PlaceItem extends UserItem {
	private UserData data;
	private String phoneNumber;

	private static ClassLoader loader = PlaceItem.class.getClassLoader();

	private static GeoPoint zeroPoint = new GeoPoint(0, 0);

	public PlaceItem(int id, GeoPoint point, String name, String address,
			String phone, String imgurl, String profileUrl, String websiteUrl) {
		// Every place is created as UserType.BAR, with the shared (0,0) point as the second and
		// third GeoPoint arguments.
		super(point, zeroPoint, zeroPoint, 1, 0, UserType.BAR);
		phoneNumber = phone;
		UserData data = new UserData();
		userId = id;
		data.setId(id);
		data.setName(name);
		// isClub is inherited; only when it holds does the profile carry the CLUB type.
		if (isClub()) {
		    data.setUserType(UserData.UserType.CLUB);
		}
		data.setLocation(point);
        data.setAddressString(address);
        data.setImageURLLarge(imgurl);

        // Only non-null URLs become sites, so the list holds zero, one or two entries.
        ArrayList<Site> sites = new ArrayList<Site>(2);
        if (profileUrl != null) {
            Site site = new Site();
            site.setName("Profile");
            site.setProfileURL(profileUrl);
            sites.add(site);
        }
        if (websiteUrl != null) {
            Site site = new Site();
            site.setName("Web Site");
            site.setProfileURL(websiteUrl);
            sites.add(site);
        }
        data.setSites(sites);
        data.setIsUser(false);
		
		this.data = data;
	}
	
	public PlaceItem(Parcel source) {
		// The superclass reads first, then the phone number, then the profile, matching
		// writeToParcel.
		super(source);
		phoneNumber = source.readString();
		// PlaceItem's class loader is used to resolve the parcelled UserData class.
		data = (UserData) source.readParcelable(loader);
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(phoneNumber);
		dest.writeParcelable(data, flags);
	}

	public static final Parcelable.Creator<PlaceItem> CREATOR = new Parcelable.Creator<PlaceItem>() {
		public PlaceItem createFromParcel(Parcel in) {
			return new PlaceItem(in);
		}

		public PlaceItem[] newArray(int size) {
			return new PlaceItem[size];
		}
	};
	public UserData getData() {
		return data;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}

}
