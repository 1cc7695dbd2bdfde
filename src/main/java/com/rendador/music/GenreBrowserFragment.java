/*
 * Shows a list of music genres with each row's name and song count, and tapping a genre opens the
 * artist browser filtered to that genre. initList builds a GenreCursorAdapter over the given
 * cursor, and that constructor fills the column index fields that moveToPosition, onListItemClick
 * and bindView then read. Opening a context menu first calls moveToPosition to record currentId
 * and currentName, which onContextItemSelected and onActivityResult later use. currentId survives
 * through the saved instance state and is passed into every GenreCursor query. Repositioning of
 * the shared list cursor happens inside cursorLock.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.GenreCursor;
import com.rendador.help.Help;
import com.rendador.log.Logger;

public class GenreBrowserFragment extends MusicListFragment implements MusicUtils.Defs {

	private static final Logger log = Logger.getRootLogger();

	public static final String INTENT_SELECTED_ITEM = "selectedItem";
	/**
	 * Id of the genre last picked by tap or context menu. Zero means none, which keeps initList
	 * from restoring a selection.
	 */
	private long currentId;
	/**
	 * Set only by moveToPosition. It becomes the context menu header and the name handed to
	 * playGenre.
	 */
	private String currentName = "";

	/**
	 * Held while the shared list cursor is repositioned and read, and while the adapter is
	 * rebuilt, so one path cannot move the cursor under another.
	 */
	private Object cursorLock = new Object();

	/**
	 * Filled by GenreCursorAdapter.getColumnIndices whenever an adapter is built. They stay valid
	 * only while the cursor keeps the same column layout.
	 */
	private int genreIdIdx;
	private int genreIdx;
	private int numberIdx;
	private Help.Topic helpTopic = Help.Topic.GENRE_BROWSER;

	@Override
	protected void parseArguments(Bundle state) {
		// Bundle.getLong yields 0 when the key is absent, which leaves the fragment with no
		// selected genre.
		currentId = state.getLong(INTENT_SELECTED_ITEM);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(INTENT_SELECTED_ITEM, currentId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initList(Cursor cursor) {
		// The old adapter is detached before the replacement is built over the new cursor.
		setListAdapter(null);
		int pos = -1;
		synchronized (cursorLock) {
			setTitleText(getDefaultTitle());
			// The selection is restored to the cursor's current row only when there are rows and a
			// genre was chosen before. For example, a count of 0 or a currentId of 0 leaves pos at
			// -1 and nothing is selected.
			if (cursor.getCount() > 0 && currentId != 0) {
				pos = cursor.getPosition();
			}

			// Creating the adapter also recomputes the shared column indices and the alphabet
			// indexer for this cursor.
			setListAdapter(new GenreCursorAdapter(activity, RendaDorR.layout.track_list_item, cursor,
					new String[] { "name" }, new int[] { android.R.id.text1 }));

			if (pos != -1) {
				list.setSelection(pos);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		if (MusicUtils.handleStandardMenu(aItem, activity, helpTopic)) {
			return true;
		} else {
			return super.onOptionsItemSelected(aItem);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		// A null menu info or a negative row id produces an empty menu.
		if (mi != null && mi.id >= 0) {
			// Stores the row's id and name before any item is chosen, because the header and the
			// handlers read currentName and currentId.
			moveToPosition(mi.position, mi.id);
			menu.setHeaderTitle(currentName);
			// Genre items are added only when the base class did not build a menu of its own.
			if (!super.createContextMenu(menu, view, menuInfoIn)) {
				menu.add(0, 5, 0, R.string.play_selection);
				menu.add(0, 13, 0, R.string.queue);
				SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
				MusicUtils.makePlaylistMenu(activity, sub);
			}
		}
	}

	private void moveToPosition(int position, long id) {
		synchronized (cursorLock) {
			listCursor.moveToPosition(position);
			currentId = listCursor.getLong(genreIdIdx);
			currentName = listCursor.getString(genreIdx);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The base class handles the item first. The method returns true whether or not any case
		// matched.
		if (!super.contextItemSelected(item, null)) {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
			case 5: {
				// Play and queue use the row id carried in the menu info, while case 3 uses
				// currentId from moveToPosition.
				MusicUtils.playGenre(activity, mi.id, currentName);
				break;
			}

			case 13: {
				int[] list = MusicUtils.getSongListForGenre(activity, mi.id);
				MusicUtils.addToCurrentPlaylist(activity, list);
				break;
			}

			case 3: {
				int[] list = MusicUtils.getSongListForGenre(activity, currentId);
				// When the "playlist" extra is absent, the playlist id defaults to 0.
				int playlist = item.getIntent().getIntExtra("playlist", 0);
				MusicUtils.addToPlaylist(activity, list, playlist);
				break;
			}

			case 4: {
				Intent intent = new Intent();
				intent.setClass(activity, CreatePlaylist.class);
				// Request code 4 is answered in onActivityResult, which adds this genre's songs to
				// the newly created playlist.
				startActivityForResult(intent, 4);
				break;
			}
			}
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				// The new playlist comes back as a URI in the intent action, and its last path
				// segment is parsed as the playlist id. For example, a URI ending in /42 adds the
				// songs to playlist 42.
				Uri uri = Uri.parse(intent.getAction());
				if (uri != null) {
					int[] list = MusicUtils.getSongListForGenre(activity, currentId);
					int id = Integer.parseInt(uri.getLastPathSegment());
					MusicUtils.addToPlaylist(activity, list, id);
				}
			}
			break;

		case 11:
			// Cancelling request 11 closes the whole host activity, not just this list.
			if (resultCode == Activity.RESULT_CANCELED) {
				activity.finish();
			} else {
				getCursor();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String genre;
		// Read under the lock because moveToPosition repositions the same cursor.
		synchronized (cursorLock) {
			listCursor.moveToPosition(position);
			genre = listCursor.getString(genreIdx);
		}
		// Recording the tapped id lets a saved state or a later initList treat this genre as
		// selected.
		currentId = id;
		Intent intent = new Intent(activity, ArtistBrowserActivity.class);
		intent.putExtra("genreId", id);
		intent.putExtra("genre", genre);
		startActivity(intent);
	}

	@Override
	public Cursor getListCursor(String aConstraint) {
		Cursor cursor = null;
		try {
			// Any failure while building the cursor is swallowed and null is returned.
			// runQueryOnBackgroundThread passes that null straight back.
			cursor = new GenreCursor(aConstraint, currentId);
		} catch (Exception e) {
		}
		return cursor;
	}

	@Override
	protected int getDefaultTitle() {
		return R.string.genres_title;
	}

	/**
	 * Binds each genre row and supplies alphabetic fast-scroll sections. Filtering goes through
	 * getListCursor.
	 */
	private class GenreCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
		/**
		 * One reused single-element array holds the plural format argument, so bindView creates no
		 * array per row.
		 */
		private final Object[] formatArgs;
		private final Resources res;
		private final Context context;
		private MusicAlphabetIndexer mIndexer;

		private GenreCursorAdapter(Context context, int layout, Cursor cs, String[] from, int[] to) {
			super(context, layout, cs, from, to);
			this.context = context;
			res = context.getResources();
			formatArgs = new Object[1];
			// Indices must be set before setIndexer, because the indexer is built on genreIdx.
			getColumnIndices(cs);
			setIndexer(cs);
		}

		private void getColumnIndices(Cursor cursor) {
			genreIdIdx = cursor.getColumnIndexOrThrow("_id");
			genreIdx = cursor.getColumnIndexOrThrow("name");
			numberIdx = cursor.getColumnIndexOrThrow("number");
		}

		/**
		 * Caches the two text lines on each row view so that bindView skips the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			private TextView line1;
			private TextView line2;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewGroup v = (ViewGroup) super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();

			vh.line1 = (TextView) v.findViewById(R.id.line1);
			vh.line2 = (TextView) v.findViewById(R.id.line2);
			v.setTag(vh);
			View ra = v.findViewById(R.id.rightArea);
			if (ra != null)
				ra.setVisibility(View.GONE);
			// If the layout has no icon area, the bare icon view is hidden instead.
			View ia = v.findViewById(R.id.iconArea);
			if (ia != null) {
				ia.setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.icon).setVisibility(View.GONE);
			}
			// The row's menu button opens the same context menu as a long press.
			View menu = v.findViewById(R.id.menuButton);
			if (menu != null) {
				menu.setVisibility(View.VISIBLE);
				menu.setOnClickListener(menuListener);
			}
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder vh = (ViewHolder) view.getTag();

			vh.line1.setText(cursor.getString(genreIdx));

			int numSongs = cursor.getInt(numberIdx);

			// A count of 0 or less hides the second line. A count of 1 uses the singular string,
			// and any other count uses the plural resource, so 7 formats Nsongs with quantity 7.
			// Visibility is reset on each call because row views are recycled.
			if (numSongs <= 0) {
				vh.line2.setVisibility(View.GONE);
			} else {
				String songs_albums = null;
				if (numSongs == 1) {
					songs_albums = context.getString(R.string.onesong);
				} else {
					formatArgs[0] = numSongs;
					songs_albums = res.getQuantityString(R.plurals.Nsongs, numSongs, formatArgs);
				}
				vh.line2.setText(songs_albums);
				vh.line2.setVisibility(View.VISIBLE);
			}

		}

		private void setIndexer(Cursor cursor) {
			// Later calls swap the cursor into the existing indexer. The first call builds one
			// over the genre name column using the fast-scroll alphabet string.
			if (mIndexer != null) {
				mIndexer.setCursor(cursor);
			} else {
				String alpha = context.getString(R.string.fast_scroll_alphabet);
				mIndexer = new MusicAlphabetIndexer(cursor, genreIdx, alpha);
			}
		}

		/**
		 * These SectionIndexer methods delegate to mIndexer, which the constructor always creates.
		 */
		public Object[] getSections() {
			return mIndexer.getSections();
		}

		public int getPositionForSection(int section) {
			return mIndexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return mIndexer.getSectionForPosition(position);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Filtering reruns the GenreCursor query with the typed text and keeps currentId.
			String s = constraint.toString();
			return getListCursor(s);
		}

		private final View.OnClickListener menuListener = new View.OnClickListener() {
			public void onClick(View v) {
				v.showContextMenu();
			}
		};
	}

}
