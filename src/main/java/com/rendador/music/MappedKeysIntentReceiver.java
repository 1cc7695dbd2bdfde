/*
 * Turns hardware media and camera button presses into user-mapped actions by counting presses, and
 * reacts to headset plug-in, Bluetooth SCO connection and audio-becoming-noisy broadcasts.
 * onReceive loads a JSON mapping into static state and filters each key event. On key down and key
 * up it posts delayed messages to mapKeyHandler, and only the message that survives the timing
 * reaches takeAction. takeAction looks up the mapped entry and starts the playback service, opens
 * an activity or changes the volume. Press-tracking state is static, so it persists from one
 * broadcast to the next.
 */
package com.rendador.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.log.Logger;
import com.rendador.util.RendaDorPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class MappedKeysIntentReceiver extends BroadcastReceiver {
	private static final Logger log = Logger.getRootLogger();

	/**
	 * Message codes; the handler turns them into the click index used by the mapping: long press
	 * 0, single 1, double 2, triple 3.
	 */
	private static final byte MSG_SINGLE_PRESS = 0x02;
	private static final byte MSG_DOUBLE_PRESS = 0x03;
	private static final byte MSG_TRIPLE_PRESS = 0x04;
	private static final byte MSG_LONGPRESS = 0x01;
	/**
	 * Set when a long press is dispatched, so that takeAction swallows the next dispatched press,
	 * which is the one queued by releasing that same key.
	 */
	private static boolean longPress = false;
	private static int keyPressed = 0;
	/**
	 * Click count of the press sequence in progress; ACTION_UP reads it to decide whether a quick
	 * release becomes a double or a triple press.
	 */
	private static int clicks = 0;
	/**
	 * Cached mapping: the key code as a string maps to an array indexed by click count, and each
	 * slot is [action code, active flag].
	 */
	private static JSONObject jsonObject = null;
	private static String fname = null;
	public static Handler mapKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The holder carries the key, context and mapping captured when the message was
			// posted.
			objectHolder holder = (objectHolder) msg.obj;
			int clicks = 0;
			switch (msg.what) {
			case MSG_LONGPRESS:
				clicks = 0;
				break;
			case MSG_SINGLE_PRESS:
				clicks = 1;
				break;
			case MSG_DOUBLE_PRESS:
				clicks = 2;
				break;

			case MSG_TRIPLE_PRESS:
				clicks = 3;
				break;
			}
			takeAction(msg.what, holder.keyPressed, clicks, holder.context, holder.jsonObject);

		}

	};
	// static like the click count: the system makes a new receiver for each key event
	private static long mLastClickTime = 0L;

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = tmgr.getCallState();
		String intentAction = intent.getAction();
		// Runs before the null check, so when no mapping can be installed or read, every broadcast
		// is ignored.
		loadMapping(context);
		if (jsonObject == null)
			return;
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || "android.intent.action.CAMERA_BUTTON".equals(intentAction)) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {

				return;
			}

			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				return;
			}

			// Never mixed system events with out events
			if (((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0)
					|| !(AndroidUtil.getBooleanPref(null, "system_events", false))) {

				// Turning off "headset" drops only media button intents; camera button intents
				// still pass.
				if (!AndroidUtil.getBooleanPref(null, "headset", true) && Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
					return;
				}
				// Auto-repeats of a held key are consumed without action, except for the camera
				// key, whose repeats go on to the press logic.
				if ((event.getKeyCode() != KeyEvent.KEYCODE_CAMERA) && event.getRepeatCount() != 0) {

					abortBroadcast();
				} else {
					int keycode = event.getKeyCode();
					int action = event.getAction();
					long eventTime = event.getEventTime();
					// The headset hook is looked up under the play/pause key code, so one mapping
					// entry serves both keys.
					if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
						keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
					}
					keyPressed = keycode;
					objectHolder holder = new objectHolder();

					if (action == KeyEvent.ACTION_DOWN) {

						if (jsonObject != null) {
							boolean keyPresent = false;
							try {

								// A key absent from the mapping throws here, leaving keyPresent
								// false.
								JSONArray ja = jsonObject.getJSONArray(Integer.toString(keyPressed));

								// The key counts as mapped if any of the four slots (long press,
								// single, double, triple) holds an array.
								for (int j = 0; j <= 3; j++) {
									try {
										ja.getJSONArray(j);
										keyPresent = true;
										break;

									} catch (Exception e) {
									}
								}
							} catch (Exception e) {

							}
							if (!keyPresent) {
								// Returning before abortBroadcast lets unmapped keys reach other
								// receivers.
								return;

							}
						}

						holder.keyPressed = keyPressed;
						holder.context = context;
						holder.jsonObject = jsonObject;
						// Only one long-press timer is pending at a time; if it fires before
						// ACTION_UP, takeAction runs with clicks 0.
						if (!mapKeyHandler.hasMessages(MSG_LONGPRESS)) {
							Message msg = mapKeyHandler.obtainMessage(MSG_LONGPRESS, holder);
							mapKeyHandler.sendMessageDelayed(msg, MapKeys.LONG_PRESS_DELAY);
						}

					} else if (action == KeyEvent.ACTION_UP) {

						mapKeyHandler.removeMessages(MSG_LONGPRESS);
						holder.keyPressed = keyPressed;
						holder.context = context;
						holder.jsonObject = jsonObject;

						// Example, with three releases each within NEXT_DELAY of the one before:
						// the first queues a single press, the second cancels it and queues a
						// double, and the third cancels the double and dispatches a triple at
						// once, setting mLastClickTime to 0 so the next release starts a new
						// sequence.
						if (eventTime - mLastClickTime < MapKeys.NEXT_DELAY) {
							if (clicks == 0) {
								mLastClickTime = eventTime;
								clicks = 2;

								mapKeyHandler.removeMessages(MSG_SINGLE_PRESS);
								Message msg = mapKeyHandler.obtainMessage(MSG_DOUBLE_PRESS, holder);
								mapKeyHandler.sendMessageDelayed(msg, MapKeys.NEXT_DELAY);
							} else if (clicks == 2) {
								mapKeyHandler.removeMessages(MSG_DOUBLE_PRESS);
								clicks = 3;

								Message msg = mapKeyHandler.obtainMessage(MSG_TRIPLE_PRESS, holder);
								mapKeyHandler.sendMessageDelayed(msg, 0);
								mLastClickTime = 0;
							} else {
								mLastClickTime = eventTime;
								clicks = 2;
								mapKeyHandler.removeMessages(MSG_SINGLE_PRESS);
								Message msg = mapKeyHandler.obtainMessage(MSG_DOUBLE_PRESS, holder);
								mapKeyHandler.sendMessageDelayed(msg, MapKeys.NEXT_DELAY);
							}

						} else {
							mLastClickTime = eventTime;
							clicks = 1;
							Message msg = mapKeyHandler.obtainMessage(MSG_SINGLE_PRESS, holder);
							mapKeyHandler.sendMessageDelayed(msg, MapKeys.NEXT_DELAY);
						}

					}
					// Mapped keys are consumed on both down and up, so lower-priority receivers of
					// the ordered broadcast do not also act on them.
					setOrderedHint(true);
					abortBroadcast();

				}
			}
		} else if (Intent.ACTION_HEADSET_PLUG.equals(intentAction)) {
			if (callState == TelephonyManager.CALL_STATE_IDLE) {
				if (!MusicUtils.isPlaying() && AndroidUtil.getBooleanPref(null, "headset_play", true)) {
					int state = intent.getIntExtra("state", 0);
					// State 1 means plugged in; while idle and not playing, the toggle starts
					// playback.
					if (state == 1) {

						Intent i = new Intent(context, MediaPlaybackService.class);
						i.putExtra("valid", true);
						i.setAction("com.rendador.basic.mps.togglePause");
						context.startService(i);

					}

				}
			}

		} else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intentAction)) {
			if (callState == TelephonyManager.CALL_STATE_IDLE) {
				if (!MusicUtils.isPlaying() && AndroidUtil.getBooleanPref(null, "headset_play", true)) {
					int state = intent.getIntExtra("state", AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
					// Same as plug-in, triggered when a Bluetooth SCO audio link connects.
					if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

						Intent i = new Intent(context, MediaPlaybackService.class);
						i.putExtra("valid", true);
						i.setAction("com.rendador.basic.mps.togglePause");
						context.startService(i);
					}
				}
			}

		} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
			// Pauses when audio becomes noisy, for example when headphones are unplugged, unless
			// "headset_pause" is off.
			if (AndroidUtil.getBooleanPref(null, "headset_pause", true)) {
				Intent i = new Intent(context, MediaPlaybackService.class);
				i.setAction("com.rendador.basic.mps.pause");
				i.putExtra("valid", true);
				context.startService(i);
			}
		}

	}

	/**
	 * While the "add_default_mapping" flag is set, this installs MapKeys.defaultMapping() and
	 * clears the flag; otherwise the file is read only while nothing is cached, so later edits to
	 * the file need reloadMapping.
	 */
	private void loadMapping(Context context) {
		if (fname == null) {
			fname = SdCardHandler.getDataDir() + MapKeys.MAP_FILE;
		}
		if (AndroidUtil.getBooleanPref(context, "add_default_mapping", true)) {
			jsonObject = MapKeys.defaultMapping();
			AndroidUtil.setBooleanPref(context, "add_default_mapping", false);
		}

		if (jsonObject == null)
			jsonObject = RendaDorPrefs.readFromFile(fname);
	}

	/**
	 * Re-reads the mapping file every time and replaces the cached mapping with whatever
	 * readFromFile returns.
	 */
	public static void reloadMapping() {
		if (fname == null) {
			fname = SdCardHandler.getDataDir() + MapKeys.MAP_FILE;
		}
		jsonObject = RendaDorPrefs.readFromFile(fname);
	}

	/**
	 * Dispatches the mapped action for a key and click index. A long press sets longPress and
	 * still runs; the next call only clears the flag and returns, so the press queued by releasing
	 * a long press does nothing.
	 */
	public static void takeAction(int msg, int keyPressed, int clicks, Context context, JSONObject jsonObject) {
		String action = null;
		if (longPress) {
			longPress = false;
			return;
		} else {
			if (clicks == 0) {
				longPress = true;
			}
		}
		if (jsonObject == null || context == null) {
			return;
		}

		try {

			// A missing key or slot, or a malformed entry, throws into the empty catch and nothing
			// happens.
			JSONArray ja = jsonObject.getJSONArray(Integer.toString(keyPressed));

			// Each entry holds the mapped action and whether it is active
			JSONArray value = ja.getJSONArray(clicks);
			int media_action = value.getInt(0);
			int active = value.getInt(1);
			// Inactive entries and unknown action codes leave action null, so nothing is started.
			if (active == 1) {
				switch (media_action) {

				// Codes 0, 1, 2 and 6 become service commands sent below; codes 3, 4, 5 and 7 act
				// directly and return.
				case 0:
					action = "com.rendador.basic.mps.togglePause";
					break;
				case 1:
					action = "com.rendador.basic.mps.next";
					break;
				case 2:
					action = "com.rendador.basic.mps.prev";
					break;
				case 6:
					action = "com.rendador.basic.mps.stop";
					break;
				case 3:
					MusicUtils.shuffleAll(context, false);
					return;

				case 4:
				case 5:
					int changeVol = 1;
					// Code 4 raises and code 5 lowers the music stream by one step, showing the
					// volume UI.
					if (media_action == 5) {
						changeVol = -1;
					}
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, changeVol, AudioManager.FLAG_SHOW_UI);
					return;
				case 7:
					boolean playing = MusicUtils.isPlaying(false);
					// Opens the playback screen while music is playing, otherwise the configured
					// home activity.
					Class c = (playing) ? MediaPlaybackActivity.class : (Class) RendaDorApp.getConfig().getHomeClass();
					Intent i = new Intent(context, c);
					i.setAction(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
					return;
				}

			}
			if (action != null && clicks != -1) {
				Intent i = new Intent(context, MediaPlaybackService.class);
				i.putExtra("valid", true);
				i.setAction(action);

				context.startService(i);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Payload attached to mapKeyHandler messages.
	 */
	public static final class objectHolder {

		int keyPressed = 0;
		Context context = null;
		JSONObject jsonObject = null;
	}

}
