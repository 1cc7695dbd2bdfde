package com.rendador.util;

import android.net.Uri;
import android.text.TextUtils;

import com.rendador.RendaDorApp;
import com.rendador.SystemInfo;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.Album;
import com.rendador.data.Artist;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.rhapsody.data.Station;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.TrackList;
import com.rendador.ui.data.VideoList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Server extends BaseServer {
	/**
	 * Kinds of playlist or station sent to the server by name(); getPlaylists maps the server's
	 * "type" string back with valueOf, so names must match the server text exactly.
	 */
	public enum PlaylistType {
		USER(0, ""),
		RENDADOR_LOCAL(0, ""),
		ARTIST_SESSION(0, ""),
		ARTIST_STATION(R.string.artist_station_desc, "art."),
		LOCAL_ARTIST_STATION(R.string.artist_station_desc, ""),
		SONG_SESSION(0, ""),
		SONG_STATION(R.string.song_station_desc, "tra."),
		VENDOR_STATION(R.string.vendor_station_desc, "ps."),
		HISTORY(0, "");
		
		public String desc;
		public String prefix;
		
		/**
		 * Descriptions are read from the app's string resources when the enum class is first used,
		 * so RendaDorApp.getInstance() must already exist then; constants built with id 0 keep a
		 * null desc.
		 */
		PlaylistType (int descId, String prefix) {
			if (descId != 0)
				desc = RendaDorApp.getInstance().getString(descId);
			this.prefix = prefix;
		}
	}
	
	public enum Vendor {
		UNKNOWN,
		ITUNES,
		AMAZON,
		RHAPSODY;
		
		/**
		 * Case-sensitive match on the constant name: "RHAPSODY" gives RHAPSODY, but "rhapsody", an
		 * unknown string or null gives null, not UNKNOWN.
		 */
		public static Vendor get(String vendor) {
			Vendor value = null;
			
			if (vendor != null) {
				for (Vendor type: Vendor.values()) {
					if (vendor.equals(type.toString())) {
						value = type;
						break;
					}
				}
			}
			
			return value;
		}
	};
	
	/**
	 * A file the server offers (the splash image): its modification time, where to get it, the
	 * link it opens and its ARGB background and foreground colours.
	 */
	public static class ServerFile {
		public int			time;
		public String		url;
		public String		link;
		public int			background;
		public int			foreground;
	}
	
	/**
	 * Paged reply: start echoes the server's start index, more says whether a further page exists,
	 * and tracks holds this page.
	 */
	public static class TrackResponse {
		public int			start;
		public boolean		more;
		public TrackList	tracks;
	}
	
	/**
	 * Album page for a single artist; artist and albums stay null when the reply's first artist is
	 * missing or not valid.
	 */
	public static class AlbumResponse {
		public int			start;
		public boolean		more;
		public Artist		artist;
		public ArrayList<Album> albums;
	}
	
	public static class ArtistResponse {
		public int			start;
		public boolean		more;
		public ArrayList<Artist> artists;
	}
	
	protected static Logger log = Logger.getRootLogger();
	/**
	 * Cache of instances keyed by base URL, guarded by synchronizing on the map itself.
	 */
	private static HashMap<String, Server> servers = new HashMap<String, Server>();
	
	protected static final String KEY_START = "start";
	protected static final String KEY_NEXT = "next";
	protected static final String KEY_MORE = "more";
	private static final String KEY_ARTISTS = "artists";
	private static final String KEY_ALBUMS = "albums";
	
	protected Server(String url) {
		super(url);
	}
	public static Server getInstance() {
		return getInstance(AndroidUtil.getProperties().getProperty("QueryURL"));
	}
	/**
	 * The app server named by the QueryURL of the given properties.
	 */
	public static Server getInstance(Properties props) {
		return getInstance(props.getProperty("QueryURL"));
	}
	public static Server getInstance(String url) {
		if (libId == "")
			setLibFromPrefs();
		// The lookup and insert happen under one lock, so two threads asking for a new URL at once
		// still share a single instance.
		synchronized (servers) {
			Server instance = servers.get(url);
			if (instance == null) {
				instance = new Server(url);
				servers.put(url, instance);
			}
			return instance;
		}
	}

	public static enum SessionType {
		ARTIST,
		RECOMMENDED,
		RHAPSODY_PLAYLIST,
		PLAYLIST
	}

	/**
	 * The server's "result" string is turned into one of these with valueOf; an unknown string
	 * throws and leaves the caller's result at ERROR.
	 */
	public enum RecResult {
		ERROR,
		SESSION_ERROR,
		NETWORK_ERROR,
		NO_TRACKS,
		CONTINUE,
		RESTART
	}

	public static class RecResponse {
		public RecResult result;
		public TrackList tracks;
	}

	/**
	 * Immutable rating of one track, serialized by rateSessionPlaylist with gsid sent as trackID
	 * and implied sent as the text "true" or "false".
	 */
	public static class TrackRating {
		public final long gsid;
		public final EnumRatingValue rating;
		public final boolean implied;

		public TrackRating(long gsid, EnumRatingValue rating, boolean implied) {
			this.gsid = gsid;
			this.rating = rating;
			this.implied = implied;
		}

		@Override
		public String toString() {
			return "gsid = " + gsid + ", rating = " + rating + ", implied = " + implied;
		}
	}

	/**
	 * Returns the server's new playlist id, or -1 when there is no reply or it has no numeric
	 * "id". The idkey and name are URI-encoded because they are free text, while type and vendor
	 * are enum names sent as they are.
	 */
	public long addPlaylist(PlaylistType type, Vendor vendor, String idkey, String name) {
		long id = -1L;

		String[] args = { "type", type.name(), "vendor", vendor.name(), "idkey", Uri.encode(idkey),
                          "name", Uri.encode(name)};
		String encoded = getNewUrl("addPlaylist", args);

		JSONObject jroot = getJSON(encoded);

		if (jroot != null) {
			try {
				id = jroot.getLong("id");
			}
			catch (Exception e) {
                log.error(e);
            }
		}

		return id;
	}

	/**
	 * Types are joined with commas by their enum names, so {ARTIST_STATION, SONG_STATION} becomes
	 * "ARTIST_STATION,SONG_STATION"; a null array sends an empty types value.
	 */
	public String getPlaylistsUrl(Vendor vendor, PlaylistType[] types, int start, int count) {
		String t = "";
		if (types != null)
			t = TextUtils.join(",", types);

		String[] args = { "start", Integer.toString(start), "count", Integer.toString(count), "types", t, "vendor", vendor.name() };
		return getNewUrl("getPlaylists", args);
	}
	
	/**
	 * Returns null when there is no reply or no "playlists" array. The list is created before the
	 * loop, so an entry that fails (a missing field or unknown type) stops parsing and returns the
	 * stations read so far. Each Station gets its type's desc, which is null for types without a
	 * description.
	 */
	public List<Station> getPlaylists(Vendor vendor, PlaylistType[] types, int start, int count) {
		List<Station> stations = null;

		String encoded = getPlaylistsUrl(vendor, types, start, count);
		JSONObject jroot = (JSONObject) getJSON(encoded);

		if (jroot != null) {
			try {
				JSONArray jstations = jroot.getJSONArray("playlists");
				int len = jstations.length();
				stations = new ArrayList<Station>(len);

				for (int i = 0; i < len; i++) {
					JSONObject jstation = (JSONObject) jstations.get(i);

					long id = jstation.getLong("id");
					String idkey = jstation.getString("idkey");
					String name = jstation.getString("name");
					String imageId = jstation.getString("vendorItemId");
					PlaylistType t = PlaylistType.valueOf(jstation.getString("type"));

					stations.add(new Station(t, id, idkey, name, t.desc, imageId));
				}
			}
			catch (Exception e) {
                log.error(e);
            }
		}

		return stations;
	}

	/**
	 * The result starts as ERROR and changes only when a "tracks" array is present: empty gives
	 * NO_TRACKS, otherwise the tracks are built first and the result is then read from "result". A
	 * bad result string therefore leaves tracks set but the result at ERROR.
	 */
	public RecResponse createStation(Station station, Vendor vendor, boolean dmca) {
		RecResponse response = new RecResponse();
		response.result = RecResult.ERROR;

		String idList = station.getStationId();
		String[] args = { "type", station.getType().name(), "vendor", vendor.name(), "vendorItemId", station.getImageId(),
            "dmca", Boolean.toString(dmca), "ids", idList };
		String encoded = getNewUrl("createStation", args);

		JSONObject jroot = getJSON(encoded);

		if (jroot != null) {
			try {
				JSONArray jtracks = jroot.optJSONArray("tracks");
				if (jtracks != null) {
					if (jtracks.length() == 0)
						response.result = RecResult.NO_TRACKS;
					else {
						response.tracks = new TrackList(jtracks, true, idList, station);
						String jresult = jroot.getString("result");
						response.result = RecResult.valueOf(jresult);
					}
				}
			}
			catch (Exception e) {
                log.error(e);
			}
		}

		return response;
	}

	/**
	 * @param type
	 * @param idList
	 * @return list of track
	 */
	public TrackList createMusicSession(SessionType type, String idList) {
		TrackList tracks = null;

		// Lowercasing with Locale.US keeps the value independent of the device language, e.g.
		// RHAPSODY_PLAYLIST always becomes "rhapsody_playlist".
		String[] args = { "type", type.name().toLowerCase(Locale.US), "ids", idList };
		String encoded = getNewUrl("createSessionPlaylist", args);

		JSONObject jroot = (JSONObject) getJSON(encoded);

		if (jroot != null) {
			try {
				JSONArray jtracks = jroot.optJSONArray("tracks");
				// Null comes back when there is no reply or no "tracks" array; an empty array is
				// still passed to TrackList.
				if (jtracks != null) {
					tracks = new TrackList(jtracks, true, null, null);
				}
			}
			catch (Exception e) {
                log.error(e);
            }
		}

		return tracks;
	}

	/**
	 * @param idList
	 * @param type
	 * @return list of videos
	 */
	public VideoList createSessionVideoPlaylist(String idList, String type) {
		VideoList videos = null;

		String[] args = { "type", type, "ids", idList };
		// Uses the same server method as createMusicSession but reads the "videos" array of the
		// reply instead of "tracks".
		String encoded = getNewUrl("createSessionPlaylist", args);

		JSONObject jroot = (JSONObject) getJSON(encoded);

		if (jroot != null) {
			try {
				JSONArray jtracks = jroot.optJSONArray("videos");
				if (jtracks != null) {
					videos = new VideoList(jtracks);
				}
			}
			catch (Exception e) {
                log.error(e);
            }
		}

		return videos;
	}

	/**
	 * Wraps the single rating in a one-element list and sends it the same way as a batch.
	 */
	public RecResponse rateSessionPlaylist(TrackRating rating, String type, String idkey, Source source, boolean dmca) {
		ArrayList<TrackRating> ratings = new ArrayList<TrackRating>(1);
		ratings.add(rating);
		return rateSessionPlaylist(ratings, type, idkey, source, dmca);
	}

	/**
	 * Sends the ratings to the server and returns the tracks it answers with.
	 * */
	public RecResponse rateSessionPlaylist(List<TrackRating> ratings, String type, String idkey, Source source, boolean dmca) {
		RecResponse response = new RecResponse();
		response.result = RecResult.ERROR;
		
		JSONArray jratings = new JSONArray();
		
		// Each rating becomes {"trackID":gsid,"rating":...,"implied":"true"|"false"}. The first
		// rating that fails ends the loop, so only the ones before it are sent; a null list sends
		// "[]".
		if (ratings != null) {
			for (int i = 0, size = ratings.size(); i < size; i++) {
				try {
					TrackRating rating = ratings.get(i);
					JSONObject jrating = new JSONObject();
					jrating.put("trackID", rating.gsid);
					jrating.put("rating", rating.rating.toString());
					jrating.put("implied", Boolean.toString(rating.implied));
					jratings.put(jrating);
				} catch (Exception e) {
					log.error(e);
					break;
				}
			}
		}

		// With no explicit type, a Station source supplies its playlist type name and any other
		// source, including null, gives "music".
		if (type == null)
			type = source instanceof Station ? ((Station) source).getType().name() : "music";

		try {
			// The ratings JSON is URI-encoded because it carries braces and quotes; a null idkey
			// is sent as empty. Reply handling matches createStation, and any exception here
			// leaves the result at ERROR.
			String[] args = { "type", type, "idkey", idkey != null ? idkey : "", "dmca", Boolean.toString(dmca), "ratings", Uri.encode(jratings.toString()) };
			String encoded = getNewUrl("rateSessionPlaylist", args);

			JSONObject jroot = (JSONObject) getJSON(encoded);

			if (jroot != null) {
				JSONArray jtracks = jroot.optJSONArray("tracks");
				if (jtracks != null) {
					if (jtracks.length() == 0)
						response.result = RecResult.NO_TRACKS;
					else {
						response.tracks = new TrackList(jtracks, true, idkey, source);
						String jresult = jroot.getString("result");
						response.result = RecResult.valueOf(jresult);
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
		}

		return response;
	}

	public boolean addPlayData(String trackId, String sourceType, String sourceId, long started) {
		boolean success = false;

		try {
			String[] args = { "trackIds", trackId, "sourceType", sourceType, "sourceId", sourceId, "started", Long.toString(started) };
			String encoded = getNewUrl("addPlayData", args);

			JSONObject jroot = getJSON(encoded);

			// Success only needs a reply with an integer "result", whatever its value; a missing
			// or non-integer result throws and is caught, giving false.
			if (jroot != null) {
                // ignore return value
                jroot.getInt("result");
				success = true;
			}
		}
		catch (Exception e) {
            log.error(e);
        }

		return success;
	}

	public List<Item> getFeaturedItems(int start, int count) {
		return getItems(true, start, count);
	}
	
	public List<Item> getRecommendedItems(int start, int count) {
		return getItems(false, start, count);
	}
	
	/**
	 * Shared by the featured and recommended lists, which differ only in the server method in the
	 * URL. An item that fails to parse stops the loop and the items read so far are returned; no
	 * reply or no "items" array gives null.
	 */
	private List<Item> getItems(boolean featured, int start, int count) {
		List<Item> items = null;
		
		String encoded;
		if (featured)
			encoded = getFeaturedItemsUrl(start, count);
		else
			encoded = getRecommendedItemsUrl(start, count);
		
		JSONObject jroot = (JSONObject) getJSON(encoded);
		
		if (jroot != null) {
			try {
				JSONArray jitems = jroot.getJSONArray("items");
				int len = jitems.length();
				items = new ArrayList<Item>(len);

				for (int i = 0; i < len; i++) {
					JSONObject jitem = (JSONObject) jitems.get(i);
					items.add(Item.fromJson(jitem));
				}
			}
			catch (Exception e) {
                log.error(e);
            }
		}
		
		return items;
	}

	public String getRecommendedItemsUrl(int start, int count) {
		return getIndexedUrl("getRecommendedItems", start, count);
	}

	public String getFeaturedItemsUrl(int start, int count) {
		return getIndexedUrl("getFeaturedItems", start, count);
	}

	/**
	 * Builds a URL for any paged method from just start and count, e.g. start 20 and count 10 ask
	 * for the third page of 10.
	 */
	public String getIndexedUrl(String method, int start, int count) {
		String[] args = { "start", Integer.toString(start), "count", Integer.toString(count) };
		return getNewUrl(method, args);
	}
	
	public String getArtistsUrl(String search, long start, long count) {
		// Null or empty search is sent as empty; anything else is URI-encoded.
		String[] args = { "search", search == null || search.length() == 0 ? "" : Uri.encode(search), "start", Long.toString(start), "count", Long.toString(count) };
		return getNewUrl("getArtists", args);
	}
	
	public String getVideosUrl(String search, String type, long start, long count) {
		// A search of one character or fewer is sent as empty. Longer searches are URI-encoded.
		String[] args = { "type", type, "search", search == null || search.length() <= 1 ? "" : Uri.encode(search), "start", Long.toString(start), "count", Long.toString(count) };
		return getNewUrl("getVideos", args);
	}
		
	/**
	 * Always asks for "tracks" for the given user, artist and album; the reply goes through
	 * parseTrackResponse, so a missing or bad reply gives null.
	 */
	public TrackResponse getUserLib(int userID, long artistID, long albumID, int start, int count) {
		String[] args = { "userID", Integer.toString(userID), "type", "tracks", "artistID", Long.toString(artistID), "albumID", Long.toString(albumID), "start", Integer.toString(start), "count", Integer.toString(count)};
		String url = getNewUrl("getUserLib", args);
		JSONObject jroot = getJSON(url);
		return parseTrackResponse(jroot);
	}

	/**
	 * start and more are required. A "tracks" array is parsed with the true flag; without one, the
	 * "artists" array is parsed with false, and if neither exists the JSONException is logged. Any
	 * failure returns null, never a half-filled response.
	 */
	public static TrackResponse parseTrackResponse(JSONObject jroot) {
    	if (jroot != null) {
    		try {
    			TrackResponse response = new TrackResponse();
    			response.start = jroot.getInt(KEY_START);
    			response.more 	= jroot.getBoolean(KEY_MORE);

    			JSONArray jtracks = jroot.optJSONArray("tracks");
    			if (jtracks != null) {
        			response.tracks = new TrackList(jtracks, true, null, null);
    			} else {
        			JSONArray jartists = jroot.getJSONArray(KEY_ARTISTS);
        			response.tracks = new TrackList(jartists, false, null, null);    				
    			}

    			return response;
    		} catch ( JSONException jex ) {
    			log.error("Server.parseTrackResponse: malformed json: " + jroot + ":", jex);
			} catch ( Exception ex ) {
    			log.error("Server.parseTrackResponse: " + jroot + ":", ex);
			}
		}
    	return null;
    }
	
	/**
	 *@return tracklist
	 **/
	public TrackList getDownloadTracks() {
		TrackList tracks = null;
		
		// XML call; a "data" root yields a TrackList from its "anon" children, while an "error"
		// root or any other root is logged and gives null.
		Document doc = XMLDocument.getDocument(getUrl("getDownloadTracks"), 30000, 2);
		
		if (doc != null) {
			Element root = doc.getDocumentElement();
			String nodeName = root.getNodeName();
			if (nodeName.equals("data")) {
				tracks = new TrackList(XMLDocument.getChildElements(root, "anon"));
			} else if (nodeName.equals("error")) {
                log.error("Server.getDownloadTracks: error from query: " + XMLDocument.getTextContent(root));
            } else {
                log.error("Server.getDownloadTracks: unknown root node: " + nodeName);
            }
		}
		
		return tracks;
	}
	
	/**
	 * @param site
	 * @param userid
	 * @param token
	 * @throws IOException
	 * @return status
	 */
	public boolean addIdentity(String site, String userid, String token) throws IOException {
		boolean success = false;
        // Only the token is URI-encoded; site and userid are sent as given. The result is true
        // when a reply arrives without an "error" key, and false for no reply.
        String[] args = { "site", site, "siteUserID", userid, "token", Uri.encode(token) };
        String encoded = getNewUrl("addIdentity", args);

        JSONObject jroot = getJSON(encoded);
        if (jroot != null) {
            if (!jroot.has("error")) {
                success = true;
            }
        }
        
		return success;
	}
	
	/**
	 * An identity with no token (e.g. a user name on a site).
	 */
	public boolean addIdentity(String site, String userid) throws IOException {
		// Sends an empty token, which encodes to an empty value.
		return addIdentity(site, userid, "");
	}
	
	/**
	 * @param year
	 * @param gender
	 * @throws IOException
	 * @return status
	 */
	public boolean setDemographics(int year, String gender) throws IOException {
		boolean ret = false;

		Document doc = XMLDocument.getDocument(getUrl("setDemographics-" + year + "\u2063" + gender), 30000, 2);
		if (doc == null) {
			throw new IOException("no response from server");
        }
		
		Element root = doc.getDocumentElement();
		String nodeName = root.getNodeName();
		if (nodeName.equals("result")) {
			ret = true;
        } else if (nodeName.equals("error")) {
            log.error("Server.setDemographics: error from query: " + XMLDocument.getTextContent(root));
        } else {
            log.error("Server.setDemographics: unknown root node: " + nodeName);
        }
		
		return ret;
	}
	
	/**
	 *@return gets libId
	 */
	public String getLibraryId() {
		String libId = null;
		
		Document doc = XMLDocument.getDocument(getUrl("getLibraryId-devid=" + AndroidUtil.getDeviceId() + "\u2063" + "imei=" + AndroidUtil.getImei() + "\u2063" + "platform=" + SystemInfo.OS()), 30000, 2);
		
		if (doc != null) {
			Element root = doc.getDocumentElement();
			String nodeName = root.getNodeName();
			if (nodeName.equals("result")) {
				libId = XMLDocument.getTextContent(root);
			} else if (nodeName.equals("error")) {
                log.error("Server.getLibraryId: error from query: " + XMLDocument.getTextContent(root));
            } else {
                log.error("Server.getLibraryId: unknown root node: " + nodeName);
            }
		}
		
		return libId;
	}
	
	/**
	 * Get new libId if lost.
	 */
	public String newLibrary() {
		String libId = null;
		
		Document doc = XMLDocument.getDocument(getUrl("newLibrary-" + new ClientMessageEnvelope<String>(1L, "-1").getEnvironMent().replaceAll(";", "\u2063")), 30000, 2);
		
		if (doc != null) {
			Element root = doc.getDocumentElement();
			String nodeName = root.getNodeName();
			if (nodeName.equals("result")) {
				libId = XMLDocument.getTextContent(root);
			} else if (nodeName.equals("error")) {
                log.error("Server.newLibrary: error from query: " + XMLDocument.getTextContent(root));
            } else {
                log.error("Server.newLibrary: unknown root node: " + nodeName);
            }
		}
		
		return libId;
	}
	
	/**
	 *@param gsid
	 *@param tid
	 *@return songinfo object
	 **/
	public SongInfo getSongInfo(long gsid, long tid, boolean externalRec) {
		// Looks a song up by id alone and keeps tid for the SongInfo; the other overload looks it
		// up by metadata.
		String[] args = { "id", Long.toString(gsid), "external", Boolean.toString(externalRec) };
		String encoded = getNewUrl("getSongInfo", args);
		return getSongInfoResult(encoded, gsid, tid);
	}

	public SongInfo getSongInfo(long gsid, String artist, String album, String title, String meta, String source) {
		// A null album is sent as empty, and the other text fields are URI-encoded. The tid passed
		// on is -1 because this lookup has no track id.
		String[] args =  { "id", Long.toString(gsid), "artist", Uri.encode(artist), "album", album == null ? "" : Uri.encode(album), "title", Uri.encode(title), "meta", Uri.encode(meta), "source", Uri.encode(source) };
		String encoded = getNewUrl("getSongInfo", args);
		return getSongInfoResult(encoded, gsid, -1L);
	}

	/**
	 * Null on no reply or when SongInfo cannot read the JSON; that failure is logged only when
	 * Logger.shouldSelectivelyLog() allows it.
	 */
	private SongInfo getSongInfoResult(String encoded, long gsid, long tid) {
		SongInfo mobileEnrichInfo = null;

		JSONObject jroot = getJSON(encoded);

		if (jroot != null) {
			try {
				mobileEnrichInfo = new SongInfo(jroot, gsid, tid);
			} catch (JSONException e) {
				if (Logger.shouldSelectivelyLog()) {
                    log.error("Server.getSongInfo:", e);
                }
			}
		}

		return mobileEnrichInfo;
	}
	
	/**
	 * @return setRhapsodyUser result
	 */
	public Web.Response setRhapsodyUser(JSONObject accountData) {
		Web.Response wr = null;

		// A URL with no arguments is passed through Web.waitForLibId before the account JSON is
		// posted as the body with a JSON content type.
		String url = getNewUrl("setRhapsodyUser", null);
		url = Web.waitForLibId(url);

		String[][] headers = { { "Content-Type", "application/json" } };
		wr = Web.post(url, accountData.toString(), headers, 30000, 2);

		return wr;
	}
	
	/**
	 *@param key
	 *@return licensekey
	 */
	public License.LicenseState setLicenseKey(String key) throws IOException {
		License.LicenseState ret = License.LicenseState.UNCONFIRMED;
		
		Document doc = XMLDocument.getDocument(getUrl("setLicenseKeyForDevice-" + key + "\u2063" + AndroidUtil.getDeviceId() + "\u2063" + AndroidUtil.getImei()), 30000, 2);
		
		// error records the first missing step; when set, it makes the method throw IOException
		// with that text. logError is false only for no reply, so that case throws without
		// logging.
		String error = null;
		boolean logError = true;
		if (doc != null) {
			Element root = doc.getDocumentElement();
			String nodeName = root.getNodeName();
			// The reply must be result, then state, then license. A valid state is stored in ret
			// before the license check, but a missing license element still throws, so ret is
			// returned only when both are present. The license text is parsed with Util.getInt and
			// handed to License.setLicenseCode as a side effect.
			if (nodeName.equals("result")) {
				Element state = XMLDocument.getChildElement(root, "state");
				if (state != null) {
					String strState = XMLDocument.getTextContent(state);
					License.LicenseState stat = License.fromServerState(strState);
					if (stat != null) {
						ret = stat;
						Element license = XMLDocument.getChildElement(root, "license");
						if (license != null) {
							License.setLicenseCode(Util.getInt(XMLDocument.getTextContent(license)));
						} else {
							error = "no license element";
                        }
					} else {
						error = "invalid code return value " + strState;
                    }
				} else {
					error = "no code element";
                }
			} else if (nodeName.equals("error")) {
				error = "error from query: " + XMLDocument.getTextContent(root);
			} else {
				error = "unknown root node: " + nodeName;
			}
		} else {
			error = "no response from server";
			logError = false;
		}
		
		if (error != null) {
			if (logError) {
				log.error("Server.setLicenseKey: " + error);
			}
			throw new IOException(error);
		}
		
		return ret;
	}
	
	/**
	 *@throws IOException
	 *@return licensekey
	 */
	public Element getLicense() throws IOException {
		Element ret = null;
		
		// No reply throws IOException. A "result" root is returned whole for the caller to read,
		// while an error or unknown root is logged and gives null.
		Document doc = XMLDocument.getDocument(getUrl("getLicense-" + AndroidUtil.getDeviceId() + "\u2063" + AndroidUtil.getImei()), 30000, 2);
		
		if (doc == null)
			throw new IOException("no response from server");
		
		Element root = doc.getDocumentElement();
		String nodeName = root.getNodeName();
		if (nodeName.equals("result")) {
				ret = root;
		} else if (nodeName.equals("error")) {
            log.error("Server.getLicense: error from query: " + XMLDocument.getTextContent(root));
        } else {
            log.error("Server.getLicense: unknown root node: " + nodeName);
        }
		
		return ret;
	}

	/**
	 * Notify the server that we have upgraded. Only done for market and non-market packages.
	 * @return true if the server accepted the notification
	 */
	public boolean notifyUpgrade() {
		boolean ret = false;
		StringBuilder s = new StringBuilder();

		// Only MARKET and NON_MARKET packages reach the server; any other cached type, including
		// null, returns false without a request.
		License.UpgradePackageType upgradePackageType = License.getCachedUpgradePackageType();
		boolean isMarket = false;
		if (upgradePackageType == License.UpgradePackageType.MARKET) {
			isMarket = true;
		}
		else if (upgradePackageType != License.UpgradePackageType.NON_MARKET) {
			return ret;
		}

		s.append("notifyUpgrade");
		s.append("-");
		s.append(isMarket ? "1" : "0");

		if (isMarket) {
			boolean marketInvalid = License.isMarketInvalid();
			s.append("\u2063");
			s.append(marketInvalid ? 0 : 1);
		}

		Document doc = XMLDocument.getDocument(getUrl(s.toString()), 30000, 2);

		if (doc != null) {
			Element root = doc.getDocumentElement();
			String nodeName = root.getNodeName();
			if (nodeName.equals("result")) {
				ret = true;
			} 
			else if (nodeName.equals("error")) {
				log.error("Server.notifyUpgrade: error from query: " + XMLDocument.getTextContent(root));
			}
			else {
				log.error("Server.notifyUpgrade: unknown root node: " + nodeName);
			}
		}

		return ret;
	}
	
	/**
	 *@param audio true if ad opt to be for audio, false for video.
	 *@return ad JSON expected
	 **/
	public String getSponsoredContent(boolean audio) {
		// Path argument 1 asks for audio and 0 for video; the reply is returned as raw text from
		// Web.getCompressedContent, not parsed here.
		String encoded = getUrl("getSponsoredContent-" + (audio ? "1" : "0"));
		return Web.getCompressedContent(encoded, 30000, 2);
	}

	/**
	 * The current splash content, {time, url, link, background, foreground}; null when there is
	 * none (no "url" in the answer) or the answer is bad.
	 */
	public ServerFile getSplashContent() {
		ServerFile file = null;
		// A reply without "url" means no splash and gives null. time is required, link may be
		// null, and missing colours default to opaque black background and opaque light grey
		// foreground. A bad time or url is logged and gives null.
		JSONObject jroot = getJSON(getNewUrl("getSplashContent", null));
		if (jroot != null && jroot.has("url")) {
			try {
				ServerFile f = new ServerFile();
				f.time = jroot.getInt("time");
				f.url = jroot.getString("url");
				f.link = jroot.optString("link", null);
				f.background = jroot.optInt("background", 0xff000000);
				f.foreground = jroot.optInt("foreground", 0xffb0b0b0);
				file = f;
			} catch (JSONException e) {
				log.error("Server.getSplashContent: " + jroot + ":", e);
			}
		}
		return file;
	}

	/**
	 * start, more and the "artists" array are required. Only the first artist is read, and its
	 * albums are read only when that artist is valid. An invalid artist is still stored but albums
	 * stay null, and a valid artist without an "albums" array makes the whole parse return null.
	 * Null, empty or invalid albums are skipped, so [null, {}, validAlbum] yields one album.
	 */
	public static AlbumResponse parseAlbumResponse(JSONObject jroot) {
		if (jroot != null) {
			try {
				AlbumResponse response = new AlbumResponse();
				response.start = jroot.getInt(KEY_START);
				response.more  = jroot.getBoolean(KEY_MORE);

				JSONArray   jartists = jroot.getJSONArray(KEY_ARTISTS);
				int len       = jartists.length();

				if (len > 0 && !jartists.isNull(0)) {
					JSONObject jartist = jartists.getJSONObject(0);

					if (jartist != null && jartist.length() > 0) {
						response.artist = new Artist(jartist);
		
						if (response.artist != null && response.artist.isValid()) {
							JSONArray jalbums = jartist.getJSONArray(KEY_ALBUMS);
							int jcount = jalbums.length();
							ArrayList<Album> albums = new ArrayList<Album>(jcount);
			            
					        for (int j = 0; j < jcount; j++) {
					        	Album album = null;
					        	if (!jalbums.isNull(j)) {
					        		JSONObject jalbum = jalbums.getJSONObject(j);
					        		if (jalbum != null && jalbum.length() > 0) {
					        			album = new Album(jalbum);
										if (album != null && album.isValid()) {
											albums.add(album);
							            }
					        		}
					        	}
							}

					        response.albums = albums;
						}
					}
				}

				return response;
			} catch ( JSONException jex ) {
    			log.error("Server.parseAlbumResponse: malformed json: " + jroot + ":", jex);
			} catch ( Exception ex ) {
    			log.error("Server.parseAlbumResponse: " + jroot + ":", ex);
			}
		}
    	return null;
    }

    /**
     * Unlike the album and track parsers, start and more are optional here and default to 0 and
     * false; only "artists" is required. Null, empty or invalid entries are skipped rather than
     * failing the page.
     */
    public static ArtistResponse parseArtistResponse(JSONObject jroot) {
    	if (jroot != null) {
    		try {
    			ArtistResponse response = new ArtistResponse();
    			response.start = jroot.optInt(KEY_START);
    			response.more  = jroot.optBoolean(KEY_MORE);
    			
    			JSONArray   jartists = jroot.getJSONArray(KEY_ARTISTS);
    			int jcount = jartists.length();
    			ArrayList<Artist> artists = new ArrayList<Artist>(jcount);
    			
    			for (int i = 0; i < jcount; i++) {
    				Artist artist = null;
    	        	if (!jartists.isNull(i)) {
    	        		JSONObject jartist = jartists.getJSONObject(i);
    	    			if (jartist != null && jartist.length() > 0) {
    	    				artist = new Artist(jartist);
    						if (artist != null && artist.isValid()) {
    							artists.add(artist);
        		            }
    	    			}
    	        	}
    			}
    			response.artists = artists;

    			return response;
    		} catch ( JSONException jex ) {
    			log.error("Server.parseArtistResponse: malformed json: " + jroot + ":", jex);
			} catch ( Exception ex ) {
    			log.error("Server.parseArtistResponse: " + jroot + ":", ex);
			}
		}
    	return null;
    }
    
    /**
     * Passes an empty argument array rather than null.
     */
    public String getFavoriteArtistsUrl() {
    	return getNewUrl("getFavoriteArtists",
    			        new String[] {});
    }
    
    public String getPutFavoriteArtistsUrl(String artistList) {
    	// The artist list is sent as given, without URI encoding.
    	return getNewUrl("setFavoriteArtists", new String[] {"artistIDs", artistList});
    }
    
    /**
     * True only when "result" is the integer 1; a missing result counts as 0 and gives false.
     */
    public boolean validResponse(JSONObject jroot) {
    	int result = jroot.optInt("result", 0);
    	return result == 1 ? true : false;
    }

	public boolean setShareLibrary(boolean share) {
		String[] args = { "share", Boolean.toString(share) };
		String url = getNewUrl("setShareLibrary", args);
		JSONObject jroot = getJSON(url);
		// False both when there is no reply and when "result" is missing or not 1.
		return jroot != null && jroot.optInt("result", 0) == 1 ? true : false;
	}
}
