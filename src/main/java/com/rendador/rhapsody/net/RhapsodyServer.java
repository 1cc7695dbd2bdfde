/*
 * Wraps a remote music service's JSON API behind one lazily shared singleton: each method builds a
 * request URL with RhapsodyUrlManager, fetches JSON through RhapsodyCaller, and turns the reply
 * into tracks, stations, genres, playlists, artist details or error strings. State lives in three
 * places: the playback session id, started on demand before a playable-track lookup; the list of
 * desired playback formats, chosen by setPlaybackFormat after account properties load; and the
 * favorites playlist ids cached on the FavoritesList constants, cleared when the user is reset.
 * getAccountProperties and startPlaybackSession return null on success or a localized error
 * string, lookups return null on failure, and the two track methods return shared sentinel tracks
 * for known failures. Static helpers map ids to small and large image pairs, using a
 * genre-to-station cache seeded at class load.
 */
package com.rendador.rhapsody.net;

import android.content.Context;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.external.android.Image;
import com.rendador.external.android.Images;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.Genre;
import com.rendador.rhapsody.data.Playlist;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RhapsodyServer {
    /**
     * Shared sentinel tracks returned instead of a real track to report a failure;
     * getNextStationTrack compares against INVALID_RIGHTS_RESULT by reference, so these instances
     * must not be replaced by equal copies.
     */
    public static final RhapsodyTrack
        INVALID_SESSION_RESULT = new RhapsodyTrack("Invalid Session"),
        SECURITY_FAILURE_RESULT = new RhapsodyTrack("Security Failure"),
        INACTIVE_SESSION_RESULT = new RhapsodyTrack("Inactive Session"),
        INVALID_RIGHTS_RESULT = new RhapsodyTrack("Invalid Rights");

    private static final Logger log = Logger.getRootLogger();

    /**
     * Genre id fetched by getRootGenre and matched exactly by isRootGenre.
     */
    private static final String ROOT_GENRE_ID = "g.2200";

    /**
     * Formats getPlayableTrack tries, in order, for a user without high-quality streaming; only
     * the 64 kbps entry is accepted.
     */
    private final static PlaybackFormat[] desiredFormatsNonSubscriber = {
        PlaybackFormat.AAC_64
    };

    /**
     * The 192 kbps entry comes first, so getPlayableTrack returns it when the server offers it and
     * falls back to 64 kbps otherwise.
     */
    private final static PlaybackFormat[] desiredFormatsSubscriber = {
        PlaybackFormat.AAC_192,
        PlaybackFormat.AAC_64
    };

    /**
     * Created during class initialization, so the constructor's calls to RendaDorApp.getInstance()
     * and RhapsodyUser.getInstance() run as soon as this class is first used.
     */
    private static final RhapsodyServer instance = new RhapsodyServer();
    /**
     * Cache from numeric genre id, as produced by getId, to a station id; seeded by the last
     * static block and filled on demand by getGenreImages.
     */
    private static final HashMap<Long,String> genreStations = new HashMap<Long,String>(20);

    /**
     * The two favorites playlists, identified on the server only by their display name, which is
     * resolved from string resources when the enum is first used.
     */
    public static enum FavoritesList {
        LIKE(R.string.favorite_songs_like_name),
        LOVE(R.string.favorite_songs_love_name);

        private final String name;
        /**
         * Server id of the matching playlist, set by getFavoritesPlaylist and shared by every
         * caller; cleared on user reset and by checkFavoritesPlaylist when the name no longer
         * matches.
         */
        private String playlistId;

        FavoritesList(int nameId) {
        	this.name = RendaDorApp.getInstance().getString(nameId);
        }
    }

    /**
     * Each constant pairs the "format" string and "bitRate" number that getPlayableTrack compares
     * with a reply's trackPlaybackFormat; both must match exactly for an entry to be used.
     */
    private enum PlaybackFormat {
        AAC_64("AAC PLUS", 64),
        AAC_192("AAC", 192),
        MP3_128("MP3 64", 128);

        private String format;
        private int bitrate;

        PlaybackFormat(String format, int bitrate) {
            this.format = format;
            this.bitrate = bitrate;
        }
    }

    /**
     * Clears the cached favorites playlist ids on user reset so the next lookup searches the new
     * user's library instead of using another user's ids.
     */
    private final RhapsodyUser.UserListener userListener = new RhapsodyUser.UserListener() {
        public void onUserChanged(String userId) { }
        public void onUserReset() {
            FavoritesList.LIKE.playlistId = null;
            FavoritesList.LOVE.playlistId = null;
        }
    };

    private final Context context;
    private final RhapsodyUser user;
    private final RhapsodyUrlManager urlMgr;
    private final RhapsodyCaller caller;
    /**
     * Replaced only by setPlaybackFormat; until account properties load, the non-subscriber list
     * is used.
     */
    private PlaybackFormat[] desiredFormats = desiredFormatsNonSubscriber;

    /**
     * Current playback session id; null means getSession asks the server for a new one before the
     * next playable-track lookup.
     */
    private String session;

    /**
     * The listener is registered once, since this constructor runs only for the single instance.
     */
    private RhapsodyServer() {
        context = RendaDorApp.getInstance();
        user = RhapsodyUser.getInstance();
        user.addListener(userListener);
        urlMgr = new RhapsodyUrlManager();
        caller = RhapsodyCaller.getInstance();
    }

    public static RhapsodyServer getInstance() { return instance; }

    public RhapsodyUrlManager getUrlMgr() { return urlMgr; }

    /**
     * Finds a stream for the track in the first desired format the server offers with matching
     * rights. It returns INACTIVE_SESSION_RESULT when the app is idle, INVALID_RIGHTS_RESULT when
     * a format matched but rights did not, INVALID_SESSION_RESULT or SECURITY_FAILURE_RESULT for
     * those server errors, and null for anything else.
     */
    public RhapsodyTrack getPlayableTrack(String audioId, Station station) throws IllegalStateException {
        RhapsodyTrack result = null;
        // Checked before any network work, so an idle app makes no request at all.
        if (RendaDorActivityHelper.isIdleInactive())
            return INACTIVE_SESSION_RESULT;

        try {
            // Makes sure urlMgr holds a session id before the playback URL is built from it.
            getSession();
            String infosUrl = urlMgr.buildGetPlaybackInfosUrl(audioId);
            JSONArray infos = caller.getJSONArray(infosUrl);
            if (infos != null) {
                // The rights key is read as a bit mask; zero turns the check off. Example: key "2"
                // with rightFlags 3 passes (3 & 2 = 2), rightFlags 1 fails (1 & 2 = 0). A key that
                // does not parse ends in the outer catch and a null result.
                int rightsInt = Integer.parseInt(urlMgr.getFilterRightsKey());
                boolean permitAny = (rightsInt == 0);
                int size = infos.length();
                // Read once, so the whole scan uses one list even if setPlaybackFormat replaces
                // the field meanwhile.
                PlaybackFormat[] formats = desiredFormats;
                boolean invalidRights = false;
                // Formats form the outer loop, so preference order beats response order: with the
                // subscriber list and a reply holding AAC 64 at index 0 and AAC 192 at index 1,
                // index 1 is returned.
                for (PlaybackFormat format : formats) {
                    for (int i = 0; i < size; ++i) {
                        // A malformed entry, such as one missing trackMetadata, is skipped rather
                        // than ending the search.
                        try {
                            JSONObject info = infos.getJSONObject(i);
                            if (info != null) {
                                JSONObject jformat = info.getJSONObject("trackPlaybackFormat");
                                String formatKey = jformat.getString("format");
                                if (format.format.equals(formatKey)) {
                                    int bitrate = jformat.getInt("bitRate");
                                    if (format.bitrate == bitrate) {
                                        JSONObject metadata = info.getJSONObject("trackMetadata");
                                        if (permitAny || ((metadata.getInt("rightFlags") & rightsInt) != 0)) {
                                            String mediaUrl = info.getString("mediaUrl");
                                            result = new RhapsodyTrack(metadata, mediaUrl, formatKey, bitrate, station);
                                            return result;
                                        }
                                        // Reached only when format and bitrate matched but the
                                        // rights check failed; remembered so the result becomes
                                        // INVALID_RIGHTS_RESULT if no later entry qualifies.
                                        invalidRights = true;
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                // Only reached without a match, since a match returns directly; the logging covers
                // replies with no entry in any desired format.
                if (result == null) {
                    if (invalidRights) {
                        result = INVALID_RIGHTS_RESULT;
                    } else {
                        log.error(getClass(), "getPlayableTrack: no info for trackId " + audioId + ":");
                        log.error(getClass(), "  infos = " + infos);
                    }
                }
            }
        } catch (RhapsodyCaller.RhapsodyException e) {
            // The server reports failures by exception class name in the message; names other than
            // the two known ones leave the result null.
            String message = e.getMessage();
            if (message.equals(INVALID_SESSION_ERROR)) {
                result = INVALID_SESSION_RESULT;
            } else if (message.equals(SECURITY_FAILURE_ERROR)) {
                result = SECURITY_FAILURE_RESULT;
            }
        } catch (Exception e) { }
        return result;
    }
        
    /**
     * Requests the station's next track, repeating while the track lacks rights. It ends with a
     * permitted track, with INVALID_RIGHTS_RESULT if a rights failure was followed by a reply
     * without trackId, with null if the first reply has none, or with a session or security
     * sentinel.
     */
    public RhapsodyTrack getNextStationTrack(Station station) {
        RhapsodyTrack result = null;
        int rightsInt = Integer.parseInt(urlMgr.getFilterRightsKey());
        boolean permitAny = (rightsInt == 0);
        try {
            String nextUrl = urlMgr.buildGetNextTrackUrl(station.getStationId());
            // The same nextUrl is requested on each pass; the loop stops only on a permitted
            // track, a reply without trackId, or an exception.
            do {
                String trackId = null;
                JSONObject metadata = caller.getJSONObject(nextUrl);
                if (metadata != null) {
                    trackId = metadata.optString("trackId", null);
                    if (trackId != null) {
                        if (permitAny || ((metadata.getInt("rightFlags") & rightsInt) != 0)) {
                            result = new RhapsodyTrack(metadata, station);
                        } else {
                            result = INVALID_RIGHTS_RESULT;
                        }
                    }
                }
                if (trackId == null) break;
            } while (result == INVALID_RIGHTS_RESULT);
        } catch (RhapsodyCaller.RhapsodyException e) {
            String message = e.getMessage();
            if (message.equals(INVALID_SESSION_ERROR)) {
                result = INVALID_SESSION_RESULT;
            } else if (message.equals(SECURITY_FAILURE_ERROR)) {
                result = SECURITY_FAILURE_RESULT;
            }
        } catch (Exception e) { }
        return result;
    }

    /**
     * Trades an auth token for logon and password and stores them through user.update, returning
     * its result. A missing reply or missing fields yield the server data error string; a
     * RhapsodyException yields its localized message, or its raw message when that is null.
     */
    public String updateUser(String authToken) {
        String result;
        String url = urlMgr.buildGetLogonFromTokenUrl(authToken);
        try {
            JSONObject data = caller.getJSONObject(url);
            if (data != null) {
                try {
                    String userId = data.getString("logon");
                    String passwd = data.getString("password");
                    result = user.update(userId, passwd, true, null);
                } catch (Exception e) {
                    result = context.getString(R.string.server_data_error);
                    log.error(getClass(), "updateUser: " + data + ":");
                    log.error(getClass(), e);
                }
            } else {
                result = context.getString(R.string.server_data_error);
            }
        } catch (RhapsodyCaller.RhapsodyException e) {
            result = e.localizedMessage;
            if (result == null) result = e.message;
        }
        return result;
    }

    /**
     * Accepts account JSON the caller already has, or fetches it when passed null. A reply counts
     * as valid only if it has accountType; then the cobrand id, the user and the playback format
     * are updated, and null means success.
     */
    public String getAccountProperties(JSONObject data) {
        String result;
        try {
            if (data == null) {
                String url = urlMgr.buildGetAccountPropertiesUrl();
                data = caller.getJSONObject(url);
            }
            if (data != null) {
                try {
                    String accountType = data.optString("accountType", null);
                    if (accountType != null) {
                        urlMgr.setCobrandId(data.optString("cobrand", null));
                        // Must come before setPlaybackFormat, which reads user.isSubscriber() from
                        // the state set here.
                        user.initUser(data);
                        setPlaybackFormat();
                        result = null;
                    } else {
                        result = context.getString(R.string.server_data_error);
                    }
                } catch (Exception e) {
                    result = context.getString(R.string.server_data_error);
                }
            } else {
                result = context.getString(R.string.server_data_error);
            }
        } catch (RhapsodyCaller.RhapsodyException e) {
            result = e.localizedMessage;
            if (result == null) result = e.message;
        }
        return result;
    }

    /**
     * The subscriber list needs both a subscribing user and the "hqStream" preference, which
     * defaults to false; either one missing selects the 64 kbps-only list.
     */
    public void setPlaybackFormat() {
        if (!user.isSubscriber() || !AndroidUtil.getBooleanPref(null, "hqStream", false)) {
            desiredFormats = desiredFormatsNonSubscriber;
        } else {
            desiredFormats = desiredFormatsSubscriber;
        }
    }

    /**
     * Creates an account and stores the credentials through user.update on success. Server errors
     * named in the messages table become their localized text; all others become the generic
     * server data error.
     */
    public String createAccount(String userId, String password, boolean optIn, RhapsodyUrlManager.CustomerPath path) {
        String result;
        String url = urlMgr.buildCreateMemberAccountUrl(userId, password, optIn, path);
        try {
            JSONObject data = caller.getJSONObject(url);
            if (data != null) {
                try {
                    result = user.update(userId, password, true, data);
                } catch (Exception e) {
                    result = context.getString(R.string.server_data_error);
                }
            } else {
                result = context.getString(R.string.server_data_error);
            }
        } catch (RhapsodyCaller.RhapsodyException e) {
            Integer messageId = messages.get(e.getMessage());
            result = context.getString((messageId != null) ? messageId : R.string.server_data_error);
        }
        return result;
    }

    /**
     * Asks the server for a new playback session and stores its "value" both here and in urlMgr,
     * returning null on success. On failure it returns an error string: a mapped message for known
     * server errors, otherwise the exception's localized or raw message.
     */
    private String startPlaybackSession() {
        String result = null;
        String url = urlMgr.buildNewSessionUrl();
        try {
            JSONObject data = caller.getJSONObject(url);
            if (data != null) {
                try {
                    String id = data.optString("value", null);
                    if (id != null) {
                        session = id;
                        urlMgr.setSessionId(id);
                    } else {
                        result = context.getString(R.string.server_data_error);
                    }
                } catch (Exception e) {
                    result = context.getString(R.string.server_data_error);
                }
            } else {
                result = context.getString(R.string.server_data_error);
            }
        } catch (RhapsodyCaller.RhapsodyException e) {
            Integer messageId = messages.get(e.getMessage());
            if (messageId != null) {
                result = context.getString(messageId);
            } else {
                result = e.localizedMessage;
                if (result == null) result = e.message;
            }
        }
        return result;
    }

    /**
     * Lazy start: if startPlaybackSession fails, session stays null, so the next call tries again.
     */
    private void getSession() {
        if (session == null) {
            startPlaybackSession();
        }
    }

    /**
     * The next getPlayableTrack then requests a fresh session; urlMgr keeps the old id until that
     * happens.
     */
    public void resetSession() {
        session = null;
    }

    public String getSearchUrl(RhapsodyUrlManager.FastFindType type, String key, 
                               int start, int count) {
        return urlMgr.buildFastFindUrl(type, key, start, count);
    }

    /**
     * Builds station entries from a fast-find search for artists or songs; other types throw.
     * Because the catch is outside the loop, one entry missing a key drops the whole list and null
     * is returned, as it is on a failed request.
     */
    public List<Station> getStations(Server.PlaylistType type, String key, int maxResults) {
        if (type != Server.PlaylistType.ARTIST_STATION && type != Server.PlaylistType.SONG_STATION) {
            throw new RuntimeException("Invalid type");
        }

        List<Station> result = null;
        RhapsodyUrlManager.FastFindType fastType;
        String resultsKey, idKey, imageKey, descriptionKey;
        // Song stations take their image from the album and their description from the artist
        // name; artist stations use the artist id for both key and image.
        if (type == Server.PlaylistType.ARTIST_STATION) {
            fastType = RhapsodyUrlManager.FastFindType.Artists;
            resultsKey = "artists";
            idKey = "artistId";
            imageKey = "artistId";
            descriptionKey = null;
        } else {
            fastType = RhapsodyUrlManager.FastFindType.Tracks;
            resultsKey = "tracks";
            idKey = "trackId";
            imageKey = "albumId";
            descriptionKey = "displayArtistName";
        }
        String url = urlMgr.buildFastFindUrl(fastType, key, 0, maxResults);

        JSONObject data = null;
        try {
            data = caller.getJSONObject(url);
            if (data != null) {
                JSONArray array = data.getJSONArray(resultsKey);
                result = new ArrayList<Station>(array.length());
                for (int i = 0, size = array.length(); i < size; ++i) {
                    JSONObject station = (JSONObject) array.get(i);

                    String name = station.getString("name");
                    String stationKey = station.getString(idKey);
                    String imageId = station.getString(imageKey);
                    // Artist results have no description field, so an empty string is used.
                    String description = (descriptionKey == null)
                        ? "" : station.getString(descriptionKey);

                    // getId keeps only the digits after the first '.', so a key such as "x.42"
                    // gives station number 42.
                    result.add(new Station(type, getId(stationKey), stationKey, name, description, imageId));
                }
            }
        } catch (Exception e) {
            log.error(getClass(), "getStations: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    /**
     * Fills the artist's name and bio from the reply; either may be set to null when absent.
     * Returns true once any reply object arrives, and false on a null reply or an error.
     */
    public boolean getArtistInfo(Artist artist) {
        boolean result = false;
        String url = urlMgr.buildGetArtistUrl(artist.getArtistId());
        JSONObject data = null;
        try {
            data = caller.getJSONObject(url);
            if (data != null) {
                String name = data.optString("name", null);
                String bio = data.optString("bio", null);
                artist.setArtistName(name);
                artist.setBio(bio);
                result = true;
            }
        } catch (Exception e) {
            log.error(getClass(), "getArtists: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    /**
     * With a genre, topOnly picks the genre's top stations and otherwise its programmed stations;
     * without a genre, the overall top stations are fetched. start and end are passed through to
     * the URL. Returns null on failure.
     */
    public ArrayList<Station> getRadioStations(String genreId, boolean topOnly, int start, int end) {
        ArrayList<Station> result = null;
        String url;
        if (genreId != null) {
            if (topOnly) {
                url = urlMgr.buildGetTopRadioStationsForGenreUrl(genreId, start, end);
            } else {
                url = urlMgr.buildGetProgrammedStationsForGenreUrl(genreId, start, end);
            }
        } else {
            url = urlMgr.buildGetTopRadioStationsUrl(start, end);
        }
        JSONObject data = null;
        try {
            data = caller.getJSONObject(url);
            if (data != null) {
                JSONArray array = data.getJSONArray("stations");
                result = new ArrayList<Station>(array.length());
                for (int i = 0, size = array.length(); i < size; ++i) {
                    JSONObject station = (JSONObject) array.get(i);
                    result.add(new Station(station));
                }
            }
        } catch (Exception e) {
            log.error(getClass(), "getStations: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    public Genre getRootGenre() {
        return getGenre(ROOT_GENRE_ID);
    }

    /**
     * Returns null when the request fails or the Genre constructor throws.
     */
    public Genre getGenre(String id) {
        Genre result = null;
        String url = urlMgr.buildGetGenreUrl(id);
        JSONObject data = null;
        try {
            data = caller.getJSONObject(url);
            if (data != null) {
                result = new Genre(data);
            }
        } catch (Exception e) {
            log.error(getClass(), "getGenre: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    /**
     * First checks the cached id with a server request; if that fails, it scans every library
     * playlist for the first one whose name equals the favorites display name and caches its id.
     * Returns null when none matches, which makes addTrackToFavorites create the playlist.
     */
    public Playlist getFavoritesPlaylist(FavoritesList favorites) {
        Playlist result = null;
        String playlistId = favorites.playlistId;
        if (playlistId != null) {
            result = checkFavoritesPlaylist(favorites, playlistId);
        }
        if (result == null) {
            String url = urlMgr.buildGetAllPlaylistsInLibraryUrl();
            JSONObject data = null;
            try {
                data = caller.getJSONObject(url);
                if (data != null) {
                    JSONArray dataArray = data.optJSONArray("playlists");
                    if (dataArray != null) {
                        String targetPlaylistName = favorites.name;
                        for (int i = 0, size = dataArray.length(); i < size; ++i) {
                            JSONObject listData = (JSONObject) dataArray.get(i);
                            String playlistName = listData.getString("name");
                            if (playlistName.equals(targetPlaylistName)) {
                                playlistId = listData.getString("playlistId");
                                result = new Playlist(playlistId, playlistName);
                                favorites.playlistId = playlistId;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(getClass(), "getFavoritesPlaylist: " + data + ":");
                log.error(getClass(), e);
            }
        }
        return result;
    }

    /**
     * Keeps the cached id only if the playlist fetched under it still has the expected name; a
     * failed fetch returns null but leaves the cache untouched, and the caller then falls back to
     * the name search.
     */
    private Playlist checkFavoritesPlaylist(FavoritesList favorites, String favoritesPlaylistId) {
        Playlist result = getPlaylist(favoritesPlaylistId);
        if (result != null) {
            if (!result.getName().equals(favorites.name)) {
                favorites.playlistId = null;
                result = null;
            }
        }
        return result;
    }

    /**
     * Accepts a reply only when its playlistId equals the requested id exactly, case-sensitively,
     * and it has a name.
     */
    private Playlist getPlaylist(String playlistId) {
        Playlist result = null;
        String url = urlMgr.buildGetPlaylistUrl(playlistId);
        JSONObject data = null;
        try {
            data = caller.getJSONObject(url);
            if (data != null) {
                String id = data.optString("playlistId", null);

                if (id != null && id.equals(playlistId)) {
                    String name = data.optString("name", null);
                    if (name != null) {
                        result = new Playlist(id, name);
                    }
                }
            }
        } catch (Exception e) {
            log.error(getClass(), "getPlaylist: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    /**
     * Adds the track to the favorites playlist, or, when none exists, creates one named after the
     * favorites list containing just this track. Creation counts as success only if the reply's
     * "ids" array has a non-null first entry; the new id is not cached, so the next lookup finds
     * it by name.
     */
    public boolean addTrackToFavorites(String trackId, FavoritesList favorites) {
        boolean result = false;
        Playlist playlist = getFavoritesPlaylist(favorites);
        JSONObject data = null;
        try {
            if (playlist != null) {
                String url = urlMgr.buildAddTrackToMemberPlaylistUrl(playlist.getId(), trackId);
                data = caller.getJSONObject(url);
                result = (data != null);
            } else {
                String url = urlMgr.buildCreateMemberPlaylistFromTracksUrl(favorites.name, trackId);
                data = caller.getJSONObject(url);
                if (data != null) {
                    JSONArray dataArray = data.optJSONArray("ids");
                    if (dataArray != null && dataArray.length() != 0) {
                        String id = dataArray.optString(0, null);
                        result = (id != null);
                    }
                }
            }
        } catch (Exception e) {
            log.error(getClass(), "addTrackToFavorites: " + data + ":");
            log.error(getClass(), e);
        }
        return result;
    }

    /**
     * Removes a track by rewriting the whole playlist: it fetches all tracks, rebuilds the id
     * array without matching ids, and sends it as an update. Every occurrence is dropped. Returns
     * false when the playlist is missing or empty or a request fails.
     */
    public boolean removeTrackFromFavorites(String trackId, FavoritesList favorites) {
        boolean result = false;
        Playlist playlist = getFavoritesPlaylist(favorites);
        if (playlist != null) {
            String url = urlMgr.buildGetAllTracksForPlaylistUrl(playlist.getId());
            JSONObject data = null;
            try {
                data = caller.getJSONObject(url);
                if (data != null) {
                    JSONArray listData = data.optJSONArray("tracks");
                    if (listData != null) {
                        int size = listData.length();
                        if (size != 0) {
                            // Both sides are lowercased with Locale.US so the comparison is
                            // case-insensitive and does not depend on the device locale.
                            trackId = trackId.toLowerCase(Locale.US);
                            // the removed track leaves a null at its position
                            String[] newList = new String[size];
                            for (int i = 0; i < size; ++i) {
                                JSONObject trackData = (JSONObject) listData.get(i);
                                String trackDataId = trackData.getString("trackId");
                                if (!trackDataId.toLowerCase(Locale.US).equals(trackId)) {
                                    newList[i] = trackDataId;
                                }
                            }

                            url = urlMgr.buildUpdateMemberPlaylistUrl(playlist.getId(), newList);
                            data = caller.getJSONObject(url);
                            result = (data != null);
                        }
                    }
                }
            } catch (Exception e) {
                log.error(getClass(), "removeTrackFromFavorites: " + data + ":");
                log.error(getClass(), e);
            }
        }
        return result;
    }

    /**
     * Pairs the artist-list image as the small one with the artist-bio image as the large one.
     */
    public static Images getArtistImages(String artistId) {
        Image small = ImageTypeSize.ArtistList.getImage(artistId);
        Image large = ImageTypeSize.ArtistBio.getImage(artistId);
        return new Images(small, large);
    }

    /**
     * Pairs the small album image with the extra-large one.
     */
    public static Images getAlbumImages(String albumId) {
        Image small = ImageTypeSize.AlbumSmall.getImage(albumId);
        Image large = ImageTypeSize.AlbumExtraLarge.getImage(albumId);
        return new Images(small, large);
    }

    /**
     * Pairs the small and large station-list images for a vendor station id.
     */
    public static Images getStationImages(String stationId) {
        Image small = ImageTypeSize.StationListSmall.getImage(stationId);
        Image large = ImageTypeSize.StationListLarge.getImage(stationId);
        return new Images(small, large);

    }

    /**
     * Vendor stations use their own images; other ids keep only the part before the first comma,
     * so "123,456" becomes "123". Artist stations then get artist images and every other type gets
     * album images.
     */
    public static Images getStationImages(Server.PlaylistType type, String id) {
        Images result;
        
        if (type == Server.PlaylistType.VENDOR_STATION) {
            result = getStationImages(id);
        } else {
            int index = id.indexOf(',');
            if (index >= 0) {
                id = id.substring(0, index);
            }
            result = (type == Server.PlaylistType.ARTIST_STATION) ? getArtistImages(id) : getAlbumImages(id);
        }
        return result;
    }

    /**
     * Returns images of a representative station for the genre. On a cache miss it fetches the
     * genre's single top station (start 0, end 1), caches its id and uses it; it returns null if
     * none is found.
     */
    public static Images getGenreImages(String genreId) {
        long id = getId(genreId);
        String stationId = genreStations.get(id);
        if (stationId == null) {
	    // Checked before the network request, because a cache miss blocks on the server.
	    AndroidUtil.assertOffMainThread();
            List<Station> stations = instance.getRadioStations(genreId, true, 0, 1);
            if (stations != null && stations.size() != 0) {
                stationId = stations.get(0).getStationId();
                genreStations.put(id, stationId);
            }
        }
        return (stationId != null) ? getStationImages(stationId) : null;
    }

    /**
     * Parses the text after the first '.', or the whole text if there is none; "g.2200" gives
     * 2200. Unparseable text is logged and yields 0, so all such ids share the key 0 in
     * genreStations.
     */
    public static long getId(String textId) {
        int index = textId.indexOf('.');
        if (index >= 0) {
            textId = textId.substring(index + 1);
        }
        long result;
        try {
            result = Long.parseLong(textId);
        } catch (Exception e) {
            log.error("RhapsodyServer.getId: bad id " + textId + ":", e);
            result = 0;
        }
        return result;
    }

    public static boolean isRootGenre(String genreId) {
        return ROOT_GENRE_ID.equals(genreId);
    }

    /**
     * Server exception names that arrive as RhapsodyException messages; the two track methods map
     * them to the matching sentinel tracks.
     */
    private final static String INVALID_SESSION_ERROR =
        "com.real.common.kani.exception.InvalidPlaybackSessionException";
    private final static String SECURITY_FAILURE_ERROR =
        "com.real.common.kani.exception.SecurityFailureException";

    /**
     * Maps server exception names to string resource ids; used by createAccount and
     * startPlaybackSession to turn known errors into user-facing messages.
     */
    private final static HashMap<String,Integer> messages = new HashMap<String,Integer>();
    static {
        messages.put("com.real.common.kani.exception.UserNameAlreadyTakenException",
                     R.string.radio_existing_account);
        messages.put(SECURITY_FAILURE_ERROR,
                     R.string.radio_security_msg);
    }

    static {
        // Seeds the cache so getGenreImages needs no request for these genres; keys are numeric
        // genre ids as getId produces them.
        genreStations.put(5L, "ps.24012468");
        genreStations.put(33L, "ps.41768859");
        genreStations.put(146L, "ps.22721683");
        genreStations.put(194L, "ps.8647809");
        genreStations.put(407L, "ps.8647769");
        genreStations.put(120L, "ps.8648163");
        genreStations.put(299L, "ps.8647874");
        genreStations.put(71L, "ps.51341741");
        genreStations.put(510L, "ps.8647935");
        genreStations.put(488L, "ps.8647931");
        genreStations.put(21L, "ps.8647993");
        genreStations.put(4L, "ps.8647833");
        genreStations.put(453L, "ps.8647894");
        genreStations.put(75L, "ps.8647854");
        genreStations.put(438L, "ps.8647805");
        genreStations.put(446L, "ps.13332763");
        genreStations.put(69L, "ps.12018583");
        genreStations.put(246L, "ps.8648214");
        genreStations.put(470L, "ps.8648007");
        genreStations.put(156L, "ps.8647976");
    }
}
