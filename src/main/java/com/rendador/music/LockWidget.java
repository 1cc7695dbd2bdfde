/*
 * Shows the current track over the lock screen with play, skip, shuffle, repeat and exit controls,
 * forwarding each press either to MusicUtils or, when the playback service is not running, as an
 * intent that starts MediaPlaybackService. Each onResume posts MSG_INIT to the handler, which may
 * disable the keyguard and registers a ServiceListener. Once connected, that listener attaches
 * musicListener, and its events are moved to the UI thread and fed into update(), which redraws
 * text, buttons and artwork. The same handler runs the delayed screen-off and auto-shutdown
 * messages, while screenOn() holds a timed wake lock. The static activity field is set in onCreate
 * and cleared by shutdown() and onDestroy().
 */
package com.rendador.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.ServiceListener;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.appwidget.WidgetProvider;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.theme.RendaDorTheme;

public class LockWidget extends Activity implements MapKeys.KeyMapMsg {
	/**
	 * Each constant carries the intent action that doAction() sends to MediaPlaybackService when
	 * the service has not been started yet.
	 */
	private static enum Action {
		TOGGLE_PAUSE("com.rendador.basic.mps.togglePause"),
		TOGGLE_SHUFFLE("com.rendador.basic.mps.toggleShuffle"), TOGGLE_REPEAT(
				"com.rendador.basic.mps.toggleRepeat"), NEXT(
				"com.rendador.basic.mps.next"), PREVIOUS(
				"com.rendador.basic.mps.prev"),;

		Action(String intent) {
			intentAction = intent;
		}

		private String intentAction;
	};

	/**
	 * MSG_INIT does its work only while this is non-null, so a message handled after shutdown() or
	 * onDestroy() does nothing.
	 */
	private static Activity activity;
	private static final Logger log = Logger.getRootLogger();
	private static final String tag = LockWidget.class.getName();
	/**
	 * Milliseconds between a STOPPED event and the automatic finish, used only when the
	 * whilePlaying preference is on.
	 */
	private static final int SHUTDOWN_DELAY = 10000;
	private static final int MSG_SCREEN_OFF = 1;
	private static final int MSG_SHUTDOWN = 2;
	private static final int MSG_INIT = 3;

	/**
	 * Passed as both value and mask to setFlags in onCreate, so all four flags are turned on and
	 * the window is drawn full screen over the keyguard.
	 */
	private static final int WINDOW_FLAGS = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
			| WindowManager.LayoutParams.FLAG_FULLSCREEN
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	/**
	 * Default milliseconds that screenOn() keeps the screen awake after an interaction or a track
	 * change.
	 */
	private static final int WAKE_LOCK_TIMEOUT = 5000;

	private ImageView album;
	private ImageView shuffleOrDislike;
	private ImageView play;
	private ImageView repeatImage;
	private RepeatingImageButton prev;
	private RepeatingImageButton next;
	private TextView title;
	private TextView artist;
	private View repeatOrLike;
	private View repeatSong;
	private View root;
	private Resources res;
	private View albumArea;
	private View progress;
	/**
	 * Fed from the touch listener that onStart installs on albumArea when gestures are enabled.
	 */
	private GestureDetector gestureDetector = new GestureDetector(
			new ArtGestureDetector());

	/**
	 * True between onResume and onPause; MSG_INIT disables the keyguard only while this holds.
	 */
	private boolean active;
	/**
	 * Set when artwork should be shown before albumArtSize is known; setAlbumArtSize() loads the
	 * art once the width is measured, and setArtwork() clears the flag.
	 */
	private boolean setArtwork;
	private boolean wakeOnChange;
	private boolean whilePlaying;

