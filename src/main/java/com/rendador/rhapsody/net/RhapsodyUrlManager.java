/*
 * Builds request URL strings and HTTP header arrays for a remote music service's account, library,
 * metadata, search, playback and notification endpoints. Each builder starts from getBaseUrl,
 * which joins a base path, a command name and a fixed suffix that opens the query string with the
 * developer key. It then appends "&key=value" pairs through addKeyValueWithSep. getUrl also adds
 * the user's logon and the cobrand, and the builders add a password, session, rights key or paging
 * values as each command needs. Builders and header methods read the shared instance state when
 * they are called: the machine id, the user, the session id and the cobrand id.
 */
package com.rendador.rhapsody.net;

import com.rendador.RendadorAppProperties;

import android.net.Uri;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.metering.Base64Coder;
import com.rendador.rhapsody.data.RhapsodyUser;

public class RhapsodyUrlManager {

    /**
     * Taken once from AndroidUtil.getUuid in the constructor; only buildGetAccountPropertiesUrl
     * sends it.
     */
    private final String machineId;
    /**
     * Held once, but its username, password, id and subscriber flag are read each time a URL or
     * header array is built, so later changes to the user show up in the next build.
     */
    private final RhapsodyUser user;
    /**
     * Stays null until setSessionId is called; while null, addSession leaves the playbackSessionId
     * parameter out.
     */
    private String sessionId;
    static final Logger log = Logger.getRootLogger();

    /**
     * Read by the cobrand parameter and the cobrand header; setCobrandId maps null back to the
     * default.
     */
    private String cobrandId = DEFAULT_COBRAND_ID;
    /**
     * Only read by buildCreateMemberAccountUrl.
     */
    private String country = DEFAULT_COUNTRY;

    /**
     * Each base is read once from the app properties when the class loads, with a fallback
     * default. Each ends in '/', so the path constants below can be appended directly.
     */
    private static final String HTTPS_URL = RendadorAppProperties.getProperties().getProperty("RhapsodyHttpsUrl", "https://secure-direct.rhapsody.com/");
    private static final String HTTP_URL = RendadorAppProperties.getProperties().getProperty("RhapsodyHttpUrl", "http://direct.rhapsody.com/");
    private static final String HTTPS_DIRECT_URL = RendadorAppProperties.getProperties().getProperty("RhapsodyDirectUrl", "https://direct.rhapsody.com/");
    static final String IMAGE_URL = HTTP_URL + "imageserver/v2/";

    /**
     * Account and playback paths use the HTTPS base, search and metadata use the HTTP base, and
     * the users and library paths use the direct HTTPS base.
     */
    private static final String ACCOUNT_URL = HTTPS_URL + "account/data/";
    private static final String ACCOUNT_METHODS_URL = HTTPS_URL + "account/data/methods/";
    private static final String SEARCH_URL = HTTP_URL + "search/data/";
    private static final String METADATA_URL = HTTP_URL + "metadata/data/";
    private static final String METADATA_METHODS_URL = HTTP_URL + "metadata/data/methods/";
    private static final String PLAYBACK_URL = HTTPS_URL + "playback/data/";
    private static final String PLAYBACK_METHODS_URL = HTTPS_URL + "playback/data/methods/";
    private static final String USERS_URL = HTTPS_DIRECT_URL + "libraryserver/users/";
    private static final String LIBRARY_URL = HTTPS_DIRECT_URL + "library/data/";

    private static final String DEFAULT_COBRAND_ID = "40134";
    private static final String DEFAULT_COUNTRY = "US";

    // metering
    private static final String NOTIFY_USER_AGENT = "Mozilla/5.0 (SmartScreens; U; Linux) Metro/AN1.0.0.0.1 0.0.0.1";
    public static final String NOTIFY_START = "playbackStart";
    public static final String NOTIFY_STOP = "playbackStop";
    /**
     * NOTIFY_START_URL and NOTIFY_STOP_URL append the event name straight after this base's
     * trailing slash.
     */
    private static final String BASE_NOTIFY_URL = RendadorAppProperties.getProperties().getProperty("RhapsodyNotifyUrl", "https://secure-direct-auth.rhapsody.com/notification/event/user/");
    public static final String NOTIFY_START_URL = BASE_NOTIFY_URL + NOTIFY_START;
    public static final String NOTIFY_STOP_URL = BASE_NOTIFY_URL + NOTIFY_STOP;
    private static final String NOTIFY_AUTH_KEY = "YOUR_NOTIFY_USER:YOUR_NOTIFY_SECRET";
    /**
     * Computed once at class load as the HTTP Basic scheme followed by the Base64 form of the key;
     * getNotifyHeaders sends it as Authorization.
     */
    private static final String NOTIFY_AUTH = "Basic " + Base64Coder.encodeString(NOTIFY_AUTH_KEY);

