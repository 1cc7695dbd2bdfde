/*
 * Connects the playback service to the system media controls and to other apps. It registers a
 * media button receiver, and from API 14 on, when the "remote_control" preference allows it, also
 * a RemoteControlClient. Playback events come in through update and go to setMetadata or
 * setPlayState. Those compare the new values with the last ones and, on a change, send a
 * "metachanged" or "playstatechanged" broadcast and push the same data to the client. Every entry
 * point takes one lock, and init must run before any client is created.
 */
package com.rendador.music;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import com.rendador.android.AndroidUtil;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;

/**
 * Registers the media button receiver and the remote control client, and keeps
 * the remote control state and the playback broadcasts up to date.
 */
@SuppressLint("InlinedApi")
public class MediaHandler {
    @SuppressWarnings("unused")
	private static final Logger log = Logger.getRootLogger();

    /**
     * All six transport keys are advertised, and they are reapplied each time initRemote runs.
     */
    private static final int TRANSPORT_FLAGS =
        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
        RemoteControlClient.FLAG_KEY_MEDIA_STOP;

    private final MediaPlaybackService svc;
    private final AudioManager audmgr;
    private final ComponentName buttonComp;

    /**
     * Guards remote, remoteEnabled, inited, lastPlayState and lastMeta; the private helpers assume
     * their caller already holds it.
     */
    private final Object lock = new Object();

    private RemoteControlClient remote;

    /**
     * This stays false below ICE_CREAM_SANDWICH, because setRemoteEnabled returns before changing
     * it, so no client is ever created there.
     */
    private boolean remoteEnabled;

    /**
     * Set by init. Until then, enabling the remote only records the flag.
     */
    private boolean inited;

    /**
     * Starts at 0 and is compared with the freshly computed play state, so an unchanged state
     * sends nothing unless the call is forced.
     */
    private int lastPlayState;

    /**
     * Null until the first setMetadata call, which therefore skips the field comparison and always
     * sends.
     */
    private MetaData lastMeta;

    public MediaHandler(MediaPlaybackService svc) {
        this.svc = svc;
        audmgr = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        buttonComp = new ComponentName(svc.getPackageName(), MediaButtonIntentReceiver.class.getName());

        // Because inited is still false here, this only stores the preference value (default
        // true); the client itself is built later in init.
        setRemoteEnabled(AndroidUtil.getBooleanPref(null, "remote_control", true));
    }
    
    public void init() {
        synchronized (lock) {
            try {
                // If this registration throws, inited stays false and no client is created; the
                // error is only logged.
                audmgr.registerMediaButtonEventReceiver(buttonComp);
                inited = true;
                // The client is created before initState so that the forced state and metadata
                // pushes reach it.
                initRemote();
                initState();
            } catch (Throwable e) {
                log.error(e);
            }
        }
    }

    public void setRemoteEnabled(boolean enabled) {
        synchronized (lock) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }

            // Repeating the current value does nothing, so the client is not registered again or
            // cleared.
            if (remoteEnabled == enabled) {
                return;
            }

