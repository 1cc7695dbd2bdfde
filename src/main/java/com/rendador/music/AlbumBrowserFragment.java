/*
 * Shows a browsable list of albums, either every album or only one artist's albums, with optional
 * header rows for an artist station, play-all, view-all and an album heading above them. initList
 * builds the headers and installs AlbumListAdapter over an AlbumCursor. bindView asks
 * ArtThumbWorker for missing thumbnails; artListener stores each result on the cursor and posts
 * MSG_THUMB to handler, which repaints the matching visible row. cursorLock guards listCursor
 * across that callback, the handler and the click and menu paths. Menu actions play, queue, add to
 * a playlist or delete songs for the chosen album or, when currentId is -1, the whole artist, and
 * results from CreatePlaylist and DeleteItems come back through onActivityResult.
 */
package com.rendador.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.rendador.Config;
import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.AlbumCursor;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.util.Server;

public class AlbumBrowserFragment extends MusicListFragment implements MusicUtils.Defs {
    private static final Logger log = Logger.getRootLogger();

    public static final String INTENT_ARTIST_ID = "artistId";
    public static final String INTENT_ARTIST = "artist";
    /**
     * Key used both for the fragment arguments and the saved state, so a restored fragment comes
     * back with the same album preselected.
     */
    private static final String INTENT_SELECTED_ITEM = "selectedItem";
    /**
     * Message code posted by artListener; the adapter constructor removes pending ones so art for
     * a replaced cursor is not applied.
     */
    private static final int MSG_THUMB = 1;

    private Help.Topic helpTopic = Help.Topic.ALBUM_BROWSER;

    /**
     * Selected album row id; 0 means nothing to preselect in initList, and the menu handlers treat
     * -1 as meaning the whole artist rather than one album.
     */
    private long currentId;
    private String currentAlbumName;
    private boolean currentVarious;
    /**
     * 0 means no artist filter: the default title is shown and no header rows are added.
     */
    private long artistId;
    private String artist;

    /**
     * Guards listCursor and the selection fields, which the art worker callback, the handler and
     * the click paths all touch.
     */
    private Object cursorLock = new Object();
    /**
     * Mirrors the "album_dirs" preference, default true; the preference listener requeries only
     * when this value actually flips.
     */
    private boolean albumDirs;
    private Drawable defaultArt;

    /**
     * Header rows, matched by reference in onListItemClick to tell them apart from album rows.
     */
    private View playAll, viewAll, playStation;
    private ImageView artistImage;
    /**
     * Set when checkUnknown replaced the artist name; it suppresses the artist station header.
     */
    private boolean unknownArtist;
    /**
     * Count of header rows, subtracted from list positions to get cursor rows. Example: with
     * station, play all, view all and heading rows numHeaders is 4, so list position 6 is cursor
     * row 2.
     */
    private int numHeaders;

    private ArtThumbWorker artWorker;

    /**
     * Column indexes filled by getColumnIndices each time an adapter is built, then shared by
     * moveToPosition, onListItemClick and bindView.
     */
    private int itemIdIdx;
    private int artistIdx;
    private int albumIdx;
    private int artistIdIdx;
    private int variousIdx;
    private int numSongsIdx;

    private boolean isPlaying;
    /**
     * Album id reported by the playback service, -1 until it connects; bindView compares it with
     * each row's _id to show the play or pause marker.
     */
    private long currentAlbumId = -1;
    private IRendadorPlaybackService mps;

