/*
 * Displays a map of other users' locations as overlays fetched from the social server, along with
 * two optional overlays: users playing the current song, and clubs near the map centre. Each map
 * change calls getLocationData once per overlay type. That method keeps the existing overlay if it
 * still covers the view; otherwise it builds a UserOverlayData region and starts a DataFetcher.
 * The fetcher occupies its type's slot in dataFetchers until it completes or is cancelled, and on
 * success adds a UserOverlay to the map. User data fetched at zoom levels 0 to 5 is cached per
 * zoom in globalOverlayData so it can be reshown without refetching. RetainedMapData carries
 * overlays, search state and map mode across recreation, and a place search either zooms to a
 * single match or lists several.
 */
package com.rendador.social;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.rendador.LocManager;
import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.help.Help;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MusicUtils;
import com.rendador.social.UserOverlayData.LocationType;
import com.rendador.theme.RendaDorTheme;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.util.BitmapCache;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.LowPriThread;
import com.rendador.util.Web2;
import com.rendador.widget.FavoriteArtistsActivity;
import com.rendador.widget.OnOffButton;
import com.rendador.widget.PromptDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMap extends MapActivity {
	protected boolean isKbdOpen;
	protected boolean isPortrait;
	/**
	 * When true, song overlays are requested for the whole world at zoom 1, centred on 0,0,
	 * instead of for the visible region scaled by the span multiplier.
	 */
	private static final boolean FETCH_WORLDWIDE_SONG_DATA = true;
	/**
	 * Intent extra key holding a Parcelable UserData to centre on. getLocatedUser removes it after
	 * reading, so a later read of the same Intent finds nothing.
	 */
	public static final String INTENT_LOCATE_USER = "LocateUserId";
	protected static Logger log = Logger.getRootLogger();
	
	/**
	 * Resolved reflectively in the constructor and, when non-null, invoked with (0, 0) after
	 * starting or finishing activities. Both fields are static, so once a lookup fails every later
	 * instance skips it.
	 */
	private static Method overridePendingTransition = null;
	private static boolean hasOverrideTransition = true;
	
	private boolean fullScreen = false; // currently looking at a full screen map
	private static final int MIN_IMAGE_ANNOTATION_ZOOM = 16;

	/**
	 * Every location download, including each follow-up club page, uses these two retries and a
	 * 120000 ms timeout.
	 */
	private static final int LOC_RETRIES = 2;
	private static final int LOC_TIMEOUT = 120 * 1000;
	private static final String RETAINED_MAP_DATA_KEY = "RetainedMapData";
	protected static View mainView;
	/**
	 * The image caches are read only from memory when the located user or club annotation is
	 * placed; on a miss the annotation is added with a null image.
	 */
	private static final BitmapCache largeImageCache = FileBackedMemoryCacheMap.largeUserCache;
	private static final BitmapCache smallImageCache = FileBackedMemoryCacheMap.userCache;
	private static final BitmapCache clubImageCache = FileBackedMemoryCacheMap.placesCache;
	/**
	 * Message codes for the handler. Background threads and the location listener post results
	 * through it, so the UI updates run on the handler's thread.
	 */
	private static final int MSG_USER_DATA = 101;
	private static final int MSG_USER_MESSAGE = 102;
	private static final int MSG_SHOW_MY_LOCATION = 103;
	/**
	 * Converts degrees to GeoPoint microdegrees; for example, latitude 48.8566 becomes (int)
	 * 48856600.0 = 48856600.
	 */
	private static final int MILLION = 1000000;

	/**
	 * Zoom levels 0 through this value count as global (see isGlobalZoom). The three public levels
	 * are used by the zoom menu items and the my-location zoom.
	 */
	private static final int ZOOM_LEVEL_GLOBAL = 5;
	public static final int ZOOM_LEVEL_WIDE = 6;
	public static final int ZOOM_LEVEL_REGIONAL = 10;
	public static final int ZOOM_LEVEL_DETAILED = 14;

	/**
	 * Indexed by zoom level, so its length of ZOOM_LEVEL_GLOBAL + 1 covers zooms 0 to 5. Entries
	 * are filled when a global user fetch completes, reused by mapChangeListener, and all nulled
	 * in init when the filter criteria changed while paused.
	 */
	private UserOverlayData[] globalOverlayData = new UserOverlayData[ZOOM_LEVEL_GLOBAL + 1];
	/**
	 * One slot per LocationType ordinal. A non-null slot means a download of that type is in
	 * flight, and setProgress reads these slots to choose the status text.
	 */
	private DataFetcher[] dataFetchers = new DataFetcher[UserOverlayData.LocationType.values().length];
	private SocialServer server = SocialServer.getSocialServer();
	/**
	 * Snapshot of the filter criteria taken in onPause; init compares it with the current criteria
	 * to decide whether cached overlays are stale.
	 */
	private CriteriaSelector.SocialCriteria savedCriteria;
	
	/**
	 * Id of the user or club to highlight, or -1 for none; it is passed to each new overlay via
	 * updateLocatedUser or updateLocatedClub.
	 */
	private int locatedUserId = -1;
	private int locatedClubId = -1;
	protected UserMapView map;
	private Drawable itemDrawable;
	private ListView searchResultsList;
	private EditText searchText;
	private ProgressBar searchProgress;
	private boolean searchVisible;
	private Dialog progressDialog;
	private View progress;
	private String serverError;
	private ArrayList<GeoInfo> searchResults;
	private OnOffButton clubsButton;
	private boolean zoomClubsMsgShown = false;

	private int lastZoom;
	private IRendadorPlaybackService svc;
	private Location myLocation;
	private GeoPoint locatePosition;
	private TextView progressText;
	private LocManager locmgr;
	private Toast toast;
	private Web2 searchWeb;
	private boolean shouldShowSearch;
	/**
	 * True after the search key opened the search area; init then refocuses the field and shows
	 * the keyboard, and the flag survives recreation through RetainedMapData.
	 */
	private boolean searchButtonActive;
	private String apiKey;
	private String curArtist;
	private String curSong;
	private InputMethodManager imm;
	private boolean listenerAdded;
	protected UserMap activity = this;
	private boolean visible;
	private boolean showAlsoPlaying;
	private boolean showClubs;
	private SocialButtonBar bbar;
	private LinearLayout mapBar;
	private OnOffButton locationBtn;
	private OnOffButton fullScreenBtn;
	private OnOffButton filtersBtn;
	private LinearLayout viewLayout;
	private View searchArea;
    private RendaDorActivityHelper helper;

	/**
	 * The first instance whose lookup throws sets hasOverrideTransition to false; until that
	 * happens, every construction repeats the lookup.
	 */
	public UserMap() {
		// look up the optional transition method once; give up after the first failure
		if (hasOverrideTransition) {
			try {
				overridePendingTransition = Activity.class
						.getMethod("overridePendingTransition", new Class[] {
								int.class, int.class });
			} catch (Exception e) {
				hasOverrideTransition = false;
			}
		}
	}

	/**
	 * Clubs share the default_user drawable; onTapItem stamps it onto place data before opening
	 * UserView.
	 */
	public static int getDefaultClubImageId() {
		return R.drawable.default_user;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, and requestWindowFeature must run before
		// setContentView, which Android requires for window features.
		RendaDorTheme.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		helper = RendaDorApp.getInstance().getActivityHelper(this);
        helper.onCreate(savedInstanceState, true);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.user_map);
		viewLayout = (LinearLayout)findViewById(R.id.socialUI_user_map_layout);
		bbar = (SocialButtonBar) findViewById(R.id.socialUI_buttonbar);
		bbar.setButtonState(this, SocialButtonBar.ButtonState.MAP);
		mapBar = (LinearLayout) findViewById(R.id.socialUI_map_bar);
		locationBtn = (OnOffButton) findViewById(R.id.socialUI_my_location_btn);
		locationBtn.setOnClickListener(locationBtnOnClickListener);
		fullScreenBtn = (OnOffButton) findViewById(R.id.socialUI_full_screen_btn);
		fullScreenBtn.setOnClickListener(fullScreenBtnOnClickListener);
		
		filtersBtn = (OnOffButton) findViewById(R.id.socialUI_filters_btn);
		filtersBtn.setOnClickListener(filtersBtnOnClickListener);
		
		progressText = (TextView) findViewById(R.id.progressText);
		progress = findViewById(R.id.progress);
        
		clubsButton = (OnOffButton) findViewById(R.id.clubsButton);
		clubsButton.setOnClickListener(clubsButtonListener);
		
		searchArea = findViewById(R.id.searchArea);
		searchText = (EditText) findViewById(R.id.searchText);
        searchText.setHint(R.string.search_hint_map);
		Button clearButton = (Button) findViewById(R.id.clear);
        clearButton.setOnClickListener(clearListener);
		searchText.setOnEditorActionListener(editorActionListener);
		searchText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		searchProgress = (ProgressBar) findViewById(R.id.search_progress);
		searchResultsList = (ListView) findViewById(R.id.search_results);
		searchResultsList.setOnItemClickListener(searchResultsClickCallback);
		
		// The keyboard is kept hidden at start so the search field does not take over the screen;
		// it is shown only when the search key is used or searchButtonActive is restored.
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		map = (UserMapView) findViewById(R.id.map);
		map.setBuiltInZoomControls(true);
		map.setSatellite(false);
		map.setOnChangeListener(mapChangeListener);
		// This key is sent with place-search requests built by getReverseGeocodeUrl.
		apiKey = getString(R.string.maps_api_key_prod);

		// A locate request in the launching intent is handled here, before any retained state is
		// restored.
		Intent intent = getIntent();
		if (intent != null)
			getLocatedUser(intent);
		
		locmgr = new LocManager(this, locListener);
                
		itemDrawable = getResources().getDrawable(R.drawable.single_user);
		serverError = getString(R.string.server_data_error);

		// The criteria are treated as changed only when a saved bundle exists and its criteria
		// differ from the current ones. In that case nothing is restored, and the map refetches
		// for the new filters.
		boolean critChanged = (savedInstanceState != null &&
				!CriteriaSelector.savedSocialCriteriaMatchesCurrent(savedInstanceState));

		if (!critChanged) { // Restore state only if our criteria match
			// The in-memory object from a configuration change is preferred; the Parcel copy from
			// the bundle is used only when that object is absent, for example after the activity
			// was recreated from saved state.
			RetainedMapData retainedMapData = (RetainedMapData)getLastNonConfigurationInstance();
			if (retainedMapData == null && savedInstanceState != null)
				retainedMapData = (RetainedMapData) savedInstanceState.getParcelable(RETAINED_MAP_DATA_KEY);
			if (retainedMapData != null)
				retainedMapData.restoreRetainedData(this);
		}
		helper.setAsSocialActivity();
		Configuration config = activity.getResources().getConfiguration();
		// Orientation and hardware-keyboard state are recorded for use elsewhere; the clubs button
		// is shown only when a clubs overlay is already on the map.
		isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
		isKbdOpen = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		setClubsButtonVisibility();
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		if (newIntent != null)
			getLocatedUser(newIntent);
	}

	/**
	 * Reads the located UserData, rejects coordinates outside ±90 latitude or ±180 longitude, and
	 * converts the rest to microdegrees. For a club, it turns clubs on so the next map change
	 * fetches them. For an individual, it tries the small image before the large one. Either way
	 * it adds an annotation at locatePosition, which init then zooms to. A position such as
	 * latitude 91 adds no annotation, but the extra is still removed.
	 */
	private void getLocatedUser(Intent intent) {
		UserData locatedUser = (UserData) intent.getParcelableExtra(INTENT_LOCATE_USER);
		if (locatedUser != null) {
			double locateLat = locatedUser.getLatitude();
			double locateLon = locatedUser.getLongitude();
			if (Math.abs(locateLat) <= 90 && Math.abs(locateLon) <= 180) {
				locatePosition = new GeoPoint((int) (locateLat * MILLION), (int) (locateLon * MILLION));
				if (locatedUser.getUserType() == UserData.UserType.CLUB) {
					showClubs = true;
					locatedClubId = locatedUser.getId();
					UserOverlay clubsOverlay = map.getOverlayByType(LocationType.CLUBS);
					if (clubsOverlay != null) {
						clubsOverlay.updateLocatedClub(locatedUser.getId());
					}
					Bitmap locateImage = null;
					if (locatedUser.getImageURLLarge() != null)
						locateImage = clubImageCache.getFromMemoryCache(locatedUser.getImageURLLarge());
					map.addAnnotation(locatePosition, locatedUser.getName(), locateImage, UserItem.UserType.BAR, MIN_IMAGE_ANNOTATION_ZOOM);
				}
				else if (locatedUser.getUserType() == UserData.UserType.INDIVIDUAL) {
					locatedUserId = locatedUser.getId();
					UserOverlay userOverlay = map.getOverlayByType(LocationType.USER);
					if (userOverlay != null) {
						userOverlay.updateLocatedUser(locatedUserId);
					}
					Bitmap locateImage = null;
					if (locatedUser.getImageURLSmall() != null)
						locateImage = smallImageCache.getFromMemoryCache(locatedUser.getImageURLSmall());
					if (locateImage == null && locatedUser.getImageURLLarge() != null) {
						locateImage = largeImageCache.getFromMemoryCache(locatedUser.getImageURLLarge());
					}
					map.addAnnotation(locatePosition, locatedUser.getName(), locateImage, UserItem.UserType.USER, MIN_IMAGE_ANNOTATION_ZOOM);
				}
			}
			intent.removeExtra(INTENT_LOCATE_USER);
		}
	}
	
	/**
	 * The button tracks overlay presence, not the showClubs flag, so it stays hidden while clubs
	 * are switched on but not yet loaded or while the view is too wide.
	 */
	public void setClubsButtonVisibility() {
		if (map.getOverlayByType(LocationType.CLUBS) != null) {
			clubsButton.setVisibility(View.VISIBLE);
		} else {
			clubsButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs from onResume through a posted message. It syncs the filter button, drops cached global
	 * overlays and all map overlays when the criteria changed since onPause, syncs the song
	 * overlay, restores the chrome, and reopens the search keyboard if needed. A pending locate
	 * position is zoomed to at maximum zoom and then cleared, so this happens only once.
	 */
	private void init() {
		this.filtersBtn.setOn(CriteriaSelector.isFilteringActive());
		if (savedCriteria != null && !savedCriteria.equals(CriteriaSelector.getCriteria())) {
			int len = globalOverlayData.length;
			for (int i = 0; i < len; i++)
				globalOverlayData[i] = null;
			this.map.clearOverlays();
			this.map.invalidate();
		}
		
		updateAlsoPlaying();
		restoreScreen();
		if (searchButtonActive) {
			this.searchText.requestFocus();
			this.imm.showSoftInput(this.searchText, 0);
		}

		if (locatePosition != null) {
			int level = map.getMaxZoomLevel();
			map.zoomTo(locatePosition, level);
			locatePosition = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the criteria lets onCreate detect whether the filters changed before it trusts
		// the retained overlays in the same bundle.
		CriteriaSelector.saveToBundle(outState);
		outState.putParcelable(RETAINED_MAP_DATA_KEY, new RetainedMapData(this));
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returned across a configuration change and picked up in onCreate through
		// getLastNonConfigurationInstance ahead of the bundle copy.
		return new RetainedMapData(this);
	}
	
	/**
	 * Option menu item ids; the show-songs item gets its title in onPrepareOptionsMenu, which is
	 * why it is added here with an empty string.
	 */
	private final int SHOW_SONGS_MENU_ID = 50;
	private final int SHOW_CLUBS_MENU_ID = 55;
	private final int NORMAL_VIEW_MENU_ID = 47;
	private final int SATELLITE_VIEW_MENU_ID = 48;
	private final int TRAFFIC_VIEW_MENU_ID = 49;
	private final int FAV_ARTISTS_ID = 51;
	private final int DETAILED_ZOOM_MENU_ID = 44;
	private final int REGIONAL_ZOOM_MENU_ID = 45;
	private final int WIDE_ZOOM_MENU_ID = 46;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MusicUtils.makeStandardMenu(this, menu, !helper.isNowPlayingVisible(), true);
		int order = 0;
		menu.add(0, DETAILED_ZOOM_MENU_ID, order++, R.string.menu_zoom_detail).setIcon(R.drawable.ic_menu_zoom);
		menu.add(0, REGIONAL_ZOOM_MENU_ID, order++, R.string.menu_zoom_region).setIcon(R.drawable.ic_menu_zoom);
		menu.add(0, WIDE_ZOOM_MENU_ID, order++, R.string.menu_zoom_wide).setIcon(R.drawable.ic_menu_zoom);
		menu.add(0, SHOW_SONGS_MENU_ID, order++, "").setIcon(R.drawable.ic_menu_nowplaying);
		menu.add(0, SHOW_CLUBS_MENU_ID, order++, R.string.menu_show_clubs).setIcon(R.drawable.ic_menu_music_library);
		menu.add(0, NORMAL_VIEW_MENU_ID, order++, R.string.menu_normal_view).setIcon(R.drawable.ic_menu_mapmode);
		menu.add(0, SATELLITE_VIEW_MENU_ID, order++, R.string.menu_satellite_view).setIcon(R.drawable.ic_menu_mapmode);
		menu.add(0, TRAFFIC_VIEW_MENU_ID, order++, R.string.menu_traffic_view).setIcon(R.drawable.ic_menu_mapmode);
		menu.add(0, FAV_ARTISTS_ID, order++, R.string.menu_fav_artists).setIcon(R.drawable.ic_menu_songs);
		return true;
	}
	
	/**
	 * Toggles clubs. Hiding removes the overlay, cancels any club download and hides the button.
	 * Showing only sets the flag and asks getLocationData, which may still refuse if the view is
	 * too wide and then shows a zoom hint instead.
	 */
	private void showClubs() {
		if (showClubs) {
			showClubs = false;
			map.removeOverlayByType(LocationType.CLUBS);
			cancelDownloadByType(LocationType.CLUBS);
			setClubsButtonVisibility();
		}
		else {
			showClubs = true;
			getLocationData(LocationType.CLUBS);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MusicUtils.checkNowPlayingMenu(menu);
		// The titles follow the current flags, so each item reads as the opposite of what is
		// currently shown.
		int id = showAlsoPlaying ? R.string.menu_hide_now_playing : R.string.menu_show_now_playing;
		menu.findItem(SHOW_SONGS_MENU_ID).setTitle(id);
		id = showClubs ? R.string.menu_hide_clubs : R.string.menu_show_clubs;
		menu.findItem(SHOW_CLUBS_MENU_ID).setTitle(id);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared music menu gets the first chance; only unhandled items reach the switch
		// below.
		if (MusicUtils.handleStandardMenu(item, this, Help.Topic.USER_MAP))
			return true;

		switch (item.getItemId()) {
			case DETAILED_ZOOM_MENU_ID:
				map.setZoom(ZOOM_LEVEL_DETAILED);
				break;
			case REGIONAL_ZOOM_MENU_ID:
				map.setZoom(ZOOM_LEVEL_REGIONAL);
				break;
			case WIDE_ZOOM_MENU_ID:
				map.setZoom(ZOOM_LEVEL_WIDE);
				break;
			// The normal view clears both satellite and traffic, while the satellite and traffic
			// items each set only their own mode.
			case NORMAL_VIEW_MENU_ID:
				map.setSatellite(false);
				map.setTraffic(false);
				break;
			case SATELLITE_VIEW_MENU_ID:
				map.setSatellite(true);
				break;
			case TRAFFIC_VIEW_MENU_ID:
				map.setTraffic(true);
				break;
			case SHOW_SONGS_MENU_ID: {
				// The toggle changes the shared criteria, and updateAlsoPlaying then brings the
				// song overlay in line with it.
				CriteriaSelector.SocialCriteria curCriteria = CriteriaSelector.getCriteria();
				curCriteria.toggleNowPlaying();
				updateAlsoPlaying();
				break;
			}
			case FAV_ARTISTS_ID: {
				startActivity(new Intent(this, FavoriteArtistsActivity.class));
				break;
			}
			case SHOW_CLUBS_MENU_ID: {
				showClubs();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * request returns false when no location provider is available, and a prompt is shown instead.
	 * Otherwise the spinner stays up until locListener posts MSG_SHOW_MY_LOCATION or the cancel
	 * button stops the request.
	 */
	private void showMyLocation() {
		if (this.locmgr.request()) {
			showProgressDialog(R.string.getting_loc, locCanceled);
		} else {
			PromptDialog.createDialog(this, R.string.no_location_provider, R.string.ok).show();
		}
	}

	/**
	 * A msgid of -1 leaves the dialog without a message. The dialog is kept in progressDialog so
	 * the handler and onDestroy can dismiss it.
	 */
	private void showProgressDialog(int msgid, DialogInterface.OnClickListener cancel) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), cancel);
		if (msgid != -1)
			pd.setMessage(getString(msgid));
		progressDialog = pd;
		pd.show();
	}

	private void cancelDownloadByType(LocationType locType) {
		DataFetcher fetcher = dataFetchers[locType.ordinal()];
		if (fetcher != null) {
			fetcher.cancel();
			dataFetchers[locType.ordinal()] = null;
		}
	}

	/**
	 * Clubs open UserView with the place item. A single user opens their profile only when
	 * SocialServer.hasLibId() is true, and otherwise shows a long toast. Any other item zooms the
	 * map to its point with level 0.
	 */
	protected void onTapItem(UserItem item) {
		if (item.isClub()) {
			PlaceItem placeItem = (PlaceItem) item;
			UserData userData = placeItem.getData();
			userData.setDefaultImageId(getDefaultClubImageId());
			Intent intent = new Intent();
			intent.setClass(activity, UserView.class);
			intent.putExtra("placeData", placeItem);
			startActivity(intent);
		} else if (item.isSingle()) {
			if (SocialServer.hasLibId()) {
				getUserData(item);
			} else
				showToast(getString(R.string.starting_toast),true);
		} else {
			map.zoomTo(item.getPoint(), 0);
		}
	}

	/**
	 * A cache hit is posted straight to the handler. A miss shows the progress bar and fetches on
	 * a low-priority thread, and a null result from the server reaches the handler, which shows
	 * the server error toast.
	 */
	protected void getUserData(UserItem item) {
		final int userId = item.getUserId();
		UserData ud = UserData.getFromCache(userId);
		if (ud != null)
			handler.sendMessage(handler.obtainMessage(MSG_USER_DATA, ud));
		else {
			progress.setVisibility(View.VISIBLE);
			new LowPriThread() {
				public void run() {
					UserData data = server.getUserData(userId);
					handler.sendMessage(handler.obtainMessage(MSG_USER_DATA, data));
				}
			}.start();
		}
	}

	/**
	 * Acts only when the criteria and showAlsoPlaying disagree. When turning on without a known
	 * artist and track, the flag stays true after the toast, so onMetaReceived starts the song
	 * fetch once metadata arrives. When turning off, it clears the song highlighting in the user
	 * overlay before removing the song overlay.
	 */
	protected void updateAlsoPlaying() {
		if (CriteriaSelector.isNowPlaying()) {
			if (!showAlsoPlaying) {
				showAlsoPlaying = true;
				curArtist = MusicUtils.getCurrentArtistName();
				curSong = MusicUtils.getCurrentTrackName();
				if (curArtist == null || curSong == null)
					showToast(R.string.show_song_msg);
				else
					getLocationData(LocationType.SONG);
			}
		} else if (showAlsoPlaying) {
			showAlsoPlaying = false;
			UserOverlay curOverlay = (UserOverlay) map.getOverlayByType(LocationType.USER);
			if (curOverlay != null)
				curOverlay.updateSongUsers(null);
			map.removeOverlayByType(LocationType.SONG);
		}
	}
	
	/**
	 * Later checks overwrite earlier ones, so the priority is user, then song, then club. For
	 * example, a club fetch with status "20 of 50" plus a running song fetch shows the
	 * getting-songs text. The club status text appears only when no user or song fetch is running,
	 * and with nothing running the bar is hidden.
	 */
	protected void setProgress() {
		int id = -1;
		CharSequence msg = null;
		
		DataFetcher clubFetcher = dataFetchers[LocationType.CLUBS.ordinal()];
		if (clubFetcher != null) {
			msg = clubFetcher.getClubStatusMessage();
			if (msg == null)
				id = R.string.getting_clubs;
		}
		
		DataFetcher songFetcher = dataFetchers[LocationType.SONG.ordinal()];
		if (songFetcher != null)
			id = R.string.getting_songs;
		
		DataFetcher userFetcher = dataFetchers[LocationType.USER.ordinal()];
		if (userFetcher != null)
			id = R.string.getting_locations;
		
		if (id == -1) {
			progressText.setText(msg);
			progress.setVisibility(msg == null ? View.GONE : View.VISIBLE);
		} else {
			progressText.setText(id);
			progress.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		helper.onDestroy();
		// Stops the location request, dismisses any dialog while ignoring dismissal errors, and
		// cancels every in-flight download before the overlays are cleared.
		this.locmgr.cancel();
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (Exception ex) {
			}
			this.progressDialog = null;
		}
		for (DataFetcher fetcher : dataFetchers) {
			if (fetcher != null)
				fetcher.cancel();
		}
		this.map.clearOverlays();
	}
	
	@Override
	public void onPause() {
		// Clearing visible makes showToast a no-op while paused, and the criteria snapshot lets
		// init detect filter changes made elsewhere.
		this.visible = false;
		super.onPause();
		this.savedCriteria = CriteriaSelector.copyCurrentCriteria();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        helper.onStart();
		// The music listener is registered only when the now-playing bar is visible; listenerAdded
		// records this so onStop removes exactly what was added.
		if (helper.isNowPlayingVisible()) {
			MusicUtils.addListener(this.svcListener);
			this.listenerAdded = true;
		}
		if (searchButtonActive) {
			this.searchVisible = true;
		} else {
			this.searchVisible = shouldShowSearch;
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.visible = true;
		// init is posted rather than called directly, so it runs after onResume returns and the
		// view is laid out.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				init();
			}
		}.sendEmptyMessage(0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        helper.onStop();
		if (this.listenerAdded)
			MusicUtils.removeListener(svcListener);
	}

	/**
	 * MapActivity requires this override; the map never shows routes.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * True for zooms 0 to 5 inclusive; for example, 5 is global, while 6 and negative values are
	 * not.
	 */
	public static boolean isGlobalZoom(int zoom) {
		return zoom >= 0 && zoom <= ZOOM_LEVEL_GLOBAL;
	}

	private DialogInterface.OnClickListener locCanceled = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			UserMap.this.locmgr.cancel();
		}
	};

	protected Drawable getDefaultDrawable() {
		return itemDrawable;
	}

	private void showToast(int resid) {
		showToast(getText(resid), false);
	}

	private void showToast(int resid, boolean longDuration) {
		showToast(getText(resid), longDuration);
	}

	/**
	 * A single Toast is reused so a new message replaces the old one instead of queuing behind it;
	 * nothing is shown while the activity is paused.
	 */
	private void showToast(CharSequence msg, boolean longDuration) {
		if (this.visible) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			this.toast.setText(msg);
			this.toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			this.toast.show();
		}
	}

	private LocManager.LocListener locListener = new LocManager.LocListener() {
		public void result(Location loc) {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_MY_LOCATION, loc));
		}
	};
	
	public Location getMyLocation() {
		return this.myLocation;
	}
	
	/**
	 * On a zoom change at global level with cached data, the cached overlay is added and the user
	 * fetch is skipped. Otherwise getLocationData(USER) decides whether to fetch. Song and club
	 * data are checked on every change; getLocationData returns early when the current data still
	 * covers the view. The zoom hint for clubs is re-armed on each zoom change.
	 */
	private UserMapView.OnChangeListener mapChangeListener = new UserMapView.OnChangeListener() {
		public void onChange() {
			boolean loadData = true;
			int zoom = map.getZoomLevel();
			if (UserMap.this.lastZoom != zoom) {
				UserMap.this.lastZoom = zoom;
				if (isGlobalZoom(zoom)) { // use global overlay when zoomed out
					UserOverlayData data = globalOverlayData[zoom];
					if (data != null) { // if the global is not there, we will fall through and load it
						loadData = false;
						UserOverlay newOverlay = new UserOverlay(data, UserMap.this);
						map.addOverlay(newOverlay);
						newOverlay.updateSongUsers(map.getOverlayByType(LocationType.SONG));
						newOverlay.updateLocatedUser(locatedUserId);
					}
				}
				if (UserMap.this.showClubs) {
					zoomClubsMsgShown = false;
				}
			}
			if (loadData) {
				getLocationData(LocationType.USER);
			}
			if (UserMap.this.showAlsoPlaying && UserMap.this.curArtist != null && UserMap.this.curSong != null) {
				getLocationData(LocationType.SONG);
			}
			if (UserMap.this.showClubs) {
				getLocationData(LocationType.CLUBS);
			}
		}
	};
		
	/**
	 * MSG_USER_DATA opens the profile or reports a failed fetch. MSG_USER_MESSAGE shows a string
	 * toast. MSG_SHOW_MY_LOCATION closes the spinner and zooms to the fix, or reports that no fix
	 * was obtained.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_USER_DATA: {
				progress.setVisibility(View.GONE);
				UserData data = (UserData) msg.obj;
				if (data == null)
					showToast(serverError, true);
				else {
					Intent intent = new Intent();
					intent.setClass(activity, UserView.class);
					intent.putExtra("userData", data);
					startActivity(intent);
				}
				break;
			}
			case MSG_USER_MESSAGE: {
				String message = (String) msg.obj;
				showToast(message, true);
				break;
			}
			case MSG_SHOW_MY_LOCATION: {
				if (UserMap.this.progressDialog != null) {
					try {
						UserMap.this.progressDialog.dismiss();
					} catch (Exception ex) {
					}
					UserMap.this.progressDialog = null;
				}
				UserMap.this.myLocation = (Location) msg.obj;
				if (UserMap.this.myLocation != null) {
					// Converts the fix to microdegrees; for example, latitude 37.5 becomes
					// 37500000, and the map zooms to the detailed level there.
					int lat = (int) (UserMap.this.myLocation.getLatitude() * MILLION);
					int lon = (int) (UserMap.this.myLocation.getLongitude() * MILLION);
					GeoPoint point = new GeoPoint(lat, lon);
					map.zoomTo(point, ZOOM_LEVEL_DETAILED);
				} else {
					PromptDialog.createDialog(UserMap.this, R.string.no_fix, R.string.ok).show();
				}
				break;
			}

			}
		}
	};
	
	/**
	 * Snapshot of map state that survives both configuration changes (as an object) and saved
	 * instance state (as a Parcel). writeToParcel and the Parcel constructor must read and write
	 * fields in exactly the same order.
	 */
	public static class RetainedMapData implements Parcelable {
		private ArrayList<UserOverlayData> globalOverlayDataList;
		private ArrayList<UserOverlayData> overlayDataList;
		private boolean searchButtonActive;
		private String currentSearchText;
		private ArrayList<GeoInfo> searchResults;
		private boolean isSatellite;
		private boolean isTraffic;
		private boolean showClubs;
		private String clubsUrl;
		private int locatedUserId;
		private int locatedClubId;
		private ArrayList<UserMapView.MapAnnotation> mapAnnotations;
		
		/**
		 * Collects the non-null global entries, the data of every user overlay on the map, search
		 * text and results, map modes, located ids and annotations. clubsUrl is set only while a
		 * clubs overlay is showing and its fetcher is mid-pagination; because the fetcher replaces
		 * web for each page, this is the URL of the page still being fetched.
		 */
		private RetainedMapData(UserMap activity) {
			UserMapView map = activity.map;
			UserOverlayData[] globalData = activity.globalOverlayData;
			int len = globalData.length;
			globalOverlayDataList = new ArrayList<UserOverlayData>();
			for (int i = 0; i < len; i++) {
				UserOverlayData data = globalData[i];
				if (data != null)
					globalOverlayDataList.add(data);
			}
			ArrayList<UserOverlay> overlayList = map.getUserOverlayList();
			overlayDataList = new ArrayList<UserOverlayData>();
			for (UserOverlay overlay : overlayList) {
				UserOverlayData data = overlay.getData();
				if (data != null)
					overlayDataList.add(data);
			}
			searchButtonActive = activity.searchButtonActive;			
			Editable ed = activity.searchText.getText();
			currentSearchText = ed == null ? null : ed.toString();
			
			searchResults = activity.searchResults;
			isSatellite = activity.map.isSatellite();
			isTraffic = activity.map.isTraffic();
			showClubs = activity.showClubs;
			locatedUserId = activity.locatedUserId;
			locatedClubId = activity.locatedClubId;
			mapAnnotations = map.getAnnotations();
			
			UserOverlay clubsOverlay = map.getOverlayByType(LocationType.CLUBS);
			if (clubsOverlay != null) {
				DataFetcher clubsFetcher = activity.dataFetchers[LocationType.CLUBS.ordinal()];
				if (clubsFetcher != null && clubsFetcher.hasPartialResults) {
					clubsUrl = clubsFetcher.web.getUrl();
				}
			}
		}
		
		private RetainedMapData(Parcel src) {
			globalOverlayDataList = src.createTypedArrayList(UserOverlayData.CREATOR);
			overlayDataList = src.createTypedArrayList(UserOverlayData.CREATOR);
			searchButtonActive = src.readInt() == 1;
			currentSearchText = src.readString();
			// searchResults is preceded by a presence flag; an empty list is written as absent and
			// so comes back as null.
			if (src.readInt() == 1)
				searchResults = src.createTypedArrayList(GeoInfo.CREATOR);
			isSatellite = src.readInt() == 1;
			isTraffic = src.readInt() == 1;
			showClubs = src.readInt() == 1;
			clubsUrl = src.readString();
			locatedUserId = src.readInt();
			locatedClubId = src.readInt();
			mapAnnotations = src.createTypedArrayList(UserMapView.MapAnnotation.CREATOR);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeTypedList(globalOverlayDataList);
			dest.writeTypedList(overlayDataList);
			dest.writeInt(searchButtonActive ? 1 : 0);
			dest.writeString(currentSearchText);
			if (searchResults != null && searchResults.size() > 0) {
				dest.writeInt(1);
				dest.writeTypedList(searchResults);
			} else
				dest.writeInt(0);
			dest.writeInt(isSatellite ? 1 : 0);
			dest.writeInt(isTraffic ? 1 : 0);
			dest.writeInt(showClubs ? 1 : 0);
			dest.writeString(clubsUrl);
			dest.writeInt(locatedUserId);
			dest.writeInt(locatedClubId);
			dest.writeTypedList(mapAnnotations);
		}

		/**
		 * Clears the map, then sets lastZoom to the current zoom so the first onChange is not
		 * treated as a zoom change. Global entries return to their zoom slots, and any with a zoom
		 * outside 0 to 5 are dropped. Overlays, search state, modes, ids and annotations are
		 * reapplied, and an interrupted club download resumes from clubsUrl.
		 */
		private void restoreRetainedData(UserMap activity) {
			UserMapView map = activity.map;
			map.clearOverlays();
			activity.lastZoom = map.getZoomLevel();
			for (UserOverlayData data : globalOverlayDataList) {
				int zoom = data.getZoom();
				if (isGlobalZoom(zoom))
					activity.globalOverlayData[zoom] = data;
			}
			map.addOverlaysFromDataList(overlayDataList, activity);
			activity.searchButtonActive = searchButtonActive;
			if (currentSearchText != null) {
				activity.searchText.setText(currentSearchText);
			}
			if (searchResults != null && searchResults.size() > 0)
				activity.searchResults = searchResults;
			map.setSatellite(isSatellite);
			map.setTraffic(isTraffic);
			activity.showClubs = showClubs;
			activity.locatedUserId = locatedUserId;
			activity.locatedClubId = locatedClubId;
			if (mapAnnotations != null)
				map.setAnnotations(mapAnnotations);
			
			if (clubsUrl != null) {
				UserOverlay clubsOverlay = map.getOverlayByType(LocationType.CLUBS);
				if (clubsOverlay != null) {
					// The DataFetcher constructor registers itself in dataFetchers and starts the
					// download, so no reference needs to be kept here.
					activity.new DataFetcher(clubsOverlay.getData(), clubsUrl);
				}
			}
		}

		public static final Parcelable.Creator<RetainedMapData> CREATOR = new Parcelable.Creator<RetainedMapData>() {
			public RetainedMapData createFromParcel(Parcel in) {
				return new RetainedMapData(in);
			}

			public RetainedMapData[] newArray(int size) {
				return new RetainedMapData[size];
			}
		};

	}
	
	/**
	 * Downloads and parses one overlay's data. The constructor claims the slot for its type and
	 * starts the request. onCompletion builds the overlay and either requests the next club page
	 * or calls resetState, which frees the slot only if this fetcher still owns it. The
	 * constructor does not cancel a previous occupant, so a replaced global user fetch keeps
	 * running and can still fill the cache.
	 */
	private class DataFetcher implements Web2.JsonResponseHandler {
		private Web2 web;
		private UserOverlayData data;
		private boolean canceled;
		private boolean hasPartialResults;
		private String clubStatusMsg = null;
		
		private DataFetcher(UserOverlayData data, String url) {
			dataFetchers[data.getType().ordinal()] = this;
			this.data = data;
			web = new Web2(url, activity, this, locStatusHandler);
			setProgress();
			web.getUTF8ContentInBackground(LOC_TIMEOUT, LOC_RETRIES);
		}
		
		/**
		 * Cancelling the request leads Web2 to call onCancel, which sets canceled so a late
		 * completion is ignored; the slot is cleared immediately.
		 */
		private void cancel() {
			if (web != null)
				web.cancel();
			dataFetchers[data.getType().ordinal()] = null;
		}
		
		private boolean isGlobal() {
			int dataZoom = data.getZoom();
			return isGlobalZoom(dataZoom);
		}
		
		/**
		 * USER data must match the current zoom and still cover the view. SONG data only has to
		 * match the current artist and track while shown. CLUBS data counts as valid when clubs
		 * are hidden or when the region still covers the view.
		 */
		private boolean isStillValid(GeoPoint ctr, int mapLatSpan, int mapLonSpan) {
			boolean valid = false;
			LocationType type = data.getType();
			switch (type) {
				case USER:
					int zoom = map.getZoomLevel();
					if (data.getZoom() == zoom)
						valid = data.inRange(ctr, mapLatSpan, mapLonSpan);
					break;
				case SONG:
					valid = showAlsoPlaying && data.matchSong(curArtist, curSong);
					break;
				case CLUBS:
					valid = !showClubs || data.inRange(ctr, mapLatSpan, mapLonSpan);
					break;
			}
			return valid;
		}
		
		protected String getClubStatusMessage() {
			return clubStatusMsg;
		}
		
		/**
		 * Global user results are always processed, so the cache fills even if the user has zoomed
		 * away; other results are dropped when no longer valid. Club responses are paged: page 1
		 * replaces the items and later pages append. For example, 50 total hits with hits 1 to 20
		 * on page 1 adds a partial overlay and requests page 2, returning before resetState so the
		 * fetcher keeps its slot.
		 */
		public void onCompletion(Uri uri, final String url, Object result, int responseCode) {
			if (canceled)
				return;
			
			boolean ok = responseCode == HttpURLConnection.HTTP_OK;
			if (ok && result != null) {
				try {
					LocationType type = data.getType();
					GeoPoint ctr = map.getMapCenter();
					int mapLatSpan = map.getLatitudeSpan();
					int mapLonSpan = map.getLongitudeSpan();
					
					// Since && binds tighter than ||, this reads as (global and USER) or still
					// valid.
					boolean processResult = isGlobal() && type == LocationType.USER || isStillValid(ctr, mapLatSpan, mapLonSpan);
					
					if (processResult) {
						if (type == LocationType.CLUBS) {
							SocialServer.ClubDataResponse response = (SocialServer.ClubDataResponse) result;
							if (response.totalHits == 0 || response.page == 0) {
								showToast(R.string.no_clubs_found, true);
							}
							if (response.page == 1)
								data.setItems(response.places);
							else
								data.addToItems(response.places);
							if (response.totalHits > 0 && response.lastHit < response.totalHits && response.firstHit < response.lastHit) {
								hasPartialResults = true;
								clubStatusMsg = getString(R.string.fetched_clubs, response.lastHit, response.totalHits);
								setProgress();
								map.addOverlay(new UserOverlay(data, activity));
								int nextPage = response.page + 1;
								String nextUrl = server.getClubDataUrl(nextPage, data.getLatStartE6(), data.getLonStartE6(), data.getLatEndE6(), data.getLonEndE6());
								web = new Web2(nextUrl, activity, this, locStatusHandler);
								web.getUTF8ContentInBackground(LOC_TIMEOUT, LOC_RETRIES);
								return;
							} else {
								hasPartialResults = false;
							}
						} else {
							SocialServer.LocClusterResponse response = (SocialServer.LocClusterResponse) result;
							data.setItems(response.places);
						}
						
						UserOverlay newOverlay = null;
						// A global user result is cached by its zoom, but it is put on the map
						// only if the map is still at that zoom.
						if (isGlobal() && type == LocationType.USER) {
							int dataZoom = data.getZoom();
							globalOverlayData[dataZoom] = data; // this overlay is now in the global cache
							if (map.getZoomLevel() == dataZoom) { // the zooms match, we will show this overlay
								newOverlay = new UserOverlay(data, activity);
								map.addOverlay(newOverlay);
							}
						} else {
							newOverlay = new UserOverlay(data, activity);
							map.addOverlay(newOverlay);
						}
						
						if (type == LocationType.USER) {
							if (newOverlay != null) {
								newOverlay.updateSongUsers(map.getOverlayByType(LocationType.SONG));
								newOverlay.updateLocatedUser(locatedUserId);
							}
						} else if (type == LocationType.CLUBS) {
							if (newOverlay != null) {
								newOverlay.updateLocatedClub(locatedClubId);
							}
						} else if (type == LocationType.SONG) {
							UserOverlay userOverlay = map.getOverlayByType(LocationType.USER);
							if (userOverlay != null)
								userOverlay.updateSongUsers(newOverlay);
							// The count is reduced by one when positive before the message is
							// chosen; for example, a count of 2 becomes 1 and selects the singular
							// text.
							int count = data.getCount();
							if (count > 0) count--;
							if (count == 1)
								showToast(getString(R.string.also_playing_results_singular, count, curArtist, curSong), true);
							else
								showToast(getString(R.string.also_playing_results, count, curArtist, curSong), true);
						}
					}
				} catch (Exception ex) {
					// recover
				}
			} else {
				showToast(UserMap.this.serverError, true);
			}
			
			// Reached after any processed, dropped or failed response, but not after a club page
			// that triggered the next request.
			resetState();
		}
		
		public void onCancel(Uri uri) {
			this.canceled = true;
			resetState();
		}
		
		/**
		 * The slot is cleared only when it still points here, so a newer fetcher of the same type
		 * is not orphaned. Progress text and the clubs button are then refreshed.
		 */
		public void resetState() {
			if (UserMap.this.dataFetchers[data.getType().ordinal()] == this)
				UserMap.this.dataFetchers[data.getType().ordinal()] = null;
			UserMap.this.setProgress();
			UserMap.this.setClubsButtonVisibility();
		}

		/**
		 * Returns null for a non-200 status, a null body or invalid JSON; onCompletion treats a
		 * null result as a server error. Club data and cluster data use different parsers.
		 */
		public Object parseJson(Uri uri, String url, String utf8Result, int responseCode) {
			try {
				if (responseCode == HttpURLConnection.HTTP_OK && utf8Result != null) {
					JSONObject obj = new JSONObject(utf8Result);
					LocationType type = data.getType();
					return type == LocationType.CLUBS ? server.parseClubDataResponse(obj, data.getCount() + 1) : server.parseLocClusterResponse(obj);
				}
			} catch (JSONException jex) {
				// recover and go on
			}
			return null;
		}
		
	}

	
	/**
	 * Decides for one overlay type whether to fetch. Clubs are skipped, and their overlay removed,
	 * when clubs are off or the view is too wide; songs are skipped without a known track. A
	 * running fetcher that is still valid is left alone. Otherwise a new region is built only if
	 * the current overlay fails isOverlayValid.
	 */
	private void getLocationData(LocationType locType) {
		GeoPoint ctr = map.getMapCenter();
		int mapLatSpan = map.getLatitudeSpan();
		// The longitude span is capped at 360 degrees in microdegrees, since a zoomed-out view can
		// report more than one world width.
		int mapLonSpan = Math.min(map.getLongitudeSpan(), 360000000);
		int zoom = map.getZoomLevel();
		DataFetcher fetcher = dataFetchers[locType.ordinal()];
		UserOverlay overlay = map.getOverlayByType(locType);
		final boolean globalZoom = isGlobalZoom(zoom);
		if (locType == LocationType.CLUBS) {
			if (!showClubs) {
				map.removeOverlayByType(LocationType.CLUBS);
				return;
			}
			else if (mapLatSpan > 159302 || mapLonSpan > 159302) {
				if (!zoomClubsMsgShown) {
					showToast(R.string.zoom_clubs, true);
					zoomClubsMsgShown = true;
				}
				map.removeOverlayByType(LocationType.CLUBS);
				return;
			}
		} else if (locType == LocationType.SONG) {
			if (!showAlsoPlaying || curArtist == null || curSong == null) {
				map.removeOverlayByType(LocationType.SONG);
				return;
			}
		}
		
		if (fetcher != null) {
			if (fetcher.isStillValid(ctr, mapLatSpan, mapLonSpan))
				return;
			// cancel the fetcher only if the new location is not valid for this
			// fetcher or if this is a song or club overlay or if the user overlay is for a local zoom
			if (locType != LocationType.USER || !fetcher.isGlobal())
				fetcher.cancel();
		}
		
		if (!isOverlayValid(overlay, ctr, mapLatSpan, mapLonSpan, zoom)) {
			UserOverlayData data;
			final String url;
			CriteriaSelector.SocialCriteria crit = CriteriaSelector.getCriteria();
			if (locType == LocationType.CLUBS) {
				// The club region is a square three times the latitude span, capped at the type's
				// maximum; for example, a span of 100000 requests 300000 unless getMaxSpan is
				// smaller.
				int mapSpan = Math.min(mapLatSpan, mapLatSpan) * 3;
				mapSpan = Math.min(mapSpan, locType.getMaxSpan());
				data = new UserOverlayData(locType, ctr, mapSpan, mapSpan, zoom); 
				url = server.getClubDataUrl(1, data.getLatStartE6(), data.getLonStartE6(), data.getLatEndE6(), data.getLonEndE6());
			} else {
				// The span multiplier is 1 for global user views and songs, otherwise zoom / 2;
				// for example, at zoom 12 the requested user region is 6 times the visible span on
				// each axis.
				int spans = (locType == LocationType.USER && globalZoom) || (locType == LocationType.SONG) ?
						1 : zoom / 2;
				int width = map.getWidth();
				int height = map.getHeight();
				if (locType == LocationType.SONG) {
					if (FETCH_WORLDWIDE_SONG_DATA) { // whole world at the lowest zoom
						spans = 1;
						zoom = 1;
						ctr = new GeoPoint(0, 0);
						mapLatSpan = 180000000;
						mapLonSpan = 360000000;
					} else {
						mapLatSpan = (mapLatSpan * spans);
						mapLonSpan = (mapLonSpan * spans);
					}
					data = new UserOverlayData(ctr, mapLatSpan, mapLonSpan, zoom, curArtist, curSong);
					url = server.getLocClustersUrl(data.getLatStartE6(), data.getLatEndE6(), data.getLonStartE6(),
							data.getLonEndE6(), width, height, spans, 
							zoom, curArtist, curSong, crit);
				} else {
					mapLatSpan = (int)(mapLatSpan * spans);
					mapLonSpan = (int)(mapLonSpan * spans);
					data = new UserOverlayData(locType, ctr, mapLatSpan, mapLonSpan, zoom);
					url = server.getLocClustersUrl(data.getLatStartE6(), data.getLatEndE6(), data.getLonStartE6(),
							data.getLonEndE6(), width, height, spans, 
							zoom, null, null, crit);
				}
			}
			// The constructor registers the fetcher and starts the request, so the new instance
			// needs no local variable.
			new DataFetcher(data, url);
		} 
}
	
	/**
	 * A null overlay is never valid. A user overlay counts as valid whenever the current zoom is
	 * global and cached, and as invalid when its zoom differs. A song overlay is valid whenever
	 * the track matches, whatever the region. All other cases depend on whether the data still
	 * covers the view.
	 */
	protected boolean isOverlayValid(UserOverlay overlay, GeoPoint ctr, int mapLatSpan, int mapLonSpan, int curZoom) {
		if (overlay != null) {
			UserOverlayData data = overlay.getData();
			LocationType type = data.getType();
			if (type == LocationType.USER) {
				if (isGlobalZoom(curZoom) && globalOverlayData[curZoom] != null)
					return true;
				if (data.getZoom() != curZoom)
					return false;
			} else if (type == LocationType.SONG) {
				return data.matchSong(curArtist, curSong);
			}
			if (data.inRange(ctr, mapLatSpan, mapLonSpan)) {
				return true;
			}
		}
		return false;
	}
	
	private Web2.StatusHandler locStatusHandler = new Web2.StatusHandler() {
		public void onStatusUpdate(Web2.NetStatus status) {
			// Status updates only change the text while the progress bar is showing. A network
			// error shows the no-network title, and any other status recomputes the normal text.
			if (progress.getVisibility() == View.VISIBLE) {
				if (status == Web2.NetStatus.NETWORK_ERROR) {
					progressText.setText(R.string.no_network_title);
				}
				else{
					setProgress();
				}
			}
		}
	};
	
	private View.OnClickListener locationBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showMyLocation();
		}
	};
	
	private View.OnClickListener fullScreenBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hides every bar and the search UI and closes the keyboard; restoreScreen undoes this
			// and is reached from the back or search key.
			fullScreen = true;
			bbar.setVisibility(View.GONE);
			mapBar.setVisibility(View.GONE);
			searchArea.setVisibility(View.GONE);
			searchResultsList.setVisibility(View.GONE);
			helper.setNowPlayingVisibility(false);
			viewLayout.requestLayout();
			viewLayout.invalidate();
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			showToast(R.string.full_screen_toast, false);
		}
	};
	
	private View.OnClickListener filtersBtnOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
			// Filter changes made in CriteriaSelector take effect when init compares the snapshot
			// from onPause with the current criteria.
			Intent intent = new Intent(UserMap.this, CriteriaSelector.class);
			intent.putExtra("intentShowNowPlaying", true);
			startActivity(intent);
        }		
	};
	
	/**
	 * Same as the show/hide clubs menu item: shows the clubs around the map centre, or hides them
	 * when they are showing.
	 */
	private View.OnClickListener clubsButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			showClubs();
		}
	};
	
	/**
	 * Called on a Binder thread; the work moves to the UI thread before touching curArtist and
	 * curSong or starting a fetch.
	 */
	private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		public void onMusicEvent(final int inevent, final MetaData meta, final SongInfo song) throws RemoteException {
			final MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inevent];
			runOnUiThread(new Runnable() {
				public void run() {
					if (meta != null)
							onMetaReceived(meta);
				}
			});
		}
	};

	/**
	 * A change is detected when either stored value is null or differs from the new metadata, and
	 * a null new title also counts as changed. The song fetch runs only while shown and with both
	 * values non-null.
	 */
	private void onMetaReceived(MetaData meta) {
		String artist = meta.getArtist();
		String song = meta.getTitle();
		boolean hasChanged = curArtist == null || curSong == null || !curSong.equals(song) || !curArtist.equals(artist);
		curArtist = artist;
		curSong = song;
		if (showAlsoPlaying && hasChanged && artist != null && song != null) {
			getLocationData(LocationType.SONG);
		}
	}
	
	private ServiceListener svcListener = new ServiceListener() {

		// Registers the music listener as soon as the playback service connects, and unregisters
		// it on disconnect, logging any remote failure.
		public void onServiceConnected(IRendadorPlaybackService svc) {
			UserMap.this.svc = svc;
			if (UserMap.this.svc != null) {
				try {
					svc.addMusicListener(UserMap.this.musicListener);
				} catch (RemoteException e) {
					log.error(e);
				}
			}
		}

		public void onServiceDisconnected() {
			if (UserMap.this.svc != null) {
				try {
					UserMap.this.svc.removeMusicListener(musicListener);
				} catch (RemoteException e) {
					log.error(e);
				}
			}
		}
	};

    View.OnClickListener clearListener = new View.OnClickListener(){
        // Clears the text and results and cancels a running search, whose onCancel then re-enables
        // the field.
        public void onClick(View view) {
            searchText.setText("");
            searchResults = null;
            searchResultsList.setAdapter(null);
            searchResultsList.setVisibility(View.GONE);
            if (searchWeb != null)
                searchWeb.cancel();
        }
    };
		
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener(){
		// Runs for any editor action and always consumes it. A trailing space is added to the
		// field, but the query uses the text as typed. The field is disabled and the spinner shown
		// until the search response handler re-enables them; the request uses a 30000 ms timeout
		// and one retry.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Editable ed = searchText.getText();
			String s = ed == null ? null : ed.toString();
			searchResultsList.setVisibility(View.GONE);
			if (s != null && s.length() > 0) {
				searchResults = null;
				char lastChar = s.charAt(s.length() - 1);
				if (!Character.isWhitespace(lastChar)) {
					searchText.setText(s + " ");
				}
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				searchText.setEnabled(false);
				searchProgress.setVisibility(View.VISIBLE);
				String url = server.getReverseGeocodeUrl(s, apiKey);
				searchWeb = new Web2(url, UserMap.this, searchResponseHandler);
				searchWeb.getUTF8ContentInBackground(30000, 1);
			}
			return true;
		}
	};	
		
	private Web2.ResponseHandler searchResponseHandler = new Web2.ResponseHandler() {

		public void onCancel(Uri uri) {
			searchText.setEnabled(true);
			searchProgress.setVisibility(View.GONE);
			searchWeb = null;
		}

		// One match zooms straight to it, several are listed, and none shows a toast. A null body
		// is reported as a network problem, and any other failure or unparsable JSON as a search
		// error.
		public void onCompletion(Uri uri, String url, String result, int responseCode) {
			searchText.setEnabled(true);
			searchProgress.setVisibility(View.GONE);
			searchWeb = null;
			if (responseCode == HttpURLConnection.HTTP_OK && result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					searchResults = GeoInfo.parseGeoResponse(obj);
					int count = searchResults.size();
					if (count == 1) {
						GeoInfo info = searchResults.get(0);
						map.zoomToGeoInfo(info);
						searchResults = null;
					} else if (count > 1) {
						showSearchResults();
					} else {
						searchResults = null;
						showToast(R.string.maps_no_matching_place);
					}
				} catch (JSONException ex) {
					showToast(R.string.map_search_error);
				}
			} else if (result == null) {
				showToast(R.string.no_network_message);
			} else {
				showToast(R.string.map_search_error);
			}
		}
	};
	
	private final AdapterView.OnItemClickListener searchResultsClickCallback = new AdapterView.OnItemClickListener(){
        @SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
            // The adapter here is the ArrayAdapter of GeoInfo set in showSearchResults, so the
            // cast holds.
            ArrayAdapter<GeoInfo> adapter = (ArrayAdapter<GeoInfo>) searchResultsList.getAdapter();
            GeoInfo info = adapter.getItem(position);
            map.zoomToGeoInfo(info);
            searchResultsList.setAdapter(null);
            searchResults = null;
            restoreScreen();
        }
    };
	
	/**
	 * Leaves full-screen mode. Pending search results take the place of the bars, since
	 * showSearchResults hides them; otherwise the list is hidden and the bars and now-playing bar
	 * return.
	 */
	private void restoreScreen() {
		fullScreen = false;
		searchArea.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
		if (searchResults != null) {
			this.showSearchResults();
		} else {
			searchResultsList.setVisibility(View.GONE);
			helper.setNowPlayingVisibility(true);
			bbar.setVisibility(View.VISIBLE);
			mapBar.setVisibility(View.VISIBLE);
		}
		map.invalidate();
		viewLayout.requestLayout();
		viewLayout.invalidate();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes, in order, the results list, then a running search, then full screen, and
		// only then falls through to the default behaviour. The search key leaves full screen and
		// then either hides a visible search area or shows and focuses it.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchResultsList.getVisibility() == View.VISIBLE) {
				searchResults = null;
				searchResultsList.setAdapter(null);
				restoreScreen();
			} else if (searchWeb != null) {
				searchWeb.cancel();
			} else if (fullScreen) {
				restoreScreen();
			} else
				consumed = super.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (fullScreen) {
				restoreScreen();
			}
			// A visible search area is hidden again by the search key unless shouldShowSearch
			// keeps it shown.
			if (!shouldShowSearch && searchVisible) {
				this.imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				this.searchArea.setVisibility(View.GONE);
				searchButtonActive = false;
				searchVisible = false;
				return consumed;
			}
			
			if (!searchVisible) {
				this.searchArea.setVisibility(View.VISIBLE);
				searchVisible = true;
			}
			this.searchText.requestFocus();
			this.imm.showSoftInput(this.searchText, 0);
			searchButtonActive = true;
		} else
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}
	
	/**
	 * Does nothing without results. Otherwise it lists them with the address item layout and hides
	 * both bars so the list has the room.
	 */
	private void showSearchResults() {
		if (searchResults == null)
			return;

		ArrayAdapter<GeoInfo> adapter = new ArrayAdapter<GeoInfo>(this, R.layout.address_list_item,
				searchResults);
		searchResultsList.setAdapter(adapter);
		bbar.setVisibility(View.GONE);
		mapBar.setVisibility(View.GONE);
		searchResultsList.setVisibility(View.VISIBLE);
		searchResultsList.invalidateViews();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Each override suppresses the window animation right after starting or finishing, when
		// the reflective lookup succeeded; invocation errors are ignored.
		super.startActivityForResult(intent, requestCode);
		if (overridePendingTransition != null) {
			try {
				overridePendingTransition.invoke(this, 0, 0);
			} catch (Exception e) {
			}
		}
	}
	
    @Override
    public void finish() {
        super.finish();
		if (overridePendingTransition != null) {
			try {
				overridePendingTransition.invoke(this, 0, 0);
			} catch (Exception e) {
			}
		}
    }

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
		if (overridePendingTransition != null) {
			try {
				overridePendingTransition.invoke(this, 0, 0);
			} catch (Exception e) {
			}
		}
	}

}
