package com.rendador.message.messages.impl;

import com.rendador.message.messageobject.impl.MPXTags;

import java.util.List;

/**
 * One change reported to the app server. "kind" says which one, and only the fields that kind
 * uses are set:
 * <ul>
 * <li>NEW_LIBRARY: asks for a new library id (the reply carries lib_id).</li>
 * <li>PING: nothing; lets the server answer with recommendations, parameters and ping delay.</li>
 * <li>PLAYLIST_ADDED / PLAYLIST_DELETED: plid, name, playlist_type.</li>
 * <li>TRACK_ADDED: lsid, gsid (negative until mapped), location, mpx_info. The reply maps lsid to a
 * server gsid. Tag edits are sent the same way. TRACK_DELETED: lsid, gsid.</li>
 * <li>RATING_ADDED / RATING_DELETED: plid, gsid, rating, rating_source, time.</li>
 * <li>REQUEST_RECOMMENDATIONS: plids (-1 = all playlists, -2 = the library has no playlist
 * tracks).</li>
 * <li>REQUEST_FILE: name (a file on the web server).</li>
 * <li>PACKAGES / VIDEOS: items (installed package names / video descriptions).</li>
 * <li>LOCATION: latitude, longitude, time (sent with a ping at most every "locdel" ms).</li>
 * </ul>
 * Field names are the JSON keys.
 */
public class ClientEvent {
    public static final String NEW_LIBRARY = "NEW_LIBRARY";
    public static final String PING = "PING";
    public static final String PLAYLIST_ADDED = "PLAYLIST_ADDED";
    public static final String PLAYLIST_DELETED = "PLAYLIST_DELETED";
    public static final String TRACK_ADDED = "TRACK_ADDED";
    public static final String TRACK_DELETED = "TRACK_DELETED";
    public static final String RATING_ADDED = "RATING_ADDED";
    public static final String RATING_DELETED = "RATING_DELETED";
    public static final String REQUEST_RECOMMENDATIONS = "REQUEST_RECOMMENDATIONS";
    public static final String REQUEST_FILE = "REQUEST_FILE";
    public static final String PACKAGES = "PACKAGES";
    public static final String VIDEOS = "VIDEOS";
    public static final String LOCATION = "LOCATION";

    private String kind;
    private long plid;
    private long lsid;
    private long gsid;
    private String name;
    private String playlist_type;
    private String location;
    private MPXTags mpx_info;
    private String rating;
    private String rating_source;
    private long time;
    private List<Long> plids;
    private List<String> items;
    private double latitude;
    private double longitude;

    public ClientEvent() {
    }

    public ClientEvent(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public long getLsid() {
        return lsid;
    }

    public void setLsid(long lsid) {
        this.lsid = lsid;
    }

    public long getGsid() {
        return gsid;
    }

    public void setGsid(long gsid) {
        this.gsid = gsid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaylist_type() {
        return playlist_type;
    }

    public void setPlaylist_type(String playlist_type) {
        this.playlist_type = playlist_type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public MPXTags getMpx_info() {
        return mpx_info;
    }

    public void setMpx_info(MPXTags mpx_info) {
        this.mpx_info = mpx_info;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating_source() {
        return rating_source;
    }

    public void setRating_source(String rating_source) {
        this.rating_source = rating_source;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<Long> getPlids() {
        return plids;
    }

    public void setPlids(List<Long> plids) {
        this.plids = plids;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
