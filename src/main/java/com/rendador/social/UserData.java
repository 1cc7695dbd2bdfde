/*
 * Holds one social user's profile, built from a server JSON object or rebuilt from a Parcel, and
 * written back to a Parcel in the same field order the Parcel constructor reads. Two static maps
 * are shared by every instance: a MemoryCacheMap of whole UserData objects keyed by id, and a map
 * of id to address strings found by reverse geocoding. The address getters fill a null
 * addressString from that address map first. The Handler variant then falls back to the joined
 * addr1..addr3 parts, or starts a low-priority thread that geocodes latitude/longitude and posts
 * the result to the handler.
 */
package com.rendador.social;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.external.android.Images;
import com.rendador.log.Logger;
import com.rendador.ui.data.Site;
import com.rendador.util.LowPriThread;
import com.rendador.util.MemoryCacheMap;
import com.rendador.util.MemoryCacheObject;
import com.rendador.util.Web2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Parcelable, MemoryCacheObject {

	private static Logger log = Logger.getRootLogger();
	/**
	 * Converts GeoPoint microdegrees to degrees, e.g. 37422000 / 1000000 = 37.422.
	 */
	private static final int MILLION = 1000000;
	private static final int USER_DATA_CACHE_SIZE = 500;
	/**
	 * Keyed by user id and reached only through getFromCache, putInCache and updateCache.
	 */
	private static final MemoryCacheMap<Integer,UserData> userDataCache = new MemoryCacheMap<Integer,UserData>(USER_DATA_CACHE_SIZE);
	/**
	 * Filled by getGeoAddressString and read whenever addressString is null, so a later instance
	 * for the same id reuses an earlier lookup without a new request.
	 */
	private static final ConcurrentHashMap<Integer,String> cachedAddresses = new ConcurrentHashMap<Integer,String>();
    public static enum Gender {
        UNKNOWN, MALE, FEMALE
    }
    
    public static enum UserType {
    	INDIVIDUAL, CLUB
    }
    
    private int id;
    private UserType userType = UserType.INDIVIDUAL;
    private int defaultImageId = -1;
    private int trackCount;
    private String name, model;
    /**
     * Volatile because the lookup thread writes it while the caller's thread reads it.
     */
    private volatile String addressString;
    
    /**
     * Address parts from the server, joined with ", " by getAddressString(String, Handler, int)
     * when addressString is empty.
     */
    private String addr1, addr2, addr3, value, scale;
    
    /**
     * False when the JSON constructor threw partway, so fields after the failing one keep their
     * defaults.
     */
    private boolean valid;
    private Gender gender = Gender.UNKNOWN;
    private int age, followers, followees;
    private boolean following;
    private String imageURLSmall, imageURLLarge;
    private double latitude, longitude;
    private String created, updated;
    private int eventCount;
    private boolean isUser = true;
    
    private ArrayList<Site> sites;
    
    // in-memory cache
    private long time;
    
    public UserData() {}
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. Enums travel as ordinals and booleans as 1/0, so reordering Gender or
     * UserType constants changes how existing parcels decode.
     */
    public UserData(Parcel in) {
    	id = in.readInt();
    	defaultImageId = in.readInt();
    	userType = UserType.values()[in.readInt()];
    	trackCount = in.readInt();
    	name = in.readString();
    	model = in.readString();
    	addressString = in.readString();
    	gender = Gender.values()[in.readInt()];
    	age = in.readInt();
    	followers = in.readInt();
    	followees = in.readInt();
    	following = in.readInt()==1;
    	imageURLSmall = in.readString();
    	imageURLLarge = in.readString();
    	created = in.readString();
    	updated = in.readString();
    	latitude = in.readDouble();
    	longitude = in.readDouble();
    	addr1 = in.readString();
    	addr2 = in.readString();
    	addr3 = in.readString();
    	value = in.readString();
    	scale = in.readString();
    	eventCount = in.readInt();
    	isUser = in.readInt()==1;
    	sites = in.createTypedArrayList(Site.CREATOR);
    	valid = in.readInt()==1;
    }
    
    /**
     * Only "id" and "name" are required, since getInt and getString throw when they are missing.
     * Other keys fall back to defaults: 0 for ints, NaN for doubles. Any exception is logged and
     * clears valid instead of propagating.
     */
    public UserData(JSONObject json) {
        try {
            valid = true;
            id = json.getInt("id");
            name = json.getString("name");
            created = json.optString("created");
            updated = json.optString("updated");
            String gs = json.optString("gender");
            // "M" maps to MALE and "F" to FEMALE; anything else, including a missing key
            // (optString gives ""), maps to UNKNOWN.
            gender = gs.equals("M") ? Gender.MALE : gs.equals("F") ? Gender.FEMALE : Gender.UNKNOWN;
            age = json.optInt("age");
            trackCount = json.optInt("tracks");
            eventCount = json.optInt("numEvents");
            model = SocialServer.replaceNull(json.optString("model", ""));
            followers = json.optInt("followers");
            followees = json.optInt("followees");
            // True only when the value's string form is "true", which covers both a JSON boolean
            // and the string "true".
            following = json.optString("following").equals("true");
            // The isNull check is needed because optString returns the text "null" for a JSON null
            // rather than Java null.
            addressString = json.isNull("addr") ? null : json.optString("addr", null);
            addr1 = SocialServer.replaceNull(json.optString("addr1", null));
            addr2 = SocialServer.replaceNull(json.optString("addr2", null));
            addr3 = SocialServer.replaceNull(json.optString("addr3", null));
            value = SocialServer.replaceNull(json.optString("value", null));
            scale = SocialServer.replaceNull(json.optString("scale", null));
            // A missing coordinate becomes NaN, which fails the range checks in both geocoding
            // paths, so no lookup is started.
            latitude = json.optDouble("latitude");
            longitude = json.optDouble("longitude");
            Images images = Images.parseImages(json.optJSONArray("images"));
            if (images != null) {
                imageURLSmall = images.smallImage.getUrl();
                imageURLLarge = images.largeImage.getUrl();
            }
            JSONArray jsites = json.optJSONArray("sites");
            int len = jsites != null ? jsites.length() : 0;
            // sites is non-null after a successful parse, and empty when "sites" is absent.
            sites = new ArrayList<Site>(len);
            if (len > 0) {
            	for (int ii = 0; ii < len; ii++) {
            		sites.add(new Site(jsites.getJSONObject(ii)));
            	}
            	// Sorts by name ignoring case, with null names first, e.g. [null, "alpha",
            	// "Beta"].
            	Collections.sort(sites, new Comparator<Site>() {
					public int compare(Site s1, Site s2) {
						String n1 = s1.getName(), n2 = s2.getName();
						return n1 == null ? (n2 == null ? 0 : -1) : n2 == null ? 1 : n1.compareToIgnoreCase(n2);
					}
            	});
            }
            // Reuses an address geocoded earlier for the same id when the server sent none.
            if (addressString == null) {
            	addressString = cachedAddresses.get(id);
            }
        } catch (JSONException e) {
            log.error("UserData.ctor: malformed json: " + json + ":", e);
            valid = false;
        } catch (Exception e) {
            log.error("UserData.ctor: " + json + ":", e);
            valid = false;
        }
    }
    
    
    public boolean isValid() {
        return valid;
    }
    
    public int describeContents() {
		return 0;
	}
    
	/**
	 * Field order must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		
    	out.writeInt(id);
    	out.writeInt(defaultImageId);
    	out.writeInt(userType.ordinal());
    	out.writeInt(trackCount);
    	out.writeString(name);
    	out.writeString(model);
    	out.writeString(addressString);
    	out.writeInt(gender.ordinal());
    	out.writeInt(age);
    	out.writeInt(followers);
    	out.writeInt(followees);
    	out.writeInt(following?1:0);
    	out.writeString(imageURLSmall);
    	out.writeString(imageURLLarge);
    	out.writeString(created);
    	out.writeString(updated);
    	out.writeDouble(latitude);
    	out.writeDouble(longitude);
    	out.writeString(addr1);
    	out.writeString(addr2);
    	out.writeString(addr3);
    	out.writeString(value);
    	out.writeString(scale);
    	out.writeInt(eventCount);
    	out.writeInt(isUser?1:0);
    	out.writeTypedList(sites);
    	out.writeInt(valid?1:0);
	}
    
    public int getId() {
        return id;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
    
    /**
     * Reverse-geocodes latitude/longitude and skips the request unless |lat| <= 90 and |lon| <
     * 180. Only the first result's abbreviated address is used, and an empty one becomes null. All
     * failures are swallowed, so the caller sees only whether addressString changed.
     */
    private void getGeoAddressString() {
		if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) < 180)) return;
        try {
        	Context context = RendaDorApp.getInstance();
            String apiKey = context.getString(R.string.maps_api_key_prod);
            String url = SocialServer.getSocialServer().getGeocodeUrl(latitude, longitude, apiKey);
            Web2 web = new Web2(Uri.parse(url));
            int responseCode = web.getUTF8Content(60000, 2);
            if (responseCode == 200) {
            	JSONObject response = new JSONObject(web.getUtf8Result());
                ArrayList<GeoInfo> infoList = GeoInfo.parseGeoResponse(response);
                int numInfo = infoList.size();
                if (numInfo > 0) {
                	GeoInfo info = infoList.get(0);
                    String addr = info.getAbbreviatedAddress();
                	String found = (addr != null && addr.length() > 0) ? addr : null;
                	// Locks on the same monitor as setAddressString and assigns only if still
                	// empty, so a value set meanwhile is not overwritten.
                	synchronized (this) {
                		if (addressString == null || addressString.length() == 0) addressString = found;
                	}
                	cachedAddresses.put(id, found);
                }
            }
        } catch (Exception e) {
        	// lookup failures are ignored
        }
	}
    
    public String getAddr1() {
    	return addr1;
    }
    
    public String getAddr2() {
    	return addr2;
    }
    
    public String getAddr3() {
    	return addr3;
    }
    
    /**
     * Never starts a lookup; it only consults the address cache.
     */
    public String getAddressString() {
    	if (addressString == null) {
    		addressString = cachedAddresses.get(id);
    	}
        return addressString;
    }
    
    /**
     * Tries addressString, then the address cache, then addr1..addr3. Only when those give
     * nothing, a handler is given and the coordinates are in range does it start a background
     * geocode. In that case it returns the current null or empty value at once, and the address
     * arrives later as a message.
     */
    public String getAddressString(String myCountry, final Handler handler, final int what) {
    	if (addressString == null) {
    		addressString = cachedAddresses.get(id);
    	}
    	if (addressString == null || addressString.length() == 0) {
    		// The parts are used only when addr1 is non-empty. The joined string is returned but
    		// not stored, e.g. "Main St", "", "Springfield" gives "Main St, Springfield".
    		if (addr1 != null && addr1.length() > 0) {
    			StringBuilder sb = new StringBuilder(addr1);
    			if (addr2 != null && addr2.length() > 0) {
    				sb.append(',');
    				sb.append(' ');
    				sb.append(addr2);
    			}
    			if (addr3 != null && addr3.length() > 0) {
    				sb.append(',');
    				sb.append(' ');
    				sb.append(addr3);
    			}
    			return sb.toString();
    		} else if(handler != null) {
    			if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
    				return addressString;
    			} else {
    				// need to get address from Google based on lat/long
                    // Do this using a low-priority thread
					Thread lookupAddr = new LowPriThread() {
		    			// Runs off the calling thread and assigns addressString there if still empty. A message
		    			// with the given what and the address as obj is sent only for a non-empty
		    			// result.
		    			public void run() {
		    				getGeoAddressString();
		        			if (addressString != null && addressString.length() > 0) {
		        				// The message carries the given what code with the address string
		        				// as its obj.
		        				handler.sendMessage(handler.obtainMessage(what, addressString));
		                    }
		    			}
		    		};
		    		lookupAddr.start();
				}
    		}
    	}

        return addressString;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }
    
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
    
    public String getImageURLSmall() {
    	return imageURLSmall;
    }
    
    public String getImageURLLarge() {
    	return imageURLLarge;
    }
    
    public String getScale() {
    	return scale;
    }
    
    public void setScale(String scale) {
    	this.scale = scale;
    }
    
    public String getValue() {
    	return value;
    }

	/**
	 * Synchronized to pair with the guarded assignment in getGeoAddressString.
	 */
	public synchronized void setAddressString(String addressString) {
		this.addressString = addressString;
	}

	public void setImageURLSmall(String imageURLSmall) {
		this.imageURLSmall = imageURLSmall;
	}

	public void setImageURLLarge(String imageURLLarge) {
		this.imageURLLarge = imageURLLarge;
	}

	public ArrayList<Site> getSites() {
		return sites;
	}
	
	public void setSites(ArrayList<Site> sites) {
		this.sites = sites;
	}

	public int getFollowers() {
		return followers;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public int getFollowees() {
		return followees;
	}

	public void setFollowees(int followees) {
		this.followees = followees;
	}

	public String getCreated() {
		return created;
	}


	public void setCreated(String created) {
		this.created = created;
	}


	public String getUpdated() {
		return updated;
	}


	public void setUpdated(String updated) {
		this.updated = updated;
	}


	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}
	
	public boolean isUser() {
		return isUser;
	}

	public void setIsUser(boolean isUser) {
		this.isUser = isUser;
	}
	
	public int getEventCount() {
		return eventCount;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public int getDefaultImageId() {
		return defaultImageId;
	}


	public UserType getUserType() {
		return userType;
	}


	public void setUserType(UserType userType) {
		this.userType = userType;
	}


	public void setDefaultImageId(int defaultImageId) {
		this.defaultImageId = defaultImageId;
	}
	
	public void setLocation(GeoPoint loc) {
		// GeoPoint holds microdegrees, so both coordinates are divided back to degrees.
		latitude = (double)loc.getLatitudeE6() / MILLION;
		longitude = (double)loc.getLongitudeE6() / MILLION;
	}
	
	public String toString() {
		return super.toString() + ": id = " + id + ", name = " + name + ", model = " + model + ", address = " + addressString;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Required by Parcelable; delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<UserData> CREATOR =
		new Parcelable.Creator<UserData>() {
		public UserData createFromParcel(Parcel in) {
			return new UserData(in);
		}

		public UserData[] newArray(int size) {
			return new UserData[size];
		}
	};


	public void setValue(String value) {
		this.value = value;
	}

	public void setId(int userId) {
		id = userId;
	}
	
	public static UserData getFromCache(int id) {
		return userDataCache.get(id);
	}
	
	public static void putInCache(UserData ud) {
		// Adds or replaces the entry under ud.id.
		userDataCache.put(ud.id, ud);
	}
	
	/**
	 * Replaces only an entry that is already cached, so refreshing a user's data never adds users
	 * who were not cached before.
	 */
	public static void updateCache(UserData ud) {
		Integer id = ud.id;
		if (userDataCache.containsKey(id)) {
			userDataCache.put(id, ud);
		}
	}
}
