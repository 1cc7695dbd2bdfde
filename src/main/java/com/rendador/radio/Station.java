/*
 * Models an internet radio station that can be built from a RadioItem, a JSON object or a Parcel,
 * and that can be started playing. play runs getTracks on the shared thread pool; getTracks calls
 * fetchUrls, which downloads the tunein-station.pls playlist for the station id, parses the entry
 * count and each File/Title pair into UrlData, and stores the result in urls and dataValid. Back
 * on the UI thread, play opens the first URL as a remote track, starts the playback activity,
 * records the station in history, notifies the listener and logs an analytics event. writeToParcel
 * and the Parcel constructor must read and write the fields in the same order.
 */
package com.rendador.radio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.playable.PlayableType;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Favorites;
import com.rendador.ui.data.History;
import com.rendador.ui.data.RadioItem;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Web;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cmc.music.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an internet radio station.  The data model
 * is based on the data available from shoutcast.com.
 */
public class Station extends Source implements Parcelable {

    private final static Logger log = Logger.getRootLogger();
    private final static ExecutorService threadPool = RendaDorActivity.getThreadPool();
    private final static String SOURCE_TYPE = "RADIO_STATION";

    // We're using the "tunein-station.pls" API to fetch station URLs.
    private static final String STATION_URL = com.rendador.RendadorAppProperties.getProperties()
	.getProperty("ShoutcastUrl", "http://yp.shoutcast.com/") + "sbin/tunein-station.pls?id=";

    /**
     * Captures the count N from a playlist line "numberofentries=N".
     */
    private  static final String NUMPAT = "numberofentries=(\\d+)";
    private static final String DATAPAT =
	"^File\\d+=(.*)\\nTitle\\d+=.* - (\\d+)/(\\d+)\\) (.*)$";
    /**
     * Both patterns stay null until the first fetchUrls call, which compiles them together under
     * the class lock.
     */
    private static Pattern numPat;
    private static Pattern dataPat;

    /**
     * Called on the UI thread once play finishes; internetRadio is true only when the stream
     * opened, and dataValid reports the result of the fetch.
     */
    public static interface StationListener {
	public void onResult(boolean internetRadio, boolean dataValid);
    }

    /**
     * One playlist entry: the stream URL, the title text and the two connection counts parsed from
     * the Title line.
     */
    private static class UrlData implements Parcelable {

	private String url;
	private String title;
	private int conns;
	private int maxConns;

	private UrlData(String url, String title, int conns, int maxConns)
	{
	    this.url = url;
	    this.title = title;
	    this.conns = conns;
	    this.maxConns = maxConns;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public UrlData(Parcel parcel) {
	    url = parcel.readString();
	    title = parcel.readString();
	    conns = parcel.readInt();
	    maxConns = parcel.readInt();
	}

	public void writeToParcel(Parcel parcel, int flags) {
	    parcel.writeString(url);
	    parcel.writeString(title);
	    parcel.writeInt(conns);
	    parcel.writeInt(maxConns);
	}

	public int describeContents() {
	    return 0;
	}

	/**
	 * Used by readTypedList when the enclosing Station is unparceled.
	 */
	public static final Parcelable.Creator<UrlData> CREATOR
	= new Parcelable.Creator<UrlData>() {
	    public UrlData createFromParcel(Parcel in) { 
		return new UrlData(in); 
	    }

	    public UrlData[] newArray(int size)
	    {
		return new UrlData[size];
	    }
	};// End class Station.UrlData.CREATOR

	public String toString()
	{
	    StringBuilder b = new StringBuilder();
	    b.append(url).append(" (").append(conns).append("/");
	    b.append(maxConns).append(")");
	    return b.toString();
	}

    }// End class Station.UrlData


    /********************************************************************/


    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_BITRATE = "bitrate";
    private static final String JSON_GENRE = "genre";
    private static final String JSON_POPULARITY = "popularity";
    private static final String JSON_FORMAT = "format";
    private static final String JSON_ARTISTS = "artists";
    private static final String JSON_IMAGES = "images";
    private static final String JSON_LOGO = "logo";

    /**
     * Fetched when the station is constructed and reused by every history call.
     */
    private final History history = History.getInstance();

    private long id;
    private String name;
    private int bitRate;
    private String genre;
    private int popularity;
    private String format;
    private String artists;
    private String[] images;
    private String logo;
    /**
     * Only fetchUrls sets this to true, or the Parcel constructor copies it; the RadioItem and
     * JSON constructors leave it false.
     */
    private boolean dataValid;

    /**
     * Null until a fetch produces at least one entry; fetchUrls resets it to null at the start.
     */
    private ArrayList<UrlData> urls;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
	super.writeToParcel(parcel, flags);
	parcel.writeLong(id);
	parcel.writeString(name);
	parcel.writeInt(bitRate);
	parcel.writeString(genre);
	parcel.writeInt(popularity);
	parcel.writeString(format);
	parcel.writeString(artists);
	parcel.writeStringArray(images);
	parcel.writeString(logo);
	parcel.writeInt(dataValid?1:0);
	// The extra int marks whether the list exists, -1 meaning null, so the reader can rebuild null
	// and empty lists separately.
	if (urls != null)
	{
	    parcel.writeInt(urls.size());
	    parcel.writeTypedList(urls);
	}
	else
	    parcel.writeInt(-1);
    }

