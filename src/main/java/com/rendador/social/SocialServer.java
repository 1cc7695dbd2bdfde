/*
 * Builds query URLs for the social service and turns its JSON replies into response objects: map
 * location clusters, venue listings, user lists, event feeds and video playlists. One lazily
 * created shared instance, reached through getSocialServer, holds the cached follower and followee
 * counts. Parsed user and event replies and successful follow or unfollow replies update those
 * counts under envLock. Follow changes run in the background through Web2 and report back by
 * posting a FriendResult to the caller's Handler. The static parse methods go through the shared
 * instance, so getSocialServer must have run before they are called.
 */
package com.rendador.social;

import com.rendador.RendadorAppProperties;

import android.net.Uri;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.rendador.android.AndroidUtil;
import com.rendador.ui.data.VideoList;
import com.rendador.util.Server;
import com.rendador.util.Web2;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServer extends Server {

	/**
	 * Retry count and timeout handed to Web2 for every follow and unfollow request.
	 */
	private static final int FOLLOW_QUERY_RETRIES = 2;
	private static final int FOLLOW_TIMEOUT = 60000;

	/**
	 * Scale between degrees and the integer microdegrees that GeoPoint uses.
	 */
	private static final int MILLION = 1000000;

	private static final String KEY_USERS = "users";
	private static final String KEY_USER = "user";
	private static final String KEY_EVENTS = "events";
	
	/**
	 * Geocoding base URL from the GeoUrl app property, falling back to the default; callers append
	 * the query text right after q=.
	 */
	private static final String baseGeoUrl = RendadorAppProperties.getProperties().getProperty("GeoUrl", "http://maps.google.com/") + "maps/geo?q=";
	private static final String geoParams = "&output=json&oe=utf8&sensor=true_or_false&key=";

	public static final int MSG_FOLLOWERS_CHANGED = 10002;
	public static final int MSG_FOLLOWEES_CHANGED = 10001;
	
	/**
	 * Used as both bounds of a single-member cluster, which has no box.
	 */
	private static GeoPoint zeroPoint = new GeoPoint(0,0);
	
	public static enum RelatedUserType {
		FOLLOWERS,
		FOLLOWEES,
		RECOMMENDED
	}

	/**
	 * Guards followers and followees, which user and event parses and follow replies write; -1 in
	 * either means the server has not reported it yet.
	 */
	private static final Object envLock = new Object();
	private int followers = -1;
	private int followees = -1;

	private static SocialServer instance;

	/**
	 * Returns the same shared instance as getSocialServer, typed as Server.
	 */
	public static Server getInstance() {
		return getSocialServer();
	}
	
	/**
	 * Passes the QueryURL app property to the Server base class.
	 */
	protected SocialServer(Properties props) {
		super(props.getProperty("QueryURL"));
	}

	public static SocialServer getSocialServer() {
		if (libId == "") {
			setLibFromPrefs();
		}
		// Locking the class makes concurrent first callers share a single instance.
		synchronized (SocialServer.class) {
			if (instance == null) {
				instance = new SocialServer(AndroidUtil.getProperties());
			}
		}
		return instance;
	}

	/**
	 * Map clusters from one getLocClusters reply, in reply order.
	 */
	public class LocClusterResponse {
		final ArrayList<UserItem> places = new ArrayList<UserItem>();
	}

	/**
	 * The array has exactly 30 slots for the 15 name/value pairs below, so a new parameter needs a
	 * larger array. Artist and title are sent URI-encoded only when both are non-null; otherwise
	 * both go as empty values. The criteria object supplies the affinity, gender, age range and
	 * scope values.
	 */
	public String getLocClustersUrl(int startLat, int endLat, int startLon, int endLon,
			                       int width, int height, int spans, int zoom, String artist, String title,
			                       CriteriaSelector.SocialCriteria crit) {
		String[] params = null;
		boolean songQuery = artist != null && title != null;

		params = new String[30];
		int p = 0;
		
		params[p++] = "startLatitude";
		params[p++] = Integer.toString(startLat);

		params[p++] = "endLatitude";
		params[p++] = Integer.toString(endLat);

		params[p++] = "startLongitude";
		params[p++] = Integer.toString(startLon);

		params[p++] = "endLongitude";
		params[p++] = Integer.toString(endLon);

		params[p++] = "zoomLevel";
		params[p++] = Integer.toString(zoom);
		
		params[p++] = "width";
		params[p++] = Integer.toString(width);

		params[p++] = "height";
		params[p++] = Integer.toString(height);

		params[p++] = "screens";
		params[p++] = Integer.toString(spans);

		params[p++] = "artist"; 
		params[p++] = songQuery ? Uri.encode(artist) : "";

		params[p++] = "title"; 
		params[p++] = songQuery ? Uri.encode(title) : "";

		params[p++] = "affinity"; 
		params[p++] = Boolean.toString(crit.getSharedParam());

		params[p++] = "gender";
		params[p++] = crit.getGenderParam();

		params[p++] = "startAge";
		params[p++] = Integer.toString(crit.getStartAgeParam());

		params[p++] = "endAge";
		params[p++] = Integer.toString(crit.getEndAgeParam());

		params[p++] = "scope";
		params[p++] = crit.getGroupParam();
		
		return getNewUrl("getLocClusters", params);	
	}

	/**
	 * Never returns null: null json, or a reply without a result array, gives an empty response.
	 */
	public LocClusterResponse parseLocClusterResponse(JSONObject json) {
		LocClusterResponse response = new LocClusterResponse();
		// Any JSON error stops the loop but keeps the places already added.
		try {
			if (json != null) {
				JSONArray locs = json.getJSONArray("result");
				int numLocs = locs.length();
				ArrayList<UserItem> items = response.places;
				for (int i = 0; i < numLocs; i++) {
					JSONObject loc = locs.getJSONObject(i);
					double lat = loc.getDouble("lat");
					double lon = loc.getDouble("lon");
					// The cast truncates toward zero, so a latitude of 37.1234567 becomes
					// 37123456.
					GeoPoint point = new GeoPoint((int)(lat*MILLION), (int)(lon*MILLION));
					GeoPoint max;
					GeoPoint min;
					int num = loc.getInt("count");
					if (num == 1) {
						max = min = zeroPoint;
					} else {
						double maxlat = loc.getDouble("maxLat");
						double minlat = loc.getDouble("minLat");
						double maxlon = loc.getDouble("maxLon");
						double minlon = loc.getDouble("minLon");
						// min holds the highest latitude with the lowest longitude, and max the
						// lowest latitude with the highest longitude.
						min = new GeoPoint((int)(maxlat * MILLION), (int)(minlon * MILLION));
						max = new GeoPoint((int)(minlat * MILLION), (int)(maxlon * MILLION));
					}
					String type = loc.getString("type");
					UserItem.UserType type1; 
					try {
						type1 = UserItem.UserType.valueOf(type);
					} catch (Exception e) {
						// An unknown type falls back to USER for a single member and to GROUP for
						// any other count, and is logged.
						type1 = num == 1? UserItem.UserType.USER : UserItem.UserType.GROUP;
						log.error("SocialServer.parseLocClusterResponse: error getting type of " + type + ":", e);
					}
					// optInt yields 0 when userID is missing.
					int userId = loc.optInt("userID");
					items.add(new UserItem(point, min, max, num, userId, type1));
					// Yields between items, so other threads can run during long replies.
					Thread.yield();
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * One page of feed events, with the next and more values as the server sent them and the
	 * feed's user name.
	 */
	public static class EventResponse {
		public int next;
		public boolean more;
		public ArrayList<Event> events;
		public String userName;
	}

	/**
	 * One page of users, with the start and more values as the server sent them.
	 */
	public static class UserDataResponse {
		public int start;
		public boolean more;
		public ArrayList<UserData> userData;
	}

	/**
	 * Venue places from one search page, plus the paging counters, each 0 when absent from the
	 * reply.
	 */
	public class ClubDataResponse {
		final ArrayList<UserItem> places = new ArrayList<UserItem>();
		int page;
		int firstHit;
		int totalHits;
		int lastHit;

	}

	/**
	 * Outcome of one follow or unfollow request, posted to the caller's Handler; the counts stay
	 * -1 and resultOK stays false unless the reply parsed.
	 */
	public static class FriendResult {
		public static final int FRIEND_ADDED = 101;
		public static final int FRIEND_REMOVED = 102;
		private int type;
		private int friendId;
		private int myFolloweees = -1;
		private int userFollowers = -1;
		private boolean resultOK;
		
		
		private FriendResult(int type, int id) {
			this.type = type;
			this.friendId = id;
		}
		
		public int getType() {
			return type;
		}
		public int getFriendId() {
			return friendId;
		}
		public int getMyFolloweees() {
			return myFolloweees;
		}
		public int getUserFollowers() {
			return userFollowers;
		}
		
		public boolean isResultOK() {
			return resultOK;
		}
	}
	
	/**
	 * Entries become PlaceItems numbered from placeId upward in reply order; entries without a
	 * name are dropped and use no number. Missing results or locations give an empty response,
	 * never null.
	 */
	public ClubDataResponse parseClubDataResponse(JSONObject json, int placeId) {
		ClubDataResponse response = new ClubDataResponse();
		if (json != null) {
			JSONObject results = json.optJSONObject("results");
			if (results != null) {
				response.firstHit = results.optInt("first_hit", 0);
				response.lastHit = results.optInt("last_hit", 0);
				response.totalHits = results.optInt("total_hits", 0);
				response.page = results.optInt("page", 0);
				JSONArray locs = results.optJSONArray("locations");
				if (locs != null) {
					int num = locs.length();
					ArrayList<UserItem> places = response.places;
					for (int i = 0;  i < num; ++i) {
						// Each entry has its own try, so a bad coordinate or field skips only that
						// entry.
						try {
							JSONObject loc = locs.getJSONObject(i);
							// Coordinates arrive as strings and are parsed as floats before
							// scaling to microdegrees.
							float lat = Float.parseFloat(loc.getString("latitude"));
							float lon = Float.parseFloat(loc.getString("longitude"));
							GeoPoint point = new GeoPoint((int)(lat*MILLION), (int)(lon*MILLION));
							String name = loc.optString("name", null);					
							if (name != null) {
								String phoneNumber;
								String address = null;
								JSONObject addr = loc.optJSONObject("address");
								phoneNumber = replaceNull(loc.optString("phone_number", null));
								// In a US default locale a 10-character number is split 3-3-4, so
								// 1234567890 becomes 123-456-7890; other numbers are kept as sent.
								if (phoneNumber != null && phoneNumber.length() == 10 &&
										Locale.getDefault().getCountry().equalsIgnoreCase("us") ) {
									StringBuilder sb = new StringBuilder(phoneNumber.substring(0,3));
									sb.append('-');
									sb.append(phoneNumber.subSequence(3,6));
									sb.append('-');
									sb.append(phoneNumber.subSequence(6, 10)); 
									phoneNumber = sb.toString();
								}
								
								if (addr != null) {
									
									String street = addr.optString("street", null);
									String city = addr.optString("city", null);
									String state = addr.optString("state", null);
									String code = addr.optString("postal_code", null);
									// Joins the non-empty parts with ", ", so a street and a state
									// with no city or code give just those two. An address object
									// with no usable parts gives an empty string, while no address
									// object leaves the address null.
									String delim = "";
									address = "";
									for (String s : new String[] {street, city, state, code}) {
										if (s != null && s.length() != 0) {
											address += delim + s;
											delim = ", ";
										}
									}
								} 
								String imgurl = loc.optString("image", null);
								String profile = loc.optString("profile", null);
								String website = loc.optString("website", null);
								// Text fields that came back as the literal "null" are stored as
								// null.
								places.add(new PlaceItem(placeId++, point, name, address, replaceNull(phoneNumber),
										                 replaceNull(imgurl), replaceNull(profile), replaceNull(website)));
								Thread.yield();
							} 
						} catch (NumberFormatException nfe) {
						} catch (JSONException je) {
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return response;
	}

	/**
	 * Fetches synchronously and returns null when getJSON gives nothing.
	 */
	public UserData getUserData(int userId) {
		UserData userdata = null;
		String url = getUserDataUrl(userId); 
		JSONObject json = getJSON(url);
		if (json != null) {			
			userdata = new UserData(json);
		}
		return userdata;
	}
	
	public String getUserDataUrl(int userId) {
		String[] params = new String[] {
				"userID", Integer.toString(userId),
				"reltime", "true"
		};
		return getNewUrl("getUserData", params);
	}
	
	/**
	 * Maps the literal text "null" to a real null and passes every other value, including null,
	 * through unchanged.
	 */
	public static String replaceNull(String s) {
		if ("null".equals(s)) {
			return null;
		}
		return s;
	}
		
	/**
	 * Returns null for null json and for any parse failure, which is logged; null, empty and
	 * invalid user entries are skipped rather than failing the page.
	 */
	public static UserDataResponse parseUserDataResponse(JSONObject json) {
		try {
			if (json != null) {
				// Refreshes the cached counts before reading the page; with no shared instance yet
				// this throws, and the method logs the error and returns null.
				instance.getAndCheckEnv(json);
				UserDataResponse response = new UserDataResponse();
				response.start = json.getInt("start");
				response.more = json.getBoolean("more");

				JSONArray jsonUsers = json.getJSONArray(KEY_USERS);
				int nn = jsonUsers.length();
				ArrayList<UserData> list = new ArrayList<UserData>(nn);
				for (int n=0; n<nn; n++) {
					if (jsonUsers.isNull(n)) {
						continue;
					}
					JSONObject jsonUser = jsonUsers.getJSONObject(n);
					if (jsonUser == null || jsonUser.length() <= 0) {
						continue;
					}
					UserData userData = new UserData(jsonUser);
					if (userData == null || !userData.isValid()) {
						continue;
					}
					list.add(userData);
				}
				response.userData = list;
				return response;
			}
		} catch (JSONException je) {
			log.error("SocialServer.parseUserDataResponse: malformed json: " + json + ":", je);
		} catch (Exception e) {
			log.error("SocialServer.parseUserDataResponse: " + json + ":", e);
		} 
		return null;
	}

	/**
	 * Takes followees and followers from the reply when present, and keeps the cached value for
	 * each missing key.
	 */
	private void getAndCheckEnv(JSONObject json) {
		synchronized (envLock) {
			int oldFolloweesValue = followees;
			int oldFollowersValue = followers;
			followees = json.optInt("followees", oldFolloweesValue);	
			followers = json.optInt("followers", oldFollowersValue);
		}

	}
	/**
	 * Same shape as parseUserDataResponse: counts are refreshed first, bad entries are skipped,
	 * and the result is null on null json or any failure.
	 */
	public static EventResponse parseEventResponse(JSONObject json) {
		try {
			if (json != null) {
				instance.getAndCheckEnv(json);
				EventResponse response = new EventResponse();
				response.next = json.getInt("next");
				response.more = json.getBoolean("more");
				// optString gives an empty string when the user key is absent.
				response.userName = json.optString(KEY_USER);
				JSONArray jsonEvents = json.getJSONArray(KEY_EVENTS);
				int nn = jsonEvents.length();
				ArrayList<Event> list = new ArrayList<Event>(nn);
				for (int n=0; n<nn; n++) {
					if (jsonEvents.isNull(n)) {
						continue;
					}
					JSONObject jsonEvent = jsonEvents.getJSONObject(n);
					if (jsonEvent == null || jsonEvent.length() <= 0) {
						continue;
					}
					Event eventData = new Event(jsonEvent);
					if (eventData == null || !eventData.isValid()) {
						continue;
					}
					list.add(eventData);
				}
				response.events = list;
				return response;
			}
		} catch (JSONException je) {
			log.error("SocialServer.parseEventResponse: malformed json: " + json + ":", je);
		} catch (Exception e) {
			log.error("SocialServer.parseEventResponse: " + json + ":", e);
		} 
		return null;
	}

	/**
	 * Shortcut that passes -1 as the start.
	 */
	public EventResponse getDashboard(int numEvents) {
		return getDashboard(-1, numEvents);
	}

	/**
	 * Fetches the feed for userID -1 synchronously; returns null when the fetch gives nothing or
	 * parsing fails.
	 */
	public EventResponse getDashboard(int start, int number) {
		EventResponse resp = null;
		String url = getUserFeedUrl(-1, start,number);
		JSONObject json = getJSON(url);
		if (json != null) {
			resp = parseEventResponse(json);
		}
		return resp;
	}

	public String getTopUsersUrl(SocialTopActivity.MostUserSelection sort, CriteriaSelector.SocialCriteria crit, long start, long number) {
		String[] params = new String[]{
				"sort", sort.getServerParam(),
				"scope", crit.getGroupParam(),
				"start", Long.toString(start), 
				"count", Long.toString(number),
				"reltime", "true"
		};

		return getNewUrl("getTopUsers",params);
	}

	/**
	 * topArtist switches the type between artists and songs; both share the sort, scope and paging
	 * parameters.
	 */
	public String getTopMusicUrl(SocialTopActivity.MostSongSelection sort, CriteriaSelector.SocialCriteria crit, long start, long number, boolean topArtist) {
		String[] params = new String[]{
				"type", topArtist ? "artists" : "songs",
				"sort", sort.getServerParam(),
				"scope", crit.getGroupParam(),
				"start", Long.toString(start), 
				"count", Long.toString(number),
				"reltime", "true"
		};

		return getNewUrl("getTopMusic",params);


	}

	public String getUserFeedUrl(long start, long number) {
		return getUserFeedUrl(-1, start,number);
	}

	/**
	 * Always sends reverse=true and reltime=true alongside the paging values.
	 */
	public String getUserFeedUrl(int userID, long start, long number) {
		String[] params = new String[]{
				"userID", Integer.toString(userID), 
				"start", Long.toString(start),
				"count", Long.toString(number),
				"reverse", "true",
				"reltime", "true"
		};

		return getNewUrl("getUserFeed",params);
	}

	public String getRelatedUsersUrl(long start, long number, RelatedUserType type) {

		// Lower-casing with a fixed English locale keeps FOLLOWEES as "followees" whatever the
		// device language.
		String[] params = new String[]{
				"type", type.name().toLowerCase(Locale.ENGLISH),
				"start", Long.toString(start), 
				"count", Long.toString(number),
				"reltime", "true"
		};

		return getNewUrl("getRelatedUsers",params);
	}

	/**
	 * Both library URLs hit getUserLib and differ only in the type and the artistID filter.
	 */
	public String getUserArtistsUrl(int userID, long start, long number) {
		String[] params = new String[]{
				"userID", Integer.toString(userID),
				"type", "artists", 
				"start", Long.toString(start),
				"count", Long.toString(number)
		};

		return getNewUrl("getUserLib", params);
	}

	public String getUserAlbumsUrl(int userID, int artistID, long start, long number) {
		String[] params = new String[]{
				"userID", Integer.toString(userID),
				"artistID", Integer.toString(artistID), 
				"type", "albums", 
				"start", Long.toString(start),
				"count", Long.toString(number)
		};

		return getNewUrl("getUserLib", params);
	}
	
	/**
	 * Returns null when the request gives nothing, the reply lacks a videos array, or building the
	 * list throws.
	 */
	public VideoList createSessionVideoPlaylist(String ids) {
		VideoList videos = null;
        String[] params = new String[] {"type", "video", "ids", ids};
        JSONObject json = getJSON(getNewUrl("createSessionPlaylist", params));

        if (json != null) {
            try {
            	JSONArray jtracks = json.optJSONArray("videos");
            	if (jtracks != null) {
            		videos = new VideoList(jtracks);
            	}
            } catch (Exception e) {
                log.error(e);
            }
        }
        return videos;
	}
	
	/**
	 * Puts the sanitized search text after q=, then the fixed output parameters and the key.
	 */
	public String getReverseGeocodeUrl(String encodedSearch, String key) {
		return baseGeoUrl + Web2.sanitize(encodedSearch) + geoParams + key;
	}
	
	/**
	 * Builds a coordinate query as lat,lng from the Doubles' default string form, for example
	 * 37.5,-122.25.
	 */
	public String getGeocodeUrl(Double lat, Double lng, String key) {
		return baseGeoUrl + lat + "," + lng + geoParams + key;
	}
	
	/*
	 * Bars and clubs inside the given box; coordinates are in microdegrees.
	 */
	public String getClubDataUrl(int page, float loLat, float loLon, float hiLat, float hiLon) {
		// Divides each microdegree bound back to degrees as a float, so 37774900 gives about
		// 37.7749. Results come 50 per page, sorted alphabetically, limited to bars and clubs.
		return RendadorAppProperties.getProperties().getProperty("CitygridUrl", "http://api.citygridmedia.com/") + "content/places/v2/search/latlon?format=json" +
				"&publisher=YOUR_PUBLISHER_ID&type=barclub&rpp=50&sort=alpha" +
				"&page="+page + "&lat=" + loLat/MILLION + "&lon=" + loLon/MILLION + "&lat2=" + hiLat/MILLION + "&lon2=" + hiLon/MILLION;  
	}


	/**
	 * Starts the follow request in the background and returns the running Web2; the outcome
	 * arrives later as a what message carrying a FriendResult.
	 */
	public Web2 addFriend(int friendId, Handler handler, int what) {
		String[] params = new String[] {
				"id", Integer.toString(friendId)
		};
		String url = getNewUrl("addFollowee", params);
		FriendResult result = new FriendResult(FriendResult.FRIEND_ADDED, friendId);
		Web2.ResponseHandler handleResponse = new friendResponseHandler(handler, what, result);
		Web2 web2 = new Web2(url, handleResponse);
		web2.getUTF8ContentInBackground(FOLLOW_TIMEOUT, FOLLOW_QUERY_RETRIES);
		return web2;
	}

	/**
	 * Inner rather than static, because a completed reply writes the enclosing server's cached
	 * followee count.
	 */
	private class friendResponseHandler implements Web2.ResponseHandler {

		private Handler handler;
		private int what;
		FriendResult result;

		private friendResponseHandler(Handler handler, int what, FriendResult friendResult) {
			this.handler = handler;
			this.what = what;
			this.result = friendResult;
		}
		/**
		 * A cancelled request posts nothing to the handler.
		 */
		@Override
		public void onCancel(Uri uri) {
		}
		
		@Override
		public void onCompletion(Uri uri, String url, String utf8Result,
				int httpStatus) {
			// Only an HTTP 200 with a body is parsed; any other reply, or a body missing either
			// count, marks the result failed.
			if (httpStatus == 200 && utf8Result != null) {
				try {
					JSONObject json = new JSONObject(utf8Result);
					result.myFolloweees = json.getInt("followees");
					result.userFollowers = json.getInt("followers");
					// update the cached followee count
					synchronized (envLock) {
						// An add can only raise the cache and a removal only lower it: with 5
						// cached, a removal reply of 4 sets 4, while an add reply of 4 leaves 5.
						if (result.type == FriendResult.FRIEND_ADDED) {
							followees = Math.max(followees, result.myFolloweees);
						} else {
							if (followees > 0) { // only lower a count that is already known
								followees = Math.min(followees, result.myFolloweees);
							}
						}
					}
					result.resultOK = true;
				} catch (Exception e) {
					result.resultOK = false;
				}
			} else {
				result.resultOK = false;
			}
			// Posted on every completion, success or not, so the caller must check isResultOK.
			handler.sendMessage(handler.obtainMessage(what, result));
		}
	}
	
	/**
	 * Mirror of addFriend against removeFollowee; the result is tagged FRIEND_REMOVED, so the
	 * cache can only be lowered.
	 */
	public Web2 removeFriend(int friendId, Handler handler, int what) {
		String[] params = new String[] {
				"id", Integer.toString(friendId)
		};
		String url = getNewUrl("removeFollowee", params);
		FriendResult result = new FriendResult(FriendResult.FRIEND_REMOVED, friendId);
		Web2.ResponseHandler handleResponse = new friendResponseHandler(handler, what, result);
		Web2 web2 = new Web2(url, handleResponse);
		web2.getUTF8ContentInBackground(FOLLOW_TIMEOUT, FOLLOW_QUERY_RETRIES);
		return web2;
	}
	
	/**
	 * Both getters return the last cached count, or -1 before any reply has supplied it.
	 */
	public int getFollowers() {
		return followers;
	}
	
	public int getFollowees() {
		return followees;
	}
}
