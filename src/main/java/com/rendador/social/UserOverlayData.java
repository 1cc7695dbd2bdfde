/*
 * Describes the region an overlay's items were loaded for, as a center and a span in microdegrees
 * on each axis, together with its LocationType, zoom, optional artist and song, and the items; it
 * can travel through a Parcel. inRange decides whether a new viewport is still covered, testing
 * longitude only when latitude passes. LatSpan clamps its range at the poles, while LonSpan wraps
 * its edges across the 180 meridian. Both shift their edges to non-negative values for comparison.
 * The edge getters feed the rectangle the map view draws around clubs.
 */
package com.rendador.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class UserOverlayData implements Parcelable {

	public static final Parcelable.Creator<UserOverlayData> CREATOR = new Parcelable.Creator<UserOverlayData>() {
		@Override
		public UserOverlayData createFromParcel(Parcel source) {
			return new UserOverlayData(source);
		}

		@Override
		public UserOverlayData[] newArray(int size) {
			return new UserOverlayData[size];
		}

	};

	private static final int THREE_SIXTY = 360000000;
	private static final int NINETY = 90000000;
	private static final int ONE_EIGHTY = 180000000;
	private static final int MILLION = 1000000;
	public static final int ONE_MILE = 14482;
	
	protected class LatSpan {
		private int center;
		private int span;
		private int rangeStart;
		private int rangeEnd;
		private int start;
		private int end;

		// Lat spans never wrap around lat poles. The range is constrained.

		protected LatSpan(int center, int span) {
			this.center = center;
			this.span = Math.min(span, 180000000);
			// Example: center 10,000,000 and span 40,000,000 give rangeStart 30,000,000 as the
			// north edge and rangeEnd -10,000,000 as the south edge; after shifting, start is
			// 120,000,000 and end is 80,000,000.
			int half = span / 2;
			rangeStart = center + half;
			rangeEnd = center - half;
			// Only the edge on the center's side of the equator is clamped to its pole.
			if (center < 0) {
				rangeEnd = Math.max(rangeEnd, -90000000);
			} else {
				// This is necessary in case center + half overshoots the pole
				rangeStart = Math.min(rangeStart, 90000000);
			}
			// This shifts the latitude range so that range start should always
			// be
			// bigger than range end
			start = rangeStart + 90000000;
			end = rangeEnd + 90000000;
		}

		// The candidate's range needs to be totally within this range

		protected boolean contains(LatSpan candidate) {

			// Both shifted candidate edges must lie within [end, start]; with the example above, a
			// candidate centered at 15 degrees with a 10 degree span has start 110,000,000 and end
			// 100,000,000 and is contained.
			if (candidate.start > start || candidate.start < end) {
				return false;
			}
			if (candidate.end > start || candidate.end < end) {
				return false;
			}
			return true;
		}

	}

	protected class LonSpan {
		private int center;
		private int span;
		private int rangeStart;
		private int rangeEnd;
		private int start;
		private int end;

		// Lon spans always wrap around 180 and -180.
		protected LonSpan(int center, int span) {
			this.center = center;

			this.span = Math.min(span, 360000000);
			int half = span / 2;
			// rangeStart is the west edge and rangeEnd the east edge, each wrapped back into -180
			// to 180 degrees.
			rangeStart = center - half;
			if (rangeStart < -180000000) {
				rangeStart += 360000000;
			}
			rangeEnd = center + half;
			if (rangeEnd > 180000000) {
				rangeEnd -= 360000000;
			}
			start = rangeStart + 180000000;
			end = rangeEnd + 180000000;
		}

		// Both ends of the candidate range must lie inside this range,
		// which may wrap around 180.
		protected boolean contains(LonSpan candidate) {
			// start < end means the range does not cross 180; otherwise only edges strictly inside
			// the gap between end and start fall outside. Example: center 170 degrees with a 40
			// degree span gives start 330,000,000 and end 10,000,000, so an edge at 350,000,000 is
			// inside.
			if (start < end) {
				if (candidate.start < start || candidate.start > end) {
					return false;
				}
				if (candidate.end < start || candidate.end > end) {
					return false;
				}
			} else {
				if (candidate.start > end && candidate.start < start) {
					return false;
				}
				if (candidate.end > end && candidate.end < start) {
					return false;
				}
			}
			return true;
		}

	}

	private LatSpan latSpan;
	private LonSpan lonSpan;
	private int zoom = -1;
	private LocationType type;
	private String artist;
	private String song;
	private ArrayList<UserItem> items;

	/**
	 * For USER and SONG, isMaxedOut is true only at a span of exactly Integer.MAX_VALUE; CLUBS
	 * uses the same value as ONE_MILE.
	 */
	public static enum LocationType {
		USER (Integer.MAX_VALUE),
		SONG (Integer.MAX_VALUE),
		CLUBS (14482);
		
		private int maxSpan;
		
		private LocationType(int span) {
			maxSpan = span;
		}
		
		public Boolean isMaxedOut(int span) {
			return ((span >= maxSpan) ? true : false);
		}
		
		public int getMaxSpan() {
			return maxSpan;
		}
	}

	/**
	 * The spans are rebuilt from the center and the capped span, so their edges are recomputed
	 * rather than read.
	 */
	private UserOverlayData(Parcel source) {
		type = LocationType.values()[source.readInt()];
		latSpan = new LatSpan(source.readInt(), source.readInt());
		lonSpan = new LonSpan(source.readInt(), source.readInt());
		zoom = source.readInt();
		artist = source.readString();
		song = source.readString();
		items = new ArrayList<UserItem>();
		source.readTypedList(items, UserItem.CREATOR);
	}

	/**
	 * items stays null until setItems, which addToItems, getItem and size need first, while
	 * getCount returns 0.
	 */
	protected UserOverlayData(LocationType type, GeoPoint ctr, int latSpan,
			int lonSpan, int zoom) {
		this.type = type;
		this.latSpan = new LatSpan(ctr.getLatitudeE6(), latSpan);
		this.lonSpan = new LonSpan(ctr.getLongitudeE6(), lonSpan);
		this.zoom = zoom;
	}

	protected UserOverlayData(GeoPoint ctr, int latSpan, int lonSpan, int zoom,
			String artist, String song) {
		this(LocationType.SONG, ctr, latSpan, lonSpan, zoom);

		this.artist = artist;
		this.song = song;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeInt(latSpan.center);
		dest.writeInt(latSpan.span);
		dest.writeInt(lonSpan.center);
		dest.writeInt(lonSpan.span);
		dest.writeInt(zoom);
		dest.writeString(artist);
		dest.writeString(song);
		dest.writeTypedList(items);
	}

	protected void setItems(ArrayList<UserItem> newItems) {
		items = newItems;
	}

	protected void addToItems(ArrayList<UserItem> newItems) {
		items.addAll(newItems);
	}

	protected ArrayList<UserItem> getItems() {
		return items;
	}

	public int getZoom() {
		return zoom;
	}
	
	/**
	 * For CLUBS half the maximum span is 7241, so a center shift of 8000 counts as moved.
	 */
	private boolean movedByLimit(int orig, int newValue) {
		boolean ret = false;
        int delta = Math.abs(orig - newValue);
        int maxSpan = type.getMaxSpan();
        if(delta > maxSpan/2) {
        	ret = true;
        }
        return ret;
	}

	/**
	 * When the stored span on an axis has reached the type's maximum, a wider viewport still
	 * counts as covered if its center moved by at most half that maximum. Example for CLUBS: a
	 * stored latitude span of 14482 passes latitude if the centers differ by at most 7241.
	 */
	public boolean inRange(GeoPoint ctr, int latSpan, int lonSpan) {
		boolean ret = false;
		LatSpan newLatSpan = new LatSpan(ctr.getLatitudeE6(), latSpan);
		if (this.latSpan.contains(newLatSpan)) {
			ret = true;
		}
		else {
			if(type.isMaxedOut(this.latSpan.span) &&
					!movedByLimit(this.latSpan.center, newLatSpan.center)) {
				ret = true;
			}
		}
		if(ret) {
			ret = false;
			LonSpan newLonSpan = new LonSpan(ctr.getLongitudeE6(), lonSpan);
			if (this.lonSpan.contains(newLonSpan)) {
				ret = true;
			}
			else {
				if(type.isMaxedOut(this.lonSpan.span) &&
						!movedByLimit(this.lonSpan.center, newLonSpan.center)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	protected UserItem getItem(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	public String getArtist() {
		return artist;
	}

	public String getSong() {
		return song;
	}

	public boolean isSong() {
		return this.type == LocationType.SONG && artist != null
				&& song != null;
	}

	public boolean isClubs() {
		return this.type == LocationType.CLUBS;
	}

	public LocationType getType() {
		return type;
	}

	/**
	 * isSong guarantees that the stored artist and song are non-null, so null arguments just yield
	 * false.
	 */
	public boolean matchSong(String artist, String title) {
		return isSong() && artist != title && this.artist.equals(artist)
				&& this.song.equals(title);
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	/**
	 * Returns the pole-clamped north edge; getLatEndE6 gives the south edge and the longitude
	 * getters the wrapped west and east edges.
	 */
	public int getLatStartE6() {
		return latSpan.rangeStart;
	}
	
	public int getLatEndE6() {
		return latSpan.rangeEnd;
	}
	
	public int getLonStartE6() {
		return lonSpan.rangeStart;
	}
	
	public int getLonEndE6() {
		return lonSpan.rangeEnd;
	}
}