    /**
     * The superclass consumes its own fields first, then this reads the fields in exactly the
     * order writeToParcel wrote them.
     */
    public Station(Parcel parcel) {
	super(parcel);
	id = parcel.readLong();
	name = parcel.readString();
	bitRate = parcel.readInt();
	genre = parcel.readString();
	popularity = parcel.readInt();
	format = parcel.readString();
	artists = parcel.readString();
	images = parcel.createStringArray();
	logo = parcel.readString();
	dataValid = (parcel.readInt() != 0);
	// Only the sign matters: readTypedList reads its own element count, so this value serves just
	// as the null marker.
	int size = parcel.readInt();
	if (size >= 0)
	{
	    urls = new ArrayList<UrlData>();
	    parcel.readTypedList(urls, UrlData.CREATOR);
	}
    }

    public int describeContents() {
	return 0;
    }


    public static final Parcelable.Creator<Station> CREATOR
    = new Parcelable.Creator<Station>() {
	public Station createFromParcel(Parcel in) { 
	    return new Station(in); 
	}

	public Station[] newArray(int size)
	{
	    return new Station[size];
	}
    };// End class Station.CREATOR

    /**
     * Sets only id and name, so bitrate and popularity stay 0 and the other strings stay null
     * until data is fetched or assigned.
     */
    public Station(RadioItem item)
    {
	super(SOURCE_TYPE, Long.toString(item.getId()));
	this.id = item.getId();
	this.name = item.getName();
    }

    /**
     * Every key except logo is read with a get method, which throws JSONException when the key is
     * missing; optString returns an empty string for a missing logo.
     */
    public Station(JSONObject json) throws JSONException
    {
	super(SOURCE_TYPE, Long.toString(json.getLong(JSON_ID)));
	this.id = json.getLong(JSON_ID);
	this.name = json.getString(JSON_NAME);
	this.bitRate = json.getInt(JSON_BITRATE);
	this.genre = json.getString(JSON_GENRE);
	this.popularity = json.getInt(JSON_POPULARITY);
	this.format = json.getString(JSON_FORMAT);
	this.artists = json.getString(JSON_ARTISTS);
	this.images = json.getString(JSON_IMAGES).split(" ");
	this.logo = json.optString(JSON_LOGO);
    }

    public JSONObject toJSON() throws JSONException
    {
	JSONObject json =  new JSONObject();
	json.put(JSON_ID, id);
	json.put(JSON_NAME, name);
	json.put(JSON_BITRATE, bitRate);
	json.put(JSON_GENRE, genre);
	json.put(JSON_POPULARITY, popularity);
	json.put(JSON_FORMAT, format);
	json.put(JSON_ARTISTS, artists);
	// Images are joined with single spaces, matching the split in the JSON constructor.
	json.put(JSON_IMAGES, images == null?"":TextUtils.join(images, " "));
	json.put(JSON_LOGO, logo);
	return json;
    }


    /**
     * Add this station to the favorites list.
     */
    public void addToFavorites()
    {
	Favorites.getInstance().addItem(new RadioItem(this));
    }


    /**
     * Add this station to the history list.
     */
    public void addToHistory()
    {
	history.addItem(new RadioItem(this));
    }

    /**
     * Remove this station from the favorites list.
     */
    public void removeFromFavorites()
    {
	Favorites.getInstance().removeItem(new RadioItem(this));
    }


    /**
     * Remove this station from the history list.
     */
    public void removeFromHistory()
    {
	history.removeItem(new RadioItem(this));
    }

    /**
     * Test if this station in the favorites list.
     */
    public boolean isInFavorites()
    {
	return Favorites.getInstance().isInList(new RadioItem(this));
    }


    /**
     * Test if this station in the history list.
     */
    public boolean isInHistory()
    {
	return history.isInList(new RadioItem(this));
    }


    public String getName() {
	return name;
    }

    public long getId() {
	return id;
    }

    public int getBitRate() {
	return bitRate;
    }

    public String getGenre() {
	return genre;
    }

    public int getPopularity() {
	return popularity;
    }

    public String getFormat() {
	return format;
    }

    public String getLogo() {
	// Prefers a non-empty logo, falls back to the first image, and returns null when neither
	// exists.
	return (logo == null || logo.length() == 0)
	? (images == null || images.length == 0 ? null : images[0])
		: logo;
    }

    public boolean isDataValid() {
	return dataValid;
    }

    public String getDescription()
    {
	// Falls back to the genre when no artists are known.
	return (artists == null || artists.length() == 0)?genre:artists;
    }

    public String getArtists() {
	return artists;
    }

    public String[] getImages() {
	return images;
    }

