/*
 * Plays one audio source at a time through an Android MediaPlayer and reports its events to the
 * caller's Handler as messages. Every source change builds a fresh MediaPlayer with getPlayer, and
 * the player it replaces is handed to a background worker thread that resets and releases it. The
 * listeners, the public methods and playerError all run under one lock and compare the reporting
 * player with the current one. Callbacks from a replaced player therefore only queue that player
 * for release. Playback errors swap in a new player and, for some error codes, post a delayed
 * message carrying the path that was open.
 */
package com.rendador.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.rendador.log.Logger;
import com.rendador.playable.MediaFormat;

public class MultiPlayer implements AudioPlayer {
	
	/**
	 * Values of MediaPlayer's error 'what' code that onError handles by name; any other code falls
	 * to its default branch.
	 */
	private static final int ALREADY_EXISTS = -17;
	private static final int NAME_NOT_FOUND = -2;
	private static final int INVALID_OPERATION = -38;
	
	/**
	 * The only message code the worker handles; its obj is the MediaPlayer to reset and release.
	 */
	private static final int MSG_RELEASE = 1;

	private static final Logger log = Logger.getRootLogger();

	private final Context context;
	private final Handler handler;
	private final Handler worker;
	private final PowerManager.WakeLock wakeLock;
	private MediaPlayer mediaPlayer;
	private final HandlerThread workerThread;
	/**
	 * True once the current source is ready: set right after a synchronous prepare, or in
	 * onPrepared for an async load. getDataSource returns the path only while it is set.
	 */
	private boolean initialized;
	/**
	 * True once prepare or prepareAsync has been issued on the current player; stop only calls
	 * MediaPlayer.stop while it is set.
	 */
	private boolean prepared;
	private String path;
	
