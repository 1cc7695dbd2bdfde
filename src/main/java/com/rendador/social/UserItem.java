/*
 * Represents a map overlay marker for one user, group or bar, carrying its point, a min/max pair
 * of GeoPoints, a count and a user id. Each UserType constant loads and bottom-centers its
 * drawable once, when the enum initializes, from the application's resources. type stays fixed,
 * while displayType selects the icon shown and can be swapped by overrideUserMarker and restored
 * by resetUserMarker. A Parcel round trip writes coordinates as E6 integers and both types as
 * ordinals.
 */
package com.rendador.social;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.log.Logger;

public class UserItem extends OverlayItem implements Parcelable {

	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * This is loaded during class initialization, so RendaDorApp.getInstance() must already exist
	 * before UserItem or its UserType is first used.
	 */
	private static Resources res = RendaDorApp.getInstance().getResources();
	
	public static enum UserType {
		GROUP(R.drawable.users),
		USER(R.drawable.single_user),
		BAR(R.drawable.bar),
		SELF(R.drawable.self_user),
		SONG(R.drawable.song_user),
		LOCATED_USER(R.drawable.located_user),
		LOCATED_BAR(R.drawable.located_bar);
		
		private Drawable icon;
		
		private UserType(int r) {
			if (r != -1) icon = UserOverlay.centerBottom(res.getDrawable(r));
		}
		public Drawable getIcon() {
			return icon;
		}
	}
	
	/**
	 * type is the item's kind and drives isSingle, isUser and isClub; displayType only chooses the
	 * marker icon.
	 */
	private UserType type, displayType;
	protected int userId;
	private int num;
	private GeoPoint min, max;
	
	public UserItem (GeoPoint p, GeoPoint min, GeoPoint max, int num, int userId, UserType type) {
		super(p, null, null);
		this.min = min;
		this.max = max;
		this.num = num;
		this.userId = userId;
		this.type = type;
		this.displayType = type;
		setMarker(displayType.getIcon());
	}
	
	/**
	 * Reads in writeToParcel order (point, min, max, num, userId, type, displayType). The marker
	 * is rebuilt from displayType, so an active override survives the round trip.
	 */
	public UserItem(Parcel in) {
		// Java evaluates arguments left to right, so the first int read is the latitude.
		super(new GeoPoint(in.readInt(), in.readInt()), null, null);
		min = new GeoPoint(in.readInt(), in.readInt());
		max = new GeoPoint(in.readInt(), in.readInt());
		num = in.readInt();
		userId = in.readInt();
		type = UserType.values()[in.readInt()];
		displayType = UserType.values()[in.readInt()];
		setMarker(displayType.icon);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		GeoPoint p = getPoint();
		out.writeInt(p.getLatitudeE6());
		out.writeInt(p.getLongitudeE6());
		out.writeInt(min.getLatitudeE6());
		out.writeInt(min.getLongitudeE6());
		out.writeInt(max.getLatitudeE6());
		out.writeInt(max.getLongitudeE6());
		out.writeInt(num);
		out.writeInt(userId);
		out.writeInt(type.ordinal());
		out.writeInt(displayType.ordinal());
	}
	
    public int getNum() {
		return num;
	}
    
    public void setNum(int n) {
    	num = n;
    }

	public int getUserId() {
		return userId;
	}

	/**
	 * Anything other than GROUP or BAR counts as single, including SELF, SONG, LOCATED_USER and
	 * LOCATED_BAR.
	 */
	public boolean isSingle() {
		return type != UserType.GROUP && type != UserType.BAR;
	}
	
	/**
	 * True only for USER, not for SELF or LOCATED_USER.
	 */
	public boolean isUser () {
	    return type == UserType.USER;
	}

	public boolean isClub () {
		return type == UserType.BAR;
	}
	
	public String toString() {
		return super.toString() + ": type = " + this.type + ", num = " + this.num + ", userId = " + this.userId + ", min/max = " + min + " / " + max + ", point = " + mPoint; 
	}
	                                               
	/**
	 * Applies only when the item is not SELF and shows its own icon, e.g. a USER item switches to
	 * LOCATED_USER. A second override is ignored until resetUserMarker restores the icon.
	 */
	public void overrideUserMarker(UserType override) {
		if(type != UserType.SELF && displayType == type){
			displayType = override;
			setMarker(displayType.getIcon());
		}
	}
	
	/**
	 * Restores the own icon only when the shown type equals other, so a reset naming a different
	 * type leaves the current override in place.
	 */
	public void resetUserMarker(UserType other) {
		if (displayType == other) {
			displayType = type;
			setMarker(displayType.getIcon());
		}
	}

	
	public static final Parcelable.Creator<UserItem> CREATOR =
		new Parcelable.Creator<UserItem>() {
		public UserItem createFromParcel(Parcel in) {
			return new UserItem(in);
		}

		public UserItem[] newArray(int size) {
			return new UserItem[size];
		}
	};


}
