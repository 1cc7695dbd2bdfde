package com.rendador.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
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
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.basic.RendaDorR;
import com.rendador.help.Help;
import com.rendador.log.Logger;

/**
 * List of songs: all of them, or those of the artist, album, genre or playlist named by the
 * arguments "artist", "album", "genre" and "playlist" (longs). Playlist -3 lists the queue now
 * playing, -2 the recently added songs. A click plays the list from that song (in the queue: jumps
 * to it).
 */
public class TrackBrowserFragment extends MusicListFragment implements MusicUtils.Defs {

    private static final Logger log = Logger.getRootLogger();

    public static final String INTENT_ARTIST = "artist";
    public static final String INTENT_ALBUM = "album";
    public static final String INTENT_GENRE = "genre";
    public static final String INTENT_PLAYLIST = "playlist";

    private long artistId;
    private long albumId;
    private long genreId;
    private long playlistId;

    /** The song last long-pressed. */
    private int currentId = -1;

    /** Guards listCursor moves and reads of its rows. */
    private final Object cursorLock = new Object();

    private int idIdx;
    private int titleIdx;
    private int artistIdx;
    private final Help.Topic helpTopic = Help.Topic.TRACK_BROWSER;

    @Override
    protected void parseArguments(Bundle args) {
        artistId = args.getLong(INTENT_ARTIST);
        albumId = args.getLong(INTENT_ALBUM);
        genreId = args.getLong(INTENT_GENRE);
        playlistId = args.getLong(INTENT_PLAYLIST);
    }

    private boolean isNowPlaying() {
        return playlistId == MusicUtils.NOW_PLAYING_PLAYLIST;
    }

    @Override
    public void initList(Cursor cursor) {
        setListAdapter(null);
        synchronized (cursorLock) {
            setTitleText(getDefaultTitle());
            setListAdapter(new TrackCursorAdapter(activity, RendaDorR.layout.track_list_item, cursor,
                    new String[] {}, new int[] {}));
            if (isNowPlaying()) {
                int pos = MusicUtils.getQueuePosition();
                if (pos >= 0 && pos < cursor.getCount()) {
                    list.setSelection(pos);
                }
            }
        }
    }

    @Override
    public Cursor getListCursor(String filter) {
        try {
            if (isNowPlaying()) {
                return getQueueCursor();
            }
            return copy(MusicUtils.getTrackCursor(filter, playlistId, artistId, albumId, genreId));
        } catch (Exception e) {
            log.error("TrackBrowserFragment.getListCursor:", e);
            return null;
        }
    }