    private static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
    /**
     * Starts the query string, so every later parameter uses '&'. For example,
     * getBaseUrl(METADATA_URL, "getArtist") yields METADATA_URL + "getArtist.js?developerKey=" +
     * DEVELOPER_KEY, and addCobrandId then appends "&cobrandId=...".
     */
    private static final String URL_SUFFIX = ".js?developerKey=" + DEVELOPER_KEY;
    public static final String CLIENT_TYPE = "partner_android_rendador";
    private static final String OCODE = "android_radioapp";

    /**
     * buildGetHistoryUrl appends this path after the user id; that builder does not use
     * URL_SUFFIX.
     */
    private static final String TRACKEVENTS_SUFFIX = "/library/trackevents";

    /**
     * getFilterRightsKey picks one of these two keys from the user's subscriber flag.
     */
    private static final String SUBSCRIBER_FILTER_RIGHTS_KEY = "2";
    private static final String NON_SUBSCRIBER_FILTER_RIGHTS_KEY = "0";
    
    /**
     * Custom header names used by getNotifyHeaders and getUserHeaders.
     */
    private static final String HEADER_DEVKEY = "x-rds-devkey";
    private static final String HEADER_COBRAND = "x-rds-cobrand";
    private static final String HEADER_LOGIN = "x-rds-login";
    private static final String HEADER_AUTH = "x-rds-authentication";

    /**
     * The constant's name() is sent unchanged as the cpath value of the account-creation request.
     */
    public enum CustomerPath { android_radio_artist, android_radio_song, android_radio_rhapsody, android_radio_other }

    /**
     * All maps to the bare "fastFind" command; each other constant is appended to it, so Artists
     * gives "fastFindArtists".
     */
    public enum FastFindType { All, Artists, Albums, Tracks }