    /**
     * The default album art is loaded once with bitmap filtering and dithering turned off, used as
     * the placeholder for every row, and handed to the thumbnail worker, whose thread starts here
     * and is stopped in onDestroy.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Drawable d = getResources().getDrawable(RendaDorR.drawable.default_album_list);
        defaultArt = d;
        if (d != null) {
            d.setFilterBitmap(false);
            d.setDither(false);
        }
        artWorker = new ArtThumbWorker("AlbumThumbWorker", artSize, artListener, d);
        artWorker.start();
        // Reads the preference once so the listener below can tell a real change from a repeated
        // write.
        albumDirs = AndroidUtil.getBooleanPref(null, "album_dirs", true);
        AndroidUtil.registerPrefsListener(prefsListener);
    }

    @Override
    protected void parseArguments(Bundle args) {
        // Bundle.getLong returns 0 for a missing key, so absent arguments mean no preselected
        // album and no artist filter.
        currentId = args.getLong(INTENT_SELECTED_ITEM);
        artistId = args.getLong(INTENT_ARTIST_ID);
        artist = args.getString(INTENT_ARTIST);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Written under the same keys parseArguments reads back.
        icicle.putLong(INTENT_SELECTED_ITEM, currentId);
        icicle.putLong(INTENT_ARTIST_ID, artistId);
        icicle.putString(INTENT_ARTIST, artist);
        super.onSaveInstanceState(icicle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtil.unregisterPrefsListener(prefsListener);
        artWorker.exit();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener
        = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the "album_dirs" key matters, and the list is requeried only when the value
                // changed, an adapter is already installed and checkMedia(false) passes.
                if ("album_dirs".equals(key)) {
                    boolean dirs = AndroidUtil.getBooleanPref(null, "album_dirs", true);
                    if(albumDirs != dirs) {
                        albumDirs = dirs;
                        if (list != null && list.getAdapter() != null && checkMedia(false)) {
                            getCursor(); 
                        }
                    }
                }
            }
        };

    public void initList(Cursor cursor) {
        // The adapter is removed first so header views can be added while no adapter is set.
        setListAdapter(null);
        ListView list = this.list;
        synchronized (cursorLock) {
            int currentRow = -1;
            String title;
            String artistName = artist;
            int length = cursor.getCount();
            if(length != 0) {
                if(artistId != 0) {
                    // checkUnknown hands back a different string object when it substitutes a
                    // name, so the reference comparison below detects that case and stores the
                    // substituted name.
                    String s = MusicUtils.checkUnknown(artistName, 1);
                    if(s != artistName) {
                        unknownArtist = true;
                        artistName = s;
                        artist = s;
                    }
                    title = artistName;
                } else {
                    title = getString(getDefaultTitle());
                }

                if(currentId != 0) {
                    // When an album was preselected, the cursor's current position is taken as the
                    // row to select.
                    currentRow = cursor.getPosition();
                }
            } else {
                title = getString(getDefaultTitle());
            }
            setTitleText(title);

            // Headers are added only once, only for an artist view, and only when the cursor has
            // rows.
            if(artistId != 0 && length != 0 && list.getHeaderViewsCount() == 0) {
                LayoutInflater inflater = activity.getLayoutInflater();
                Config config = RendaDorApp.getConfig();

                // The station header needs a known artist name and the config flag.
                if(!unknownArtist && config.hasAlbumArtistHeader()) {
                    playStation = inflater.inflate(RendaDorR.layout.play_list_item, list, false);
                    ((TextView) playStation.findViewById(R.id.image_list_item_primary)).setText(artistName);
                    ((TextView) playStation.findViewById(R.id.image_list_item_aux1)).setText(R.string.artist_station_desc);
                    artistImage = (ImageView) playStation.findViewById(R.id.image_list_item_thumb);
                    artistImage.setImageResource(RendaDorR.drawable.default_artist_list);
                    artistImage.setVisibility(View.VISIBLE);
                    list.addHeaderView(playStation, null, true);
                }
                if(config.hasPlayAllTracks()) {
                    playAll = getHeading(inflater, list, 0);
                    list.addHeaderView(playAll, null, true);
                }
                if(config.hasViewAllTracks()) {
                    viewAll = getHeading(inflater, list, R.string.view_all_songs);
                    list.addHeaderView(viewAll, null, true);
                }
                if(config.hasMusicListHeaders()) {
                    View albums;
                    // The album heading is added as not selectable, unlike the other headers.
                    albums = inflater.inflate(RendaDorR.layout.play_list_heading, list, false);
                    ((TextView) albums.findViewById(R.id.image_list_item_primary)).setText(R.string.albums_menu);
                    list.addHeaderView(albums, null, false);
                }
            }

            list.setHeaderDividersEnabled(true);
            // Recounted after the headers are added; it stays 0 when none were added.
            numHeaders = list.getHeaderViewsCount();

            // The from and to arrays are empty because bindView fills every field itself.
            setListAdapter(new AlbumListAdapter(activity, RendaDorR.layout.track_list_item, cursor, new String[]{}, new int[]{}));
            if(currentRow != -1) {
                list.setSelection(currentRow);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        // Rows with a negative id get no menu; the list position is shifted by numHeaders to reach
        // the cursor row.
        if(mi != null && mi.id >= 0) {
            moveToPosition(mi.position - numHeaders, mi.id);
            menu.setHeaderTitle(currentAlbumName);
            // Items are added only when the shared menu in the superclass was not built; ids 5,
            // 13, 1 and 10 match the cases in onContextItemSelected.
            if(!super.createContextMenu(menu, view, menuInfoIn)) {
                menu.add(0, 5, 0, R.string.play_selection);
                menu.add(0, 13, 0, R.string.queue);
                SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
                MusicUtils.makePlaylistMenu(activity, sub);
                menu.add(0, 10, 0, R.string.delete_item);
            }
        }
    }

    /**
     * Moves listCursor under the lock and records the album id, its display name after
     * checkUnknown, and whether the various column equals 1.
     */
    private void moveToPosition(int pos, long newId) {
        synchronized (cursorLock) {
            listCursor.moveToPosition(pos);
            currentId = newId;
            currentAlbumName = MusicUtils.checkUnknown(listCursor.getString(albumIdx), 2);
            currentVarious = listCursor.getInt(variousIdx) == 1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean ret = true;
        // The superclass gets the first chance at the item; the switch runs only when it declines.
        if (!super.contextItemSelected(aItem, null)) {
            switch (aItem.getItemId()) {
            case 3: {
                int[] list;
                // The target playlist id comes from the menu item's intent extra, 0 if absent.
                int playlist = aItem.getIntent().getIntExtra("playlist", 0);
                if(currentId != -1) { // single album
                    list = MusicUtils.getSongListForAlbum(activity, new long[]{currentId}, currentVarious);
                    MusicUtils.addToPlaylist(activity, list, playlist);
                } else { // whole artist
                    list = MusicUtils.getSongListForArtist(activity, new long[]{artistId});
                    MusicUtils.addToPlaylist(activity, list, playlist); 
                }
                return true;
            }

            // Opens CreatePlaylist with request code 4; onActivityResult case 4 then adds the
            // songs to the new playlist.
            case 4:
                Intent intent = new Intent();
                intent.setClass(activity, CreatePlaylist.class);
                startActivityForResult(intent, 4);
                return true;

            case 5: {
                int[] list;
                if(currentId != -1) { // single album
                    list = MusicUtils.getSongListForAlbum(activity, new long[]{currentId}, currentVarious);
                    MusicUtils.playAll(activity, list, -1, 2, currentAlbumName);
                } else { // whole artist
                    // The whole-artist branch plays from a cursor instead of an id list.
                    Cursor cursor = MusicUtils.getCursorForArtist(activity, new long[]{artistId});
                    MusicUtils.playAllSongs(activity, cursor);
                }
                return true;
            }

            case 13: {
                int[] list;
                if(currentId != -1) { // single album
                    list = MusicUtils.getSongListForAlbum(activity, new long[]{currentId}, currentVarious);
                    MusicUtils.addToCurrentPlaylist(activity, list); 
                } else { // whole artist
                    list = MusicUtils.getSongListForArtist(activity, new long[]{artistId});
                    MusicUtils.addToCurrentPlaylist(activity, list); 
                }
                return true;
            }
            

            // Builds a description from a format string with the artist or album name and passes
            // it, the song ids and type 0 to DeleteItems; request code 38 requeries on RESULT_OK.
            case 10: {
                int[] list;
                String desc, f;
                if (currentId == -1) { // entire artist
                    list = MusicUtils.getSongListForArtist(activity, new long[]{artistId});
                    f = getString(R.string.delete_artist_desc);
                    desc = String.format(f, artist);
                } else { // just one album
                    list = MusicUtils.getSongListForAlbum(activity, new long[]{currentId}, currentVarious);
                    f = getString(R.string.delete_album_desc);
                    desc = String.format(f, currentAlbumName);
                }
                Bundle b = new Bundle();
                b.putString("description", desc);
                b.putIntArray("items", list);
                b.putInt("type", 0);
                Intent intent2 = new Intent();
                intent2.setClass(activity, DeleteItems.class);
                intent2.putExtras(b);
                startActivityForResult(intent2, 38);
                return true;
            }
            default:
                ret = super.onContextItemSelected(aItem);
                break;
            }
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 4:
            if (resultCode == Activity.RESULT_OK) {
                int[] list;
                // The new playlist id is the last path segment of the returned action, so an
                // action ending in the segment 7 adds to playlist 7; a non-numeric segment makes
                // Integer.parseInt throw.
                Uri uri = Uri.parse(data.getAction());
                if (uri != null) {
                    if(currentId != -1) { // single album
                        list = MusicUtils.getSongListForAlbum(activity, new long[]{currentId}, currentVarious);
                        MusicUtils.addToPlaylist(activity, list, Integer.parseInt(uri.getLastPathSegment()));
                    } else { // whole artist
                        list = MusicUtils.getSongListForArtist(activity, new long[]{artistId});
                        MusicUtils.addToPlaylist(activity, list, Integer.parseInt(uri.getLastPathSegment()));
                    }
                }
            }
            break;
        case 11:
            // Any result except cancel requeries; cancel closes the host activity.
            if(resultCode != Activity.RESULT_CANCELED) {
                getCursor();
            } else {
                activity.finish();
            }
            break;
        case 38:            
            if (resultCode == Activity.RESULT_OK) {
                getCursor();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(v == playStation) {
            // Progress stays on until stationListener.onComplete clears it.
            activity.setProgress(true);
            RhapsodyWorker.getInstance().searchStation(activity, Server.PlaylistType.ARTIST_STATION, artist, stationListener);
        } else if(v == playAll) {
            int[] list = MusicUtils.getSongListForArtist(activity, new long[]{artistId});
            MusicUtils.playAll(activity, list, -1, 1, artist);
        } else {
            Intent intent = new Intent(activity, TrackBrowserActivity.class);
            // A local copy, so a non-various album's own artist id can be sent without changing
            // the field.
            long artistId = this.artistId;
            if(v != viewAll) {
                position -= numHeaders;
                synchronized (cursorLock) {
                    listCursor.moveToPosition(position);
                    // Under the lock, reads the row id, and the row's artist id unless the various
                    // column is 1.
                    currentId = listCursor.getLong(itemIdIdx);
                    if(listCursor.getInt(variousIdx) != 1) {
                        artistId = listCursor.getLong(artistIdIdx);
                    }
                }

                intent.putExtra("artistAlbum", currentId);
                // Passes both the row id and the value MusicUtils.getAlbumId derives from it; the
                // view-all header skips these and sends only the artist.
                intent.putExtra("album", (long) MusicUtils.getAlbumId(currentId));
            }

            // The artist extra is left out when the id is 0.
            if(artistId != 0) {
                intent.putExtra("artist", artistId);
            }
            startActivity(intent);
        }
    }
    
	private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {
		public void onComplete(int msgid) {
			activity.setProgress(false);
            // Any non-zero message is shown as a toast except radio_invalid_user.
            if (msgid != 0 && msgid != RendaDorR.string.radio_invalid_user){
            	Toast.makeText(activity, getString(msgid), Toast.LENGTH_LONG).show();
            }   
		}		
	};

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MusicUtils.checkNowPlayingMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = true;
        if(!MusicUtils.handleStandardMenu(item, activity, helpTopic)) {
            switch (item.getItemId()) {

            case 9: {
                // Gathers the _id of every row in listCursor, builds a song cursor for those
                // albums, shuffles it, and closes the cursor here.
                long[] ids = MusicUtils.getIdListForCursor(listCursor, "_id");
                Cursor cursor = MusicUtils.getCursorForAlbum(activity, ids, true);
                MusicUtils.shuffleAll(activity, cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return true;
            }

            case 19: {
                long[] ids = MusicUtils.getIdListForCursor(listCursor, "_id");
                // Same id list as shuffle, but plays in order starting at index 0.
                int[] list = MusicUtils.getSongListForAlbum(activity, ids, true);
                MusicUtils.playAll(activity, list, 0, 7, getString(R.string.all_tracks_title));
                return true;
            }

            default:
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    } 

    @Override
    public Cursor getListCursor(String filter) {
        // Any exception while building the cursor is swallowed and null is returned.
        AlbumCursor c = null;
        try {
            c = new AlbumCursor(filter, artistId, currentId);
        } catch (Exception e) {
            // ignore
        }
        return c;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.albums_title;
    }

    private class AlbumListAdapter extends SimpleCursorAdapter implements SectionIndexer {

        private final Context context;
        private final boolean hasAlbumSongCount;
        private MusicAlphabetIndexer mIndexer;
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final Object[] mFormatArgs = new Object[1];
        private final Resources mResources;

        /**
         * Clears queued art requests and pending MSG_THUMB messages left from the previous cursor,
         * then reads column indexes and sets the indexer before any row is bound.
         */
        private AlbumListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            this.context = context;
            artWorker.clear();
            handler.removeMessages(MSG_THUMB);
            hasAlbumSongCount = RendaDorApp.getConfig().hasAlbumSongCount();
            mResources = context.getResources();
            getColumnIndices(cursor);
            setIndexer(cursor);
        }

        /**
         * Updates the column indices for the given cursor, used to display the data. 
         *
         * @param cursor the cursor holding the data
         */
        private void getColumnIndices(Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks one of
            // these columns.
            itemIdIdx = cursor.getColumnIndexOrThrow("_id");
            albumIdx = cursor.getColumnIndexOrThrow("album");
            artistIdIdx = cursor.getColumnIndexOrThrow("artist_id");
            artistIdx = cursor.getColumnIndexOrThrow("artist");
            variousIdx = cursor.getColumnIndexOrThrow("various");
            numSongsIdx = cursor.getColumnIndexOrThrow("numsongs");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Caches the row's child views in a ViewHolder tag, starts the icon on the default
            // art, and wires the menu button, if the layout has one, to open the row's context
            // menu.
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);
            vh.aux = (TextView) v.findViewById(R.id.duration);
            vh.rightArea = v.findViewById(R.id.rightArea);
            vh.play_indicator = (ImageView) v.findViewById(R.id.passive_play_indicator);
            vh.paused_indicator = (ImageView) v.findViewById(R.id.passive_paused_indicator);
            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            vh.icon = iv;
            iv.setImageDrawable(defaultArt);
            
            View menu = ((View)v.findViewById(R.id.menuButton));
            if (menu != null) {
                menu.setVisibility(View.VISIBLE);
                menu.setOnClickListener(menuListener);
            }
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) v.getTag();
            TextView tv = vh.line2;
            tv.setVisibility(View.VISIBLE);
            tv = vh.line1;
            tv.setText(MusicUtils.checkUnknown(cursor.getString(albumIdx), 2));
            // One StringBuilder is reused across binds instead of allocating per row.
            StringBuilder sb = mStringBuilder;
            sb.delete(0, sb.length());
            sb.append(MusicUtils.checkUnknown(cursor.getString(artistIdx), 1));
            tv = vh.line2; 
            tv.setText(sb.toString());
            if(hasAlbumSongCount) {
                int numSongs = cursor.getInt(numSongsIdx);
                String songs_albums;
                // A count of 1 uses the onesong string; every other count, 0 included, goes
                // through the Nsongs plural with the count as its argument, so 5 gives quantity 5
                // formatted with 5.
                if (numSongs == 1) {
                    songs_albums = mResources.getString(R.string.onesong);
                } else {
                    mFormatArgs[0] = numSongs;
                    songs_albums = mResources.getQuantityString(R.plurals.Nsongs, numSongs, mFormatArgs);
                }
                tv = vh.aux; 
                tv.setText(songs_albums);
            }
            long aid = cursor.getLong(itemIdIdx);
            ImageView iv = vh.icon;
            // The cursor keeps a thumbnail per position; when it is missing, the worker is asked
            // for it by position, album id and cursor id, and the default art shows until the
            // handler repaints the row.
            Drawable d = ((AlbumCursor) cursor).getThumb();
            if(d == null) {
                artWorker.request(AlbumArtHandler.ArtType.ALBUM, cursor.getPosition(), aid, ((AlbumCursor) cursor).getId());
                d = defaultArt;
            }
            iv.setImageDrawable(d);

            if(vh.rightArea != null) {
                // Only the row whose id matches currentAlbumId shows the marker, with the play
                // icon while playing and the pause icon otherwise.
                if(currentAlbumId == aid) {
                    vh.rightArea.setVisibility(View.VISIBLE);
                    ImageView p = vh.play_indicator;
                    ImageView pa = vh.paused_indicator;
                    if (isPlaying) {
                        p.setVisibility(View.VISIBLE);
                        pa.setVisibility(View.GONE);
                    } else {
                        p.setVisibility(View.GONE);
                        pa.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.rightArea.setVisibility(View.GONE);
                }
            }
        }

        private void setIndexer(Cursor cursor) {
            // After the first build the indexer is reused by swapping in the new cursor; the first
            // time it is built on the album column with the fast-scroll alphabet.
            if (mIndexer != null) {
                this.mIndexer.setCursor(cursor);
            } else {
                String alpha = context.getString(R.string.fast_scroll_alphabet);
                mIndexer = new MusicAlphabetIndexer(cursor, albumIdx, alpha);
            }
        }

        public Object[] getSections() {
            return mIndexer.getSections();
        }

        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Filter text is turned into a fresh cursor through getListCursor.
            return getListCursor(constraint.toString());
        }

        private class ViewHolder {
            TextView line1, line2, aux;
            ImageView icon, play_indicator, paused_indicator;
            View rightArea;
        }

        private final View.OnClickListener menuListener = new View.OnClickListener() {
                public void onClick(View v) {
                    v.showContextMenu();
                }
        };
    }

    private final ArtThumbWorker.ArtListener artListener = new ArtThumbWorker.ArtListener() {
        // Results for a cursor that has since been replaced are dropped by comparing cursor ids.
        // Each result is stored on the cursor, default art included, but only real art is posted
        // to the handler.
        public void onArtReady(ArtThumbWorker.ArtReq req, Drawable d) {
            int pos = req.pos;
            int id = req.cursorId;
            synchronized (cursorLock) {
                AlbumCursor cursor = ((AlbumCursor) listCursor);
                if(cursor != null && cursor.getId() == id) {
                    cursor.setThumb(pos, d);
                    if(d != defaultArt) {
                        Message m = handler.obtainMessage(MSG_THUMB, d);
                        m.arg1 = pos;
                        m.arg2 = id;
                        handler.sendMessage(m);
                    }
                }
            }
        }
    };

    /**
     * Drops the message if listCursor changed, then converts the cursor row to a child index.
     * Example: first visible position 5 and numHeaders 2 give start 3, so row 4 is child 1. Rows
     * outside the visible range are skipped, and a failure setting the image is only logged when
     * selective logging is on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_THUMB:
                if(list != null) {
                    int pos = msg.arg1;
                    int cursorId = msg.arg2;
                    synchronized (cursorLock) {
                        if(((AlbumCursor) listCursor).getId() != cursorId) return;
                        int start = list.getFirstVisiblePosition() - numHeaders;
                        int end = list.getLastVisiblePosition() - numHeaders;
                        if(pos >= start && pos <= end) {
                            try {
                                View root = list.getChildAt(pos - start);
                                ImageView iv = (ImageView) root.findViewById(R.id.icon);
                                iv.setImageDrawable((Drawable) msg.obj);
                            } catch (Exception e) {
                                if(Logger.shouldSelectivelyLog()) {
                                    log.debug(getClass(), "handleMessage: set thumb: ", e);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    private ServiceListener svcListener = new ServiceListener() {
            // Reads the playing album id and state from the service; on RemoteException the error
            // is logged and the previous values remain.
            public void onServiceConnected(IRendadorPlaybackService svc) {
                mps = svc;
                if(svc != null) {
                    try {
                        currentAlbumId = svc.getArtistAlbumId();
                        isPlaying = svc.isPlaying();
                    } catch(RemoteException e) {
                        log.error(e);
                    }
                }
            }

            public void onServiceDisconnected() {
            }
    };
}
