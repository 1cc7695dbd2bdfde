/*
 * Background thread that runs its own Looper and listens for the android.intent.action.ANR
 * broadcast, handing it to an AnrCatcher on that thread. run registers the receiver and then
 * blocks in Looper.loop until shutdown unregisters it and quits the looper. Both lock the
 * instance, so shutdown either finds setup done or marks the thread stopped first.
 */
package com.rendador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.rendador.android.AnrCatcher;
import com.rendador.log.Logger;
import com.rendador.util.LowPriThread;

public class AnrMonitorThread extends LowPriThread
{
	private static final Logger log = Logger.getRootLogger();
	private Context context;
	private BroadcastReceiver receiver;
	private Handler looperHandler;
	private Looper myLooper;
	/**
	 * Guarded by the instance lock; set by shutdown and checked once at the start of run.
	 */
	private boolean stopped;

	public AnrMonitorThread(Context context) {
		this.context = context;
		receiver = new AnrCatcher();
	}

	public void run() {
		try {
			synchronized (this) {
				if (stopped) {
					return;
				}
				// prepare must come first, since myLooper and the Handler bind to this thread's
				// message queue.
				Looper.prepare();
				myLooper = Looper.myLooper();
				looperHandler = new Handler(myLooper);
				@SuppressWarnings("unused")
				IntentFilter intentFilter = new IntentFilter();
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.ANR");
				// Passing the handler makes onReceive run on this thread rather than the main
				// thread, and the null permission lets any sender deliver the broadcast.
				context.registerReceiver(receiver, filter, null, looperHandler);
			}
			// just sit here in limbo until told to wake up and die
			Looper.loop();

			synchronized (this) {
				// Skipped when shutdown has already cleared the looper, so quit and cleanup happen
				// once.
				if (myLooper != null) {
					myLooper.quit();
					looperHandler = null;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shares the object lock with run's setup; if called before setup, run skips registering.
	 */
	public synchronized void shutdown() {
		stopped = true;
		if (null != myLooper) {
			context.unregisterReceiver(receiver);
			// The field is cleared before quitting, so run's cleanup block sees null and does not
			// quit again.
			Looper tmpLooper = myLooper;
			myLooper = null;
			tmpLooper.quit();
			looperHandler = null;
		}
	}
}