            remoteEnabled = enabled;
            if (enabled) {
                if (inited) {
                    initRemote();
                    initState();
                }
            } else {
                // Disabling works even before init; clearRemote does nothing when no client
                // exists.
                clearRemote();
            }
        }
    }

    /**
     * Metadata events send only on a change. ART_REQUESTED and ALBUM_ART are client-only updates
     * that bypass the comparison and skip the broadcast. Playback events recompute the play state.
     * Events not listed are ignored.
     */
    public void update(MusicUtils.MediaEvent event, MetaData meta) {
        try {
            synchronized (lock) {
                switch (event) {
                    case META_CHANGED :
                    case QUEUE_CHANGED :
                    case QUEUE_RELOADED :
                    case QUEUE_CLOSED :
                    case STARTING :
                    case STARTED :
                    case STOPPED :
                        setMetadata(meta, svc.getArtwork(), false, false);
                        break;
                    case ART_REQUESTED :
                        // With null artwork, the client's artwork bitmap is set to null.
                        setMetadata(meta, null, false, true);
                        break;
                    case ALBUM_ART :
                        setMetadata(meta, svc.getArtwork(), false, true);
                        break;
                    case PLAYSTATE_CHANGED :
                    case PLAYBACK_COMPLETE :
                    case ASYNC_OPEN_STARTED :
                    case ASYNC_OPEN_SUCCEEDED :
                    case ASYNC_OPEN_FAILED :
                        setPlayState(false);
                        break;
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    public static boolean isRemoteSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    private void initRemote() {
        if (remoteEnabled) {
            try {
                if (remote == null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.setComponent(buttonComp);
                    // The PendingIntent targets buttonComp, so button presses from the client
                    // arrive as ACTION_MEDIA_BUTTON broadcasts to the same receiver.
                    remote = new RemoteControlClient(PendingIntent.getBroadcast(svc, 0, intent, 0));
                    audmgr.registerRemoteControlClient(remote);
                }
                remote.setTransportControlFlags(TRANSPORT_FLAGS);
            } catch (Throwable e) {
                log.error(e);
            }
        }
    }

    /**
     * editMetadata(true) followed by an empty apply clears the shown metadata before the client is
     * unregistered. If any step throws, the error is logged and remote keeps its value.
     */
    private void clearRemote() {
        if (remote != null) {
            try {
                remote.editMetadata(true).apply();
                remote.setPlaybackState(0);
                audmgr.unregisterRemoteControlClient(remote);
                remote = null;
            } catch (Throwable e) {
                log.error(e);
            }
        }
    }

    /**
     * Both pushes are forced. The play state goes first, and it falls back to svc.getMeta() while
     * lastMeta is still null.
     */
    private void initState() {
        setPlayState(true);
        setMetadata(svc.getMeta(), svc.getArtwork(), true, false);
    }

    /**
     * Only title, artist, album, duration and track number are compared. Two tracks that differ
     * only in track id count as equal, so nothing is sent for them.
     */
    private void setMetadata(MetaData meta, Bitmap artwork, boolean forceBroadcast, boolean przOnly) {
        MetaData lastMeta = this.lastMeta;
        if (forceBroadcast || przOnly || lastMeta == null || !equals(meta.getTitle(), lastMeta.getTitle())
            || !equals(meta.getArtist(), lastMeta.getArtist()) || !equals(meta.getAlbum(), lastMeta.getAlbum())
            || meta.getDuration() != lastMeta.getDuration() || meta.getTracknum() != lastMeta.getTracknum()) {

            // lastMeta is updated even on client-only updates, so a later equal META_CHANGED event
            // sends nothing.
            this.lastMeta = meta;

            long id = meta.getTrackId();
            String artist = meta.getArtist();
            String album = meta.getAlbum();
            String title = meta.getTitle();
            long dur = meta.getDuration();

            if (!przOnly)
	            sendBroadcast(true, id, artist, album, title, dur, getPlayState());

            try {
	            if (remoteEnabled && remote != null) {
	                RemoteControlClient.MetadataEditor editor = remote.editMetadata(false);
	                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
	                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
	                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
	                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, dur);
	                editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, meta.getTracknum());
	                // Null artwork stays null. Otherwise the client receives the result of
	                // MusicUtils.copyBitmap instead of the service's bitmap.
	                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork == null ? null : MusicUtils.copyBitmap(artwork));
	                editor.apply();
	            }
            } catch (Throwable e) {
            	log.error(e);
            }
        }
    }

    /**
     * Null-aware comparison: (null, null) gives true, (null, "a") gives false, and ("a", null)
     * gives false through String.equals.
     */
    private boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null) {
            return false;
        }

        return s1.equals(s2);
    }

    private void setPlayState(boolean forceBroadcast) {
        int playState = getPlayState();
        // lastPlayState is stored before sending. The broadcast and the client update are in
        // separate try blocks, so a failed broadcast does not stop the client update.
        if (forceBroadcast || playState != lastPlayState) {
            lastPlayState = playState;
            try {
            	 MetaData meta = lastMeta;
            	 if (meta == null) {
            		 meta = svc.getMeta();
            	 }

                long id = meta.getTrackId();
                String artist = meta.getArtist();
                String album = meta.getAlbum();
                String title = meta.getTitle();
                long dur = meta.getDuration();

	            sendBroadcast(false, id, artist, album, title, dur, playState);
            } catch (Exception e) {
            	log.error(e);
            }

            try {
            	if (remoteEnabled && remote != null) {
            		remote.setPlaybackState(playState);
            	}
            } catch (Throwable e) {
            	log.error(e);
            }
        }
    }

	/**
	 * Playing wins over buffering. Any exception from the service is swallowed and counts as
	 * paused.
	 */
	private int getPlayState() {
		int playState = RemoteControlClient.PLAYSTATE_PAUSED;
        try {
        	if (svc.isPlaying()) {
        		playState = RemoteControlClient.PLAYSTATE_PLAYING;
        	} else if (svc.isBuffering()) {
        		playState = RemoteControlClient.PLAYSTATE_BUFFERING;
        	} else {
        		playState = RemoteControlClient.PLAYSTATE_PAUSED;
        	}
        } catch (Exception e) {
        }
		return playState;
	}

    /**
     * Position, queue length, queue position and streaming flag are read from the service at send
     * time. If any read throws, the error is logged and no broadcast goes out.
     */
    private void sendBroadcast(boolean metaChanged, long id, String artist, String album, String title, long dur, int playState) {
        try {
	        long pos = svc.position();
	        long listSize = svc.playlistLength();
	        long qpos = svc.getQueuePosition();
	        boolean streaming = svc.isRemote();
	
	        // The action names follow the stock music player's broadcast convention.
	        String internalName = metaChanged ? "com.android.music.metachanged" : "com.android.music.playstatechanged";
	        Intent i = new Intent(internalName);
	        
	        i.putExtra("com.rendador.basic.mediaSource", true);
	        i.putExtra("id", id);
	        i.putExtra("artist", artist);
	        i.putExtra("album", album);
	        i.putExtra("track", title);
	        i.putExtra("duration", dur);
	
	        i.putExtra("position", pos);
	        i.putExtra("ListSize", listSize);
	        i.putExtra("ListPosition", qpos);
	
	        i.putExtra("streaming", streaming);
	
	        boolean playing = playState == RemoteControlClient.PLAYSTATE_PLAYING;
	        boolean preparing = playState == RemoteControlClient.PLAYSTATE_BUFFERING;
	
	        i.putExtra("playing", playing);
	        // "playing" and "playstate" carry the same boolean, true only for PLAYSTATE_PLAYING;
	        // buffering is reported as "preparing".
	        i.putExtra("playstate", playing);
	        i.putExtra("preparing", preparing);
	
	        svc.sendBroadcast(i);
        } catch (Exception e) {
        	log.error(e);
        }
    }
}
