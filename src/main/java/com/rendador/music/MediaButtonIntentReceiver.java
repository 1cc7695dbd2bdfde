/*
 * Handles headset media keys with fixed behavior: standard media key codes map to playback service
 * commands, and the headset hook also supports long press and multi-click. onReceive filters each
 * event and sends the command to MediaPlaybackService when the key is released. For the hook it
 * also posts delayed messages to mHandler, which opens an activity on a long press or sends "next"
 * after a double click. Static fields keep the timing state between broadcasts, and
 * audio-becoming-noisy broadcasts pause playback.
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
import com.rendador.log.Logger;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getRootLogger();
    /**
     * Message codes for mHandler.
     */
    private static final int MSG_LONGPRESS_TIMEOUT = 1;
    private static final int MSG_NEXT_ACTION = 2;
    /**
     * Time in ms the hook must be held before the long-press launch.
     */
    private static final int LONG_PRESS_DELAY = 2000;
    /**
     * Largest gap in ms between hook releases that still counts as a multi-click, and the delay
     * before a queued "next" is sent.
     */
    private static final int NEXT_DELAY = 800;

    /**
     * Event time of the last counted hook release; reset to 0 after a triple click.
     */
    private static long mLastClickTime = 0;
    /**
     * Holds "next" while a double-click "next" is queued, so a third click can swap it for "prev".
     */
    private static String prevAction;
    /**
     * Set by the long-press launch so the matching release sends nothing.
     */
    private static boolean launched = false;

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LONGPRESS_TIMEOUT:
                if (!launched) {
                    Context context = (Context) msg.obj;
                    // arg1 holds the playing state sampled at key down, so the choice of activity
                    // reflects the state before the press.
                    boolean playing = ((msg.arg1 == 1) ? true : false);
                    Intent i = new Intent(context,
                                          (playing) ? MediaPlaybackActivity.class
                                          : (Class) RendaDorApp.getConfig().getHomeClass());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launched = true;
                    context.startActivity(i);
                }
                break;

            case MSG_NEXT_ACTION:
                Context ctx = (Context) msg.obj;
                // Reached after a double click if no third click cancels it within NEXT_DELAY.
                Intent it = new Intent(ctx, MediaPlaybackService.class);
                it.putExtra("valid", true);
                it.setAction("com.rendador.basic.mps.next");

                ctx.startService(it);
                break;

            default:
                break;
            }

        }
    };

    @Override
	public void onReceive(Context context, Intent intent) {
        TelephonyManager tmgr = (TelephonyManager)context.
                getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tmgr.getCallState();

        String intentAction = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
        	if (AndroidUtil.getBooleanPref(null, "headset_pause", true)) {
        		Intent i = new Intent(context, MediaPlaybackService.class);
        		i.setAction("com.rendador.basic.mps.pause");
        		i.putExtra("valid", true);
        		context.startService(i);
        	}
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            // We don't accept these buttons unless the preference to handle
            // it is set.
            if (!AndroidUtil.getBooleanPref(null, "headset", true)) {
                return;
            }

            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                return;
            }

            // Never mixed system events with out events
            if (!((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0)
                && (AndroidUtil.getBooleanPref(null, "system_events", false))) {
                return;
            }
            if (event.getRepeatCount() != 0) {
                // we only handle first down/up actions
                abortBroadcast();
            } else {
                String command = null;
                int keycode = event.getKeyCode();
                int action = event.getAction();
                long eventtime = event.getEventTime();

                // Keys not listed leave command null and are ignored without aborting the
                // broadcast.
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        command = "com.rendador.basic.mps.pause";
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        command = "com.rendador.basic.mps.togglePause";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        command = "com.rendador.basic.mps.next";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        command = "com.rendador.basic.mps.prev";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        command = "com.rendador.basic.mps.pause";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        command = "com.rendador.basic.mps.play";
                        break;
                }

                if (command != null) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Only the hook starts a long-press timer; other keys act on release only.
                        if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
                            && "com.rendador.basic.mps.togglePause".equals(command)) {
                            Message msg = mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context);
                            msg.arg1 = MusicUtils.isPlaying(false) ? 1 : 0;

                            // If the hook is released before 2000 ms, ACTION_UP removes this
                            // message and no launch happens.
                            mHandler.sendMessageDelayed(msg, LONG_PRESS_DELAY);
                        }
                    } else if (action == KeyEvent.ACTION_UP) {
                        mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);

                        // A release that ends a long press only clears the flag.
                        if (launched) {
                            launched = false;
                        } else {
                            // A quick second click of the hook button turns the pending "next" into "prev"
                            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK && (eventtime - mLastClickTime) < NEXT_DELAY) {
                                if ((prevAction != null) && "com.rendador.basic.mps.next".equals(prevAction)) {
                                    mHandler.removeMessages(MSG_NEXT_ACTION);
                                    command = "com.rendador.basic.mps.prev";
                                    prevAction = null;
                                    mLastClickTime = 0;
                                } else {
                                    command = null;
                                    prevAction = "com.rendador.basic.mps.next";
                                    mLastClickTime = eventtime;

                                    Message msg = mHandler.obtainMessage(MSG_NEXT_ACTION, context);
                                    msg.arg1 = MusicUtils.isPlaying(false) ? 1 : 0;
                                    mHandler.sendMessageDelayed(msg, NEXT_DELAY);
                                }
                            } else {
                                // Other keys, and hook releases outside the window, reset
                                // prevAction and restart the click timer.
                                prevAction = null;
                                mLastClickTime = eventtime;
                            }

                            // command is null here only when a second click has just queued
                            // "next".
                            if (command != null) {
                                Intent i = new Intent(context, MediaPlaybackService.class);
                                i.putExtra("valid", true);
                                i.setAction(command);
                                context.startService(i);
                            }
                        }
                    }
                }
            }
        }
    }
}
