/*
 * Base list screen for stations. On start it sends handler message 1 to request a load; populate
 * builds the subclass's cursor and a StationListAdapter. The play button on a row always plays
 * that station. Clicking the row itself opens the artist hub for artist stations and plays any
 * other kind.
 */
package com.rendador.rhapsody.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rendador.basic.RendaDorR;
import com.rendador.data.GenericDataCursor;
import com.rendador.rhapsody.data.Station;
import com.rendador.util.Server;

/**
 * Abstract class to show a list of {@link Station}s with optional headings.
 */
public abstract class StationActivity extends BaseListActivity {

	/**
	 * Set by populate from getCursor(); both listeners read the selected Station from it.
	 */
	protected GenericDataCursor cursor;

	protected final View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(View view) {
			playStation(((Station) cursor.getData()));
		}
	};

	private boolean inited;

	protected void onStart() {
		super.onStart();

		// && binds tighter than ||, so this reads (!inited && needsInit()) || shouldRequery().
		// With the default shouldRequery() returning true, every onStart reloads.
		if (!inited && needsInit() || shouldRequery()) {
			inited = true;
			// request the initial load of the list
			handler.sendEmptyMessage(1);
		}
	}

	protected boolean needsInit() {
		return true;
	}

	protected boolean shouldRequery() {
		return true;
	}

	protected boolean hasHeadings() {
		return false;
	}

	protected void populate() {
		cursor = getCursor();

		// A heading layout of 0 is passed when the subclass reports no headings.
		StationListAdapter adapter = new StationListAdapter(this, RendaDorR.layout.play_list_item, hasHeadings() ? RendaDorR.layout.play_list_heading : 0, cursor, playListener, null);

		// A cursor that already holds rows is shown at once; an empty one goes through
		// populateList to start fetching.
		if (cursor.getCount() != 0) {
			showList(cursor, adapter);
		}
		else {
			populateList(cursor, adapter, true, true);
		}
	}

	protected abstract GenericDataCursor getCursor();

	protected void onListItemClick(int pos) {
		View focus = getCurrentFocus();
		// Hides the soft keyboard only when an EditText has focus at click time.
		if (focus instanceof EditText) {
			// when a list item is clicked, dismiss the keyboard.
			InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			ime.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		Station type = (Station) cursor.getData();
		if (type.getType() == Server.PlaylistType.ARTIST_STATION) {
			launchArtistHub(type);
		}
		else {
			playStation(type);
		}
	}

}
