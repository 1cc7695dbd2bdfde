/*
 * Holds one playable track as Parcelable data: core metadata (artist, album, title, genre,
 * duration, year, track number) kept in a CoreMetaData, plus URLs, vendor ids, format, bitrate,
 * rating and two images. Instances are built from JSON, a SongSpec, a MetaData or a Parcel, and
 * both JSON paths end in the long init, which builds the CoreMetaData and copies the rest. The
 * static get factories read the vendor field first and build a RhapsodyTrack or AmazonTrack for
 * those vendors, otherwise a plain Track. writeToParcel and the Parcel constructor must keep the
 * same field order, since reading follows writing field by field.
 */
package com.rendador.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.amazon.AmazonTrack;
import com.rendador.data.CoreMetaData;
import com.rendador.data.MetaData;
import com.rendador.external.android.Image;
import com.rendador.external.android.Images;
import com.rendador.external.android.SongSpec;
import com.rendador.log.Logger;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.util.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Parcelable {
	public static final long ID_BASE_SHOUTCAST = 0x1000000000000000L;
	public static final int TYPE_SEED = 1;
	/**
	 * String form of the unknown vendor, used as the default when the JSON has no vendor field.
	 */
	private static final String UNKNOWN_VENDOR = Server.Vendor.UNKNOWN.toString();

	private CoreMetaData core;
	protected String id;
	protected long gsid;
	protected String playURL;
	private String buyURL;
	protected String shareURL;
	protected String vendorArtistId;
	protected String vendorAlbumId;
	protected String vendorTrackId;
	protected int type;
	private String format;
	private int bitrate;
	protected String idkey;
	/**
	 * Vendor and rating start as UNKNOWN because writeToParcel calls ordinal() on both and needs a
	 * non-null value.
	 */
	protected Server.Vendor vendor = Server.Vendor.UNKNOWN;
	private EnumRatingValue rating = EnumRatingValue.UNKNOWN;
	private boolean impliedRating;
	private Image smallImage;
	private Image largeImage;
	protected Source source;

	/**
	 * Lets Android rebuild a Track from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	/**
	 * Copy constructor; the metadata and images are shared with the original.
	 */
	public Track(Track t) {
		// setArtist, setAlbum or setTitle on either copy changes both, since they write through
		// the shared core.
		core = t.core;
		id = t.id;
		gsid = t.gsid;
		playURL = t.playURL;
		buyURL = t.buyURL;
		shareURL = t.shareURL;
		vendorArtistId = t.vendorArtistId;
		vendorAlbumId = t.vendorAlbumId;
		vendorTrackId = t.vendorTrackId;
		type = t.type;
		format = t.format;
		bitrate = t.bitrate;
		idkey = t.idkey;
		vendor = t.vendor;
		rating = t.rating;
		impliedRating = t.impliedRating;
		smallImage = t.smallImage;
		largeImage = t.largeImage;
		source = t.source;
	}

	public Track(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them: the core first, then the
		// strings and ints, then the two enum ordinals and three presence flags.
		core = CoreMetaData.CREATOR.createFromParcel(in);
		id = in.readString();
		gsid = in.readLong();
		playURL = in.readString();
		buyURL = in.readString();
		shareURL = in.readString();
		vendorArtistId = in.readString();
		vendorAlbumId = in.readString();
		vendorTrackId = in.readString();
		type = in.readInt();
		format = in.readString();
		bitrate = in.readInt();
		idkey = in.readString();
		// An ordinal outside the enum's range throws, and the vendor falls back to UNKNOWN; the
		// int is still consumed, so later reads stay aligned.
		try {
			vendor = Server.Vendor.values()[in.readInt()];
		} catch (Exception e) {
			vendor = Server.Vendor.UNKNOWN;
		}
		try {
			rating = EnumRatingValue.values()[in.readInt()];
		} catch (Exception e) {
			rating = EnumRatingValue.UNKNOWN;
		}
		impliedRating = in.readInt() != 0;
		// Each optional object is preceded by a flag written as 1 when present and 0 when null;
		// only 1 reads the object.
		if (in.readInt() == 1) {
			smallImage = new Image(in);
		}
		if (in.readInt() == 1) {
			largeImage = new Image(in);
		}
		if (in.readInt() == 1) {
			source = new Source(in);
		}
	}

	/**
	 * Starts with an empty CoreMetaData so the delegating getters and setters work before any
	 * init.
	 */
	public Track() {
		core = new CoreMetaData();
	}

	protected Track(SongSpec s) {
		init(s);
	}

	public Track(JSONObject json, String idkey, Source source) throws JSONException {
		init(json, idkey, source);
	}

	public Track(JSONObject json, String artist, String album, int year, JSONArray imageArr, String idkey)
			throws JSONException {
		init(json, artist, album, year, imageArr, idkey, null);
	}

	protected void init(JSONObject json, String idkey, Source source) throws JSONException {
		// Artist, album, year and images are read from the track object itself here; a missing
		// year reads as 0 and missing strings as null.
		String artist = json.optString("artist", null);
		String album = json.optString("album", null);
		int year = json.optInt("year");
		JSONArray images = json.optJSONArray("images");
		init(json, artist, album, year, images, idkey, source);
	}

	protected void init(JSONObject json, String artist, String album, int year, JSONArray imageArr, String idkey,
			Source source) throws JSONException {
		// Only title is required: getString throws JSONException when it is absent, while every
		// other field falls back to null or 0. Format and bitrate are not read from the JSON and
		// start as null and 0.
		Images images = imageArr != null ? Images.parseImages(imageArr) : null;
		init(artist, album, json.getString("title"), json.optString("genre", null), json.optLong("duration"), year,
				json.optInt("tracknum"), json.optLong("id"), json.optString("playURL", null), json.optString("buyURL",
						null), json.optString("shareURL", null), json.optInt("type"), Server.Vendor.get(json.optString("vendor",
						UNKNOWN_VENDOR)), null, 0, source, images, idkey);
		// id and vendorTrackId both come from the vendorTrackId key; when it is absent id stays
		// null and getId falls back to the gsid.
		id = json.optString("vendorTrackId", null);
		vendorArtistId = json.optString("vendorArtistId", null);
		vendorAlbumId = json.optString("vendorAlbumId", null);
		vendorTrackId = json.optString("vendorTrackId", null);
	}

	protected void init(String artist, String album, String title, String genre, long dur, int year, 
			int trackNum, long gsid, String playURL, String buyURL, String shareURL, int type, Server.Vendor vendor, 
			String format, int bitrate, Source source, Images image, String idkey) {
		// Replaces any earlier core, so a second init discards the previous metadata.
		core = new CoreMetaData(artist, album, title, genre, dur, year, trackNum, null);
		this.gsid = gsid;
		this.playURL = playURL;
		this.buyURL = buyURL;
		this.shareURL = shareURL;
		this.type = type;
		this.format = format;
		this.bitrate = bitrate;
		this.idkey = idkey;
		this.vendor = vendor;
		this.source = source;
		// A null Images leaves both image fields unchanged.
		if (image != null) {
			smallImage = image.smallImage;
			largeImage = image.largeImage;
		}
	}

	protected void init(SongSpec s) {
		// Null text fields become empty strings; the track number is set to 0 since the spec gives
		// none.
		String artist = noNull(s.getArtist());
		String album = noNull(s.getAlbum());
		String title = noNull(s.getTitle());
		String genre = noNull(s.getGenre());
		int year = s.getYear();
		long dur = s.getDuration();
		core = new CoreMetaData(artist, album, title, genre, dur, year, 0, null);
		gsid = s.getGsid();
		playURL = s.getAuditionurl();
		buyURL = s.getPurchaseurl();
		String imageUrl = s.getImageurl();
		if (imageUrl != null) {
			// Both sizes share one Image with zero width and height, so getImageUrl(n) for n > 0
			// skips the small one and returns the same URL through the large one.
			smallImage = largeImage = new Image(0, 0, imageUrl);
		}
	}

	public void init(MetaData md) {
		try {
			// Cloning gives this track its own core object, so later edits here don't reach md's;
			// if cloning is refused, the error is logged and the existing core is kept.
			core = (CoreMetaData) md.getCore().clone();
		} catch (CloneNotSupportedException e) {
			Logger.getRootLogger().error("Track.init:", e);
		}

		gsid = md.getGsid();
		// The MetaData pathname becomes the play URL, which getLocation also returns.
		playURL = md.getPathname();
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor field for field.
		core.writeToParcel(dest, 0);
		dest.writeString(id);
		dest.writeLong(gsid);
		dest.writeString(playURL);
		dest.writeString(buyURL);
		dest.writeString(shareURL);
		dest.writeString(vendorArtistId);
		dest.writeString(vendorAlbumId);
		dest.writeString(vendorTrackId);
		dest.writeInt(type);
		dest.writeString(format);
		dest.writeInt(bitrate);
		dest.writeString(idkey);
		// Enums are written as ordinals, so reordering Server.Vendor or EnumRatingValue changes
		// how existing parcels read back.
		dest.writeInt(vendor.ordinal());
		dest.writeInt(rating.ordinal());
		dest.writeInt(impliedRating ? 1 : 0);
		if (smallImage != null) {
			dest.writeInt(1);
			smallImage.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (largeImage != null) {
			dest.writeInt(1);
			largeImage.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (source != null) {
			dest.writeInt(1);
			source.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
	}

	public int describeContents() {
		return 0;
	}

	private String noNull(String s) {
		return s == null ? "" : s;
	}

	public String getId() {
		// Vendor id when set, otherwise the gsid as a decimal string, e.g. gsid 42 gives "42".
		return id != null ? id : Long.toString(gsid);
	}

	public long getGsid() {
		return gsid;
	}

	public void setGsid(long gsid) {
		this.gsid = gsid;
	}

	public String getArtist() {
		return core.getArtist();
	}

	public void setArtist(String artist) {
		core.setArtist(artist);
	}

	public String getAlbum() {
		return core.getAlbum();
	}

	public void setAlbum(String album) {
		core.setAlbum(album);
	}

	public String getTitle() {
		return core.getTitle();
	}

	public void setTitle(String title) {
		core.setTitle(title);
	}

	public String getGenre() {
		return core.getGenre();
	}

	public int getYear() {
		return core.getYear();
	}

	public long getDuration() {
		return core.getDuration();
	}

	public int getTracknum() {
		return core.getTrackNum();
	}

	public String getLocation() {
		return playURL;
	}

	public void setLocation(String location) {
		playURL = location;
	}

	public String getPlayURL() {
		return playURL;
	}

	public String getBuyURL() {
		return buyURL;
	}

	public String getShareURL() {
		return shareURL;
	}

	public String getVendorArtistId() {
		return vendorArtistId;
	}

	public String getVendorAlbumId() {
		return vendorAlbumId;
	}

	public int getType() {
		return type;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getIdkey() {
		return idkey;
	}

	public Server.Vendor getVendor() {
		return vendor;
	}

	public String getImageURLSmall() {
		return smallImage == null ? null : smallImage.getUrl();
	}

	public String getImageURLLarge() {
		return largeImage == null ? null : largeImage.getUrl();
	}

	/**
	 * With a 100x75 small image, minSize 80 picks the small URL because the width qualifies;
	 * minSize 120 falls to the large one, or null if there is none.
	 */
	public String getImageUrl(int minSize) {
		// small image if it is big enough in either dimension, otherwise the large one
		return smallImage != null && (smallImage.getHeight() >= minSize || smallImage.getWidth() >= minSize)
				? smallImage.getUrl() : largeImage != null ? largeImage.getUrl() : null;
	}

	public void setImages(Images images) {
		if (images != null) {
			smallImage = images.smallImage;
			largeImage = images.largeImage;
		}
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * The implied flag travels with the rating into getRating and the parcel.
	 */
	public void setRating(EnumRatingValue rating, boolean impliedRating) {
		this.rating = rating;
		this.impliedRating = impliedRating;
	}

	public Server.TrackRating getRating() {
		// Builds a new TrackRating on each call from the gsid and the current rating.
		return new Server.TrackRating(gsid, rating, impliedRating);
	}

	public EnumRatingValue getRatingValue() {
		return rating;
	}

	public boolean isRated() {
		return rating != EnumRatingValue.UNKNOWN;
	}

	public CoreMetaData getCore() {
		return core;
	}

	public static Track get(JSONObject json, String idkey, Source station) throws JSONException {
		// Dispatches on the vendor field; only the Rhapsody branch passes the source on, and a
		// plain Track is built with none.
		Server.Vendor vendor = Server.Vendor.get(json.optString("vendor", null));
		return vendor == Server.Vendor.RHAPSODY ? new RhapsodyTrack(json, idkey, station)
				: vendor == Server.Vendor.AMAZON ? new AmazonTrack(json, idkey) : new Track(json, idkey, null);
	}

	public static Track get(JSONObject json, String artist, String album, int year, JSONArray imageArr, String idkey)
			throws JSONException {
		Server.Vendor vendor = Server.Vendor.get(json.optString("vendor", null));
		// Same dispatch for tracks nested in an album, where the caller supplies artist, album,
		// year and images.
		return vendor == Server.Vendor.RHAPSODY ? new RhapsodyTrack(json, artist, album, year, imageArr, idkey)
				: vendor == Server.Vendor.AMAZON ? new AmazonTrack(json, artist, album, year, imageArr, idkey) : new Track(
						json, artist, album, year, imageArr, idkey);
	}

	public String toString() {
		return new StringBuilder(String.valueOf(core.toString())).append(", id = ").append(id).append(", gsid = ").append(gsid)
				.append(", playURL = ").append(playURL).append(", format = ").append(format).append(", bitrate = ")
				.append(bitrate).append(", vendorArtistId = ").append(vendorArtistId).append(", vendorAlbumId = ")
				.append(vendorAlbumId).append(", vendorTrackId = ").append(vendorTrackId).append(", idkey = ").append(
						idkey).append(", source = ").append(source).append(", rating = ").append(rating).append(
						", implied = ").append(impliedRating).append(", buyURL = ").append(buyURL).toString();
	}

}
