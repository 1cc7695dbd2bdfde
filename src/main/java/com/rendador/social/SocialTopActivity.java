/*
 * Shows a ranked list of users, artists or songs loaded from the social server. A row of three
 * toggle buttons picks the kind, a drop-down list picks the ranking criterion, and a filters
 * button opens CriteriaSelector. onCreate restores the mode and both sort choices, from string
 * preferences by enum name or from the saved bundle by ordinal, then calls setViewMode to sync the
 * buttons. populate builds a cursor and adapter for the current mode and passes them to
 * populateList, and getDataUrl turns mode, criterion, filter criteria and paging into the request
 * URL. onResume reloads only when no list exists yet or the filters changed after onPause took its
 * snapshot.
 */
package com.rendador.social;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.widget.JustWideEnoughListView;
import com.rendador.widget.OnOffButton;
import com.rendador.widget.OnOffButtonListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the measure callback so that onMeasureListView can place the drop-down list under
 * selectionBtn once its width is known.
 */
public class SocialTopActivity extends SocialListActivityBase implements JustWideEnoughListView.OnMeasureCallback {
    /**
     * Passed as the size limit to both cursor types in populate.
     */
    private static final int MAX_SIZE = 500;
    
    /**
     * The bundle keys hold enum ordinals; the mode key has the same text as the "top100Mode"
     * preference key.
     */
    public static final String BUNDLE_MODE = "top100Mode";
    public static final String BUNDLE_USER_SORT = "userSortSelection";
    public static final String BUNDLE_ARTIST_SORT = "artistSortSelection";
    public static final String BUNDLE_SONG_SORT = "songSortSelection";
    private static final Logger log = Logger.getRootLogger();
    /**
     * These static groups are shared by every instance of this activity, and selectionBtn is
     * attached to one or the other depending on the mode.
     */
    private static OnOffButton.ButtonGroup mostUserGrp = new OnOffButton.ButtonGroup();
    private static OnOffButton.ButtonGroup mostSongGrp = new OnOffButton.ButtonGroup();

    private OnOffButton artistBtn;
    private OnOffButton songBtn;
    private OnOffButton userBtn;
    private OnOffButton selectionBtn;
    private OnOffButton filtersBtn;
    private View dropContainer;
    private JustWideEnoughListView sortSelectionList;
    private SocialServer server;
    private TopMode mode = TopMode.USER;
    private MostSongSelection mostSongSelection = MostSongSelection.PLAYED;
    private MostUserSelection mostUserSelection = MostUserSelection.RECENT;
    private OnOffButtonListAdapter userSortListAdapter;
    private OnOffButtonListAdapter songSortListAdapter;
    private SocialButtonBar bbar;
    private Resources res;
    /**
     * Snapshot taken in onPause and compared in onResume to decide whether the list must be
     * reloaded.
     */
    private CriteriaSelector.SocialCriteria savedCriteria;
    /**
     * Stays false until the first deferred onResume message has run, so refresh() does nothing
     * before then.
     */
    private boolean canRefresh;
    private SocialMusicListCursor musicCursor;
    private SocialUserListCursor userCursor;

