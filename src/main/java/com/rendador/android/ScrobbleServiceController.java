package com.rendador.android;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.rendador.log.Logger;

/**
 * Controller for determining what actions the scrobble service should
 * perform. This controller dispatches tasks of a given {@link ActionType} to
 * the internal handler thread, and is responsible for stopping the service
 * when it has nothing queued.
 * 
 * Before a task is dispatched to the internal handler, the controller
 * checks whether or not that task should be queued.
 *
 */
public class ScrobbleServiceController {
	// Do not scrobble when true.
    private static final boolean SCROBBLING_DISABLED = false;
	/**
	 * Protected static logger.
	 */
    protected static final Logger log = Logger.getRootLogger ();
	/**
	 * Actions that this controller tracks.
	 */
	private enum ActionType { SCROBBLE };
	/**
	 * The service object.
	 */
	protected Service service;
	/**
	 * The handler link.
	 */
	protected Handler handler;
	/**
	 * The loop/thread link.
	 */
	protected Looper looper;
	/**
	 * The alarm manager.
	 */
	protected AlarmManager alarm;
	/**
	 * Whether a task has been queued.
	 */
	protected boolean queued = false;
	
	/**
	 * Instantiates a new controller for the given service.
	 * 
	 * @param svc the service
	 */
	public ScrobbleServiceController(Service svc) {
		service = svc;
		alarm = (AlarmManager) service.getSystemService (Context.ALARM_SERVICE);
	}
	
	/**
	 * Tells the service that it just started or has nothing more to do, and
	 * therefore should either see what it should do or that it should stop itself.
	 * 
	 * @param reason the reason startup was requested (currently unused)
	 */
	public synchronized void startup(String reason) {
		// The finally block still runs stopSelf if startupFor throws, so a failed check does not
		// leave the service running with no work.
		try {
			startupFor (ActionType.SCROBBLE);
		}
		finally {
			// stop the service unless a task was queued
			if (!queued) { service.stopSelf(); }
		}
	}
	
	/**
	 * Sees if we should do the given action.
	 * 
	 * @param type the action to perform
	 */
	private synchronized void startupFor(ActionType type) {
		if(type == ActionType.SCROBBLE && okToScrobble()) {
			qTask ( new ScrobbleTask (service) );
			// Set only after qTask returns. If posting throws, queued stays false and the service
			// stops. Nothing here clears it, so once it is true later startups never stop the
			// service.
			queued = true;
		}
	}
	
	/**
	 * Checks to see whether or not we should scrobble tracks, which
	 * requires a resolved library id.
	 * 
	 * @return whether or not we should scrobble tracks
	 */
	private synchronized boolean okToScrobble() {
		return isLibResolved ();
	}
	
	/**
	 * Returns whether or not the library id has been set.
	 * 
	 * @return the library id check
	 */
	private boolean isLibResolved() { 
		return BasicServer.hasLibId ();
	}
	
	/**
	 * Starts the handler thread if it is not running yet.
	 */		
	protected synchronized void startMainHandler() {
		// Repeated calls reuse one thread. Because shutdown nulls looper, the next call starts a
		// fresh thread.
		if(looper == null){
			HandlerThread ht;
			ht = new HandlerThread ( "RendadorScrobbleService" );
			ht.start();
			// getLooper blocks until the new thread has prepared its looper, so the handler is
			// never built on a null looper.
			looper = ht.getLooper();
			handler = new Handler ( looper );
		}
	}

	/**
	 * Posts the given runnable to the handler thread. If the handler thread
	 * does not yet exist, creates it.
	 * 
	 * @param r the runnable to schedule
	 */
	private synchronized void qTask ( Runnable r ) {
		if(handler == null) { startMainHandler(); }
		if(handler != null) { handler.post ( r ); }
	}
	

	
	/**
	 * Quits the handler thread's loop and discards the handler.
	 */
	public synchronized void shutdown() {
		if(looper != null) { 
			// quit drops messages still queued, so posted tasks that have not run yet are lost.
			looper.quit();
			looper = null;
			handler = null;
		}
	}
}
