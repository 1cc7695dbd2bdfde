/*
 * Shows the signed-in user's listening history as a track list. populate builds a HistoryCursor
 * and passes it, with a track adapter, to the inherited populateList. The overrides require a
 * valid user and pick the empty-list message from whether the current user is valid.
 */
package com.rendador.rhapsody.ui;

import android.view.ContextMenu;
import android.view.View;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.rhapsody.data.RhapsodyUser;

public class HistoryActivity extends TrackListActivity {

	@Override
	protected void populate() {
		cursor = new HistoryCursor(this, listView);
		RhapsodyTrackAdapter adapter = new RhapsodyTrackAdapter(this, RendaDorR.layout.play_list_item, cursor, playListener, plusListener);
		populateList(cursor, adapter, true, true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, 1, 0, R.string.radio_context_song_station);	
		menu.add(0, 2, 0, R.string.radio_context_like_fave);	
		menu.add(0, 4, 0, R.string.radio_context_love_fave);
		menu.add(0, 6, 0, R.string.radio_context_more_by_artist);
	}

	@Override
	protected boolean needsValidUser() {
		return true;
	}

	@Override
	protected int getInvalidUserMsgId(int msgid) {
		return R.string.radio_no_history_no_user;
	}

	@Override
	protected int getNoInfoMsgId() {
		// The user is checked again here because a list with no rows can come from an empty
		// history or from a user who is no longer valid.
		return RhapsodyUser.getInstance().isValid() ? R.string.radio_no_history : R.string.radio_no_history_no_user;
	}
}