    public SocialTopActivity() {
        socialMuseFlag = true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        bbar = (SocialButtonBar) findViewById(R.id.socialUI_buttonbar);
        bbar.setButtonState(this, SocialButtonBar.ButtonState.TOP);
        dropContainer = findViewById(R.id.socialUI_drop_container);
        sortSelectionList = (JustWideEnoughListView) findViewById(R.id.socialUI_sort_list);
        songBtn = (OnOffButton) findViewById(R.id.socialUI_top_100_songs_btn);
        songBtn.setOnClickListener(onClicklistener);
        artistBtn = (OnOffButton) findViewById(R.id.socialUI_top_100_artists_btn);
        artistBtn.setOnClickListener(onClicklistener);
        userBtn = (OnOffButton) findViewById(R.id.socialUI_top_100_users_btn);
        userBtn.setOnClickListener(onClicklistener);
        selectionBtn = (OnOffButton) findViewById(R.id.socialUI_most_selection_btn);
        selectionBtn.setOnClickListener(onClicklistener);
        selectionBtn.setOn(true);
        filtersBtn = (OnOffButton) findViewById(R.id.socialUI_filters_btn);
        filtersBtn.setOnClickListener(onClicklistener);

        // Items are added in values() order, so list position i is the label for ordinal i, which
        // positionClicked relies on through getItemFromOrdinal.
        List<String> userSelectionItems = new ArrayList<String>(MostUserSelection.values().length - 1);
        for (MostUserSelection mus : MostUserSelection.values())
            userSelectionItems.add(res.getString(mus.getResourceId()));
        userSortListAdapter = new OnOffButtonListAdapter(this, R.layout.on_off_button_list_item, userSelectionItems,
                sortListClickListener);
        userSortListAdapter.setButtonGroup(mostUserGrp, sortSelectionList);

        List<String> songSelectionItems = new ArrayList<String>(MostSongSelection.values().length - 1);
        for (MostSongSelection mss : MostSongSelection.values())
            songSelectionItems.add(res.getString(mss.getResourceId()));
        songSortListAdapter = new OnOffButtonListAdapter(this, R.layout.on_off_button_list_item, songSelectionItems,
                sortListClickListener);
        songSortListAdapter.setButtonGroup(mostSongGrp, sortSelectionList);
        sortSelectionList.setCallback(this);
        // On a fresh start the choices come from preferences by enum name; valueOf throws
        // IllegalArgumentException for an unknown name, and each catch falls back to the field's
        // default.
        if (savedInstanceState == null) {
            String most_pref = AndroidUtil.getStringPref(null, "mostSongSelection", mostSongSelection.name());
            try {
                mostSongSelection = MostSongSelection.valueOf(most_pref);
            } catch (Exception e) {
                mostSongSelection = MostSongSelection.PLAYED;
            }
            most_pref = AndroidUtil.getStringPref(null, "mostUserSelection", mostUserSelection.name());
            try {
                mostUserSelection = MostUserSelection.valueOf(most_pref);
            } catch (Exception e) {
                mostUserSelection = MostUserSelection.RECENT;
            }
            most_pref = AndroidUtil.getStringPref(null, "top100Mode", mode.name());
            try {
                mode = TopMode.valueOf(most_pref);
            } catch (Exception e) {
                mode = TopMode.USER;
            }
        } else {
            // Restores by ordinal, so the enum order must be the same when saving and restoring or
            // a different constant, or an out-of-range index, results.
            int position = savedInstanceState.getInt(BUNDLE_USER_SORT);
            mostUserSelection = MostUserSelection.values()[position];
            position = savedInstanceState.getInt(BUNDLE_SONG_SORT);
            mostSongSelection = MostSongSelection.values()[position];
            position = savedInstanceState.getInt(BUNDLE_MODE);
            mode = TopMode.values()[position];
        }
        // force is true because mode already holds the restored value, and without it the buttons,
        // the selection label and the preference would not be set up.
        setViewMode(mode, true);
        setNavigationControls(filtersBtn, bbar.mapBtn);

        // getDataUrl dereferences server, so it must be set before any list data is requested.
        server = SocialServer.getSocialServer();
    }
    
