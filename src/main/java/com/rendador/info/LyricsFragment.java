/*
 * Finds and shows lyrics for the current track in a web view, reading an unsynchronized-lyrics
 * ID3v2 frame from a local file first and otherwise querying a remote lyrics search API. update
 * compares the artist and title with the last request; getLyrics resets the per-track state and
 * runs the lookup on a background pool. Remote requests go through Web2 with this fragment as
 * handler: parseJson turns the JSON into either a list of LyricTrack matches or a finished HTML
 * page, and onCompletion decides what to show. The fields remoteLyrics, localLyrics, haveLyrics,
 * fetching, adapter, code and pendingUrl carry state between these steps, and pendingUrl lets
 * onCompletion ignore every response except the latest. With several matches a list is shown whose
 * items trigger a second lookup by track id, and a menu item returns to that list.
 */
package com.rendador.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.licensing.ApiKeyObfuscator;
import com.rendador.android.Analytics;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.playable.TrackType;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.util.Web2;
import com.rendador.widget.RendaDorListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cmc.music.common.ID3FrameType;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.myid3.UnicodeMetrics;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.cmc.music.myid3.id3v2.MyID3v2Read;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCompletion treats its json argument as what parseJson returned: a StringBuilder page for code
 * 101 and an ArrayList of LyricTrack for code 100.
 */
public class LyricsFragment extends WebFragment implements Web2.JsonResponseHandler {
	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * One query/search key pair serves the ad-supported mode and the other serves the upgraded
	 * mode; the constructor picks the pair.
	 */
	private static String freeLyricsQueryApiKey;
	private static String freeLyricsSearchApiKey;
	private static String upgradeLyricsQueryApiKey;
	private static String upgradeLyricsSearchApiKey;
    
	static {
    	// The four keys are decoded once, when the class loads, each under its own label.
    	ApiKeyObfuscator obfuscator = new ApiKeyObfuscator();
    	freeLyricsQueryApiKey = obfuscator.decodeKey("FreeLyricsQueryApiKey", "XsUTZAhSTxYe7orgYS4mYObifxNMuI8y1XlP/yjhajFcZyqy7Aekh+ImMoSVLSVsxghrcNqs+5BhVpqZFBAlvgPwOAjrNYpAgGYrxs421uE=");
    	freeLyricsSearchApiKey = obfuscator.decodeKey("FreeLyricsSearchApiKey", "XsUTZNhNDuPs8vztHZ8tPIjqyqVPvH2a8ChG/nuwtjQAFKElC6pR9/Bnrs8D0sbSuiPc6MAjxviuB+/v8ACSG2mJE5wQTSri1yPSU4H4fSt=");
        upgradeLyricsQueryApiKey = obfuscator.decodeKey("UpgradeLyricsQueryApiKey", "XsUTZHcNUkIr9pdhMP9yGFKRD2brwGvFJxTi2hUr6qEepj8bv0mezgVWF/fNyfjjJ+7WXm0IByNUvhZ2YXeGrZrbfgjJAhwA+PeUPnLxArQ=");
    	upgradeLyricsSearchApiKey = obfuscator.decodeKey("UpgradeLyricsSearchApiKey", "XsUTZTvBZkPe1adkXZ2aITWBQ9gxzUzZHnLc7tKh1rHbK8LbQBjtpgKSP8+F56fzvh7jbpKeAgM1vLKXX9JCy/bPfMlakHRb5WuJqjCLJvRpFtH0MgDpQBrYYnt7WXby");
	}

	private RendaDorListView listView;
	/**
	 * Milliseconds, passed to every Web2 request.
	 */
	private static final int WEB_TIMEOUT = 90000;	// 1 1/2 minutes

	/**
	 * Built by the constructor with the key filled in; the trailing "amg:" means a track's amg
	 * number is appended to it.
	 */
	private String lyricsAmgUrl;
	private String lyricsSearchUrl;

