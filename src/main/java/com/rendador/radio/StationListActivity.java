/*
 * Shows radio stations in four action bar tabs (browse, recommended, favorites, recents), and each
 * RadioTab constant keeps its own StationListCursor. The genre list is fetched once on a pool
 * thread into a static array. A handler message on the main thread then builds the genre spinner
 * and populates the list. populate builds a cursor from the current tab, genre, bitrate, sort and
 * location, and wraps it in a StationListAdapter. The bitrate filter, the sort, the last tab and
 * the last genre are saved as preferences and restored in onCreate. Tapping a row plays the
 * station through the StationListener.
 */
package com.rendador.radio;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorApp;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Item;
import com.rendador.util.Server;
import com.rendador.widget.FavoriteArtistsActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationListActivity extends ImageListActivityBase
{
	private static final Logger	log	= Logger.getRootLogger();

	static final String			INTENT_OPTION		= "opt";
	static final String			INTENT_LOGO			= "logo";
	static final String			INTENT_LOCATION		= "loc";
	
	private static final int	MENU_ADD			= 1;
	private static final int	MENU_REMOVE			= 2;
	
	/**
	 * Shown in the spinner between a parent genre and a child genre, and swapped for the server
	 * delimiter before querying, so "Rock → Indie" is sent as "Rock|Indie".
	 */
	private static final String SUB_GENRE_DELIM			= " \u2192 ";
	private static final String SUB_GENRE_SERVER_DELIM	= "|";

	private static final int	MSG_POPULATE		= 1;

	/**
	 * Index 0 ("0") means no bitrate filter. Menu item ids in the filter group are used directly
	 * as indices into this array.
	 */
	private static final String	bitrates[]			= { "0", "64", "96", "128", "192", "256", "320" };
	private static final String	bitrateNames[];
	static {
		int num = bitrates.length;
		bitrateNames = new String[num];
		bitrateNames[0] = RendaDorApp.getInstance().getString(R.string.radio_all_bitrates);
		for (int i = 1; i < num ; ++i)
			bitrateNames[i] = bitrates[i] + "+ kbps";
	}
	/**
	 * Static, so the fetched list outlives this activity instance and later instances skip the
	 * fetch. Index 0 is always the "all genres" entry.
	 */
	private static String[]		genreNames;
	
	private String				curGenre;
	private String				curBitrate;
	private int					curBitrateIdx;
	private int					curGenreIdx;
	private SortOrder				curSort;
	public RadioTab				curTab;
	private RadioTab			lastTab;
	private Location			loc;
	private MenuItem[]			sortItems;
	private MenuItem[]			filterItems;
	
	private IcsSpinner genreSpinner;
	private ActionBar actionBar;
	
	private Station				station;
	private boolean				fetchingGenres;

	/**
	 * Receives MSG_POPULATE from getGenres on the main thread, whether the fetch succeeded or
	 * failed. It clears fetchingGenres so a later populate can retry, then either shows the
	 * no-stations message or builds the spinner and reloads.
	 */
	private Handler				handler				= new Handler(){
														@Override
														public void handleMessage(Message msg)
														{
															switch (msg.what) {
															case MSG_POPULATE:
																fetchingGenres = false;
																if (genreNames == null || genreNames.length == 0)
																	showErrorCondition(getNoInfoMsgId());
																else {
																	initGenres();
																	populate(true);
																}
																break;
															}
														}
													};
													
	/**
	 * Called when playback of the clicked station resolves. An off-air station not already in the
	 * list is dropped from the cursor at its current row, which is the row read in
	 * onListItemClick.
	 */
	private Station.StationListener listener = new Station.StationListener()
	{	
		@Override
		public void onResult(boolean validData, boolean inList)
		{
			if (validData == false) {
				Toast.makeText(StationListActivity.this, R.string.radio_off_air, Toast.LENGTH_LONG).show();
				if (inList == false) {
					StationListCursor c = curTab.cursor;
					c.removeRow(c.getPosition());
				}
			}
			showList();
		}
	}; 	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		helpTopic = Help.Topic.RADIO_LIST;
		
        Configuration config = getResources().getConfiguration();
        // The logo view is hidden in landscape.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)   
    	   findViewById(R.id.logo).setVisibility(View.GONE);
        
        final ActionBar actionBar = getSupportActionBar();
        this.actionBar = actionBar;
		setTitleText(R.string.radio_title);

		genreSpinner = new IcsSpinner(actionBar.getThemedContext(), null);
		actionBar.setCustomView(genreSpinner, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
		setGenreMenu();
		
		// When genres are already cached from an earlier instance, the spinner is built now;
		// otherwise the first populate starts the fetch.
		boolean getGenres = (genreNames == null || genreNames.length == 0);
		if (getGenres == false)
			initGenres();

		// An out-of-range stored index is reset to 0 and the preference is rewritten, so a bad
		// value never reaches bitrates[].
		curBitrateIdx = AndroidUtil.getIntPref(null, "radioBitrate", 0);
		if (curBitrateIdx < 0 || curBitrateIdx >= bitrates.length) {
			curBitrateIdx = 0;
			AndroidUtil.setIntPref(null, "radioBitrate", 0);
		}
		curBitrate = bitrates[curBitrateIdx];

		int sortType = AndroidUtil.getIntPref(null, "radioSort", SortOrder.PopularityDesc.ordinal());
		try {
			// An ordinal outside SortOrder.values() throws here; the catch falls back to
			// PopularityDesc and drops the preference.
			curSort = SortOrder.values()[sortType];
		}
		catch (Exception e) {
			curSort = SortOrder.PopularityDesc;
			AndroidUtil.removePref(null, "radioSort");
		}

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String defaultTab = RadioTab.BROWSE.name();
		String curTabName = AndroidUtil.getStringPref(null, "lastRadioSelection", defaultTab);
		RadioTab tab;
		try {
			// An unknown stored name makes valueOf throw, which falls back to BROWSE.
			tab = RadioTab.valueOf(curTabName);
		} catch (Exception e) {
			tab = RadioTab.BROWSE;
			AndroidUtil.removePref(null, "lastRadioSelection");
			log.error(e);
		}
		// Adding the saved tab as selected runs its TabFragmentListener, which sets curTab before
		// onStart reads it.
		for (RadioTab radioTab : RadioTab.values()) {
			final ActionBar.Tab actionBarTab = actionBar.newTab();
			actionBarTab.setText(radioTab.label);
			actionBarTab.setTabListener(new TabFragmentListener(radioTab));
			boolean makeCurrent = (radioTab == tab);
			actionBar.addTab(actionBarTab, makeCurrent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.dummy_menu, menu);
		menu.removeItem(R.id.menu_item3);
		menu.removeItem(R.id.menu_item4);
		menu.removeItem(R.id.menu_item5);

		int order = 0;
		// Group 34 marks the bitrate filter items; onOptionsItemSelected uses their ids as bitrate
		// indices.
		final int groupId = 34;
		filterItems = addSubMenu(menu, order, R.string.menu_filter, RendaDorR.drawable.ic_action_filter,  groupId, bitrateNames, curBitrateIdx);
		// The sort submenu is left out on RECENTS. setCurTab invalidates the menu whenever RECENTS
		// is entered or left, so the menu gets rebuilt.
		if (curTab != RadioTab.RECENTS) {
			Resources r = getResources();
			String[] sortItems = r.getStringArray(R.array.radio_station_sort);
			++order;
			// Group 12 marks the sort items, and their ids are SortOrder ordinals.
			final int sortGroupId = 12;
			this.sortItems = addSubMenu(menu, order, R.string.menu_sort, RendaDorR.drawable.ic_action_sort, sortGroupId, sortItems, curSort.ordinal());
		}
        ++order;
		// Id 51 doubles as the request code for the favorite artists screen.
		MenuItem fav = menu.add(0, 51, order, R.string.menu_fav_artists);
        fav.setIcon(R.drawable.ic_menu_songs);
		super.onCreateOptionsMenu(menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		if (groupId == 12) {
			// Nothing changes when the current sort is picked again. An open cursor that cannot
			// re-sort in place (setSort returns false) forces a full reload. Without a cursor, the
			// new sort is used on the next populate.
			if (curSort.ordinal() != itemId) {
				curSort = SortOrder.values()[itemId];
				if (curTab.hasCursor() && curTab.cursor.setSort(curSort) == false)
					populate(true);
				setCurMenuItem(sortItems, itemId);
				AndroidUtil.setIntPref(null, "radioSort", itemId);
			}
		}
		else if (groupId == 34) {
			if (curBitrateIdx != itemId) {
				curBitrateIdx = itemId;
				curBitrate = bitrates[curBitrateIdx];
				// Same pattern as sorting: the cursor may apply the new bitrate itself, and a
				// reload happens only when it cannot.
				if (curTab.hasCursor() && curTab.cursor.setBitrate(curBitrate) == false) 
					populate(true);
				setCurMenuItem(filterItems, itemId);
				AndroidUtil.setIntPref(null, "radioBitrate", itemId);
			}
		}
		else 
		if (itemId == 51){
			Intent intent = new Intent(this, FavoriteArtistsActivity.class);
			startActivityForResult(intent, 51);
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
    
	@Override 
	public void onStart()
	{
		super.onStart();
		// Reloads when the tab has no open cursor, for example after onStop closed the favorites
		// or recents cursor.
		if (curTab.hasCursor() ==  false) 
			populate(true);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// These two lists are closed on stop so they are queried again on the next start. The
		// browse and recommended cursors are kept.
		RadioTab.FAVORITES.closeCursor();
		RadioTab.RECENTS.closeCursor();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops any pending MSG_POPULATE so the handler never acts on a destroyed activity. It
		// also closes every cursor held by the static enum.
		handler.removeCallbacksAndMessages(null);
		RadioTab.shutdown();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{		
		// After the favorite artists screen returns, the recommended list reloads if it is
		// showing. Otherwise its cursor is dropped so the next visit rebuilds it.
		if (requestCode == 51) {
			if (curTab == RadioTab.RECOMMENDED)
				populate(true);
			else
				RadioTab.RECOMMENDED.closeCursor();
		}
		else
			super.onActivityResult(requestCode, resultCode, intent);
	}
	
	public void setCurTab(RadioTab tab)
	{
		boolean shouldPopulate = true;
		curTab = tab;
		if (tab == RadioTab.RECOMMENDED) 
		    shouldPopulate = !FavoriteArtistsActivity.showIfShould(this, 51);
		if (tab == RadioTab.RECENTS || lastTab == RadioTab.RECENTS) 
			invalidateOptionsMenu();
		lastTab = tab;
		setGenreMenu();
		// Passing false reuses the tab's cursor if it is still open.
		if (shouldPopulate)
			populate(false);
	}
	
	// the genre spinner replaces the title on the browse tab
	private void setGenreMenu()
	{
		// The mask covers both flags, so turning one on turns the other off.
		final int mask = ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE;
		if (curTab == RadioTab.BROWSE) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, mask);
		}
		else
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, mask);
	}
	
	/**
	 * Builds a flat list on a pool thread. "All genres" comes first, then each genre followed by
	 * its children as "parent → child", so Rock with child Indie yields [All, Rock, Rock → Indie].
	 * genreNames is replaced only on a successful parse.
	 */
	private void getGenres()
	{
		RendaDorActivity.threadPool.execute(new Runnable(){
			@Override
			public void run()
			{
				try {
					Properties prop = AndroidUtil.getProperties();
					Server server = Server.getInstance(prop.getProperty("RadioUrl"));
					String url = server.getNewUrl("getRadioGenres", null);
					JSONObject json = server.getJSON(url);
					if (json != null) {
						JSONArray genres = json.optJSONArray("genres");
						if (genres != null) {
							ArrayList<String> list = new ArrayList<String>(350);
							String all = getString(R.string.radio_all_genres);
							list.add(all);
							int num = genres.length();
							for (int i = 0; i < num; ++i) {
								JSONObject genre = genres.getJSONObject(i);
								String name = genre.getString("name");
								list.add(name);
								JSONArray children = genre.optJSONArray("children");
								if (children != null) {
									int numChildren = children.length();
									for (int j = 0; j < numChildren; ++j) {
										String child = children.getString(j);
										list.add(name + SUB_GENRE_DELIM + child);
									}
								}
							}
							String[] result = new String[list.size()];
							list.toArray(result);
							genreNames = result;
						}
					}
				}
				catch (Exception e) {
					log.error("StationListActivity.getGenres:", e);
				}
				// Sent even after an exception, so fetchingGenres is always reset.
				handler.sendEmptyMessage(MSG_POPULATE);
			}
		});
	}
	
	private IcsAdapterView.OnItemSelectedListener genreListener = new IcsAdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id)
		{
			// Picking the already applied position does nothing. Position 0 sends an empty genre.
			// The preference stores the display name, while curGenre holds the server form.
			if (curGenreIdx != position) {
				curGenreIdx = position;
				String genre;
				if (position == 0)
					curGenre = genre = "";
				else {
					genre = genreNames[position];
					curGenre = getGenreName(genre);
				}
				populate(true);
				AndroidUtil.setStringPref(null, "radioGenre", genre);
			}
		}

		@Override
		public void onNothingSelected(IcsAdapterView<?> parent)
		{
			
		}
		
	};
	
	private void initGenres()
	{
		curGenreIdx = 0;
		// The saved display name is matched against the current list. If no match is found, index
		// 0 is used and a non-null saved value is cleared.
		String genre = AndroidUtil.getStringPref(null, "radioGenre", null);
		if (genre != null && genre.length() != 0) {
			int num = genreNames.length;
			for (int i = 0 ; i < num ; ++i) {
				if (genre.equals(genreNames[i])) {
					curGenreIdx = i;
					curGenre = getGenreName(genre);
					break;
				}
			}
		}
		if (curGenreIdx == 0) {
			curGenre = "";
			if (genre != null)
				AndroidUtil.setStringPref(null, "radioGenre", "");
		}
		ArrayAdapter<String> ga = new ArrayAdapter<String>(
				actionBar.getThemedContext(), 
				RendaDorR.layout.action_spinner_item, 
				genreNames);
		ga.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
		IcsSpinner spinner = genreSpinner;
		spinner.setAdapter(ga);
		spinner.setSelection(curGenreIdx);

		// The listener is attached after setSelection.
		spinner.setOnItemSelectedListener(genreListener);
	}
	
	// converts a displayed genre name to the server's sub-genre format
	private String getGenreName(String name) {
		return name.replace(SUB_GENRE_DELIM, SUB_GENRE_SERVER_DELIM);
	}
	
	/**
	 * With no genres yet, this starts at most one fetch (guarded by fetchingGenres) and returns;
	 * the handler calls populate(true) once the fetch ends.
	 */
	private void populate(boolean reload)
	{
		if (genreNames == null || genreNames.length == 0) {
			if (fetchingGenres == false) {
				fetchingGenres  = true;
				getGenres();
			}
			return;
		}
		
		StationListCursor cursor = curTab.cursor;
		// A new cursor is built on reload or when the tab's cursor is missing or closed, using the
		// current genre, bitrate, sort and location, and the tab takes ownership of it. A fresh
		// adapter is made every time.
		if (reload || cursor == null || cursor.isClosed()) {
			if (cursor != null)
				cursor.close();
			curTab.cursor = cursor = new StationListCursor(this, listView, curTab, curGenre, curBitrate, curSort, loc); 
		}
		StationListAdapter adapter = new StationListAdapter(this, RendaDorR.layout.station_list_item,
				cursor, menuListener);

		populateList(cursor, adapter, false, false);
	}
	
	private final View.OnClickListener menuListener = new View.OnClickListener(){

		@Override
		public void onClick(View v)
		{
			v.showContextMenu();
		}
		
	};

	@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			StationListCursor cursor = curTab.cursor;
			// Moves the cursor to the long-pressed row and keeps that station for
			// onContextItemSelected. "Add" is offered everywhere except favorites; "remove" only
			// in favorites and recents.
			cursor.moveToPosition(mi.position);
			station = cursor.getData();
			
			menu.setHeaderTitle(station.getName());
			if (curTab != RadioTab.FAVORITES)
				menu.add(0, MENU_ADD, 0, R.string.context_add_to_favorites);
			if (curTab == RadioTab.FAVORITES ||
				curTab == RadioTab.RECENTS) {
				int menuTitle = (curTab == RadioTab.FAVORITES ? R.string.context_remove_from_favorites : R.string.context_remove_from_list); 
				menu.add(0, MENU_REMOVE, 0, menuTitle);
			}
		}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_ADD:
			station.addToFavorites();
			// Closing the favorites cursor makes that tab re-query and show the new station next
			// time.
			RadioTab.FAVORITES.closeCursor();
			break;
		case MENU_REMOVE:
			curTab.cursor.removeFromList();
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

    @Override
    protected void onListItemClick(int position)
    {
    	showProgress(R.string.connecting);
		StationListCursor cursor = curTab.cursor;
		// The station is read from the cursor's current row.
		station = cursor.getData();
		station.play(this, listener);
    	
		String curTabName = curTab.name();
		// Builds the analytics source from the tab name, so BROWSE becomes "StationBrowse".
		String source = "Station" + curTabName.charAt(0) + curTabName.substring(1).toLowerCase(Locale.US);
        Analytics.event("ItemClick", 
        		"ItemType", Item.ItemType.RADIO.name(),
        		"ItemId", Long.toString(station.getId()),
        		"Source", source);
	}

	@Override
	protected int getNoInfoMsgId() {
		return R.string.radio_no_stations;
	}

	@Override
	protected int getContentLayoutId() {
		return RendaDorR.layout.station_list;
	}

	/**
	 * Each constant owns the cursor for its tab. Because enum constants are static, these cursors
	 * are shared across activity instances until shutdown.
	 */
	enum RadioTab 
	{
		BROWSE(R.string.radio_menu_browse),
		RECOMMENDED(R.string.radio_menu_recommended),
		FAVORITES(R.string.radio_menu_favorites),
		RECENTS(R.string.radio_menu_recents);

		private int label;
		private StationListCursor cursor;

		RadioTab(int label) {
			this.label = label;
		}
		
		private static void shutdown()
		{
			RadioTab vals[] = RadioTab.values();
			for (RadioTab tab : vals)
				tab.closeCursor();
		}

		/**
		 * Also nulls the field, so hasCursor turns false and populate builds a fresh cursor.
		 */
		private void closeCursor()
		{
			if (cursor != null) {
				if (cursor.isClosed() == false)
					cursor.close();
				cursor = null;
			}
		}
		
		public boolean hasCursor()
		{
			return cursor != null && cursor.isClosed() == false;
		}
	}
	
	private class TabFragmentListener implements ActionBar.TabListener
	{
		private final RadioTab radioTab;

		private TabFragmentListener(RadioTab tab) {
			radioTab = tab;
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
		{
			setCurTab(radioTab);
			// Saves the chosen tab so onCreate reopens it next time.
			AndroidUtil.setStringPref(null, "lastRadioSelection", radioTab.name());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
		{
			//ignore
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
		{
			//ignore
		}
	}
}
