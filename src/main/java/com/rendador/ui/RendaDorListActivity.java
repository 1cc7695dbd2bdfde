/*
 * Base list screen that hands its lifecycle, activity results and now-playing view to a
 * per-activity helper obtained from the application. It applies the theme before the superclass is
 * created. While started, it registers with MusicUtils for playback service connections. Once
 * connected, it adds a music listener to the service. Each music event that arrives is wrapped in
 * an Event and passed to onMediaEvent for subclasses to handle. A user interaction refreshes the
 * idle timeout only when the helper reported one at start.
 */
package com.rendador.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.rendador.RendaDorApp;
import com.rendador.ServiceListener;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MusicUtils;
import com.rendador.theme.RendaDorTheme;

public class RendaDorListActivity extends ListActivity {
	private static final Logger log = Logger.getRootLogger();
	
	private boolean hasIdleTimeout;

	protected RendaDorActivityHelper helper;
	
    private IRendadorPlaybackService svc;
    private ServiceListener svcListener = new ServiceListener() {
        @Override
        public void onServiceConnected(IRendadorPlaybackService mService) {
        	// The service is kept so that disconnect can remove the listener and each Event can
        	// carry it.
        	svc = mService;
        	if (svc != null) {
        		try {
        			svc.addMusicListener(musicListener);
        		} catch (RemoteException e) {
        			log.error(e);
        		}
        	}
        }

        @Override
        public void onServiceDisconnected() {
        	// The listener is removed from the last service stored by onServiceConnected; a null
        	// service skips this.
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
    	public void onMusicEvent(int inevent, MetaData meta, SongInfo info) throws RemoteException {
    		// The event arrives as a MediaEvent ordinal; a value outside the enum's range throws
    		// ArrayIndexOutOfBoundsException.
    		MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inevent];
    		RendaDorListActivity.this.onMediaEvent(new Event(svc, event, meta, info));
    	}
    };
	
    @Override
	protected void onCreate(Bundle b) {
		// The theme must be set before super.onCreate so that it applies to the window being
		// created.
		RendaDorTheme.onActivityCreateSetTheme(this);
		super.onCreate(b);
		helper = RendaDorApp.getInstance().getActivityHelper(this);
		helper.onCreate(b, true);
	}	

	@Override
    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);	
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	helper.onStart();
    	// Read once per start; onUserInteraction uses this cached value on every touch.
    	hasIdleTimeout = helper.hasIdleTimeout();
        // Paired with removeListener in onStop.
        MusicUtils.addListener(svcListener);
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		helper.onStop();
        MusicUtils.removeListener(svcListener);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    helper.onDestroy();
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		helper.onContentChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the first chance at the result; the superclass only sees results for
		// which the helper returned false.
		if (!helper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Empty hook that subclasses override to react to playback events.
	 */
	protected void onMediaEvent(Event e) {
	}
	
	protected void initNowplayingView() {
		helper.initNowplayingView();
	}

	@Override
	public void onUserInteraction() {
		if (hasIdleTimeout) {
			RendaDorActivityHelper.updateIdleTimeout();
		}
	}
	
	/**
	 * Carries the service and the event data delivered to onMediaEvent; the private constructor
	 * means only the enclosing class creates instances.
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
}