	/**
	 * Starts at 1 and is set to 4 once a result is picked; it only selects the analytics label,
	 * "SearchTags" at 1 and "SearchInfo" otherwise, and it is never set back to 1.
	 */
	private int phase = 1;

	/**
	 * Set by loadLyrics to whether a page was loaded; update uses it to decide between reloading
	 * the page and showing the list.
	 */
	private boolean haveLyrics;
	/**
	 * True from the start of a lookup until the UI thread gets its result, so update does not show
	 * "no lyrics" while a request is pending.
	 */
	private boolean fetching;
	private boolean showAds;
	private boolean showListMenu;
	/**
	 * Response code written by parseJson and read by onCompletion for the same request.
	 */
	private long code;
	private LyricsListAdapter adapter;
    private View listArea;
	private LyricTrack selectedTrack;
	/**
	 * URL of the latest request; onCompletion drops any response whose URI differs, and null drops
	 * them all.
	 */
	private String pendingUrl;
    /**
     * Kept from onCreateOptionsMenu so showListMenu can check whether the list item is present.
     */
    private Menu menu;
    
	/**
	 * Document head and styles; every page appends LYRICS_HTML_2, the heading text, then
	 * LYRICS_HTML_3, which opens the lyrics paragraph.
	 */
	private static final String LYRICS_HTML_1 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title>Lyrics</title><style> body { font-size: 11pt; font-family: Arial, Helvetica, Sans-Serif; background-color: black; color: white; margin: 4px; } img.artistImage { float: right; margin: 0 0 8px 4px; } p.sourceLink { margin: 10px 0 0 0; } p.heading { margin: 10px 0 10px 0; font-size: 11pt; font-weight: bold; } p.copyright { margin: 6px 0 6px 0; font-size: 8pt; } p.credit { margin: 6px 0 18px 0; font-size: 9pt; } #lyricsAdTop { } #lyricsAdBottom { } a:link, a:visited, a:hover, a:active { color: #ddf; font-weight: bold; } a:link, a:visited, a:active { text-decoration: none; } a:hover { text-decoration: underline; } </style></head><body id=\"lyrics\">";
	private static final String LYRICS_HTML_2 = "<p class=\"heading\">";
	private static final String LYRICS_HTML_3 = "</p><p class=\"lyrics\">";

	private static final String LYRIC_FIND_BASE = com.rendador.RendadorAppProperties.getProperties()
			.getProperty("LyricFindUrl", "http://api.lyricfind.com/");
	/**
	 * "<api key>" is replaced in the constructor; getRemoteLyrics appends the artist and track
	 * parameters.
	 */
	private static final String LYRIC_FIND_SEARCH_BASE_URL = LYRIC_FIND_BASE + "search.do?apikey=<api key>&reqtype=default&searchtype=track&output=json";
	private static final String LYRIC_FIND_AMG_URL = LYRIC_FIND_BASE + "lyric.do?apikey=<api key>&reqtype=default&output=json&trackid=amg:";

	/**
	 * {artist} and {title} are filled in by addKeywords, and both ad blocks are added only when
	 * showAds is set.
	 */
	private static final String LYRIC_TOP_AD_HTML = "<div id=\"lyricsAdTop\"><script language=JavaScript type=\"text/javascript\" src=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/133755/0/vj?z=lyricfind&amp;dim=35518&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}\"></script><noscript><a href=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/133755/0/cc?z=lyricfind\"><img src=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/133755/0/vc?z=lyricfind&amp;dim=35518&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}&amp;abr=$imginiframe\" width=\"300\" height=\"50\" border=\"0\" alt=\"\"></a></noscript></div>";
	private static final String LYRIC_BOTTOM_AD_HTML = "<div id=\"lyricsAdBottom\"><iframe width=\"300\" height=\"50\" scrolling=No frameborder=0 marginheight=0 marginwidth=0 src=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/0/vh?z=lyricfind&amp;dim=131634&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}\"><script language=JavaScript type=\"text/javascript\" src=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/0/vj?z=lyricfind&amp;dim=131634&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}&amp;abr=$scriptiniframe\"></script><noscript><a href=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/0/cc?z=lyricfind\"><img src=\"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/0/vc?z=lyricfind&amp;dim=131634&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}&amp;abr=$imginiframe\" width=\"300\" height=\"50\" border=\"0\" alt=\"\"></a></noscript></iframe></div>";

