/*
 * Runs an Android service that can be both bound and started, and hands its work to a controller
 * created in onCreate. Each start passes the intent's action to the controller's startup. Binds
 * and unbinds adjust a counter under the service's lock. onDestroy shuts the controller down.
 */
package com.rendador.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.rendador.log.Logger;

public class UsageStatService extends Service {
	private static Logger log = Logger.getRootLogger();
	
	/**
	 * Goes up on each bind or rebind and down on each unbind, always under the service's lock.
	 */
	private int bindCount = 0;
	private Binder binder = new UsageStatServiceBinder();
	private UsageStatServiceController controller;
	private static UsageStatService instance;
	
	
	public class UsageStatServiceBinder extends Binder {
		public UsageStatService getService() {
			return UsageStatService.this;
		}
	}
	
	protected void startRendador(String intentAction) {	
		if (controller != null)
			controller.startup(intentAction);
		else 
			log.error("onService controller was null");
	}	
	
	/**
	 * 
	 * Service events
	 * 
	 */
	@Override
	public IBinder onBind(Intent arg) {
		synchronized(this) { bindCount++; }
		return binder;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onRebind(Intent intent) {
		synchronized(this) { bindCount++; }
		super.onRebind(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent gives startup a null action instead of throwing a NullPointerException.
		synchronized(this) { startRendador(intent != null ? intent.getAction() : null); }
		super.onStart(intent, startId);
	}
	
	@Override
	public boolean onUnbind(Intent i) {
		synchronized(this) { bindCount--; }
		return super.onUnbind(i);
	}
	
	@Override
	public void onCreate() {
		controller = new UsageStatServiceController(this);
	}

	@Override
	public void onDestroy() {
		if(controller != null) controller.shutdown(); 
	}

}