    public void bindLineItem(ImageListCursorAdapter.ImageLineItem item)
    {
	item.setPrimary(name);
	item.setAux1(genre);
	item.setAux2(bitRate + " kbps");
	item.setAux3(artists);
    }

    /**
     * Start streaming this station.
     */
    public void play(final Activity activity, final StationListener listener)
    {
	// The fetch does network I/O, so it runs on the pool, and the result is handed back with
	// runOnUiThread because the activity start and UI work must happen on the main thread.
	threadPool.execute(new Runnable() {

	    public void run() {
		final TrackList tracks = getTracks();
		activity.runOnUiThread(new Runnable() {

		    public void run() {
			String flurryResult = "Failure";
			boolean internetRadio = false;
			if (tracks != null)
			{
			    // Opens the one-track list starting at index 0 as a SHOUTCAST stream; a return
			    // value of 0 counts as success.
			    int err = MusicUtils.openRemoteTracks(tracks, 0, 
				    PlayableType.SHOUTCAST, 
				    11,
				    name, true /* setMetadata */, null);
			    internetRadio = (err == 0);
			    if (internetRadio)
			    {
				flurryResult = "Success";
				Intent intent = new Intent(activity, MediaPlaybackActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				// The station is added to history only after playback has opened.
				addToHistory();
			    }
			    else if (AndroidUtil.hasNetwork())
				flurryResult = "Failure";
			    else
				flurryResult = "NoNetwork";
			}
			else if (AndroidUtil.hasNetwork())
			    flurryResult = "NoData";
			else
			    flurryResult = "NoNetwork";
			// The listener is optional; it gets the dataValid flag left by this run's fetch.
			if (listener != null)
			    listener.onResult(internetRadio, isDataValid());
			// Analytic.
			Analytics.event("RadioPlay", "ItemId", Long.toString(id), "Result", flurryResult);
		    }

		});
	    }
	});
    }

    /**
     * Get the list of track urls from the source.
     * This has to be called in a thread.
     */
    public TrackList getTracks()
    {
	TrackList trackList = null;
	ArrayList<UrlData> urlList = fetchUrls();
	if (urlList != null && urlList.size() > 0)
	{
	    // Only the first url is used.
	    String url = urlList.get(0).url;
	    Track track = new Track();
	    track.setLocation(url);
	    track.setSource(this);
	    trackList = new TrackList(1);
	    trackList.add(track);
	}
	return trackList;
    }


    /**
     * Fetches the URLs for the shoutcast station from the API.
     * This has to be called in a thread.
     * @return arraylist<UrlDats>object on success, null otherwise.
     */
    private ArrayList<UrlData> fetchUrls()
    {
	// Clearing these first means a failed or empty fetch cannot leave URLs from an earlier call
	// behind.
	urls = null; // explicitly set this to null first.
	dataValid = false;
	String url = STATION_URL + id;
	Web.Response resp = Web.getWebContent(Uri.parse(url));
	String data = null;
	// Only a 200 response with a non-empty body is parsed.
	if (resp.status == 200 && resp.content.length > 0)
	{
	    dataValid = true;
	    try {
		data = new String(resp.content, "UTF-8");
		// Several pool threads may fetch at once, so the lazy compile is done under the class
		// lock.
		synchronized (Station.class)
		{
		    if (numPat == null)
		    {
			numPat = Pattern.compile(NUMPAT);
			dataPat = Pattern.compile(DATAPAT, Pattern.MULTILINE);
		    }
		}
		Matcher matcher = numPat.matcher(data);
		if (matcher.find())
		{
		    int numUrls = Integer.parseInt(matcher.group(1));
		    // The count acts only as a gate: a count of 0 leaves urls null, and the loop keeps
		    // every matching pair whatever the count says.
		    if (numUrls > 0)
		    {
			ArrayList<UrlData> urlList = new ArrayList<UrlData>();
			matcher = dataPat.matcher(data);
			while (matcher.find())
			{
			    String purl = matcher.group(1);
			    int pconns = Integer.parseInt(matcher.group(2));
			    int pmaxConns = Integer.parseInt(matcher.group(3));
			    String ptitle = matcher.group(4);
			    urlList.add(new UrlData(purl, ptitle, pconns, pmaxConns));
			}
			// Assigned only after the loop, so an exception part way through leaves urls null.
			urls = urlList;
		    }
		}
	    } catch (Exception e) {
		// Any parse failure, such as a number too large for an int, clears the flag that was set
		// before parsing.
		dataValid = false;
		if (Logger.shouldSelectivelyLog())
		    log.error("Station.fetchUrls: data = " + data, e);
	    }
	}
	else if (resp.status == 2000)
	{
	    // Status 2000 still counts as valid data, even though no urls were read.
	    dataValid = true;
	}
	return urls;
    }

    @Override
    public String toString() {
	// Pipe-separated id, name, format and bitrate, such as "42|Name|fmt|128".
	return id + "|" + name + "|" + format + "|" + bitRate;
    }

}// End class Station