	/**
	 * The key pair and showAds are fixed when the fragment is constructed, so a later change to
	 * adsEnabled needs a new fragment.
	 */
	public LyricsFragment() {
	    super();
	    
		if (RendaDorActivityHelper.adsEnabled()) {
	        lyricsAmgUrl = LYRIC_FIND_AMG_URL.replace("<api key>", freeLyricsQueryApiKey);
	        lyricsSearchUrl = LYRIC_FIND_SEARCH_BASE_URL.replace("<api key>", freeLyricsSearchApiKey);
	        showAds = true;
		}
		else {
            lyricsAmgUrl = LYRIC_FIND_AMG_URL.replace("<api key>", upgradeLyricsQueryApiKey);
            lyricsSearchUrl = LYRIC_FIND_SEARCH_BASE_URL.replace("<api key>", upgradeLyricsSearchApiKey);
            showAds = false;
		}
	}
	
	/**
	 * Compared with each ID3v2 frame's frameID in getLocalLyrics.
	 */
	private static final String UNSYNCHED_LYRICS_ID = ID3FrameType.UNSYNCEDLYRICS.longID;

    /**
     * listArea is the container that showList, showLyrics and showError make visible or hide.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        listView = (RendaDorListView) v.findViewById(R.id.list_view);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(clickListener);

        listArea = v.findViewById(R.id.content_area);

        return v;
    }
    
    /**
     * shutdownNow interrupts running lookups; nulling the pool makes background() create a fresh
     * one next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    /**
     * Row views are reused when convertView is passed in; each row shows the track's heading and
     * its snippet.
     */
    private class LyricsListAdapter extends ArrayAdapter<LyricTrack> {
	    private final int resource;
	    private final LayoutInflater inflater;

	    public LyricsListAdapter(Context context, int resource, List<LyricTrack> objects) {
	        super(context, resource, 0, objects);
	        this.resource = resource;
	        // Uses the fragment's activity field, so the adapter must be built while the fragment
	        // is attached.
	        inflater = activity.getLayoutInflater();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;

	        if (convertView == null) {
	            view = inflater.inflate(resource, parent, false);
	        } else {
	            view = convertView;
	        }

	        LyricTrack track = getItem(position);
	        TextView heading = (TextView) view.findViewById(R.id.lyric_list_item_heading);
	        heading.setText(track.getHeading());
	        TextView snippet = (TextView) view.findViewById(R.id.lyric_list_item_snippet);
	        snippet.setText(track.getSnippet());

	        return view;
	    }
	}
        
    /**
     * One search result; the getters throw JSONException on a missing key, which makes parseJson
     * give up on the whole response. fullLyrics caches the page fetched for this track so choosing
     * it again needs no request.
     */
    private class LyricTrack {
    	private final boolean instrumental;
    	private final boolean viewable;
    	private final String snippet;
    	private final String artist;
    	private final String title;
    	private final long amg;

    	private String fullLyrics;

    	private LyricTrack(JSONObject track) throws JSONException {
            instrumental = track.getBoolean("instrumental");
            viewable = track.getBoolean("viewable");
            snippet = track.getString("snippet");

            artist = track.getJSONObject("artist").getString("name");
            title = track.getString("title");
            amg = track.getLong("amg");
        }
    	
