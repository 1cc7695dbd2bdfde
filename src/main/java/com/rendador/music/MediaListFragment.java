/*
 * Base fragment for media lists hosted in a MediaListActivity. onCreate registers a receiver for
 * media scanner and unmount broadcasts, which reloads the list or rechecks storage. Between
 * onStart and onStop it listens for the playback service; once connected, it subscribes an
 * IMusicListener whose events are wrapped in Event objects for onMediaEvent. checkMedia keeps
 * mediaBusy and the SD error view in step with the storage state, and context menus are delegated
 * to Config.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.rendador.Config;
import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.ui.SearchListFragment;

public abstract class MediaListFragment extends SearchListFragment {
	private static final Logger log = Logger.getRootLogger();
    /**
     * Set in onAttach, so it is available from onCreate on.
     */
    protected MediaListActivity activity;

    private IRendadorPlaybackService svc;
    private boolean hasConfigContextMenu;
    /**
     * Thumbnail size in pixels from listThumbSize; getHeading gives the header button this width.
     */
    protected int artSize;

    private CharSequence title;
    private View errorView;

    /**
     * True while storage is not mounted and reported by isBusy. It is cleared by a mounted check
     * or by a scanner-finished or remount broadcast.
     */
    private boolean mediaBusy;

    private final Config config = RendaDorApp.getConfig();

    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the host is any other activity.
		this.activity = (MediaListActivity) activity;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        title = getString(getDefaultTitle());

        artSize = getResources().getDimensionPixelSize(R.dimen.listThumbSize);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction("com.rendador.intent.action.REMOUNT");
        // With a data scheme set, the filter matches only intents whose data uses "file", so the
        // REMOUNT broadcast must carry a file URI to be received.
        f.addDataScheme("file");
        activity.registerReceiver(scanListener, f);
    }

    @Override
    public void onStart() {
    	super.onStart();

        MusicUtils.addListener(svcListener);

        activity.setTitleText(title);
    }

    @Override
    public void onStop() {
    	super.onStop();

        MusicUtils.removeListener(svcListener);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();

        try {
            // Any exception is ignored, such as the one thrown when the receiver is not
            // registered.
            activity.unregisterReceiver(scanListener);
        } catch (Exception e) {
        }
    }

    private final BroadcastReceiver scanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scanner finished or remount reloads the list (which also hides the error view) and
            // clears the busy flag. Scanner started and unmounted only recheck storage, without a
            // query.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) || intent.getAction().equals("com.rendador.intent.action.REMOUNT")) {
                getCursor();
                mediaBusy = false;
            } else {
                checkMedia(false);
            }
        }
    };

    private ServiceListener svcListener = new ServiceListener() {

        @Override
        public void onServiceConnected(IRendadorPlaybackService service) {
        	// A null service is stored but gets no listener.
        	svc = service;

        	if (svc != null) {
        		try {
        			service.addMusicListener(musicListener);
            	} catch (RemoteException e) {
            		log.error(e);
        		}
            }
        }

		@Override
		public void onServiceDisconnected() {
        	// svc keeps its value here; only the listener is removed.
        	if (svc != null) {
        		try {
        			svc.removeMusicListener(musicListener);
            	} catch (RemoteException e) {
            		log.error(e);
        		}
            }
		}
    };

    private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		@Override
		public void onMusicEvent(int event, MetaData meta, SongInfo info) throws RemoteException {
	        // The int is used as a MediaEvent ordinal. A value outside the enum range throws
	        // ArrayIndexOutOfBoundsException.
	        MusicUtils.MediaEvent mediaEvent = MusicUtils.MediaEvent.values()[event];
	        onMediaEvent(new Event(svc, mediaEvent, meta, info));
		}
    };

    /**
     * Bundles one callback's data. The constructor is private, so only this class creates
     * instances.
     */
    protected static class Event {
    	public IRendadorPlaybackService svc;
    	public MusicUtils.MediaEvent event;
    	public MetaData meta;
    	public SongInfo info;

		private Event(IRendadorPlaybackService svc, MusicUtils.MediaEvent event, MetaData meta, SongInfo info) {
			this.svc = svc;
			this.event = event;
			this.meta = meta;
			this.info = info;
		}
    }

    /**
     * Does nothing by default; subclasses override it to react to playback events.
     */
    protected void onMediaEvent(Event e) {
    }

    /**
     * Returns true when storage is usable. For example, MEDIA_SHARED sets mediaBusy, shows
     * sdcard_busy_message and returns false. When mounted with forceCheck, a null playlists cursor
     * opens ScanningProgress. If shouldCheckMedia is false, the previous flag is returned
     * unchanged.
     */
    protected boolean checkMedia(boolean forceCheck) {
	if (shouldCheckMedia()) {
	    String status = SdCardHandler.getStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED)) {
		mediaBusy = false;
		if (forceCheck) {
		    Cursor c = MusicUtils.query(MediaStore.Audio.Playlists.getContentUri(SdCardHandler
			    .getVolume()), null, null, null, null);
		    if (c != null) {
			c.close();
		    } else {
			Intent intent = new Intent();
			intent.setClass(activity, ScanningProgress.class);
			// The result comes back to onActivityResult with request code 11.
			startActivityForResult(intent, 11);
		    }
		}
	    } else {
		mediaBusy = true;

		// If the layout has no sd_error view, the busy flag is still set but no message is shown.
		errorView = activity.findViewById(R.id.sd_error);
		if (errorView != null) {
		    int message = 0;
		    if (status.equals(Environment.MEDIA_SHARED)) {
			message = R.string.sdcard_busy_message;
		    } else if (status.equals(Environment.MEDIA_REMOVED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
			message = R.string.sdcard_missing_message;
		    } else {
			message = R.string.sdcard_error_message;
		    }
		    errorView.setVisibility(View.VISIBLE);
		    TextView text = (TextView) activity.findViewById(R.id.sd_message);
		    text.setText(message);
		}
	    }
	}

	return !mediaBusy;
    }

    @Override
    protected void handleDatabaseError() {
	// A database error triggers a forced check, which can open the scanning screen.
	checkMedia(true);
    }

    @Override
    public void getCursor() {
	// Hides any earlier storage error before the cursor is reloaded.
	if (errorView != null) {
	    errorView.setVisibility(View.GONE);
	}
	super.getCursor();
    }

    @Override
    public boolean isBusy() {
	return mediaBusy;
    }

    protected void setTitleText(int id) {
	setTitleText(getString(id));
    }

    protected void setTitleText(CharSequence title) {
	// The stored title is reapplied to the activity in onStart.
	this.title = title;
	activity.setTitleText(title);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	MusicUtils.checkNowPlayingMenu(menu);
    }

    protected boolean createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Remembers whether Config created a menu; contextItemSelected delegates only when it did.
    	hasConfigContextMenu = config.onCreateContextMenu(activity, menu, v, menuInfo);
    	return hasConfigContextMenu;
    }

    protected boolean contextItemSelected(MenuItem item, Object o) {
    	return hasConfigContextMenu ? config.onContextItemSelected(activity, item, o) : false;
    }

    protected boolean shouldCheckMedia() {
        return true;
    }
    protected abstract int getDefaultTitle();

	@Override
	protected int getContentLayout() {
	    return RendaDorR.layout.media_picker_list;
	}

	/**
	 * INVISIBLE keeps the button's space, and its width is set to artSize. With stringId 0, the
	 * layout's own text is kept.
	 */
	protected View getHeading(LayoutInflater factory, final ListView lv, int stringId) {

	    View header = factory.inflate(RendaDorR.layout.play_all_heading, lv, false);

	    View play = header.findViewById(R.id.button);
	    play.setVisibility(View.INVISIBLE);

	    ViewGroup.LayoutParams p = play.getLayoutParams();
	    if (p != null) {
	        p.width = artSize;
	    }

	    if (stringId != 0) {
	        TextView text = (TextView) header.findViewById(R.id.text);
	        text.setText(stringId);
	    }
	    return header;
	}

}
