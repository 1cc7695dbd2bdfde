/*
 * Runs the radio home screen: a gallery of recent stations above shortcut buttons, and a search
 * bar that slides up into a search panel listing recent searches or live results. onStart loads up
 * to MAX_RECENTS stations on a pool thread, from the server for a valid user (caching them as
 * JSON) or from that cache. It then picks the gallery or, with fewer than MIN_RECENTS, the welcome
 * view on the UI thread. Typing drives changeSearchState, which records curState and lastState and
 * calls populate so getCursor builds the matching cursor. onCreate applies curState, searchText
 * and searchOnly, the fields that handleState and handleIntent fill in.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.util.RendaDorPrefs;
import com.rendador.util.Server;
import com.rendador.widget.Gallery;
import com.rendador.widget.GalleryAdapterView;
import com.rendador.widget.GalleryDial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RhapsodyHome extends StationActivity {
  private static final Logger log = Logger.getRootLogger();
  /**
   * Milliseconds used for both the search bar slide and the search panel fade, so the two finish
   * together.
   */
  private static final long ANIM_TO_SEARCH_DURATION = 900;
  
  public static final String EXTRA_LAUNCH_SETTINGS = "launchSettings";
  /**
   * With fewer recent stations than this, the welcome view replaces the gallery; MAX_RECENTS is
   * the count asked of the server.
   */
  private static final int MIN_RECENTS = 3;
  private static final int MAX_RECENTS = 13;
  
  private static final String STATE_LAST_STATE = "lastState";
  private static final String STATE_STATE = "state";
  private static final String STATE_SEARCH_TEXT = "search";
  
  /**
   * JSON cache of the last recent stations, shaped as {"stations": [...]}; written by saveRecents
   * and read by getSavedRecents.
   */
  private static final String recentsFile = RendaDorApp.getInstance().getFilesDir()
      + "/recentStations";
  
  /**
   * Ordinals are stored in the saved-state bundle and mapped back through values(), so reordering
   * the constants changes what a restored state means.
   */
  private static enum SearchState {
    NONE, RECENT_SEARCHES, SEARCH_RESULTS
  }

  private static final String EXTRA_SEARCH = "doSearch";
  
  private View header;
  
  private View searchPanel;
  
  private View searchSearchBar;

  private EditText searchView;
  
  private View baseSearchBar;
  
  private EditText baseSearchView;
  
  private View searchButton;
  
  private Gallery recentsGallery;

  private StationGalleryAdapter recentsAdapter;

  private View mainProgress;

  private View recentsProgress;
  
  private TextView recentsLabel;
  
  private View welcomeView;
  
  private View dialArea;
  
  private TextView favesLike;

  private TextView favesLove;

  private TextView stations;

  private TextView localMusic;
  
  private View moreButton;
  
  private View moreLabel;
  
  private RhapsodyWorker worker;

  /**
   * Which list the search panel shows; NONE means it has not been opened.
   */
  private SearchState curState = SearchState.NONE;

  private RecentStationCursor recentCursor;

  /**
   * Set in onPostCreate; until then, emptying the search field does not switch the panel to recent
   * searches.
   */
  private boolean created;
  
  /**
   * Checked by the UI-thread callback in onStart so a fetch that finishes after onDestroy leaves
   * the views alone.
   */
  private boolean destroyed;
  
  /**
   * Whether the search panel is showing; setSearchVisible acts only when this changes.
   */
  private boolean searchVisible;
  
  /**
   * Pixels from the base search bar's top to the header's bottom, measured on the first animated
   * open and reused; 0 means not measured yet.
   */
  private int searchBarDelta;

  /**
   * State before the last real change of curState; the back key uses it to decide between clearing
   * the text and closing the panel.
   */
  private SearchState lastState = SearchState.NONE;
  
  private String searchText;
  
  private SearchStationCursor searchCursor;
  
  /**
   * Set by the doSearch extra: the panel opens straight into recent searches and onKeyDown passes
   * keys to the base class.
   */
  private boolean searchOnly;
  
  /**
   * Computed only in portrait; in landscape it stays 0 and is passed to the adapter as is.
   */
  private int galleryHeight;
  
  private boolean portrait;
  
  /**
   * Runs when the base search bar's slide ends. On open it swaps in the panel's own bar, focuses
   * it and moves any typed text across. On close it shows the base bar again.
   */
  private final Animation.AnimationListener searchAnimListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation) {
      if (searchVisible) {
        searchSearchBar.setVisibility(View.VISIBLE);
        baseSearchBar.setVisibility(View.INVISIBLE);
        searchView.requestFocus();
        CharSequence text = baseSearchView.getText();
        // Only non-empty text is copied, so searchWatcher is not fired with an empty string here.
        if (text != null && text.length() != 0)
          searchView.setText(baseSearchView.getText());
        baseSearchView.setText(null);
      } else baseSearchBar.setVisibility(View.VISIBLE);
    }

    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
  };

  /**
   * Shows the main progress bar and has the worker create and play the tapped station;
   * stationListener hides the bar again.
   */
  private final GalleryAdapterView.OnItemClickListener stationClickListener = new GalleryAdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(GalleryAdapterView<?> parent, View view, int position, long id) {
      mainProgress.setVisibility(View.VISIBLE);
      Station station = (Station) parent.getItemAtPosition(position);
      worker.createAndPlayStation(RhapsodyHome.this, station, stationListener);
    }
    
  };

  private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {
    @Override
    public void onComplete(int msgid) {
      // A msgid of 0 means nothing to report; any other value is shown as a string resource in a
      // toast.
      if (msgid != 0) Toast.makeText(RhapsodyHome.this, msgid, Toast.LENGTH_SHORT).show();
        mainProgress.setVisibility(View.GONE);
    }
    
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    setTitleText(getString(R.string.app_label));
    worker = RhapsodyWorker.getInstance();
    
    header = findViewById(R.id.titleHeader);
    searchPanel = findViewById(R.id.content);
    mainProgress = findViewById(R.id.mainProgress);
    dialArea = findViewById(R.id.dialArea);
    welcomeView = findViewById(R.id.welcomeView);
    
    recentsLabel = (TextView) findViewById(R.id.recentsLabel);
    recentsLabel.setText(R.string.radio_menu_recent_stations);
    
    searchSearchBar = findViewById(R.id.searchSearchBar);
    searchView = (EditText) searchSearchBar.findViewById(R.id.searchText);
    searchView.addTextChangedListener(searchWatcher);

    baseSearchBar = findViewById(R.id.baseSearchBar);
    baseSearchView = (EditText) baseSearchBar.findViewById(R.id.searchText);
    baseSearchView.setOnClickListener(clickListener);
    
    searchButton = findViewById(R.id.search);
    searchButton.setOnClickListener(clickListener);
    
    recentsGallery = (Gallery) findViewById(R.id.recents);
    recentsGallery.setOnItemClickListener(stationClickListener);
    recentsGallery.setSpacing(1);
    recentsGallery.setUnselectedAlpha(1);
    DisplayMetrics metrics = AndroidUtil.getDisplayMetrics();
    Resources res = getResources();
    // Any orientation other than landscape, including undefined, is laid out as portrait.
    portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    if (portrait) {
      // Example: a 1920 px tall display gives a 576 px area; with a dialHeight of 96 px the
      // gallery gets 480 px.
      int galleryAreaHeight = (int) (metrics.heightPixels * 0.3F);
      findViewById(R.id.welcomeImage).getLayoutParams().height = galleryAreaHeight;
      int dialHeight = res.getDimensionPixelSize(R.dimen.dialHeight);
      galleryHeight = galleryAreaHeight - dialHeight;
      recentsGallery.getLayoutParams().height = galleryHeight;
    } else {
      // In landscape both search labels take 55% of the width, e.g. 704 px on a 1280 px wide
      // display.
      int width = (int) (metrics.widthPixels * 0.55F);
      searchSearchBar.findViewById(R.id.searchLabel).getLayoutParams().width = width;
      baseSearchBar.findViewById(R.id.searchLabel).getLayoutParams().width = width;
    }
    recentsProgress = findViewById(R.id.recentsProgress);
    // Stays visible until the onStart fetch decides between showRecents and showWelcome.
    recentsProgress.setVisibility(View.VISIBLE);
    
    favesLike = (TextView) findViewById(R.id.favesLikeButton);
    favesLike.setOnClickListener(clickListener);

    favesLove = (TextView) findViewById(R.id.favesLoveButton);
    favesLove.setOnClickListener(clickListener);

    stations = (TextView) findViewById(R.id.stationsButton);
    stations.setOnClickListener(clickListener);

    localMusic = (TextView) findViewById(R.id.localMusicButton);
    localMusic.setOnClickListener(clickListener);
    
    moreLabel = findViewById(R.id.moreLabel);
    moreLabel.setOnClickListener(clickListener);

    moreButton = findViewById(R.id.moreButton);
    moreButton.setOnClickListener(clickListener);
    
    // Restored text goes into both fields; setting searchView fires searchWatcher, which switches
    // the panel to SEARCH_RESULTS.
    if(searchText != null && searchText.length() != 0) {
      searchView.setText(searchText);
      baseSearchView.setText(searchText);
    }
    // The window pans instead of resizing when the soft keyboard opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // searchOnly wins over any restored state. Both calls are unanimated, so the panel appears at
    // once without measuring bar positions.
    if (searchOnly) 
      changeSearchState(SearchState.RECENT_SEARCHES, true, false);
    else if(curState != SearchState.NONE)
      changeSearchState(curState, true, false);
  }

  @Override
  protected void handleState(Bundle state) {
    super.handleState(state);
    try {
      // A missing key reads as 0, i.e. NONE. An out-of-range ordinal throws and is logged, leaving
      // curState or lastState unchanged.
      curState = SearchState.values()[state.getInt(STATE_STATE)];
      lastState = SearchState.values()[state.getInt(STATE_LAST_STATE)];
    } catch (Exception e) {
      log.error(e);
    }
    searchText = state.getString(STATE_SEARCH_TEXT);
  }

  @Override
  protected void handleIntent(Intent intent) {
    super.handleIntent(intent);
    // The doSearch extra wins over launchSettings; each extra is removed once acted on so the same
    // intent does not repeat it.
    if (intent.getBooleanExtra(EXTRA_SEARCH, false)) {
      searchOnly = true;
      intent.removeExtra(EXTRA_SEARCH);
    } else if (intent.getBooleanExtra(EXTRA_LAUNCH_SETTINGS, false)) {
      startActivity(new Intent(this, Settings.class));
      intent.removeExtra(EXTRA_LAUNCH_SETTINGS);
    }

  }

  @Override
  protected boolean needsNetwork() {
    return false;
  }

  @Override
  protected boolean needsInit() {
    return false;
  }
  
  @Override
  protected boolean shouldRequery() {
    // Only the recent-searches list is requeried.
    return (curState == SearchState.RECENT_SEARCHES);
  }
  
  @Override
  protected boolean hasHeadings() {
    return true;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Network and file work run on the pool thread; only the view changes are posted back with
    // runOnUiThread.
    threadPool.execute(new Runnable() {
      @Override
      public void run() {
        List<Station> stations;
        RhapsodyUser.UserStatus userStatus = RhapsodyUser.getInstance().getStatus(true);
        // For a valid user a server reply replaces the cache; a null reply falls back to the
        // cached list.
        if (userStatus == RhapsodyUser.UserStatus.VALID) {
          stations = Server.getInstance().getPlaylists(Server.Vendor.RHAPSODY, null, 0, MAX_RECENTS);
          if (stations != null) saveRecents(stations);
          else stations = getSavedRecents();
        } else {
          // Without a valid user, being online yields an empty list and so the welcome view;
          // offline uses the cached list.
          if (AndroidUtil.hasNetwork())
            stations = new ArrayList<Station>(0);
          else stations = getSavedRecents();
        }
        final List<Station> list = stations;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (destroyed) return;
            // Example: 2 stations show the welcome view. 5 stations equal to the current adapter's
            // list change nothing. A different list shuts down the old adapter before a new one is
            // set.
            if (list.size() < MIN_RECENTS)
              showWelcome();
            else if (recentsAdapter == null || !list.equals(recentsAdapter.getStations())) {
              if (recentsAdapter != null) recentsAdapter.shutdown();
              recentsAdapter = new StationGalleryAdapter(RhapsodyHome.this, list, portrait,
                  galleryHeight);
              recentsGallery.setAdapter(recentsAdapter);
              // The dial is rebound to the gallery each time a new adapter is installed.
              GalleryDial dial = (GalleryDial) findViewById(R.id.dial);
              dial.setGallery(RhapsodyHome.this, recentsGallery);
              showRecents();
            }
          }

        });
      }
    });
  }

  /**
   * Returns an empty list when the file or its "stations" array is missing. If an entry fails to
   * parse, the stations read before it are kept and the error is logged.
   */
  private List<Station> getSavedRecents() {
    ArrayList<Station> stations = null;
    JSONObject json = RendaDorPrefs.readFromFile(recentsFile);
    if (json != null) {
      try {
        JSONArray jstations = json.optJSONArray("stations");
        if (jstations != null) {
          int len = jstations.length();
          stations = new ArrayList<Station>(len);
          for (int i = 0; i < len; i++) {
            JSONObject jstation = (JSONObject) jstations.get(i);
            stations.add(Station.fromJson(jstation));
          }
        }
      } catch (Exception e) {
        log.error(getClass(), "getSavedRecents:", e);
        log.error(getClass(), "getSavedRecents: json = ", json);
      }
    }
    if (stations == null) stations = new ArrayList<Station>(0);
    return stations;
  }

  /**
   * Replaces the whole cache with the given list. A failed write is logged only when selective
   * logging is on; exceptions are always logged.
   */
  private void saveRecents(List<Station> recents) {
    JSONArray jstations = new JSONArray();
    try {
      for (Station station : recents)
        jstations.put(station.toJson());
      JSONObject json = new JSONObject();
      json.put("stations", jstations);
      boolean ok = RendaDorPrefs.writeToFile(json, recentsFile);
      if (!ok && Logger.shouldSelectivelyLog()) log.error(getClass(), "writeState: failed to write to " + recentsFile);
    } catch (Exception e) {
      log.error(getClass(), e);
    }

  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Set after onCreate and any state restore have run, so text set during creation does not
    // trigger the recent-searches switch.
    created = true;
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // The open cursor's close flag is set to true here, reversing the false set in getCursor; the
    // field is cleared so getCursor makes a new one next time.
    mainProgress.setVisibility(View.GONE);
    if (recentCursor != null) {
      recentCursor.setShouldClose(true);
      recentCursor.close();
      recentCursor = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Makes a pending onStart callback return without touching views; the adapter is shut down
    // only if one was ever built.
    destroyed = true;
    if (recentsAdapter != null) recentsAdapter.shutdown();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Stored as ordinals; handleState maps them back through SearchState.values().
    state.putInt(STATE_STATE, curState.ordinal());
    state.putInt(STATE_LAST_STATE, lastState.ordinal());
    state.putString(STATE_SEARCH_TEXT, searchText);
  }
  
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The base search field and the search button both open the panel on recent searches; taps
      // while it is open are ignored.
      if(v == baseSearchView || v == searchButton) {
        if (!searchVisible) changeSearchState(SearchState.RECENT_SEARCHES, true, true);
      } else {
        Intent intent = null;
        if (v == favesLike) {
          intent = new Intent(RhapsodyHome.this, PlaylistTracksActivity.class);
          // pltLike selects the like (true) or love (false) favourites; blaTitle is the screen
          // title.
          intent.putExtra("pltLike", true);
          intent.putExtra("blaTitle",
              getString(R.string.radio_menu_favorite_songs_like));
        } else if(v == favesLove){
          intent = new Intent(RhapsodyHome.this, PlaylistTracksActivity.class);
          intent.putExtra("pltLike", false);
          intent.putExtra("blaTitle",
              getString(R.string.radio_menu_favorite_songs_love));
        } else if (v == localMusic) {
          intent = new Intent(RhapsodyHome.this, LocalMusicMenu.class);
        } else if (v == stations) {
          intent = new Intent(RhapsodyHome.this, RadioActivity.class);
        } else if (v == moreLabel || v == moreButton) {
          intent = new Intent(RhapsodyHome.this, RecentStationActivity.class);
          intent.putExtra("blaTitle", getString(R.string.radio_menu_recent_stations));
        }
        if (intent != null) startActivity(intent);
      }
    }
    
  };
  
  private final TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editText) {
      // Trimmed first, so text of only spaces counts as empty and returns the panel to recent
      // searches.
      searchText = editText.toString().trim();
      if(searchText.length() != 0)
        changeSearchState(SearchState.SEARCH_RESULTS, true, true);
      else if (created) changeSearchState(SearchState.RECENT_SEARCHES, true, true);
    }

  };
  
  /**
   * Always makes the panel visible. It repopulates on a real state change or when forced. Example:
   * NONE to RECENT_SEARCHES (last NONE), then SEARCH_RESULTS (last RECENT_SEARCHES); further
   * typing keeps last at RECENT_SEARCHES.
   */
  private void changeSearchState(SearchState newState, boolean force, boolean animated) {
    setSearchVisible(true, animated);
    boolean stateChanged = (newState != curState);
    if (stateChanged || force) {
      if (stateChanged) lastState = curState;
      curState = newState;
      populate();
    }
  }
  
  /**
   * Does nothing when visibility is unchanged; otherwise either animates or sets the final views
   * at once, then clears the base field.
   */
  private void setSearchVisible(boolean visible, boolean animated) {
    if (searchVisible != visible) {
      searchVisible = visible;
      if (animated) {
        int start;
        int end;
        float startAlpha;
        float endAlpha;
        if (visible) {
          searchPanel.setVisibility(View.VISIBLE);
          // Screen coordinates: with the header at y 50 and 100 px tall, and the base bar at y
          // 600, the delta is 150 - 600 = -450, sliding the bar up 450 px.
          if (searchBarDelta == 0) {
            int[] loc = new int[2];
            baseSearchBar.getLocationOnScreen(loc);
            int baseSearchBarTop = loc[1];
            header.getLocationOnScreen(loc);
            searchBarDelta = (loc[1] + header.getHeight()) - baseSearchBarTop;
          }
          start = 0;
          end = searchBarDelta;
          startAlpha = 0;
          endAlpha = 1;
        } else {
          searchPanel.setVisibility(View.GONE);
          start = searchBarDelta;
          end = 0;
          startAlpha = 1;
          endAlpha = 0;
        }
        // The base bar slides between its own spot and the header while the panel fades with an
        // accelerating curve over the same duration.
        TranslateAnimation searchBarAnim = new TranslateAnimation(0, 0, start, end);
        searchBarAnim.setDuration(ANIM_TO_SEARCH_DURATION);
        searchBarAnim.setAnimationListener(searchAnimListener );
        baseSearchBar.startAnimation(searchBarAnim);
        AlphaAnimation searchPanelAnim = new AlphaAnimation(startAlpha, endAlpha);
        searchPanelAnim.setDuration(ANIM_TO_SEARCH_DURATION);
        searchPanelAnim.setInterpolator(new AccelerateInterpolator(1));
        searchPanel.startAnimation(searchPanelAnim);
        // The panel's own bar stays hidden during the slide; searchAnimListener reveals it at the
        // end when opening.
        searchSearchBar.setVisibility(View.INVISIBLE);
      } else {
        if (visible) {
          searchPanel.setVisibility(View.VISIBLE);
          searchSearchBar.setVisibility(View.VISIBLE);
          baseSearchBar.setVisibility(View.INVISIBLE);
        } else {
          searchPanel.setVisibility(View.GONE);
          searchSearchBar.setVisibility(View.INVISIBLE);
          baseSearchBar.setVisibility(View.VISIBLE);
        }
      }
      baseSearchView.setText(null);
    }
  }

  private void showRecents() {
    recentsProgress.setVisibility(View.GONE);
    recentsGallery.setVisibility(View.VISIBLE);
    dialArea.setVisibility(View.VISIBLE);
    welcomeView.setVisibility(View.GONE);
    moreLabel.setVisibility(View.VISIBLE);
    moreButton.setVisibility(View.VISIBLE);
    recentsLabel.setText(R.string.radio_menu_recent_stations);
  }

  private void showWelcome() {
    recentsProgress.setVisibility(View.GONE);
    recentsGallery.setVisibility(View.GONE);
    dialArea.setVisibility(View.GONE);
    welcomeView.setVisibility(View.VISIBLE);
    moreLabel.setVisibility(View.GONE);
    moreButton.setVisibility(View.GONE);
    recentsLabel.setText(getString(R.string.radio_welcome_title, getString(R.string.app_label)));
  }

  @Override
  protected GenericDataCursor getCursor() {
    // The default case covers SEARCH_RESULTS and NONE: each call closes the previous search cursor
    // and builds a new one for the current searchText.
    switch (curState) {
    case RECENT_SEARCHES:
      if (recentCursor == null) {
        // The recent-searches cursor is built once and reused until onStop closes it.
        recentCursor = new RecentStationCursor(this, listView, true, true);
        recentCursor.setShouldClose(false);
      }
      return recentCursor;
    default:
      if (searchCursor != null) searchCursor.close();
      searchCursor = new SearchStationCursor(this, listView, searchText);
      return searchCursor;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = true;
    // Back is handled here only while the panel is open and searchOnly is off. handleBackKey runs
    // first. Results reached from another state are cleared back to recents; otherwise the panel
    // closes.
    if (!searchOnly && searchVisible) {
      if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
        if (!handleBackKey()) {
          if (curState == SearchState.SEARCH_RESULTS && lastState != SearchState.SEARCH_RESULTS)
            searchView.setText("");
          else setSearchVisible(false, true);
        }
      } else consumed = super.onKeyDown(keyCode, event);
    } else consumed = super.onKeyDown(keyCode, event);
    return consumed;
  }

  @Override
  protected int getNoInfoMsgId() {
    return 0;
  }

  @Override
  protected int getContentLayoutId() {
    return RendaDorR.layout.radio_home;
  }
  
  
  /**
   * Opens the home screen with the doSearch extra, so it starts in the search panel.
   */
  public static void showSearch(Activity activity) {
    Intent intent = new Intent(activity, RhapsodyHome.class);
    intent.putExtra(EXTRA_SEARCH, true);
    activity.startActivity(intent);
  }
  
  public static void show(Activity activity) {
    Intent intent = new Intent(activity, RhapsodyHome.class);
    // CLEAR_TOP brings an existing instance in the task forward, finishing activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  } 
}