    	/**
    	 * Page for a result whose full text cannot be viewed: "artist - title", the snippet label,
    	 * the snippet and the credit line. The text is HTML-encoded before the line breaks are
    	 * swapped, so the inserted <br> tags stay markup; for example "a\r\nb" becomes "a<br>b".
    	 */
    	private String buildSnippetHtml() {
    		StringBuilder s = new StringBuilder(LYRICS_HTML_1);

            s.append(LYRICS_HTML_2);
            if (artist != null && artist.length() > 0) {
            	s.append(TextUtils.htmlEncode(artist));
            	s.append(" - ");
            }
            if (title != null && title.length() > 0) {
            	s.append(TextUtils.htmlEncode(title));
            }
            s.append("<br><br>");
            s.append(getString(R.string.info_snippet_title));
            s.append(LYRICS_HTML_3);
            s.append(TextUtils.htmlEncode(snippet).replace("\r", "").replace("\n", "<br>"));
            s.append("</p><p class=\"credit\">");
            s.append(getString(R.string.info_lyrics_credit));
    		s.append("</p>");
            s.append("</body></html>");

            return s.toString();
    	}

    	public String getHeading() {
        	StringBuilder s = new StringBuilder(artist);
        	s.append(" - ");
        	s.append(title);

    		return s.toString();
    	}

    	/**
    	 * A non-viewable track gets the snippet label on its own line above the snippet text.
    	 */
    	public String getSnippet() {
    		StringBuilder s = new StringBuilder();
    		if (!viewable) {
                s.append(getString(R.string.info_snippet_title));
                s.append('\n');
    		}
    		s.append(snippet);

    		return s.toString();
    	}
    }
        
