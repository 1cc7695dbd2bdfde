/*
 * Base for track-list screens. On the first start, and on every later start while shouldRequery
 * returns true, onStart posts message 1 to load data and shows progress. Row clicks and the play
 * button play the cursor's current track as a one-track list. Context menu actions also act on the
 * cursor's current row, and the unfavorite actions remove that row. Subclasses supply the cursor.
 */
package com.rendador.rhapsody.ui;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.Station;
import com.rendador.ui.data.TrackList;

public abstract class TrackListActivity extends BaseListActivity {
	protected static final Logger log = Logger.getRootLogger();
	
	/**
	 * Item ids handled in onContextItemSelected; any other id goes to the superclass.
	 */
	protected static final int MENU_START_STATION 	= 1;
	protected static final int MENU_LIKE			= 2;
	protected static final int MENU_UNLIKE			= 3;
	protected static final int MENU_LOVE			= 4;
	protected static final int MENU_UNLOVE			= 5;
	protected static final int MENU_ARTIST_HUB		= 6;
	
	protected RhapsodyTracksCursor cursor;
	private boolean inited;

	protected final View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Plays the cursor's current row, not a row taken from v, so the cursor must already
			// sit on the clicked row.
			playTrack(cursor.getData());
		}
	};
	protected final View.OnClickListener plusListener = new View.OnClickListener() {
		public void onClick(View v) {
			listView.showContextMenu();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Overriding shouldRequery to return false makes the load happen once per activity
		// instance.
		if (!inited || shouldRequery()) {
			inited = true;
			handler.sendEmptyMessage(1);
			showProgress(getDownloadingStringId());
		}
	}
	protected boolean shouldRequery() { return true; }
	@Override
	protected void onListItemClick(int position) {
		playTrack(cursor.getData());
	}
	private void playTrack(RhapsodyTrack track) {
		final TrackList trackList = new TrackList(1);
		trackList.add(track);
		worker.playTracks(this, trackList, true,
				12, track.getTitle(), -1);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(cursor.getData().getTitle());
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		RhapsodyTrack data;
		switch (item.getItemId()) {
		case MENU_START_STATION:
			playStation(new Station(cursor.getData()));
			break;
		case MENU_LIKE:
			favorite(cursor.getData(), true);
			break;
		case MENU_UNLIKE:
			// Only the unfavorite actions drop the row from the cursor, after the server call is
			// issued.
			data = cursor.getData();
			unfavorite(data, true);
			cursor.removeRow(cursor.getPosition());
			break;
		case MENU_LOVE:
			favorite(cursor.getData(), false);
			break;
		case MENU_UNLOVE:
			data = cursor.getData();
			unfavorite(data, false);
			cursor.removeRow(cursor.getPosition());
			break;
		case MENU_ARTIST_HUB:
			launchArtistHub(cursor.getData());
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
}