	/**
	 * Measured width of albumArea in pixels, also used as its height; 0 until the first layout
	 * with a positive width.
	 */
	private int albumArtSize;

	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyLock;
	private Bitmap defaultArt;
	/**
	 * Half the album area width, set in MSG_INIT; until then it is 0, so any horizontal fling fast
	 * enough counts as a swipe.
	 */
	private int minSwipe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RendaDorTheme.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		activity = this;
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WINDOW_FLAGS, WINDOW_FLAGS);
		setContentView(R.layout.lock_widget);

		root = findViewById(R.id.root);
		// Any failure while loading the wallpaper is ignored and the root keeps its layout
		// background.
		try {
			final BitmapDrawable wall = AndroidUtil.getWallpaper(this);
			if (wall != null) {
				wall.setGravity(Gravity.CENTER);
				root.setBackgroundDrawable(wall);
			}
		} catch (Throwable t) {
		}

		albumArea = findViewById(R.id.albumArea);
		album = (ImageView) findViewById(R.id.album);
		play = (ImageView) findViewById(R.id.play);
		progress = findViewById(R.id.progress);
		next = (RepeatingImageButton) findViewById(R.id.next);
		prev = (RepeatingImageButton) findViewById(R.id.prev);
		shuffleOrDislike = (ImageView) findViewById(R.id.shuffleOrDislike);
		repeatOrLike = findViewById(R.id.repeatOrLike);
		repeatImage = (ImageView) findViewById(R.id.repeatImage);
		repeatSong = findViewById(R.id.repeatSong);
		artist = (TextView) findViewById(R.id.artist);
		title = (TextView) findViewById(R.id.title);

		res = getResources();
		defaultArt = AlbumArt.getDefaultArtwork();

		final View content = findViewById(android.R.id.content);
		// Measures the album area after layout; removal of the listener is posted so it runs after
		// this callback returns, and layouts before then may call setAlbumArtSize() again.
		content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					final ViewTreeObserver.OnGlobalLayoutListener listener = this;

					@Override
					public void onGlobalLayout() {
						setAlbumArtSize();
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								content.getViewTreeObserver()
										.removeGlobalOnLayoutListener(listener);

							}
						});

					}
				});
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		setButtonActions();
		// The spinner stays in place of the album art until a STARTED event or until artwork is
		// set.
		setProgress(true);
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		// Unregistered in onDestroy; the receiver only cancels a pending screen-off message.
		registerReceiver(screenReceiver, f);
	}

	private void setButtonActions() {
		final View.OnClickListener toggle = new View.OnClickListener() {
			public void onClick(View v) {
				doAction(Action.TOGGLE_PAUSE);
			}
		};
		play.setOnClickListener(toggle);
		albumArea.setOnClickListener(toggle);

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(Action.NEXT);
			}
		});
		// Holding next or prev scans through the track through the repeat listeners, while a plain
		// tap skips a track.
		next.setRepeatListener(mFfwdListener, 260);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(Action.PREVIOUS);
			}
		});
		prev.setRepeatListener(mRewListener, 260);
		shuffleOrDislike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(Action.TOGGLE_SHUFFLE);
			}
		});
		repeatOrLike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(Action.TOGGLE_REPEAT);
			}
		});
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shutdown();
			}
		});
	}

	/**
	 * The first repeat (repcnt 0) records the start position; later calls turn the elapsed hold
	 * time into an offset from it. Under 5 s the offset is ten times the time, so 2000 ms gives
	 * 20000; after that 7000 ms gives 50000 + 2000 * 40 = 130000. Going below zero moves to the
	 * previous track and shifts both positions by its duration: start 30000 and 4000 ms hold give
	 * -10000, which on a 180000 ms track becomes 170000.
	 */
	private void scanBackward(int repcnt, long delta) {
		if (service == null)
			return;
		try {
			if (repcnt == 0) {
				mStartSeekPos = service.position();
				mLastSeekEventTime = 0;
			} else {
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					delta = delta * 10;
				} else {
					// seek at 40x after that
					delta = 50000 + (delta - 5000) * 40;
				}
				long newpos = mStartSeekPos - delta;
				if (newpos < 0) {
					// move to previous track
					service.prev();
					long duration = service.duration();
					mStartSeekPos += duration;
					newpos += duration;
				}
				// Seeks only after 250 ms of scaled offset since the last seek, or on a negative
				// repcnt, so the service is not flooded with seeks.
				if (((delta - mLastSeekEventTime) > 250) || repcnt < 0) {
					service.seek(newpos);
					mLastSeekEventTime = delta;
				}
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Works like scanBackward() but adds the offset. Duration is read before next(), so passing
	 * the end subtracts the old track's length: start 170000, duration 180000 and 1500 ms hold
	 * give 185000, which becomes 5000 in the next track.
	 */
	private void scanForward(int repcnt, long delta) {
		if (service == null)
			return;
		try {
			if (repcnt == 0) {
				mStartSeekPos = service.position();
				mLastSeekEventTime = 0;
			} else {
				if (delta < 5000) {
					// seek at 10x speed for the first 5 seconds
					delta = delta * 10;
				} else {
					// seek at 40x after that
					delta = 50000 + (delta - 5000) * 40;
				}
				long newpos = mStartSeekPos + delta;
				long duration = service.duration();
				if (newpos >= duration) {
					// move to next track
					service.next();
					// Later positions are still start plus offset, so a negative start gives the
					// right place in the new track.
					mStartSeekPos -= duration; // is OK to go negative
					newpos -= duration;
				}
				if (((delta - mLastSeekEventTime) > 250) || repcnt < 0) {
					service.seek(newpos);
					mLastSeekEventTime = delta;
				}
			}
		} catch (RemoteException ex) {
		}
	}

	private RepeatingImageButton.RepeatListener mRewListener = new RepeatingImageButton.RepeatListener() {

		@Override
		public void onRepeat(View v, long howlong, int repcnt) {
			scanBackward(repcnt, howlong);
		}
	};
	private RepeatingImageButton.RepeatListener mFfwdListener = new RepeatingImageButton.RepeatListener() {

		@Override
		public void onRepeat(View v, long howlong, int repcnt) {
			scanForward(repcnt, howlong);

		}
	};
	private long mStartSeekPos = 0;
	private long mLastSeekEventTime;
	/**
	 * Set by the ServiceListener when the service connects; the scan methods do nothing while it
	 * is null.
	 */
	private IRendadorPlaybackService service = null;

	/**
	 * With the service running, each action goes straight to MusicUtils; otherwise an intent
	 * starts the service with the action's string and the "valid" extra set to true.
	 */
	protected void doAction(Action action) {
		boolean svcStarted = MusicUtils.isServiceStarted();
		if (svcStarted) {
			if (action == Action.TOGGLE_PAUSE) {
				MusicUtils.togglePause();
			} else if (action == Action.NEXT) {
				MusicUtils.next();
			} else if (action == Action.PREVIOUS) {
				MusicUtils.prev();
			} else if (action == Action.TOGGLE_SHUFFLE) {
				MusicUtils.toggleShuffle();
			} else if (action == Action.TOGGLE_REPEAT) {
				MusicUtils.toggleRepeatMode();
			}
		} else { // service not started
			// call service with action intent.
			Intent i = new Intent(this, MediaPlaybackService.class);
			i.setAction(action.intentAction);
			i.putExtra("valid", true); // marker
			startService(i);
		}
	}

	@Override
	public void onUserInteraction() {
		screenOn();
		super.onUserInteraction();
	}

	private ServiceListener svcListener;
	/**
	 * The event arrives as an ordinal into MediaEvent and is handled on the UI thread because
	 * update() changes views.
	 */
	private IMusicListener.Stub musicListener = new IMusicListener.Stub() {

		@Override
		public void onMusicEvent(final int inevent, final MetaData meta,
				final SongInfo md) throws RemoteException {
			final MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inevent];
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					update(event, meta);
				}
			});
		}
	};

	/**
	 * Creates and registers the ServiceListener only once per activity, even though MSG_INIT runs
	 * on every resume; onDestroy removes it.
	 */
	private void setListener() {
		if (svcListener == null) {
			svcListener = new ServiceListener() {

				@Override
				public void onServiceConnected(IRendadorPlaybackService svc) {
					service = svc;
					if (svc != null) {
						try {
							svc.addMusicListener(musicListener);
							// Pushes an UPDATE with the current metadata at once, so the screen
							// shows the present state without waiting for a change.
							update(MusicUtils.MediaEvent.UPDATE, svc.getMeta());
						} catch (RemoteException e) {
							log.error(LockWidget.this + ".onServiceConnected:",
									e);
						}
					}
				}

				@Override
				public void onServiceDisconnected() {
					// Only detaches musicListener; the service field keeps its last value.
					if(service != null) {
					try {
						service.removeMusicListener(musicListener);
					} catch (RemoteException e) {
						log.error(e);
					}
					}
				}
			};
			MusicUtils.addListener(svcListener);
		}

	}

	/**
	 * Pending messages are cleared first so no screen-off or shutdown message runs after finish().
	 */
	private void shutdown() {
		handler.removeCallbacksAndMessages(null);
		activity = null;
		finish();
	}

	/**
	 * STARTING and STARTED cancel a pending shutdown and toggle the spinner; STOPPED schedules one
	 * only when whilePlaying is set; every other event redraws text, buttons and artwork.
	 */
	private void update(MusicUtils.MediaEvent event, MetaData meta) {
		if (event == MusicUtils.MediaEvent.STARTING) {
			handler.removeMessages(MSG_SHUTDOWN);
			setProgress(true);
		} else if (event == MusicUtils.MediaEvent.STARTED) {
			handler.removeMessages(MSG_SHUTDOWN);
			setProgress(false);
		} else if (event == MusicUtils.MediaEvent.STOPPED) {
			if (whilePlaying)
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SHUTDOWN),
						SHUTDOWN_DELAY);
		} else {
			final WidgetProvider.Info info = WidgetProvider.getInfo(res, meta);
			if (info.title != null) {
				title.setVisibility(View.VISIBLE);
				title.setText(info.title);
			} else {
				title.setVisibility(View.GONE);
			}

			artist.setText(info.artist);

			// This local holds a drawable id and hides the Resources field of the same name within
			// this block.
			final int res;
			final boolean isPlaying = MusicUtils.isPlaying(false);
			if (isPlaying)
				if (meta.isStreaming())
					res = RendaDorR.drawable.ic_media_stop;
				else
					res = RendaDorR.drawable.ic_media_pause;
			else
				res = RendaDorR.drawable.ic_media_play;

			play.setImageResource(res);
			final IRendadorPlaybackService svc = service;
			boolean nextEnabled = true;
			// Next is disabled for selection keys above 7 other than 13.
			int key = MediaPlaybackService.getSelectionKey();
			if (key > 7 && key != 13)
				nextEnabled = false;
			next.setEnabled(nextEnabled);

			boolean repeatEnabled = true;
			boolean shuffleEnabled = true;
			int shuffleImage = RendaDorR.drawable.ic_mp_shuffle_off_btn;
			try {
				// With no service, or with key 11, shuffle and repeat are disabled and the repeat
				// icon is shown off.
				if (svc == null || key == 11) {
					shuffleEnabled = repeatEnabled = false;
					repeatImage.setImageResource(RendaDorR.drawable.ic_mp_repeat_off_btn);
					repeatSong.setVisibility(View.GONE);
				} else {
					if (svc.isShuffleEnabled()) {
						shuffleImage = RendaDorR.drawable.ic_mp_shuffle_on_btn;
					}
				}
			} catch (Exception e) {
				shuffleEnabled = repeatEnabled = false;
				if (Logger.shouldSelectivelyLog()) {
					log.error(this.getClass(), "update:", e);
				}
			}
			shuffleOrDislike.setImageResource(shuffleImage);
			shuffleOrDislike.setEnabled(shuffleEnabled);
			repeatOrLike.setEnabled(repeatEnabled);
			MusicUtils.setRepeatButton(repeatImage, repeatSong);

			// Invalid info always shows the default art; ALBUM_ART and UPDATE load art at the
			// measured size or defer it; ART_REQUESTED only shows the spinner.
			if (info.status != WidgetProvider.Status.Valid) {
				setArtwork(defaultArt);
			} else if (event == MusicUtils.MediaEvent.ALBUM_ART
					|| event == MusicUtils.MediaEvent.UPDATE) {
				if (albumArtSize != 0) {
					final Bitmap art = meta.isDefaultArt() ? defaultArt
							: MusicUtils.getArtwork(albumArtSize);
					setArtwork(art);
				} else {
					// size not measured yet; artwork is set once the layout is known
					setArtwork = true;
				}
			} else if (event == MusicUtils.MediaEvent.ART_REQUESTED) {
				setProgress(true);
			}
			// Depends on the lock_widget_wake preference read in onStart.
			if (wakeOnChange) {
				if (event == MusicUtils.MediaEvent.META_CHANGED
						|| event == MusicUtils.MediaEvent.PLAYSTATE_CHANGED) {
					screenOn();
				}
			}
		}
	}

	private void setAlbumArtSize() {
		final int w = albumArea.getMeasuredWidth();
		// A zero width means the view is not laid out yet, so nothing changes and any deferred
		// artwork stays pending.
		if (w > 0) {
			albumArtSize = w;
			albumArea.getLayoutParams().height = w;
			if (setArtwork) {
				setArtwork(MusicUtils.getArtwork(albumArtSize));
			}
		}
	}

	private void screenOn() {
		screenOn(WAKE_LOCK_TIMEOUT);
	}

	/**
	 * Combines the keep-screen-on flag with a timed, non-reference-counted wake lock that wakes
	 * the device; MSG_SCREEN_OFF is rescheduled each call, so the latest call sets when the screen
	 * may turn off.
	 */
	private void screenOn(int ms) {
		root.setKeepScreenOn(true);
		handler.removeMessages(MSG_SCREEN_OFF);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_SCREEN_OFF), ms);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
		wl.setReferenceCounted(false);
		wl.acquire(ms);
		wakeLock = wl;
	}

	/**
	 * Errors while releasing are ignored.
	 */
	private void screenOff() {
		try {
			root.setKeepScreenOn(false);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}

		} catch (Exception e) {
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCREEN_OFF:
				screenOff();
				break;
			case MSG_SHUTDOWN:
				shutdown();
				break;
			case MSG_INIT:
				if (activity != null) {
					// The keyguard is disabled only while resumed, without window focus, and when
					// no alarm alert screen is on top.
					if (active && !hasWindowFocus() && !alarmAlertActive()) {
						try {
							KeyguardManager mgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

							keyLock = mgr
									.newKeyguardLock(activity.getPackageName());
							keyLock.disableKeyguard();
						} catch (Exception e) {
							log.error(e);
						}
					}
					setListener();
					minSwipe = albumArea.getWidth() / 2;
				}
				break;
			}
		}
	};

	/**
	 * Clears the deferred-artwork flag and swaps the spinner for the image.
	 */
	private void setArtwork(Bitmap artwork) {
		album.setImageBitmap(artwork);
		setArtwork = false;
		setProgress(false);
	}

	private void setProgress(boolean visible) {
		if (visible) {
			progress.setVisibility(View.VISIBLE);
			album.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.GONE);
			album.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		if (keyLock != null) {
			keyLock.reenableKeyguard();
			keyLock = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	/**
	 * A fling faster than 200 px/s horizontally counts as a swipe once it moves more than
	 * minSwipe. With a 600 px area, minSwipe is 300, so a move from x 500 to 150 gives dx 350 and
	 * skips to the next track, while the reverse move goes back. It always returns true.
	 */
	private class ArtGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				float dx = e1.getX() - e2.getX();
				if (dx > minSwipe) {
					albumArea.performHapticFeedback(
							HapticFeedbackConstants.LONG_PRESS,
							HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
									| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					doAction(Action.NEXT);
				} else if (-dx > minSwipe) {
					albumArea.performHapticFeedback(
							HapticFeedbackConstants.LONG_PRESS,
							HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
									| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					doAction(Action.PREVIOUS);
				}
			}

			return true;
		}

	}

	/**
	 * Cancels a pending auto-shutdown and rereads the preferences each time the screen becomes
	 * visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.event(getClass().getName());
		handler.removeMessages(MSG_SHUTDOWN);
		wakeOnChange = AndroidUtil.getBooleanPref(this, "lock_widget_wake",
				true);
		whilePlaying = AndroidUtil.getBooleanPref(this, "lock_widget_playing",
				false);
		// The gesture listener is replaced or removed on each start, so a change to the preference
		// takes effect on the next start.
		if(AndroidUtil.getBooleanPref(null, "enable_gestures", true)) {
	        albumArea.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		} else {
			albumArea.setOnTouchListener(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		activity = null;
		if (svcListener != null)
			MusicUtils.removeListener(svcListener);
		try {
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * When the screen turns off, the pending screen-off message is no longer needed, so it is
	 * dropped.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				handler.removeMessages(MSG_SCREEN_OFF);
		}
	};

	/**
	 * Scans the top activity of up to 10 running tasks and matches its class name after the last
	 * dot, so any package's AlarmAlertFullScreen counts.
	 */
	protected boolean alarmAlertActive() {
		final ActivityManager mgr = (ActivityManager) activity
				.getSystemService(ACTIVITY_SERVICE);
		for (final ActivityManager.RunningTaskInfo info : mgr
				.getRunningTasks(10)) {
			final ComponentName comp = info.topActivity;
			String cls = comp.getClassName();
			final int pre = cls.lastIndexOf('.');
			if (pre >= 0) {
				cls = cls.substring(pre + 1);
			}
			if ("AlarmAlertFullScreen".equals(cls)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * set intent to display this activity and call startActivity.
	 */
	public static void startActivity(Context context) {
		// NEW_TASK is required when starting from a non-activity context; SINGLE_TOP with
		// CLEAR_TOP reuses a running instance through onNewIntent, and the screen is left out of
		// recents.
		Intent intent = new Intent(context, LockWidget.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
