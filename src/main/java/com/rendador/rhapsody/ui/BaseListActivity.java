/*
 * Base list screen for the Rhapsody UI that restores a header title, holds back loading until
 * network and user checks pass, and offers shared actions for stations, artists and favorites.
 * Subclasses send MSG_INIT to the handler. The handler runs the network check and, when required,
 * the user check, and calls populate only when both pass. When the user check answers later,
 * userListener either resends MSG_INIT so the checks run again, or shows an error whose text opens
 * a login prompt. Station playback shows progress, then stationListener shows the list or an
 * error.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rendador.RendaDorApp;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.ImageListActivityBase;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyArtist;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.rhapsody.util.RhapsodyWorker;

public abstract class BaseListActivity extends ImageListActivityBase
{
    private static final Logger    log = Logger.getRootLogger();

    /**
     * Intent extra key carrying an initial title string for the header.
     */
    public static final String EXTRA_TITLE = "blaTitle";

    /**
     * Saved-state key holding the title last shown, so it survives the activity being recreated.
     */
    private static final String STATE_TITLE = "stBlaTitle";

    protected static final int  MSG_INIT       = 1;
    protected static final int  MSG_SHOW_ERROR   = 2;
    
    protected final RhapsodyWorker worker = RhapsodyWorker.getInstance();

    private String title;

    /**
     * The intent is handled before the saved state, so a title restored from the bundle replaces
     * one passed in the intent. Subclass handleIntent overrides run here, before the list view
     * settings below.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        RendaDorApp.getConfig().initHeader(this);

        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }

        if (bundle != null){
            handleState(bundle);
        }

        // Keeps focus on whole rows rather than on focusable views inside them.
        listView.setItemsCanFocus(false);
        listView.setHeaderDividersEnabled(false);
    }

    protected void handleIntent(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitleText(title);
        }
    }

    protected void handleState(Bundle state) {
        String title = state.getString(STATE_TITLE);
        if (title != null) {
            setTitleText(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (title != null) {
            state.putString(STATE_TITLE, title);
        }
    }

    /**
     * The title is stored only when the header view exists, so onSaveInstanceState saves a title
     * only if it was actually shown.
     */
    protected void setTitleText(String title) {
        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null) {
            this.title = title;
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * These hooks are read by MSG_INIT. By default the network must be available, no valid user is
     * required, and an invalid user shows an error rather than closing the screen.
     */
    protected boolean needsNetwork() {
        return true;
    }

    protected boolean needsValidUser() {
        return false;
    }

    protected boolean finishOnInvalidUser() {
        return false;
    }
    
    /**
     * Lets subclasses swap the message shown for an invalid user; the default returns the id
     * unchanged.
     */
    protected int getInvalidUserMsgId(int msgid) {
        return msgid;
    }

    
    /**
     * Fills the list; called from the handler only after the MSG_INIT checks pass.
     */
    protected abstract void populate();

    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT:
                // Short-circuit order matters: the user check runs only once the network check
                // passes. If checkUser does not return VALID right away, populate waits, and
                // userListener later resends MSG_INIT on success.
                if ((!needsNetwork() || RhapsodyWorker.checkNetwork(BaseListActivity.this, true, true)) &&
                        (!needsValidUser() || worker.checkUser(BaseListActivity.this, userListener, false) == RhapsodyUser.UserStatus.VALID)) {
                    populate();
                }
                break;

            case MSG_SHOW_ERROR:
                // arg1 carries the string resource id of the error to show.
                showErrorCondition(msg.arg1);
                break;

            default:
                break;
            }
        }
    };

    private final RhapsodyWorker.Listener userListener = new RhapsodyWorker.Listener() {
        private final View.OnClickListener createUserAccount = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginPrompt.show(BaseListActivity.this, null, false, RhapsodyUrlManager.CustomerPath.android_radio_other);
            }
        };
        
        // A zero msgid means the user is valid; any other value is the id of an error message.
        @Override
        public void onComplete(int msgid) {
            if (msgid == 0)
                handler.sendEmptyMessage(MSG_INIT);
            else if (finishOnInvalidUser())
                finish();
            else {
                showErrorCondition(getInvalidUserMsgId(msgid));
                // Taps on the error text open the login prompt, so the user can create or sign
                // into an account.
                errorTextView.setOnClickListener(createUserAccount);
            }
        }
    };

    /**
     * Progress uses getDownloadingStringId, which is 0 unless a subclass overrides it.
     * stationListener then replaces the progress with the list or an error.
     */
    protected void playStation(Station station)
    {
        showProgress(getDownloadingStringId());
        worker.createAndPlayStation(this, station, stationListener);
    }

    /**
     * The station's source id and name become the artist id and name for the hub.
     */
    protected void launchArtistHub(Station station)
    {
        launchArtistHub(new RhapsodyArtist(station.getSourceId(), station.getName()));
    }

    protected void launchArtistHub(RhapsodyTrack track)
    {
        launchArtistHub(new RhapsodyArtist(track.getVendorArtistId(), track.getArtist()));
    }
    
    /**
     * The artist travels in the "tlaArtist" extra, so ArtistHub must read it under that same key.
     */
    protected void launchArtistHub(Artist artist)
    {
        Intent intent = new Intent(this, ArtistHub.class);
        intent.putExtra("tlaArtist", artist);
        startActivity(intent);
    }
    
    /**
     * A true like flag selects the LIKE list and false selects the LOVE list. unfavorite maps the
     * flag the same way, so a matching pair of calls targets the same list.
     */
    protected void favorite(RhapsodyTrack track, boolean like)
    {
        RhapsodyServer.FavoritesList list = like ? RhapsodyServer.FavoritesList.LIKE : RhapsodyServer.FavoritesList.LOVE;
        worker.addToFavorites(this, track.getId(), list);
    }

    protected void unfavorite(RhapsodyTrack track, boolean like)
    {
        RhapsodyServer.FavoritesList list = like ? RhapsodyServer.FavoritesList.LIKE : RhapsodyServer.FavoritesList.LOVE;
        worker.removeFromFavorites(track.getId(), list);
    }
    
    protected int getContentLayoutId() { return RendaDorR.layout.image_list_now_playing; }
    
    protected int getDownloadingStringId() { return 0; }

    private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {
        @Override
        public void onComplete(int msgid) {
            // radio_invalid_user is handled like success here and simply returns to the list;
            // other non-zero ids are shown as errors.
            if (msgid != 0 && msgid != RendaDorR.string.radio_invalid_user)
                showErrorCondition(msgid);
            else
                showList();
        }
    };


}
