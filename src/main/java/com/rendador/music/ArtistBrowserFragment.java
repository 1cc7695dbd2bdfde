/*
 * Lists artists, optionally limited to one genre, from an ArtistCursor, showing each artist's song
 * count, a thumbnail and a playing or paused marker for the artist the playback service reports.
 * The context and options menus play, queue, add to a playlist or delete the songs of one artist,
 * or of the whole genre when currentId is -1. Thumbnails load off the list's path: bindView asks
 * the ArtThumbWorker, whose listener stores the art in the cursor and posts MSG_THUMB to a Handler
 * that updates the visible row. cursorLock guards moving listCursor across these threads, and
 * numHeaders converts list positions to cursor positions.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rendador.ServiceListener;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.ArtistCursor;
import com.rendador.help.Help;
import com.rendador.log.Logger;

public class ArtistBrowserFragment extends MusicListFragment implements MusicUtils.Defs {
	
    private static final Logger log = Logger.getRootLogger();

    public static final String INTENT_GENRE = "genre";
    public static final String INTENT_GENRE_ID = "genreId";
    public static final String INTENT_SELECTED_ARTIST = "selectedArtist";

    /**
     * Column indexes into the artist cursor, set by getColumnIndices whenever a new adapter is
     * built and read by bindView, moveToPosition and onListItemClick.
     */
    private int artistIdx, numSongsIdx, artistIdIdx;
    /**
     * Selected artist id: passed to ArtistCursor, saved in instance state and set by a click or a
     * context menu; the menu handlers treat -1 as the whole genre.
     */
    private long currentId;
    private String currentArtistName;
    /**
     * Number of list header views, subtracted from list positions to get cursor rows.
     */
    private int numHeaders;
    private String genre;
    private long genreId;
    /**
     * Playing state and artistId read from the playback service on connect; bindView marks the row
     * whose id equals currentArtistId.
     */
    private boolean isPlaying;
	
    private IRendadorPlaybackService mps;
    
    private int currentArtistId = -1;
    
    /**
     * Guards every move of listCursor, which happens on the UI thread and in the art worker's
     * callback.
     */
    private Object cursorLock = new Object();
    
    private ArtThumbWorker artWorker;
    private Drawable defaultArt;

    private Help.Topic helpTopic = Help.Topic.ARTIST_BROWSER;
    
    private static final int MSG_THUMB = 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Resources res = getResources();
        // Thumbnail size in pixels, handed to the worker with the fallback drawable.
        int artSize = res.getDimensionPixelSize(R.dimen.listThumbSize);
        defaultArt = res.getDrawable(RendaDorR.drawable.default_album_list);
        if(defaultArt != null) {
            defaultArt.setFilterBitmap(false);
            defaultArt.setDither(false);
        }
        // The worker needs defaultArt, so it is built after it; it runs until onDestroy calls
        // exit.
        artWorker = new ArtThumbWorker("ArtistThumbWorker", artSize, artListener, defaultArt);
        artWorker.start();
    }

    @Override
    protected void parseArguments(Bundle args) {
        // Missing keys give 0 for the ids and null for genre; a null genre means no all-songs
        // heading and the default title.
        currentId = args.getLong(INTENT_SELECTED_ARTIST);
        genreId = args.getLong(INTENT_GENRE_ID);
        genre = args.getString(INTENT_GENRE);
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        // Saved under the same keys parseArguments reads back.
        outcicle.putLong(INTENT_SELECTED_ARTIST, currentId);
        outcicle.putLong(INTENT_GENRE_ID, genreId);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        artWorker.exit();
    }

    @Override
    public void initList(Cursor cursor) {
        // Detaching the adapter first lets a header be added below, which older ListView versions
        // allow only while no adapter is set.
        setListAdapter(null);
        ListView list = this.list;
        synchronized (cursorLock) {
            int count = cursor.getCount();
            // A genre name is the title only when the genre has artists; for example genre "Jazz"
            // with 5 rows shows "Jazz", with 0 rows the artists title.
            setTitleText(count == 0 || genre == null ? getString(getDefaultTitle()) : genre);
            // The header-count check keeps re-initialisation from adding a second all-songs
            // heading.
            if (genre != null && count > 0 && list.getHeaderViewsCount() == 0) {
                View allSongsView = getHeading(activity.getLayoutInflater(), list, R.string.view_all_songs);
                list.addHeaderView(allSongsView, null, true);
            }
            list.setHeaderDividersEnabled(true);
            numHeaders = list.getHeaderViewsCount();
            ArtistListAdapter adapter = new ArtistListAdapter(activity, RendaDorR.layout.track_list_item, cursor, new String[] {},
                    new int[] {});
            setListAdapter(adapter);
            // With a preselected artist, the list jumps to the cursor's current row.
            if (currentId != 0) {
                list.setSelection(cursor.getPosition());
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
        // Rows with a negative id, such as header views, get no menu.
        if (mi != null && mi.id >= 0) {
            // With one header, a long press on list position 3 selects cursor row 2.
            moveToPosition(mi.position - numHeaders, mi.id);
            menu.setHeaderTitle(currentArtistName);
            // The base class gets the first chance to fill the menu; these items are added only
            // when it reports it did not.
            if (!super.createContextMenu(menu, view, menuInfoIn)) {
                // Item ids 5, 13 and 10 match the cases handled in onContextItemSelected; the
                // submenu is filled by makePlaylistMenu.
                menu.add(0, 5, 0, R.string.play_selection);
                menu.add(0, 13, 0, R.string.queue);
                SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
                MusicUtils.makePlaylistMenu(activity, sub);
                menu.add(0, 10, 0, R.string.delete_item);
            }
        }
    }
    
    /**
     * Updates the cursor position, id and display name together under the lock so the art callback
     * never sees the cursor mid-move.
     */
    private void moveToPosition(int mypos, long id) {
        synchronized (cursorLock) {
            listCursor.moveToPosition(mypos);
            currentId = id;
            currentArtistName = MusicUtils.checkUnknown(listCursor.getString(artistIdx), 1);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (super.contextItemSelected(item, null)) {
            return true;
        }
        switch (item.getItemId()) {
        case 5: { // play selection
            // A genre-wide action uses the genre's song list instead of one artist's.
            if (currentId == -1) { // this is the "all genre" case
                MusicUtils.playAllSongs(activity, MusicUtils.getCursorForGenre(activity, genreId));
            } else {
                int[] list = MusicUtils.getSongListForArtist(activity, new long[] {currentId});
                MusicUtils.playAll(activity, list, -1, 1, currentArtistName);
            }
            return true;
        }

        case 13: { // queue
            if (currentId == -1) {
                MusicUtils.addToCurrentPlaylist(activity, MusicUtils.getSongListForGenre(activity, genreId));
            } else {
                int[] list = MusicUtils.getSongListForArtist(activity, new long[] {currentId});
                MusicUtils.addToCurrentPlaylist(activity, list);
            }
            return true;
        }

        case 4: { // new playlist
            Intent intent = new Intent();
            intent.setClass(activity, CreatePlaylist.class);
            // Request code 4 comes back to onActivityResult, which adds the songs to the new
            // playlist.
            startActivityForResult(intent, 4);
            return true;
        }

        case 3: { // playlist selected
            // Target playlist id travels in the menu item's intent; it is 0 when the extra is
            // absent.
            int playlist = item.getIntent().getIntExtra("playlist", 0);
            if (currentId == -1) {
                MusicUtils.addToPlaylist(activity, MusicUtils.getSongListForGenre(activity, genreId), playlist);
                return true;
            }
            int[] list = MusicUtils.getSongListForArtist(activity, new long[] {currentId});
            MusicUtils.addToPlaylist(activity, list, playlist);
            return true;
        }

        case 10: { // delete item
            int[] list;
            String desc;
            String f;
            if (currentId == -1) {
                list = MusicUtils.getSongListForGenre(activity, genreId);
                f = getString(R.string.delete_genre_desc);
                // The format string takes the genre or artist name, so the confirmation names what
                // is deleted.
                desc = String.format(f, genre);
            } else {
                list = MusicUtils.getSongListForArtist(activity, new long[] {currentId});
                f = getString(R.string.delete_artist_desc);
                desc = String.format(f, currentArtistName);
            }
            Bundle b = new Bundle();
            b.putString("description", desc);
            b.putIntArray("items", list);
            b.putInt("type", 0);
            Intent intent = new Intent();
            intent.setClass(activity, DeleteItems.class);
            intent.putExtras(b);
            // Request code 38 reloads the cursor in onActivityResult when items were deleted.
            startActivityForResult(intent, 38);
            return true;
        }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 4: // new playlist created
            if (resultCode == Activity.RESULT_OK) {
                // The new playlist's id is the last segment of the URI in the action, e.g. a URI
                // ending in "/12" gives 12; a parse failure is caught and logged.
                Uri uri = Uri.parse(intent.getAction());
                if (uri != null) {
                    try {
                        if (currentId == -1) {
                            MusicUtils.addToPlaylist(activity, MusicUtils.getSongListForGenre(activity, genreId), Integer
                                    .parseInt(uri.getLastPathSegment()));
                            return;
                        }
                        int[] list = MusicUtils.getSongListForArtist(activity, new long[] {currentId});
                        MusicUtils.addToPlaylist(activity, list, Integer.parseInt(uri.getLastPathSegment()));
                    } catch (Exception e) {
                        log.error("ArtistBrowserFragment.onActivityResult: intent = " + intent, e);
                    }
                }
            }
            break;

        case 11: // scan done
            // A cancelled scan closes the activity; any other result reloads the list.
            if (resultCode == Activity.RESULT_CANCELED) {
                activity.finish();
            } else {
                getCursor();
            }
            break;

        case 38: // items deleted
            if (resultCode == Activity.RESULT_OK) {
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
        // Converts to a cursor row; with one header, the heading at list position 0 becomes -1.
        position -= numHeaders;
        Intent intent;
        if (position == -1) { // the "all genre" special entry
            intent = new Intent(activity, TrackBrowserActivity.class);
            // The genre id is sent under the "genre" key.
            intent.putExtra(INTENT_GENRE, genreId);
        } else {
            intent = new Intent(activity, AlbumBrowserActivity.class);
            String artistName;
            synchronized (cursorLock) {
                listCursor.moveToPosition(position);
                artistName = MusicUtils.checkUnknown(listCursor.getString(artistIdx), 1);
            }
            // Remembering the clicked artist keeps it selected when the cursor is reloaded.
            currentId = id;
            intent.putExtra("artistId", currentId);
            intent.putExtra("artist", artistName);
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        if (MusicUtils.handleStandardMenu(item, activity, helpTopic)) {
            return true;
        }
        switch (item.getItemId()) {
        case 9: { // shuffle all
            // Gathers the "artist_id" value of every row in listCursor; the song cursor built from
            // them is closed once shuffling has started.
            long[] ids = MusicUtils.getIdListForCursor(listCursor, "artist_id");
            Cursor cursor = MusicUtils.getCursorForArtist(activity, ids);
            MusicUtils.shuffleAll(activity, cursor);
            if (cursor != null) {
                cursor.close();
            }
            return true;
        }

        case 19: { // play all
            long[] id = MusicUtils.getIdListForCursor(listCursor, "artist_id");
            int[] list = MusicUtils.getSongListForArtist(activity, id);
            MusicUtils.playAll(activity, list, 0, 7, getString(R.string.all_tracks_title));
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Cursor getListCursor(String filter) {
        ArtistCursor cursor = null;
        try {
            cursor = new ArtistCursor(filter, currentId, genreId);
        } catch (Exception e) {
        }
        return cursor;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.artists_title;
    }

    /**
     * Empty from/to arrays mean SimpleCursorAdapter binds nothing itself; bindView fills every
     * row, and the SectionIndexer methods feed fast scrolling.
     */
    private class ArtistListAdapter extends SimpleCursorAdapter implements SectionIndexer {
    	private final Context context;
        private MusicAlphabetIndexer mIndexer;
        private final Resources mResources;
        /**
         * One reused argument array avoids an allocation per bound row.
         */
        private final Object[] mFormatArgs = new Object[1];

        private class ViewHolder {
        	TextView line1;
            TextView line2;
            View rightArea;
            ImageView play_indicator;
            ImageView paused_indicator;
            ImageView icon;
        }
        
        private ArtistListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            this.context = context;
            // A new adapter means a new cursor, so queued art requests and pending thumbnail
            // messages for the old one are dropped.
            artWorker.clear();
            handler.removeMessages(MSG_THUMB);
            
            mResources = context.getResources();
            // Column indexes must be read first because the indexer is built on artistIdx.
            getColumnIndices(cursor);
            setIndexer(cursor);
        }

        private void getColumnIndices(Cursor cursor) {
            artistIdIdx = cursor.getColumnIndexOrThrow("_id");
            artistIdx = cursor.getColumnIndexOrThrow("artist");
            numSongsIdx = cursor.getColumnIndexOrThrow("numsongs");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView)v.findViewById(R.id.line1);
            vh.line2 = (TextView)v.findViewById(R.id.line2);
            vh.rightArea = v.findViewById(R.id.rightArea);
            vh.play_indicator = (ImageView)v.findViewById(R.id.passive_play_indicator);
            vh.paused_indicator = (ImageView)v.findViewById(R.id.passive_paused_indicator);
            vh.icon = (ImageView)v.findViewById(R.id.icon);
            // The icon area is hidden, while the menu button opens the same context menu as a long
            // press.
            View ia = v.findViewById(R.id.iconArea);
            if(ia != null) {
            	ia.setVisibility(View.GONE);
            }
            View menu = v.findViewById(R.id.menuButton);
            if(menu != null) {
            	menu.setVisibility(View.VISIBLE);
            	menu.setOnClickListener(menuListener);
            }
            v.setTag(vh);
            return v;
        }
        
        private final View.OnClickListener menuListener = new View.OnClickListener() {
			public void onClick(View view) {
				view.showContextMenu();
			}
		};

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder)view.getTag();
            TextView line1 = vh.line1;
            line1.setText(MusicUtils.checkUnknown(cursor.getString(artistIdx), 1));
            int numsongs = cursor.getInt(numSongsIdx);
            String songs_albums;
            // One song uses its own string; 7 songs uses the plural resource formatted with 7.
            if (numsongs == 1) {
                songs_albums = context.getString(R.string.onesong);
            } else {
                Object[] args = mFormatArgs;
                args[0] = Integer.valueOf(numsongs);
                songs_albums = mResources.getQuantityString(R.plurals.Nsongs, numsongs, args);
            }
            vh.line2.setText(songs_albums);
            long id = cursor.getLong(artistIdIdx);
            ImageView iv = vh.icon;
            // Art already fetched is cached in the cursor; otherwise the row shows the default art
            // and the worker is asked for this row, artist and cursor id.
            Drawable d = ((ArtistCursor)cursor).getThumb();
            if (d == null) {
                artWorker.request(AlbumArtHandler.ArtType.ARTIST, cursor.getPosition(), id, ((ArtistCursor)cursor).getId());
                d = defaultArt;
            }
            iv.setImageDrawable(d);
            if (vh.rightArea != null) {
                // Only the row of the service's current artist shows the right area, with either
                // the playing or the paused indicator.
                if (currentArtistId == id) {
                    vh.rightArea.setVisibility(View.VISIBLE);
                    ImageView playingInd = vh.play_indicator;
                    ImageView pausedInd = vh.paused_indicator;
                    if (isPlaying) {
                        playingInd.setVisibility(View.VISIBLE);
                        pausedInd.setVisibility(View.GONE);
                    } else {
                        playingInd.setVisibility(View.GONE);
                        pausedInd.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.rightArea.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Reuses an existing indexer by pointing it at the new cursor, otherwise builds one on the
         * artist column and the fast-scroll alphabet.
         */
        private void setIndexer(Cursor cursor) {
            if (mIndexer != null) {
                mIndexer.setCursor(cursor);
            } else {
                String alpha = context.getString(R.string.fast_scroll_alphabet);
                mIndexer = new MusicAlphabetIndexer(cursor, artistIdx, alpha);
            }
        }

        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Filtering builds a fresh ArtistCursor with the constraint text as filter.
            return getListCursor(constraint.toString());
        }
    }

    /**
     * Receives finished art; it is stored only if the requesting cursor, matched by its id, is
     * still the list cursor, and the view update is posted to the handler rather than done here.
     */
    private final ArtThumbWorker.ArtListener artListener = new ArtThumbWorker.ArtListener() {
        public void onArtReady(ArtThumbWorker.ArtReq req, Drawable art) {
            int pos = req.pos;
            int cursorId = req.cursorId;
            synchronized (cursorLock) {
                ArtistCursor c = (ArtistCursor)listCursor;
                if (c != null && c.getId() == cursorId) {
                    c.setThumb(pos, art);
                    // Default art is not posted because the row already shows it from bindView.
                    if(art != defaultArt) {
                        Message m = handler.obtainMessage(MSG_THUMB, art);
                        m.arg1 = pos;
                        m.arg2 = cursorId;
                        handler.sendMessage(m);
                    }
                }

            }
        }
    };
    
    /**
     * Applies posted thumbnails on the thread that created the fragment, checking again that the
     * cursor has not been replaced meanwhile.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_THUMB) {
                if (list != null) {
                    int fPos = msg.arg1;
                    int cursorId = msg.arg2;
                    synchronized (cursorLock) {
                        if (((ArtistCursor)listCursor).getId() == cursorId) {
                            // Maps the visible range to cursor rows: first visible 5, last 12 and
                            // one header give rows 4 to 11, so row 6 is child 2.
                            int start = list.getFirstVisiblePosition() - numHeaders; 
                            int end = list.getLastVisiblePosition() - numHeaders;
                            if (fPos >= start && fPos <= end) {
                                // A row that is gone or lacks an icon view is skipped; the
                                // exception is logged only under selective logging.
                                try {
                                    View v = list.getChildAt(fPos - start);
                                    ImageView iv = (ImageView)v.findViewById(R.id.icon);
                                    iv.setImageDrawable((Drawable)msg.obj);
                                } catch (Exception ex) {
                                    if(Logger.shouldSelectivelyLog()) {
                                        log.debug(getClass(), "handleMessage: set thumb: ", ex);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
	
	/**
	 * On connect, reads the current artist and playing state once; a RemoteException is logged and
	 * leaves the earlier values.
	 */
	private ServiceListener svcListener=new ServiceListener() {
        public void onServiceConnected(IRendadorPlaybackService svc) {
            mps = svc;
            if (mps != null) {
                try {
                    currentArtistId = mps.getArtistId();
                    isPlaying = mps.isPlaying();
                } catch (RemoteException e) {
                    log.error(e);
                }
            }
        }

		public void onServiceDisconnected() {			
		}
    };
}