	/**
	 * Guards mediaPlayer, path, initialized and prepared, which the public methods and the player
	 * callbacks both read and replace.
	 */
	private Object lock = new Object();

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			synchronized (lock) {
				// Events from a player that getPlayer has already replaced are not reported; that
				// stale player is only queued for release.
				if (mp == mediaPlayer) {
					// The timed acquire lets the wake lock lapse on its own after 60 seconds if
					// nothing releases it.
					wakeLock.acquire(60000);
					handler.sendMessage(Message.obtain(handler, 1, path));
				} else {
					release(mp);
				}
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			synchronized (lock) {
				if (mp == mediaPlayer) {
					// For an async load this is where the source first becomes visible through
					// getDataSource and isInitialized.
					initialized = true;
					Message msg = Message.obtain(handler, 15, path);
					msg.arg1 = 1;
					handler.sendMessage(msg);
				} else {
					release(mp);
				}
			}
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			synchronized (lock) {
				if (mp == mediaPlayer) {
					switch (what) {
						// INVALID_OPERATION replaces the player without a handler message;
						// ALREADY_EXISTS and a dead media server replace it and send one.
						// Returning true marks the error as handled.
						case INVALID_OPERATION:
						case ALREADY_EXISTS:
						case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							playerError(mp, what != INVALID_OPERATION);
							return true;
					
						// NAME_NOT_FOUND is swallowed: the player is kept and nothing is reported.
						case NAME_NOT_FOUND:
							return true;
				
						// Returning false lets MediaPlayer go on to call the completion listener
						// for this player.
						default:
							return false;
					}
				} else {
					release(mp);
				}
				// Reached only for a replaced player, after it has been queued for release.
				return false;
			}
		}
	};
	
	private MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
			synchronized (lock) {
				if (mp == mediaPlayer) {
					handler.sendMessage(Message.obtain(handler, 25, path));
				} else {
					release(mp);
				}
			}
		}
	};
	
	public MultiPlayer(Context context, PowerManager.WakeLock wakeLock, Handler handler) {
		this.context = context;
		this.wakeLock = wakeLock;
		this.handler = handler;
		
		// This first player lives only until getPlayer below queues it for release.
		mediaPlayer = new MediaPlayer();
		
		workerThread = new HandlerThread("MediaPlayerWorker");
		workerThread.start();
		
		// The worker must exist before getPlayer runs, because getPlayer's release call posts to
		// it.
		worker = new Worker(workerThread.getLooper());
		
		getPlayer(false);
	}
	
	/**
	 * Queues the current player for release and installs a new one with the listeners attached and
	 * all load state cleared. Callers hold lock, except the constructor. The prepared listener is
	 * attached only when async is true.
	 */
	private MediaPlayer getPlayer(boolean async) {
		release(mediaPlayer);
		
		MediaPlayer mp = new MediaPlayer();
		mediaPlayer = mp;
		prepared = false;
		initialized = false;
		path = null;
		mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		mp.setOnSeekCompleteListener(seekListener);
		if (async)
			mp.setOnPreparedListener(preparedlistener);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		return mp;
	}

    // AudioPlayer implementation

    public void setGain(float g) {
    	// do nothing
    }

	public boolean isMediaFormatSupported(MediaFormat fmt, String path) {
		return true;
	}
	
	public String getDataSource() {
		synchronized (lock) {
			return initialized ? path : null;
		}
	}

	/**
	 * Starts loading without blocking. prepared is set as soon as prepareAsync is issued, but
	 * initialized and the handler message wait for onPrepared. Any failure replaces the player and
	 * posts the error message with a null path, since the load never finished.
	 */
	public void setDataSourceAsync(String path) {
		synchronized (lock) {
			try {
				MediaPlayer mp = getPlayer(true);
				this.path = path;
				mp.setDataSource(path);
				mp.prepareAsync();
				prepared = true;
			} catch (Exception ex) {
				log.error("MultiPlayer.setDataSourceAsync", ex);
				playerError(mediaPlayer, true);
			}
		}
	}
	
	public boolean setDataSource(String path) {
		synchronized (lock) {
			boolean res = false;
			try {
				MediaPlayer mp = getPlayer(false);
				this.path = path;
				if (path.startsWith("content://")) {
					mp.setDataSource(context, Uri.parse(path));
				} else {
					mp.setDataSource(path);
				}
				mp.prepare();
				res = true;
				prepared = res;
				initialized = res;
			} catch (Exception ex) {
				log.error("MultiPlayer.setDataSource: path = " + path, ex);
				playerError(mediaPlayer, true);
			}
			return res;
		}
	}
	
	public void start() {
		synchronized (lock) {
			try {
				mediaPlayer.start();
			} catch (Exception ex) {
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), ex);
				}
				playerError(mediaPlayer, true);
			}
		}
	}
	
	public void stop() {
		synchronized (lock) {
			// MediaPlayer.stop is only called on a player that was prepared. The flags are cleared
			// either way, so isInitialized reports false afterward.
			if (prepared) {
				try {
					mediaPlayer.stop();
				} catch (Exception ex) {
					if (Logger.shouldSelectivelyLog()) {
						log.error(this.getClass(), ex);
					}
					playerError(mediaPlayer, true);
				}
			}
			initialized = false;
			prepared = false;
		}
	}
	
	public void pause() {
		synchronized (lock) {
			try {
				mediaPlayer.pause();
			} catch (Exception ex) {
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), ex);
				}
				playerError(mediaPlayer, true);
			}
		}
	}
	
	/**
	 * Returns the requested position, not the reached one; the seek finishes later, when
	 * seekListener sends its message.
	 */
	public long seek(long whereto) {
		synchronized (lock) {
			try {
				mediaPlayer.seekTo((int) whereto);
			} catch (Exception ex) {
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), ex);
				}
				playerError(mediaPlayer, true);
			}
			return whereto;
		}
	}
	
	public void release() {
		synchronized (lock) {
			try {
				stop();
				// The current player is released too; quitSafely still delivers the releases
				// already queued.
				release(mediaPlayer);
				workerThread.quitSafely();
			} catch (Exception ex) {
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), ex);
				}
			}
		}
	}

	public void setVolume(float vol) {
		synchronized (lock) {
			try {
				mediaPlayer.setVolume(vol, vol);
			} catch (Exception ex) {
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), ex);
				}
				playerError(mediaPlayer, true);
			}
		}
	}
	
	public long duration() {
		synchronized (lock) {
			return mediaPlayer.getDuration();
		}
	}
	
	public long position() {
		synchronized (lock) {
			return mediaPlayer.getCurrentPosition();
		}
	}
	
	public boolean isPlaying() {
		synchronized (lock) {
			return mediaPlayer.isPlaying();
		}
	}
	
	/**
	 * Every caller shown holds lock. For the current player it installs a replacement and, if
	 * notify is set, posts what 3 to the handler 200 ms later with the source that was open. A
	 * replaced player is only queued for release.
	 */
	private void playerError(MediaPlayer mp, boolean notify) {
		if (mp == mediaPlayer) {
			// getPlayer clears path, so the failed source is taken first (null, as before, when
			// it never opened).
			String failed = getDataSource();
			getPlayer(true);
			if (notify) {
				Message msg = Message.obtain(handler, 3, failed);
				handler.sendMessageDelayed(msg, 200);
			}
		} else {
			release(mp);
		}
	}
	
	public boolean isInitialized() {
		synchronized (lock) {
			return initialized;
		}
	}
	
    public boolean hasEQ() {
        return false;
    }

    public void initEQ(float[] conf, float gf) { }

    public void setEQ(float[] eq) { }

    public int getClipped() {
    	return 0;
    }
    
    public void resetClipped() {
    }
    
    public boolean hasDuration() {
    	return true;
    }

	/**
	 * The player is never released on the calling thread; it goes to the worker queue, so a caller
	 * holding lock does not wait on reset and release.
	 */
	private void release(MediaPlayer mp) {
		worker.sendMessage(Message.obtain(worker, MSG_RELEASE, mp));
	}
	
	/**
	 * Static, so it keeps no reference to the MultiPlayer. Reset and release each have their own
	 * catch, so a failed reset still lets release run, and both errors are dropped.
	 */
	private static class Worker extends Handler {
		
		public Worker(Looper looper) {
			super(looper);
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RELEASE:
					MediaPlayer mp = (MediaPlayer) msg.obj;
					try {
						mp.reset();
					} catch (Exception ex) {
					}
					try {
						mp.release();
					} catch (Exception ex) {
					}
					break;
			}
		}
	}
}