    /**
     * The rows in memory: a new query closes the cursor the list still shows (SearchListFragment),
     * and the list's own cursors stay readable after close, as the other lists' do.
     */
    static Cursor copy(Cursor c) {
        if (c == null) {
            return null;
        }
        try {
            MatrixCursor m = new MatrixCursor(c.getColumnNames(), c.getCount());
            Object[] row = new Object[c.getColumnCount()];
            while (c.moveToNext()) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                }
                m.addRow(row);
            }
            return m;
        } finally {
            c.close();
        }
    }

    /** The songs of the queue in queue order (a song twice in the queue is listed twice). */
    private Cursor getQueueCursor() {
        String[] cols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST };
        MatrixCursor result = new MatrixCursor(cols);
        IRendadorPlaybackService svc = MusicUtils.getService();
        if (svc == null) {
            return result;
        }
        int[] ids;
        try {
            ids = svc.getLocalQueue();
        } catch (RemoteException e) {
            return result;
        }
        if (ids.length == 0) {
            return result;
        }
        java.util.HashMap<Integer, Object[]> rows = new java.util.HashMap<Integer, Object[]>();
        // Older SQLite takes at most 999 variables in a statement, so a long queue is asked for in
        // parts.
        for (int start = 0; start < ids.length; start += 999) {
            int end = Math.min(ids.length, start + 999);
            StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID).append(" IN (");
            String[] args = new String[end - start];
            for (int i = start; i < end; i++) {
                where.append(i == start ? "?" : ",?");
                args[i - start] = Integer.toString(ids[i]);
            }
            where.append(')');
            Cursor c = MusicUtils.query(MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()), cols,
                    where.toString(), args, null);
            if (c == null) {
                return result;
            }
            try {
                while (c.moveToNext()) {
                    rows.put(c.getInt(0), new Object[] { c.getInt(0), c.getString(1), c.getString(2) });
                }
            } finally {
                c.close();
            }
        }
        for (int id : ids) {
            Object[] row = rows.get(id);
            if (row != null) {
                result.addRow(row);
            }
        }
        return result;
    }

    @Override
    protected int getDefaultTitle() {
        return isNowPlaying() ? R.string.queue_fragment_title
            : playlistId == MusicUtils.RECENTLY_ADDED_PLAYLIST ? R.string.recentlyadded : R.string.tracks_title;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (isNowPlaying()) {
            IRendadorPlaybackService svc = MusicUtils.getService();
            if (svc != null) {
                try {
                    svc.setQueuePosition(position);
                } catch (RemoteException e) {
                    log.error("TrackBrowserFragment.onListItemClick:", e);
                }
            }
            return;
        }
        synchronized (cursorLock) {
            int key = MusicUtils.Key.SONG;
            String title = activity.getString(getDefaultTitle());
            if (playlistId > 0) {
                key = MusicUtils.Key.PLAYLIST;
                title = MusicUtils.getPlaylistName(activity, playlistId);
            } else if (genreId != 0) {
                key = MusicUtils.Key.GENRE;
            } else if (albumId != 0) {
                key = MusicUtils.Key.ALBUM;
            } else if (artistId != 0) {
                key = MusicUtils.Key.ARTIST;
            }
            MusicUtils.playAll(activity, listCursor, playlistId > 0, position, key, title);
        }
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
            currentId = listCursor.getInt(idIdx);
            menu.setHeaderTitle(listCursor.getString(titleIdx));
        }
        if (!super.createContextMenu(menu, view, menuInfoIn)) {
            menu.add(0, PLAY_SELECTION, 0, R.string.play_selection);
            if (!isNowPlaying()) {
                menu.add(0, QUEUE, 0, R.string.queue);
            } else {
                menu.add(0, REMOVE_SONGS, 0, R.string.context_remove_from_list);
            }
            SubMenu sub = menu.addSubMenu(0, ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
            MusicUtils.makePlaylistMenu(activity, sub);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (!super.contextItemSelected(item, null)) {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int[] one = new int[] { currentId };
            switch (item.getItemId()) {
            case PLAY_SELECTION:
                if (mi != null) {
                    onListItemClick(list, null, mi.position, mi.id);
                }
                break;
            case QUEUE:
                MusicUtils.addToCurrentPlaylist(activity, one);
                break;
            case REMOVE_SONGS:
                // the queue view follows through QUEUE_CHANGED
                MusicUtils.removeLocalTrack(currentId);
                break;
            case PLAYLIST_SELECTED: {
                long plid = item.getIntent().getIntExtra("playlist", 0);
                MusicUtils.addToPlaylist(activity, one, plid);
                break;
            }
            case NEW_PLAYLIST: {
                Intent intent = new Intent();
                intent.setClass(activity, CreatePlaylist.class);
                startActivityForResult(intent, NEW_PLAYLIST);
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
        switch (requestCode) {
        case NEW_PLAYLIST:
            if (resultCode == Activity.RESULT_OK && currentId >= 0) {
                Uri uri = Uri.parse(intent.getAction());
                MusicUtils.addToPlaylist(activity, new int[] { currentId },
                        Long.parseLong(uri.getLastPathSegment()));
            }
            break;
        case SCAN_DONE:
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
    protected void onMediaEvent(Event e) {
        super.onMediaEvent(e);
        // The queue view follows the queue.
        if (isNowPlaying() && (e.event == MusicUtils.MediaEvent.QUEUE_CHANGED
                || e.event == MusicUtils.MediaEvent.QUEUE_RELOADED)) {
            getCursor();
        }
    }

    /**
     * A text-only list row: icon and right areas hidden, and the menu button shown, opening the
     * row's context menu.
     */
    static View textRow(View v) {
        View ia = v.findViewById(R.id.iconArea);
        if (ia != null) {
            ia.setVisibility(View.GONE);
        }
        View ra = v.findViewById(R.id.rightArea);
        if (ra != null) {
            ra.setVisibility(View.GONE);
        }
        View menu = v.findViewById(R.id.menuButton);
        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View b) {
                    b.showContextMenu();
                }
            });
        }
        return v;
    }

    private class TrackCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private final Context context;
        private MusicAlphabetIndexer indexer;

        private TrackCursorAdapter(Context context, int layout, Cursor cs, String[] from, int[] to) {
            super(context, layout, cs, from, to);
            this.context = context;
            getColumnIndices(cs);
        }

        private void getColumnIndices(Cursor cursor) {
            idIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            if (idIdx < 0) {
                idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
            titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            // Only the title-sorted list (all songs) gets letter sections.
            if (playlistId == 0 && genreId == 0 && albumId == 0 && artistId == 0) {
                if (indexer != null) {
                    indexer.setCursor(cursor);
                } else {
                    indexer = new MusicAlphabetIndexer(cursor, titleIdx,
                            context.getString(R.string.fast_scroll_alphabet));
                }
            } else {
                indexer = null;
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                getColumnIndices(cursor);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return textRow(super.newView(context, cursor, parent));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView line1 = (TextView) view.findViewById(R.id.line1);
            TextView line2 = (TextView) view.findViewById(R.id.line2);
            line1.setText(cursor.getString(titleIdx));
            line2.setText(MusicUtils.checkUnknown(cursor.getString(artistIdx), 1));
            line2.setVisibility(View.VISIBLE);
        }

        public Object[] getSections() {
            return indexer != null ? indexer.getSections() : new Object[0];
        }

        public int getPositionForSection(int section) {
            return indexer != null ? indexer.getPositionForSection(section) : 0;
        }

        public int getSectionForPosition(int position) {
            return indexer != null ? indexer.getSectionForPosition(position) : 0;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return getListCursor(constraint == null ? null : constraint.toString());
        }
    }
}