	/**
	 * A viewable track is fetched in full by its amg id; any other track shows its snippet page at
	 * once, with no request.
	 */
	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<LyricTrack> adapter = (ArrayAdapter<LyricTrack>) parent.getAdapter();
			LyricTrack track = adapter.getItem(position);
			if (track != null) {
				if (track.viewable) {
					getLyricsFromSearchResult(track);
				}
				else {
					remoteLyrics = track.buildSnippetHtml();
					loadLyrics();
				}
			}
		}
	};

	/**
	 * Every link tapped in the page is handed to an ACTION_VIEW intent, and returning true keeps
	 * the web view from navigating; a failure to start the intent, such as no app to handle it, is
	 * ignored.
	 */
	@Override
	protected boolean overrideUrlLoading(WebView view, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
        catch (Exception e) {
            // Ignore
        }
        return true;
	}
	/**
	 * Once the page has rendered, progress, errors and the list are hidden.
	 */
	@Override
	protected void pageFinished(WebView view, String url) {
		super.pageFinished(view, url);
		showLyrics();
	}

	@Override
    protected int getLayout() { return RendaDorR.layout.info_lyric_view; }
    @Override
    protected String getUrl() {
        return null;
    }
    @Override
    protected String getContent() {
        return null;
    }
    
    private String remoteLyrics;
	private String localLyrics;
	/**
	 * Track of the last lookup; setting title to null makes the next update fetch again.
	 */
	private String title;
	private String artist;
    /**
     * Three cases: with both artist and title empty, progress is shown and nothing is fetched;
     * with a different track a new lookup starts; with the same track the previous result is
     * restored, as a page, the list or the "no lyrics" message.
     */
    @Override
    public void update() {
    	reloaded = false;
    	String artist = getArtist();
        String title = getTitle();

     	if (title.length() == 0 && artist.length() == 0) {
    		showProgress();
    	}
    	else if (!title.equals(this.title) || !artist.equals(this.artist)) {
            getLyrics(artist, title);
    	}
    	else {
    		// Puts the adapter back on the list view if the view no longer has it.
    		if (adapter != null && listView.getAdapter() != adapter) {
        		listView.setAdapter(adapter);
    		}
    		if (haveLyrics) {
    			loadLyrics();
    		}
    		else if (adapter != null) {
    			showList();    			
    		}
    		else if (!fetching) {
        		showError(R.string.info_no_lyrics);
    		}
    	}
    }

	/**
	 * Item id 8 is added only while showListMenu is set, and onOptionsItemSelected maps it to
	 * showList.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		if (showListMenu) {
			menu.add(Menu.NONE, 8, Menu.NONE, R.string.info_lyrics_list)
				.setIcon(RendaDorR.drawable.ic_action_list)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Stores the flag and rebuilds the menu only when the item's presence differs from the flag;
	 * before the menu exists, the flag alone takes effect at its first creation.
	 */
	private void showListMenu(boolean show) {
		showListMenu = show;

		if (menu == null) return;

		boolean shown = menu.findItem(8) != null;
		if (show != shown) {
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 8:
        	showList();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
	}

    private void showProgress() {
    	activity.setProgress(true);

    	showListMenu(false);
    }
   
    /**
     * showList and showLyrics call this with 0 before showing their own content; here it also
     * hides the list and its menu item.
     */
    @Override
    protected void showError(int msgId) {
    	super.showError(msgId);

    	if (listArea != null) {
			listArea.setVisibility(View.GONE);

        	showListMenu(false);
		}
	}

	private void showList() {
    	activity.setProgress(false);
    	showError(0);
		if (listArea != null) {
			listArea.setVisibility(View.VISIBLE);

	    	showListMenu(false);
		}
    }
    
    /**
     * The list item is offered only when a search produced a list (adapter is set), so the user
     * can go back to the other matches.
     */
    private void showLyrics() {
    	activity.setProgress(false);
    	showError(0);
        if (listArea != null) {
			listArea.setVisibility(View.GONE);

	    	showListMenu(adapter != null);
		}
    }
    /**
     * The call can come from callbacks that arrive after the user has left, so it returns early
     * once the fragment is detached or the activity is gone. Local lyrics win over remote ones.
     */
    private void loadLyrics() {
        Activity activity = getActivity();
        if (isDetached() || activity == null || activity.isFinishing()) return;

        String s = localLyrics != null ? localLyrics : remoteLyrics;
    	haveLyrics = s != null;
    	if (haveLyrics) {
	        loadContent(s);
    	}
    	else {
    		showError(R.string.info_no_lyrics);
    	}
    }

    /**
     * Everything from the previous track is cleared first; with pendingUrl null, a response to an
     * older request is ignored instead of overwriting this track.
     */
    private void getLyrics(String artist, String title) {
		this.artist = artist;
		this.title = title;
		localLyrics = remoteLyrics = null;
		adapter = null;
		showListMenu = false;
		haveLyrics = false;
		fetching = true;
		pendingUrl = null;

		showProgress();

		background(new Runnable() {
			@Override
			public void run() {
				try {
					// Only local tracks have a file whose tag can be read.
					TrackType trackType = MusicUtils.getTrackType();
					if (trackType == TrackType.LOCAL) {
						getLocalLyrics();
					}
					if (localLyrics != null) {
						// loadLyrics touches views, so it is posted to the UI thread, where
						// fetching is also cleared.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadLyrics();
								fetching = false;
							}
						});
					}
					else {
	    				// Runs on the pool thread; the HTTP fetch itself runs through Web2's
	    				// background call.
	    				getRemoteLyrics();
					}
				}
	    		catch (Throwable t) {
	    			log.error(getClass(), t);
	    		}
			}
		});
	}

    private ExecutorService threadPool;
    private void background(Runnable runnable) {
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        threadPool.execute(runnable);
    }

    /**
     * Artist is left out when empty, while the track parameter is always sent; both are cleaned by
     * cleanTag and then URL-encoded, so a cleaned title "Let It Be" is sent as "Let%20It%20Be".
     */
    private void getRemoteLyrics() {
        Analytics.event("LyricFindApiCall", "LyricFindApiDesc",
        		phase == 1 ? "SearchTags" : "SearchInfo");

    	StringBuilder s = new StringBuilder(lyricsSearchUrl);
    	if (artist != null && artist.length() > 0) {
        	s.append("&artist=");
        	s.append(Uri.encode(cleanTag(artist, true)));
    	}
    	s.append("&track=");
    	s.append(Uri.encode(cleanTag(title, false)));

        // The same string is passed to Web2, so onCompletion can match it against the request URI.
        pendingUrl = s.toString();
        new Web2(s.toString(), activity, this, null).getUTF8ContentInBackground(WEB_TIMEOUT, 2);
    }

    /**
     * Example: amg 12345 gives a URL ending in "trackid=amg:12345". A track fetched before reuses
     * its cached page with no request.
     */
    private void getLyricsFromSearchResult(LyricTrack track) {
		phase = 4;
		selectedTrack = track;
		if (track.fullLyrics == null) {
			fetching = true;

			Analytics.event("LyricFindApiCall", "LyricFindApiDesc", "DisplayAmg");

			showProgress();

			StringBuilder s = new StringBuilder(lyricsAmgUrl);
			s.append(track.amg);

		    pendingUrl = s.toString();
		    new Web2(s.toString(), activity, this, null).getUTF8ContentInBackground(WEB_TIMEOUT, 2);
		}
		else {
			remoteLyrics = track.fullLyrics;
			loadLyrics();
		}
    }

	/**
	 * Leaves localLyrics null unless a lyrics frame with text after its header is found; the first
	 * such frame wins.
	 */
	private void getLocalLyrics() {
		localLyrics = null;

    	try {
	    	String pathname = MusicUtils.getPathname();
    		File file = new File(pathname);
	    	MyID3 id3 = new MyID3();
	    	MusicMetadataSet s = id3.read(file);

	    	if (s != null && s.id3v2Raw != null) {
	    		@SuppressWarnings("unchecked")
				Vector<MyID3v2Frame> id3v2_frames = s.id3v2Raw.frames;
	    		for (MyID3v2Frame frame : id3v2_frames) {
	    			if (frame.frameID.equals(UNSYNCHED_LYRICS_ID)) {
	    				byte[] data = frame.dataBytes;
	    				// The first byte is the text encoding: 0 and 3 use one-byte terminators,
	    				// and any other value is handled as UTF-16 with two-byte terminators.
	    				int coded = data[0];
	    				UnicodeMetrics metrics = UnicodeMetrics.getInstance(coded);
	    				int length = data.length;
	    				if (coded == 0 || coded == 3) { // ISO-8859-1 or UTF-8
	    					if (length >= 1 && data[length-1] == 0) {
	    						// Skip trailing NUL (single byte)
	    						length--;
	    					}
	    				}
	    				else { // UTF-16
	    					if (length >= 2 && data[length-1] == 0 && data[length-2] == 0) {
	    						// Skip trailing NUL (double byte)
	    						length -= 2;
	    					}
	    				}
	    		        // After the encoding byte come a three-byte language code and a terminated
	    		        // content descriptor, so the search starts at offset 4 and its result is
	    		        // used as the start of the lyrics text; the text length is what remains
	    		        // after subtracting that offset.
	    		        int start = metrics.findEndWithTerminator(data, 4);
	    		        length -= start;
	    		        if (length > 0) {
    	    				String enc = MyID3v2Read.getCharacterEncodingName(coded);
    	    				String lyrics = TextUtils.htmlEncode(new String(data, start, length, enc));

    	    				StringBuilder b = new StringBuilder(LYRICS_HTML_1);
    	    		        b.append(LYRICS_HTML_2);
    	    		        if (artist != null && artist.length() > 0) {
    	    		        	b.append(TextUtils.htmlEncode(artist));
    	    		        	b.append(" - ");
    	    		        }
    	    		        if (title != null && title.length() > 0) {
    	    		        	b.append(TextUtils.htmlEncode(title));
    	    		        }
    	    		        b.append(LYRICS_HTML_3);
    	    		        // Text with line feeds drops carriage returns and turns each line feed
    	    		        // into <br>; text with only carriage returns uses them as breaks, so
    	    		        // "a\rb" becomes "a<br>b".
    	    		        if (lyrics.indexOf('\n') >= 0) {
            	    		    b.append(lyrics.replace("\r", "").replace("\n", "<br>"));
    	    		        }
    	    		        else {
        	    		    	b.append(lyrics.replace("\r", "<br>"));
    	    		        }
    	    		        b.append("</p></body></html>");
    	    		        localLyrics = b.toString();

    	    				break;
	    		        }
	    			}
	    		}
	    	}
    	}
    	catch (Exception e) {
    		// Any read or decode failure is logged only under selective logging; localLyrics stays
    		// null and the remote lookup follows.
    		if (Logger.shouldSelectivelyLog()) {
        		log.error(e);
    		}
    	}
	}

	/**
	 * Runs on the response; it sets code and returns a list for code 100 when at least one result
	 * has an amg id, a StringBuilder page for code 101, and null for every other code, status or
	 * parse error.
	 */
	@Override
	public Object parseJson(Uri requestUri, String content, String utf8Content, int status) {
		if (status == 200 && utf8Content != null) {
			try {
				JSONObject json = new JSONObject(utf8Content);

				JSONObject response = json.getJSONObject("response");
				code = response.getLong("code");
				
				if (code == 100) {
					JSONArray results = json.getJSONArray("tracks");
					int numResults = results.length();
					if (numResults > 0) {
						ArrayList<LyricTrack> matches = new ArrayList<LyricTrack>(numResults);
						for (int i = 0; i < numResults; i++) {
							JSONObject track = (JSONObject) results.get(i);
							LyricTrack t = new LyricTrack(track);
							// Results with amg -1 are left out because a full lookup needs the id.
							if (t.amg != -1) {
								matches.add(t);
							}
						}
						if (matches.size() > 0) {
							return matches;
						}
					}
				}
				else if (code == 101) {
					StringBuilder s = new StringBuilder(LYRICS_HTML_1);

					JSONObject track = json.getJSONObject("track");

					String artist = track.getJSONObject("artist").getString("name");
					String title = track.getString("title");
					if (showAds) {
			            s.append(addKeywords(LYRIC_TOP_AD_HTML, artist, title));
		            }
					
		            s.append(LYRICS_HTML_2);

		            s.append(TextUtils.htmlEncode(artist));
		            s.append(" - ");
		            s.append(TextUtils.htmlEncode(title));
		            s.append(LYRICS_HTML_3);

					// Encoded first, then line feeds become <br> and carriage returns are dropped,
					// as in the snippet page.
					s.append(TextUtils.htmlEncode(track.getString("lyrics")).replace("\r", "").replace("\n", "<br>"));
					
		            s.append("</p><p class=\"copyright\">");
					s.append(TextUtils.htmlEncode(track.get("copyright").toString()));
					
		            s.append("</p><p class=\"credit\">");
		            s.append(getString(R.string.info_lyrics_credit));

					if (showAds) {
			    		s.append("</p>");
			            s.append(addKeywords(LYRIC_BOTTOM_AD_HTML, artist, title));
		    		}
		            else {
			            s.append("</p>");
		            }
					s.append("</body></html>");
					
					// Returned as a StringBuilder; onCompletion turns it into text with toString.
					return s;
				}
				else {
					log.debug(getClass(), "parseJson: response code = " + code);
				}
			}
			catch (Exception e) {
	    		if (Logger.shouldSelectivelyLog()) {
	    			log.error(getClass(), e);
		    		log.error(getClass(), "json = " + utf8Content);
	    		}
			}
		}
		return null;
	}

	/**
	 * Values are URL-encoded because they go into URLs inside the ad markup; for example "Guns N'
	 * Roses" becomes "Guns%20N'%20Roses".
	 */
	private String addKeywords(String html, String artist, String title) {
        artist = Uri.encode(artist);
		title = Uri.encode(title);

        html = html.replace("{artist}", artist);
        html = html.replace("{title}", title);

        return html;
	}

	@Override
	public void onCompletion(Uri requestUri, String content, Object json, int status) {
		// Only the response to the latest request is handled; earlier ones are dropped.
		if (requestUri == null || !requestUri.toString().equals(pendingUrl)) return;
		fetching = false;
		
		if (isVisible()) {
			int msgId = R.string.info_no_lyrics;

			if (status == 200) {
				if (json == null) {
					// With status 200 but no parsed result, code picks the message, and the
					// default is "no lyrics".
					if (code == 102) {
						// Fetched and it's an instrumental
						msgId = R.string.info_instrumental;
					}
					else if (code == 206) {
						// Blocked
						msgId = R.string.info_lyrics_blocked;
					}
				}
				else if (code == 101) {
					// Fetched and entire text found
					remoteLyrics = json.toString();
					// Zero means a page is being loaded, so no error is shown at the end.
					msgId = 0;
					if (selectedTrack != null) {
						selectedTrack.fullLyrics = remoteLyrics;
					}
					loadLyrics();
				}
				else if (code == 100) {
					// List of search results found
					@SuppressWarnings("unchecked")
					ArrayList<LyricTrack> matches = (ArrayList<LyricTrack>) json;

					// Instrumentals are counted apart; the rest split into full-text and
					// snippet-only results.
					int countViewable = 0;
					int countSnippet = 0;
					int countInstrumental = 0;

					for (LyricTrack track : matches) {
						if (track.instrumental) {
							countInstrumental++;
						}
						else {
							if (track.viewable) {
								countViewable++;
							}
							else {
								countSnippet++;
							}
						}
					}

					// The list is built only with two or more non-instrumental results; a single
					// match is shown directly. For example, one instrumental, one snippet and one
					// viewable result give a list of two and a fetch of the viewable one.
					if (countViewable + countSnippet > 1) {
						buildMatchList(matches);
					}

					// With no viewable result, the first snippet is shown, or the instrumental
					// message if every result is instrumental.
					if (countViewable == 0) {
						if (countSnippet > 0) {
							// Get first snippet
							for (LyricTrack track : matches) {
								if (!track.instrumental && !track.viewable) {
									remoteLyrics = track.buildSnippetHtml();
									msgId = 0;
									loadLyrics();
									break;
								}
							}
						}
						else if (countInstrumental > 0) {
							// All instrumentals
							msgId = R.string.info_instrumental;
						}
					}
					else {
						// Get first expandable result
						for (LyricTrack track : matches) {
							if (!track.instrumental && track.viewable) {
								// Returns before the error step because a new request is pending
								// and fetching is true again.
								getLyricsFromSearchResult(track);
								return;
							}
						}
					}
				}
			}
			else {
				// A non-200 status is reported through showStatus instead of the "no lyrics"
				// message.
				showStatus(status, true);
				msgId = 0;
			}
			
			if (msgId != 0) {
				showError(msgId);
			}
		}
		else {
			// Forget the track so the next update fetches it again.
			title = null;
		}
	}

	@Override
	public void onCancel(Uri requestUri) {
		if (isVisible()) {
			showError(R.string.info_canceled);
		}
	}

	/**
	 * Instrumentals are left out of the list, and the adapter is set only when at least one result
	 * remains, so update and showLyrics see a null adapter otherwise.
	 */
	private void buildMatchList(ArrayList<LyricTrack> matches) {
		ArrayList<LyricTrack> adapted = new ArrayList<LyricTrack>(matches.size());
		for (LyricTrack track : matches) {
			if (!track.instrumental) {
				adapted.add(track);
			}
		}
		if (adapted.size() != 0) {
			adapter = new LyricsListAdapter(activity, R.layout.info_lyric_list_item, adapted);
			listView.setAdapter(adapter);
		}
	}
}
