package com.rendador.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.basic.RendaDorR;
import com.rendador.help.Help;
import com.rendador.log.Logger;

/**
 * The playlists of the media store (by name), after the "recently added" list. A click opens the
 * playlist's songs in TrackBrowserActivity; the context menu plays or queues a whole playlist.
 */
public class PlaylistBrowserFragment extends MusicListFragment implements MusicUtils.Defs {

    private static final Logger log = Logger.getRootLogger();

    private static final String INTENT_SELECTED_ITEM = "selectedItem";
    private static final String[] COLS = new String[] { MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME };

    private long currentId;
    private String currentName;
    private final Object cursorLock = new Object();
    private final Help.Topic helpTopic = Help.Topic.PLAYLIST_BROWSER;

    @Override
    protected void parseArguments(Bundle state) {
        currentId = state.getLong(INTENT_SELECTED_ITEM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(INTENT_SELECTED_ITEM, currentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initList(Cursor cursor) {
        setListAdapter(null);
        synchronized (cursorLock) {
            setTitleText(getDefaultTitle());
            setListAdapter(new PlaylistAdapter(activity, RendaDorR.layout.track_list_item, cursor,
                    new String[] {}, new int[] {}));
        }
    }

    @Override
    public Cursor getListCursor(String filter) {
        String where = null;
        String[] args = null;
        if (filter != null && filter.length() > 0) {
            where = MediaStore.Audio.Playlists.NAME + " LIKE ?";
            args = new String[] { "%" + filter + "%" };
        }
        Cursor c = MusicUtils.query(MediaStore.Audio.Playlists.getContentUri(SdCardHandler.getVolume()), COLS,
                where, args, MediaStore.Audio.Playlists.NAME);
        if (c == null) {
            return null;
        }
        MatrixCursor recent = new MatrixCursor(COLS);
        if (where == null) {
            recent.addRow(new Object[] { MusicUtils.RECENTLY_ADDED_PLAYLIST, activity.getString(R.string.recentlyadded) });
        }
        // in memory, as the list's cursor must stay readable after the next query closes it
        return TrackBrowserFragment.copy(new MergeCursor(new Cursor[] { recent, c }));
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.music_tab_playlists;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        currentId = id;
        Intent intent = new Intent(activity, TrackBrowserActivity.class);
        intent.putExtra(TrackBrowserFragment.INTENT_PLAYLIST, id);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MusicUtils.handleStandardMenu(item, activity, helpTopic)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        if (mi == null || mi.position < 0) {
            return;
        }
        synchronized (cursorLock) {
            listCursor.moveToPosition(mi.position);
            currentId = listCursor.getLong(0);
            currentName = listCursor.getString(1);
        }
        menu.setHeaderTitle(currentName);
        if (!super.createContextMenu(menu, view, menuInfoIn)) {
            menu.add(0, PLAY_SELECTION, 0, R.string.play_selection);
            menu.add(0, QUEUE, 0, R.string.queue);
            if (currentId >= 0) {
                menu.add(0, DELETE_ITEM, 0, R.string.delete_item);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (!super.contextItemSelected(item, null)) {
            switch (item.getItemId()) {
            case PLAY_SELECTION:
                MusicUtils.playPlaylist(activity, currentId);
                break;
            case QUEUE:
                int[] ids = (currentId == MusicUtils.RECENTLY_ADDED_PLAYLIST)
                    ? MusicUtils.getSongListForCursor(MusicUtils.getTrackCursor(null, currentId, 0, 0, 0))
                    : MusicUtils.getSongListForPlaylist(activity, currentId);
                MusicUtils.addToCurrentPlaylist(activity, ids);
                break;
            case DELETE_ITEM: {
                Intent intent = new Intent(activity, DeleteItems.class);
                intent.putExtra(DeleteItems.INTENT_DESCRIPTION, currentName);
                intent.putExtra(DeleteItems.INTENT_ITEMS, new int[] { (int) currentId });
                intent.putExtra(DeleteItems.INTENT_TYPE, DeleteItems.DELETE_PLAYLISTS);
                startActivityForResult(intent, DELETE_ITEM);
                break;
            }
            default:
                break;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == DELETE_ITEM) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                getCursor();
            }
        } else if (requestCode == SCAN_DONE) {
            if (resultCode == android.app.Activity.RESULT_CANCELED) {
                activity.finish();
            } else {
                getCursor();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private class PlaylistAdapter extends SimpleCursorAdapter {
        private PlaylistAdapter(Context context, int layout, Cursor cs, String[] from, int[] to) {
            super(context, layout, cs, from, to);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = TrackBrowserFragment.textRow(super.newView(context, cursor, parent));
            View line2 = v.findViewById(R.id.line2);
            if (line2 != null) {
                line2.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.line1)).setText(cursor.getString(1));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return getListCursor(constraint == null ? null : constraint.toString());
        }
    }
}