    public RhapsodyUrlManager() {
        machineId = AndroidUtil.getUuid();
        user = RhapsodyUser.getInstance();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCobrandId(String val) {
        // Storing null would put the text "null" into URLs and headers, so null restores the
        // default instead.
        cobrandId = (val == null) ? DEFAULT_COBRAND_ID : val;
    }

    /**
     * Evaluated on every call, so a change in subscription status affects the next URL built.
     */
    public String getFilterRightsKey() { return user.isSubscriber() ? SUBSCRIBER_FILTER_RIGHTS_KEY : NON_SUBSCRIBER_FILTER_RIGHTS_KEY; }

    /**
     * Returns the builder rather than a String so callers can keep appending parameters.
     */
    private StringBuilder getBaseUrl(String baseUrl, String cmd) {
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(cmd);
        url.append(URL_SUFFIX);
        return url;
    }

    /**
     * Adds the URL-encoded username as logon, then the cobrand. Commands that need the user's
     * identity start here; metadata and search commands start from getBaseUrl and skip both.
     */
    private StringBuilder getUrl(String baseUrl, String cmd) {
        StringBuilder url = getBaseUrl(baseUrl, cmd);
        addKeyValueWithSep(url, "logon", Uri.encode(user.getUsername()));
        addCobrandId(url);
        return url;
    }

    /**
     * Repeats the key once per non-null value: {"a", null, "b"} gives "&trackIds=a&trackIds=b". An
     * empty array, or one that holds only nulls, still sends the key with an empty value
     * ("&trackIds="). A null array throws NullPointerException in the loop.
     */
    private void addParams(StringBuilder url, String key, String[] vals) {
        boolean found = false;
        for (String val:vals){
            if (val != null) {
                found = true;
                addKeyValueWithSep(url, '&', key, val);
            }
        }
        if (!found) addKeyValueWithSep(url, '&', key, "");
    }

    private void addKeyValueWithSep(StringBuilder url, String key, String val) {
        addKeyValueWithSep(url, '&', key, val);
    }

    /**
     * Appends the value exactly as given. Free text such as username, password, playlist name,
     * email and search prefix is encoded with Uri.encode before it reaches this method; ids and
     * numbers are appended as given.
     */
    private void addKeyValueWithSep(StringBuilder url, Character sep, String key, String val) {
        url.append(sep);
        url.append(key);
        url.append("=");
        url.append(val);
    }

    private void addPassword(StringBuilder url) {
        // Encoded so that characters such as '&' or '=' in the password cannot split the query.
        addKeyValueWithSep(url, "password", Uri.encode(user.getPassword()));
    }

    private void addClientType(StringBuilder url) {
        addKeyValueWithSep(url, "clientType", CLIENT_TYPE);
    }

    private void addSession(StringBuilder url) {
        if (sessionId != null) addKeyValueWithSep(url, "playbackSessionId", sessionId);
    }

    private void addCobrandId(StringBuilder url) {
        addKeyValueWithSep(url, "cobrandId", cobrandId);
    }

    private void addMachineId(StringBuilder url) {
        addKeyValueWithSep(url, "machineId", machineId);
    }

    private void addFilterRightsKey(StringBuilder url, String key) {
        addKeyValueWithSep(url, "filterRightsKey", key);
    }

    /**
     * The start, end and count helpers pass the int through Integer.toString with no range check,
     * so negative values are sent as given.
     */
    private void addStart(StringBuilder url, int start) {
        addKeyValueWithSep(url, "start", Integer.toString(start));
    }

    private void addEnd(StringBuilder url, int end) {
        addKeyValueWithSep(url, "end", Integer.toString(end));
    }

    private void addCount(StringBuilder url, int count) {
        addKeyValueWithSep(url, "count", Integer.toString(count));
    }

    /**
     * Fetches one page of the user's library playlists, bounded by start and end, using the logon,
     * cobrand and password.
     */
    public String buildGetPlaylistsInLibraryUrl(int start, int end) {
        StringBuilder url = getUrl(LIBRARY_URL, "getPlaylistsInLibrary");
        addPassword(url);
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    public String buildGetAllPlaylistsInLibraryUrl() {
        StringBuilder url = getUrl(LIBRARY_URL, "getAllPlaylistsInLibrary");
        addPassword(url);
        return url.toString();
    }

    /**
     * Built from getBaseUrl, so the request carries no logon or password, only the cobrand, the
     * rights key and the playlist id.
     */
    public String buildGetPlaylistUrl(String playlistId) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getPlaylist");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "playlistId", playlistId);
        return url.toString();
    }

    /**
     * The name is URL-encoded. ids is appended as given, so the caller must pass it already in the
     * form the service expects.
     */
    public String buildCreateMemberPlaylistFromTracksUrl(String name, String ids) {
        StringBuilder url = getUrl(LIBRARY_URL, "createMemberPlaylistFromTracks");
        addPassword(url);
        addKeyValueWithSep(url, "newPlaylistName", Uri.encode(name));
        addKeyValueWithSep(url, "trackIds", ids);
        return url.toString();
    }

    public String buildAddTrackToMemberPlaylistUrl(String playlistId, String trackId) {
        StringBuilder url = getUrl(LIBRARY_URL, "addTrackToMemberPlaylist");
        addPassword(url);
        addKeyValueWithSep(url, "playlistId", playlistId);
        addKeyValueWithSep(url, "trackId", trackId);
        return url.toString();
    }

    /**
     * Each non-null track id becomes its own trackIds parameter through addParams.
     */
    public String buildUpdateMemberPlaylistUrl(String playlistId, String[] trackIds) {
        StringBuilder url = getUrl(LIBRARY_URL, "updateMemberPlaylist");
        addPassword(url);
        addKeyValueWithSep(url, "playlistId", playlistId);
        addParams(url, "trackIds", trackIds);
        return url.toString();
    }

    public String buildGetAccountPropertiesUrl() {
        StringBuilder url = getUrl(ACCOUNT_URL, "getAccountProperties");
        addMachineId(url);
        addPassword(url);
        return url.toString();
    }

    /**
     * Sends only the developer key and the token, with no logon, cobrand or password.
     */
    public String buildGetLogonFromTokenUrl(String token) {
        StringBuilder url = getBaseUrl(ACCOUNT_URL, "getLogonFromToken");
        addKeyValueWithSep(url, "token", token);
        return url.toString();
    }

    /**
     * The encoded email is sent as both email and logon. ocode and pcode carry the same value,
     * optional profile fields go as empty values, and country comes from the country field. path
     * must be non-null, since path.name() would throw on null.
     */
    public String buildCreateMemberAccountUrl(String email, String password, boolean emailOptIn, CustomerPath path) {
        String encodedEmail = Uri.encode(email);
        String encodedPassword = Uri.encode(password);
        StringBuilder url = getBaseUrl(ACCOUNT_METHODS_URL, "createMemberAccount");
        addCobrandId(url);
        addKeyValueWithSep(url, "email", encodedEmail);
        addKeyValueWithSep(url, "logon", encodedEmail);
        addKeyValueWithSep(url, "password", encodedPassword);
        addKeyValueWithSep(url, "emailOptIn", Boolean.toString(emailOptIn));
        addKeyValueWithSep(url, "cpath", path.name());
        addKeyValueWithSep(url, "ocode", OCODE);
        addKeyValueWithSep(url, "pcode", OCODE);
        addKeyValueWithSep(url, "opage", "opage");
        addKeyValueWithSep(url, "src", "");
        addKeyValueWithSep(url, "lsrc", "");
        addKeyValueWithSep(url, "rsrc", "");
        addKeyValueWithSep(url, "firstname", "");
        addKeyValueWithSep(url, "lastname", "");
        addKeyValueWithSep(url, "address1", "");
        addKeyValueWithSep(url, "address2", "");
        addKeyValueWithSep(url, "city", "");
        addKeyValueWithSep(url, "state", "");
        addKeyValueWithSep(url, "zipcode", "");
        addKeyValueWithSep(url, "country", country);
        addKeyValueWithSep(url, "telephone", "");
        addKeyValueWithSep(url, "age", "");
        addKeyValueWithSep(url, "gender", "");
        return url.toString();
    }

    /**
     * Adds client type and password to the logon and cobrand from getUrl.
     */
    public String buildNewSessionUrl() {
        StringBuilder url = getUrl(PLAYBACK_URL, "startPlaybackSession");
        addClientType(url);
        addPassword(url);
        return url.toString();
    }

    /**
     * radversion and playbackProtocol are fixed. format and bitrate come from the caller. The
     * session id appears only if setSessionId was given a non-null value first.
     */
    public String buildGetPlaybackInfoUrl(String trackId, String type, int bitrate) {
        StringBuilder url = getUrl(PLAYBACK_METHODS_URL, "getTrackPlaybackInfo");
        addSession(url);
        addKeyValueWithSep(url, "radversion", "3");
        addKeyValueWithSep(url, "playbackProtocol", "http");
        addKeyValueWithSep(url, "format", type);
        addKeyValueWithSep(url, "bitrate", Integer.toString(bitrate));
        addKeyValueWithSep(url, "trackId", trackId);
        return url.toString();
    }

    /**
     * Like buildGetPlaybackInfoUrl, but it asks for playback info without a format or bitrate and
     * also sends the client type.
     */
    public String buildGetPlaybackInfosUrl(String trackId) {
        StringBuilder url = getUrl(PLAYBACK_METHODS_URL, "getTrackPlaybackInfos");
        addSession(url);
        addClientType(url);
        addKeyValueWithSep(url, "radversion", "3");
        addKeyValueWithSep(url, "trackId", trackId);
        return url.toString();
    }

    /**
     * Asks the library service for the next track of a station, sending the user's credentials.
     */
    public String buildGetNextTrackUrl(String stationId) {
        StringBuilder url = getUrl(LIBRARY_URL, "getNextTrack");
        addPassword(url);
        addKeyValueWithSep(url, "stationId", stationId);
        return url.toString();
    }

    /**
     * For example, type Tracks, query "a b", start 0 and count 20 give SEARCH_URL +
     * "fastFindTracks.js?developerKey=...&start=0&count=20&prefix=a%20b". No logon or cobrand is
     * added.
     */
    public String buildFastFindUrl(FastFindType type, String queryString, int start, int count) {
        String command = "fastFind" + (type == FastFindType.All ? "" : type.name());
        StringBuilder url = getBaseUrl(SEARCH_URL, command);
        addStart(url, start);
        addCount(url, count);
        addKeyValueWithSep(url, "prefix", Uri.encode(queryString));
        return url.toString();
    }

    /**
     * Metadata requests from here on share one shape: getBaseUrl, then the cobrand and the rights
     * key for the current subscriber state, then the ids and any paging values.
     */
    public String buildGetGenreUrl(String id) {
        StringBuilder url = getBaseUrl(METADATA_METHODS_URL, "getGenre");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "genreId", id);
        return url.toString();
    }

