/*
 * Lists media-store videos, with any rows from SponsoredVideoCursor merged ahead of them, and
 * opens the chosen one in MovieView. getListCursor runs a title-filtered query and records how
 * many sponsored rows lead the result. initList wraps that cursor in VideoCursorAdapter and
 * scrolls to the row whose id matches currentId. The adapter fills the shared column-index fields
 * read by initList, the context menu and bindView, and it swaps listCursor under cursorLock
 * whenever filtering produces a new cursor. playVideo pauses music before launching playback and
 * sets a flag so onStart can restart it.
 */
package com.rendador.music;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.ads.SponsoredVideoCursor;
import com.rendador.android.Analytics;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.log.Logger;

import java.text.DateFormat;
import java.util.Date;

public class VideoBrowserFragment extends MediaListFragment implements
        MusicUtils.Defs {
    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Bundle key for currentId, used both in arguments and in saved instance state.
     */
    public static final String INTENT_SELECTED_ITEM = "selectedItem";
    /**
     * Bundle key for musicWasPlaying, paired with INTENT_SELECTED_ITEM in the same two places.
     */
    public static final String INTENT_WAS_PLAYING = "wasPlaying";

    /**
     * Projection shared by the media-store query and SponsoredVideoCursor, so both halves of the
     * merged cursor are built from the same column list.
     */
    private static final String[] cols = new String[] {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATA
    };
    /**
     * Column indices written by VideoCursorAdapter.getColumnIndices for whichever cursor is bound;
     * they are meaningful only for that cursor.
     */
    private int durationIdx;
    private int dateIdx;

    private int itemIdIdx;
    private int titleIdx;
    /**
     * Unlike the indices above, mimeTypeIdx and locIdx are looked up in getListCursor on the
     * media-store cursor before any merge.
     */
    private int mimeTypeIdx;
    private int locIdx;
    /**
     * String form of the id of the last played video; initList scrolls back to it, and null means
     * no row is reselected.
     */
    private String currentId;
    /**
     * Guards adapter creation in initList and cursor swaps in changeCursor, so listCursor and the
     * index fields change together.
     */
    private Object cursorLock = new Object();
    /**
     * Count of sponsored rows at the top of the latest cursor: with 2, positions 0 and 1 are
     * sponsored and position 2 is the first local video.
     */
    private int numSponsored;

    /**
     * These fields hold the row captured in onCreateContextMenu until onContextItemSelected acts
     * on it.
     */
    private String selectedVideoName;
    private boolean musicWasPlaying;
    private long selectedItemId;
	private int selectedPosition;
    
    private Help.Topic helpTopic = Help.Topic.VIDEO_BROWSER;

    /**
     * A missing key gives null for currentId and false for musicWasPlaying.
     */
    @Override
    protected void parseArguments( Bundle args ) {
    	currentId = args.getString(INTENT_SELECTED_ITEM);
    	musicWasPlaying = args.getBoolean(INTENT_WAS_PLAYING);
    }
    
    /**
     * Stores the two values under the same keys that parseArguments reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outcicle)
    {
    	outcicle.putString(INTENT_SELECTED_ITEM, currentId);
    	outcicle.putBoolean(INTENT_WAS_PLAYING, musicWasPlaying);
    	super.onSaveInstanceState(outcicle);
    }
    
    /**
     * Shows the list for a fresh cursor, or leaves the screen when nothing matched.
     */
    @Override
    public void initList(Cursor c) {
    	// Drops the previous adapter before a new one is built for this cursor.
    	setListAdapter(null);
        ListView lv = list;
        synchronized (cursorLock) {
            if (c.getCount() > 0) {
                // The adapter constructor sets itemIdIdx, which the search loop below needs, so it
                // must run first.
                setListAdapter(new VideoCursorAdapter(activity, RendaDorR.layout.track_list_item,
                        c, new String[] {"title"}, new int[] {android.R.id.text1}));
                // Linear scan for the remembered id: with ids 7, 3, 9 and currentId "9", position
                // reaches 2 and that row is selected. If no id matches, the loop stops after the
                // last row and selects nothing.
                if (currentId != null) {
                    long curid = Long.parseLong(currentId);
                    int position = 0;
                    c.moveToFirst();
                    do {
                        long _id = c.getLong(itemIdIdx);
                        if (_id == curid) {
                            lv.setSelection(position);
                            break;
                        }
                        c.moveToNext();
                        position++;
                    } while (!c.isAfterLast());
                }
            }
            else {
                // An empty result shows a toast and closes the host activity; no adapter is set.
                Toast.makeText(activity, getString(R.string.no_videos_found), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    public void onStart() {
        super.onStart();
        
        // resume the music that was paused to watch a video
        if (musicWasPlaying) {
            // Cleared before resuming so a later onStart does not start playback again.
            musicWasPlaying = false;
            MusicUtils.play();
        }
    }

    /**
     * Records the long-pressed row, moves listCursor there to read its title for the header, and
     * adds items 5 and 10, which onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        selectedPosition = mi.position;
        selectedItemId = mi.id;

        listCursor.moveToPosition(selectedPosition);

        selectedVideoName = listCursor.getString(titleIdx);

        menu.add(0, 5, 0, R.string.watch_video);
        menu.add(0, 10, 0, R.string.delete_item);
        menu.setHeaderTitle(selectedVideoName);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item 5 plays the recorded row exactly as a tap would.
            case 5: {
                playVideo(selectedPosition, selectedItemId);
                return true;
            }
            
            // Item 10 starts DeleteItems with request code 10, passing the title, type 3 and a
            // one-element array holding the row id narrowed to int.
            case 10: {
                int [] list = new int[1];
                list[0] = (int) selectedItemId;

                Bundle b = new Bundle();
                b.putString("description", selectedVideoName);
                b.putInt("type", 3);
                b.putIntArray("items", list);
                Intent intent = new Intent();
                intent.setClass(activity, DeleteItems.class);
                intent.putExtras(b);
                startActivityForResult(intent, 10);
                
                return true;
            }

        }
        // Any other item id falls through to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	playVideo(position, id);
    }

    /**
     * Builds the view intent from the row at position. Sponsored rows use their data column as a
     * URI and log an analytics event; local rows use a content URI built from the current volume
     * and id, plus the row's MIME type.
     */
    private void playVideo(int position, long id) {
        // remember the item so it can be reselected on return
        currentId = Long.toString(id);

        Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, MovieView.class);
		listCursor.moveToPosition(position);
        // Positions below numSponsored are the sponsored rows merged first in getListCursor.
        if (position < numSponsored) {
	        String loc = listCursor.getString(locIdx);
        	Uri uri = Uri.parse(loc);
        	intent.setData(uri);
        	Analytics.event("SponsoredVideoClick", 
        	        "SponsoredItem", 
        	        loc);
        }
        else {
       	        String type = listCursor.getString(mimeTypeIdx);
                Uri uri = ContentUris.withAppendedId(
    					MediaStore.Video.Media.getContentUri(SdCardHandler.getVolume()), id);
                intent.setDataAndType(uri, type);
        }

        // Read before pausing, because pausing changes what isPlaying returns.
        musicWasPlaying = MusicUtils.isPlaying();    
		if(musicWasPlaying)
			MusicUtils.pause();
		
        startActivity(intent);
    }

    /**
     * Returns the cursor for the list: non-empty titles, optionally narrowed by filter words,
     * sorted by title with UNICODE collation, and preceded by any sponsored rows.
     */
    @Override
    public Cursor getListCursor(String filterstring) {
        // build the where clause
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Video.Media.TITLE + " != ''");

        String [] keywords = null;
        // Each whitespace-separated word must appear in the title. For "red car", keywords become
        // %red% and %car%, and two LIKE clauses are joined with AND. A leading space yields an
        // empty first word, whose %% pattern matches any title.
        if (filterstring != null && filterstring.length() != 0) {
            String [] searchWords = filterstring.split("\\s+");
            keywords = new String[searchWords.length];
            for (int i = 0; i < searchWords.length; i++) {
                keywords[i] = '%' + searchWords[i] + '%';
                where.append(" AND ");
                where.append(MediaStore.Video.Media.TITLE + " LIKE ?");
            }
        }

        String whereclause = where.toString();
        String sort = MediaStore.Video.Media.TITLE + " COLLATE UNICODE";
        Cursor c = MusicUtils.query(MediaStore.Video.Media.getContentUri(SdCardHandler.getVolume()), cols, whereclause, keywords, sort);
        // Index lookups are skipped when the query returns no cursor.
        if (c != null) {
        	mimeTypeIdx = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        	locIdx = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        }
        // sponsored videos are listed ahead of the local ones
        Cursor sponsored = new SponsoredVideoCursor(cols);
        int num = sponsored.getCount();
        if (num != 0) {
        	c = new MergeCursor(new Cursor[] {sponsored, c});
            Analytics.event("SponsoredVideoDisplay");
        }
        else {
        	// An empty sponsored cursor is closed here because it is not handed to a MergeCursor.
        	sponsored.close();
        }
        // Updated on every query, including to 0, so bindView and playVideo compare positions
        // against the current cursor.
        numSponsored = num;
        return c;
    }

    /**
     * Binds title, date taken, duration and a sponsored badge for each row, and supports
     * fast-scroll sections through a MusicAlphabetIndexer over the title column.
     */
    private class VideoCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
		private final Context context;
		private final DateFormat dateFormat;
		private final DateFormat timeFormat;
		private final StringBuilder sb;
		private MusicAlphabetIndexer mIndexer;

        VideoCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            this.context = context;
            // Column indices come first because setIndexer passes titleIdx to a new indexer.
            getColumnIndices(cursor);
            setIndexer(cursor);
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            sb = new StringBuilder();
        }

        private void getColumnIndices(Cursor cursor) {
        	itemIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        	titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
			durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
			dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
		}

		/**
		 * Hides the right area, icon area and icon, and shows the menu button. Each lookup is
		 * null-checked, so layouts without these views still work. The ViewHolder is stored as the
		 * tag that bindView reads.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewGroup v = (ViewGroup) super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);
            vh.dur = (TextView) v.findViewById(R.id.duration);
            vh.sponsored = v.findViewById(R.id.sponsored);

            View ra = v.findViewById(R.id.rightArea);
            if (ra != null)
            	ra.setVisibility(View.GONE);
            ra = v.findViewById(R.id.iconArea);
            if (ra != null)
            	ra.setVisibility(View.GONE);
            ra = v.findViewById(R.id.icon);
            if (ra != null)
            	ra.setVisibility(View.GONE);
            
            View menu = v.findViewById(R.id.menuButton);
            if (menu != null) {
            	menu.setVisibility(View.VISIBLE);
            	menu.setOnClickListener(menuListener);
            }
            
            v.setTag(vh);
            return v;
        }

        private class ViewHolder {
			private TextView line1;
			private TextView line2;
        	private TextView dur;
        	private View sponsored;
        }


        /**
         * The shared StringBuilder is cleared before each row. The second line is the date and
         * time of DATE_TAKEN separated by a space. Duration is divided by 1000 before formatting,
         * so 95000 becomes 95.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();
            vh.line1.setText(cursor.getString(titleIdx));
            Date date = new Date(cursor.getLong(dateIdx));
            sb.delete(0, sb.length());
            sb.append(dateFormat.format(date));
            sb.append(" ");
            sb.append(timeFormat.format(date));
            vh.line2.setText(sb.toString());
            vh.dur.setText(MusicUtils.makeTimeString(
            			cursor.getLong(durationIdx) / 1000));
            if (vh.sponsored != null) {
            	// Shows the badge only on rows above the numSponsored boundary; other rows hide
            	// it, so recycled views don't keep a stale badge.
            	int i = (cursor.getPosition() < numSponsored) ? View.VISIBLE : View.GONE;
                vh.sponsored.setVisibility(i);
            }
        }

        /**
         * Tapping the row's menu button opens a context menu from that button.
         */
        private final View.OnClickListener menuListener = new View.OnClickListener() {
            public void onClick(View v) {
            	v.showContextMenu();
            }
        };

        
        /**
         * Keeps listCursor and the column indices in step with the adapter's cursor. With a null
         * cursor the old indices are kept and the indexer is pointed at null.
         */
        @Override
        public void changeCursor(Cursor c) {
            synchronized (cursorLock) {
                super.changeCursor(c);
                
                listCursor = c;

                if (c != null) {
                    getColumnIndices(c);
                }
                setIndexer(c);
            }
        }

        /**
         * The first call creates the indexer with the fast-scroll alphabet and titleIdx as it
         * stands then. Later calls only hand it the new cursor.
         */
        private void setIndexer(Cursor cursor) {
            if (mIndexer != null) {
                mIndexer.setCursor(cursor);
            } else {
                String alpha = context.getString(R.string.fast_scroll_alphabet);
                mIndexer = new MusicAlphabetIndexer(cursor, titleIdx, alpha);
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
        
        /**
         * Filtering reruns the whole query, so sponsored rows are fetched again and numSponsored
         * is recomputed.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return getListCursor(constraint.toString());
        }
    }

	@Override
	protected int getDefaultTitle() {
		return R.string.videos_title;
	}
}
