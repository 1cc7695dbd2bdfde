/*
 * Finishes an enqueue that MusicUtils put off until the play queue is reloaded. On the
 * queue-reloaded broadcast it takes the saved EnqueueState, clears it, reruns MusicUtils.enqueue
 * on the UI thread with the saved arguments, and unregisters itself.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

 class QueueReloadedReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent broadcast) {
		if (broadcast.getAction().equals("com.rendador.music.queuereloaded")) {
			synchronized (this) {
				final MusicUtils.EnqueueState state = MusicUtils.enqueueState;
				if (state != null) {
					try {
						// Clearing the shared state first means a later broadcast finds nothing,
						// so the same tracks are not enqueued twice.
						MusicUtils.enqueueState = null;
						final Activity activity = state.activity;
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								MusicUtils.enqueue(activity, null, state.tids, state.vol, state.mode, state.forceShuffle, state.launch, state.handler, state.msgnum, state.message, state.position, 0, null);
							}
						});
						
						activity.unregisterReceiver(this);
					} catch (Exception ex) {
						MusicUtils.log.error("MusicUtils.volChangeListener.onReceive:", ex);
					}
				}
			}
		}
	}
}