    /**
     * Paged with start and end; the station list for a genre is split into two commands,
     * programmed stations and top radio stations.
     */
    public String buildGetProgrammedStationsForGenreUrl(String id, int start, int end) {
        StringBuilder url = getBaseUrl(METADATA_METHODS_URL, "getProgrammedStationsForGenre");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "genreId", id);
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    public String buildGetTopRadioStationsForGenreUrl(String id, int start, int end) {
        StringBuilder url = getBaseUrl(METADATA_METHODS_URL, "getTopRadioStationsForGenre");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "genreId", id);
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    /**
     * Same as the genre variant without a genreId, so it asks for top stations across all genres.
     */
    public String buildGetTopRadioStationsUrl(int start, int end) {
        StringBuilder url = getBaseUrl(METADATA_METHODS_URL, "getTopRadioStations");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    public String buildGetTracksForPlaylistUrl(String id, int start, int end) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getTracksForPlaylist");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "playlistId", id);
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    /**
     * Unpaged counterpart of buildGetTracksForPlaylistUrl.
     */
    public String buildGetAllTracksForPlaylistUrl(String id) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getAllTracksForPlaylist");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "playlistId", id);
        return url.toString();
    }

    public String buildGetTopTracksForArtistUrl(String id, int start, int end) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getTopTracksForArtist");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "artistId", id);
        addStart(url, start);
        addEnd(url, end);
        return url.toString();
    }

    /**
     * Every non-null id becomes its own trackIds parameter; an array that is empty or holds only
     * nulls sends one empty trackIds.
     */
    public String buildGetTracksUrl(String[] trackIds) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getTracks");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addParams(url, "trackIds", trackIds);
        return url.toString();
    }

    public String buildGetArtistUrl(String id) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getArtist");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "artistId", id);
        return url.toString();
    }

    /**
     * Same parameters as buildGetArtistUrl, with a different command.
     */
    public String buildGetAffiliatedArtistsUrl(String id) {
        StringBuilder url = getBaseUrl(METADATA_URL, "getAffiliatedArtists");
        addCobrandId(url);
        addFilterRightsKey(url, getFilterRightsKey());
        addKeyValueWithSep(url, "artistId", id);
        return url.toString();
    }

    /**
     * Builds a path from the user id instead of a command with URL_SUFFIX, so no query string
     * exists yet and start must open it with '?'. Example: USERS_URL + id +
     * "/library/trackevents?start=0&end=10".
     */
    public String buildGetHistoryUrl(int start, int end) {
        StringBuilder url = new StringBuilder(USERS_URL);
        url.append(user.getId());
        url.append(TRACKEVENTS_SUFFIX);
        addKeyValueWithSep(url, '?', "start", Integer.toString(start));
        addEnd(url, end);
        return url.toString();
    }

    /**
     * A new array is built on each call, so the cobrand header always holds the value current at
     * call time. Each row is a {name, value} pair.
     */
    public String[][] getNotifyHeaders() {
        String[][] headers = {
                {"Content-Type", "application/json"},
                {"User-Agent", NOTIFY_USER_AGENT},
                {"Authorization", NOTIFY_AUTH},
                {HEADER_DEVKEY, DEVELOPER_KEY},
                {HEADER_COBRAND, cobrandId}
        };
        return headers;
    }

    /**
     * Sends the credentials as URL-encoded header values, read from the user at call time,
     * together with the developer key and the current cobrand.
     */
    public String[][] getUserHeaders() {
        String[][] headers = {
                {"Content-Type", "application/json"},
                {"Accept", "application/json"},
                {HEADER_DEVKEY, DEVELOPER_KEY},
                {HEADER_COBRAND, cobrandId},
                {HEADER_LOGIN, Uri.encode(user.getUsername())},
                {HEADER_AUTH, Uri.encode(user.getPassword())},
        };
        return headers;
    }

}