    protected void onResume() {
        super.onResume();
        // The Handler is created on the main thread and posts to itself, so this body runs after
        // onResume returns instead of inside it.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                filtersBtn.setOn(CriteriaSelector.isFilteringActive());
                if (listCursor == null || !CriteriaSelector.getCriteria().equals(savedCriteria))
                    populate();
                canRefresh = true;
            }
        }.sendEmptyMessage(0);
    }

    protected void onPause() {
        super.onPause();
        // Taken on pause so that onResume can tell whether the filter criteria were edited, for
        // example in CriteriaSelector, while this screen was hidden.
        savedCriteria = CriteriaSelector.copyCurrentCriteria();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Stored as ordinals, which the else branch in onCreate reads back with
        // values()[position].
        outState.putInt(BUNDLE_MODE, mode.ordinal());
        outState.putInt(BUNDLE_USER_SORT, mostUserSelection.ordinal());
        outState.putInt(BUNDLE_SONG_SORT, mostSongSelection.ordinal());
        CriteriaSelector.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    private void populate() {
        // Every call creates a new cursor, which replaces the one stored in userCursor or
        // musicCursor; onListItemClick reads from whichever was stored last.
        switch (mode) {
            case USER:
                 userCursor = new SocialUserListCursor(this, listView,MAX_SIZE);
                SocialUserListCursorAdapter userAdapter = new SocialUserListCursorAdapter(this,
                        R.layout.image_user_list_item, userCursor);
                populateList(userCursor, userAdapter, true, true);
                break;
            case ARTIST:
            case SONG:
            	// One music cursor class serves both modes, and the flag tells it whether rows are
            	// artists or songs.
            	boolean artistMode = mode==TopMode.ARTIST;
                musicCursor = new SocialMusicListCursor(this, listView,  artistMode, MAX_SIZE);
                SocialMusicListCursorAdapter musicAdapter = new SocialMusicListCursorAdapter(
                        this,R.layout.image_user_list_item, musicCursor);
                populateList(musicCursor, musicAdapter, true, true);
                break;
        }
    }

    @Override
    protected void refresh() {
        // Skipped until onResume's message has set canRefresh, so that an early refresh cannot
        // start a second load.
        if (canRefresh)
            populate();
    }

    @Override
    protected boolean supportsRefresh() {
        return true;
    }

    private final OnOffButtonListAdapter.SelectedPositionListener sortListClickListener = new OnOffButtonListAdapter.SelectedPositionListener() {

        public void positionClicked(int position) {
            // position is the list row, which equals the enum ordinal because the adapters were
            // filled in values() order; ARTIST and SONG share the song criterion.
            switch (mode) {
                case ARTIST:
                case SONG:
                    setMostSongSelection(MostSongSelection.getItemFromOrdinal(position),false);
                    break;
                case USER:
                    setMostUserSelection(MostUserSelection.getItemFromOrdinal(position),false);
                    break;
            }
            // Picking a row closes the drop-down, re-enables the button that opens it and reloads
            // the list with the new criterion.
            selectionBtn.setEnabled(true);
            dropContainer.setVisibility(View.GONE);
            populate();
            container.requestLayout();
            container.invalidate();
        }

    };

    private View.OnClickListener onClicklistener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each mode button reloads through populate even when the mode did not change, because
            // setViewMode only skips the button and label updates.
            if (v.equals(artistBtn)) {
                setViewMode(TopMode.ARTIST, false);
                populate();
            } else if (v.equals(songBtn)) {
                setViewMode(TopMode.SONG, false);
                populate();
            } else if (v.equals(userBtn)) {
                setViewMode(TopMode.USER, false);
                populate();
            } else if (v.equals(selectionBtn)) {
                // The drop-down shows the criteria for the current mode; selectionBtn is disabled
                // while it is open, and it is enabled again by picking a row, by the back key or
                // by switching mode.
                switch (mode) {
                    case ARTIST:
                    case SONG:
                        sortSelectionList.setAdapter(songSortListAdapter);
                        break;
                    case USER:
                        sortSelectionList.setAdapter(userSortListAdapter);
                        break;
                }
                dropContainer.setVisibility(View.VISIBLE);
                sortSelectionList.forceLayout();
                selectionBtn.forceLayout();
                selectionBtn.setEnabled(false);
                container.requestLayout();
                container.invalidate();
            } else if (v.equals(filtersBtn)) {
                // The extras pass string resource ids, and only the music modes supply a title.
                Intent i = new Intent(SocialTopActivity.this, CriteriaSelector.class);
                switch (mode) {
                    case ARTIST:
                    case SONG:
                        i.putExtra("intentEveryoneId", R.string.everyone_music);
                        i.putExtra("intentTitleId", R.string.choose_song_criteria);
                        break;
                    case USER:
                        i.putExtra("intentEveryoneId", R.string.everyone_in_list);
                        break;
                }
                startActivity(i);
            }
        }
    };
    
    /**
     * Does nothing unless the mode changes or force is set. Otherwise it stores the mode in
     * preferences, turns on exactly one of the three mode buttons, reapplies the current criterion
     * with force so that the selection label and button group match the new mode, and closes the
     * drop-down.
     */
    private void setViewMode(TopMode newMode,boolean force) {
        if (newMode != mode ||force) {
            mode = newMode;
            AndroidUtil.setStringPref(null, "top100Mode", mode.name());
            switch (mode) {
                case ARTIST:
                    artistBtn.setOn(true);
                    songBtn.setOn(false);
                    userBtn.setOn(false);
                    setMostSongSelection(mostSongSelection,true);
                    break;
                case SONG:
                    artistBtn.setOn(false);
                    songBtn.setOn(true);
                    userBtn.setOn(false);
                    setMostSongSelection(mostSongSelection,true);
                    break;
                case USER:
                    artistBtn.setOn(false);
                    songBtn.setOn(false);
                    userBtn.setOn(true);
                    setMostUserSelection(mostUserSelection,true);
                    break;
            }
            dropContainer.setVisibility(View.GONE);
            selectionBtn.setEnabled(true);
            container.requestLayout();
            container.invalidate();
        }
    }

    /**
     * Unless forced, runs only on a real change; it then moves the highlighted row, stores the
     * name as a preference and puts the label and group on selectionBtn.
     */
    private void setMostSongSelection(MostSongSelection mss,boolean force) {
        if (mss != mostSongSelection ||force) {
            mostSongSelection = mss;
            songSortListAdapter.setSelectedPosition(mostSongSelection.ordinal());
            AndroidUtil.setStringPref(null, "mostSongSelection", mss.name());
            selectionBtn.setText(mostSongSelection.getResourceId());
            selectionBtn.setButtonGroup(mostSongGrp);
            selectionBtn.forceLayout();
        }
    }

    private void setMostUserSelection(MostUserSelection mss,boolean force) {
        if (mss != mostUserSelection||force) {
            selectionBtn.setButtonGroup(new OnOffButton.ButtonGroup());
            mostUserSelection = mss;
            userSortListAdapter.setSelectedPosition(mostUserSelection.ordinal());
            AndroidUtil.setStringPref(null, "mostUserSelection", mss.name());
            selectionBtn.setText(mostUserSelection.getResourceId());
            selectionBtn.setButtonGroup(mostUserGrp);
            selectionBtn.forceLayout();
        }
    }

    public enum MostSongSelection {
        PLAYED(R.string.most_played), OWNED(R.string.most_owned);
        private int resid;

        MostSongSelection(int resid) {
            this.resid = resid;
        }

        protected int getResourceId() {
            return resid;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for a position outside 0 to 1.
         */
        protected static MostSongSelection getItemFromOrdinal(int position) {
            return MostSongSelection.values()[position];
        }

        /**
         * Gives the lowercase constant name, for example PLAYED gives "played". Locale.US keeps
         * the result the same whatever the device locale is.
         */
        public String getServerParam() {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum MostUserSelection {
        RECENT(R.string.most_recent), ACTIVE(R.string.most_active), FOLLOWERS(R.string.most_followed), FOLLOWEES(
                R.string.most_followees), TRACKS(R.string.most_library);

        private int resid;

        MostUserSelection(int resid) {
            this.resid = resid;
        }

        protected int getResourceId() {
            return resid;
        }

        /**
         * Valid positions are 0 to 4, in declaration order.
         */
        protected static MostUserSelection getItemFromOrdinal(int position) {
            return MostUserSelection.values()[position];
        }

        /**
         * Gives the lowercase constant name, for example FOLLOWEES gives "followees".
         */
        public String getServerParam() {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum TopMode {
        ARTIST, SONG, USER
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the drop-down is open, back only closes it and consumes the event; otherwise
            // the default handling runs.
            if (dropContainer.getVisibility() == View.VISIBLE) {
                dropContainer.setVisibility(View.GONE);
                selectionBtn.setEnabled(true);
                this.container.requestLayout();
                this.container.invalidate();
                return true;
            } 
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getDataUrl(int startIndex,int count) {
        // startIndex and count page through the results; ARTIST and SONG differ only in the final
        // boolean. Every mode returns above, so the trailing null only satisfies the compiler.
        switch (mode) {
            case USER:
                return server.getTopUsersUrl(mostUserSelection, CriteriaSelector.getCriteria(),startIndex,count);
            case ARTIST:
                return server.getTopMusicUrl(mostSongSelection, CriteriaSelector.getCriteria(),startIndex,count,true);
            case SONG:
                return server.getTopMusicUrl(mostSongSelection, CriteriaSelector.getCriteria(),startIndex,count,false);
        }
        return null;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.socialui_top;
    }

    @Override
    protected void onListItemClick(int position) {
        switch (mode) {
            case USER:
                // Reads the user from the cursor's current row and not from the position argument.
                UserData userData = userCursor.getUserData();
                launchUser(userData);
                break;
            case ARTIST:
            case SONG:
            	Track track = musicCursor.getTrack();
            	 TrackList remoteTracks = musicCursor.getAllTracks();
            	 // setup the playlist
            	// pick track at position- it would be nice to start from next song (in the list)
       			TrackList playableTracks = new TrackList(remoteTracks.size());
       			// playable fills playableTracks from remoteTracks, given the cursor's position,
       			// and returns an index into that list; a negative result means nothing is played.
       			int pos = MusicUtils.playable(remoteTracks,playableTracks, musicCursor.getPosition());
 
            	if(pos > -1) {
                    String selection = track.getTitle();
            		// The player screen opens only when openRemoteTracks reports success;
            		// FLAG_ACTIVITY_CLEAR_TOP brings back a running MediaPlaybackActivity in this
            		// task, clearing activities above it, instead of stacking a new one.
            		if (MusicUtils.openRemoteTracks(playableTracks, pos, 9,selection)) {
            			// and launch the MPA
           				Intent intent = new Intent(this, MediaPlaybackActivity.class);
            			intent.setAction(Intent.ACTION_VIEW);
            			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
            		}
            	}
                 break;		
        }

    }

    @Override
    protected void onReturnedUserData(UserData userData) {

        // Applies only in user mode once a user cursor exists. For the FOLLOWERS ranking the
        // displayed value is rebuilt: the text from the first space onward is kept and the leading
        // part becomes getFollowers(). For example "12 followers" with 13 followers becomes "13
        // followers"; values of length two or less, or with no space, are left unchanged.
        if (mode == TopMode.USER) {
            if (userCursor != null) {
                if (mostUserSelection == MostUserSelection.FOLLOWERS) {
                    String instruction = userData.getValue();
                    if (instruction != null && instruction.length() > 2) {
                        int loc = instruction.indexOf(' ');
                        if (loc >= 0) {
                            String units = instruction.substring(loc);
                            userData.setValue(Integer.toString(userData.getFollowers()) + units);
                        }
                    }
                }
                // invalidateViews redraws the visible rows so the updated data shows without a
                // reload.
                userCursor.updateUserData(userData);
                listView.invalidateViews();
            }
        }

    }

    /**
     * Puts the drop-down's left edge under selectionBtn and shifts it left when it would overflow.
     * Example: container width 480, button left 400, list padding 0, list width 120 gives an
     * overflow of -40, so originX becomes 360 and the list spans 360 to 480.
     */
    public void onMeasureListView(int listMinWidth, int listHeight) {
        // fix the x-offset of the drop list
        int originX = selectionBtn.getLeft() - sortSelectionList.getPaddingLeft();// the offset
                                                                                  // including left
                                                                                  // pad
        int overFlow = (dropContainer.getMeasuredWidth() - originX - listMinWidth);
        if (overFlow < 0)
            originX = originX + overFlow; // push that list over to conserve size
        dropContainer.setPadding(originX, 0, 0, 0);
    }

}
