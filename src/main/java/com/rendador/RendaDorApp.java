/*
 * Base Android application whose constructor publishes itself and a Config through static
 * accessors and installs a process-wide uncaught exception handler. Subclasses supply the
 * library-load checks and may override the empty lifecycle, widget and listener hooks, while one
 * daemon Timer is shared through getTimer.
 */
package com.rendador;

import android.app.Activity;
import android.app.Application;

import com.rendador.appwidget.WidgetProvider;
import com.rendador.ui.RendaDorActivityHelper;

import java.util.Timer;

public abstract class RendaDorApp extends Application {
	
    /**
     * Null until a subclass constructor runs, so getInstance returns null before the Application
     * object is created.
     */
    protected static RendaDorApp instance = null;
    private static Config config;
    /**
     * Daemon timer, so pending tasks do not keep the JVM alive.
     */
    protected static Timer timer = new Timer("timer", true);
    
    public RendaDorApp(Config config) {
    	instance = this;
    	RendaDorApp.config = config;
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(true));
    }
    
    public static RendaDorApp getInstance() {
    	return instance;
    }
    
    public Timer getTimer() {
    	return timer;
    }
    
    public static Config getConfig() {
    	return config;
    }

    public RendaDorActivityHelper getActivityHelper(Activity act) {
    	return new RendaDorActivityHelper(act);
    }
    
    public void appStart() {
    	
    }
    
    public void activityStart() {
		
	}
	
	public void activityStop() {
		
	}

	public void playServiceStarted() {
		
	}
	
	public void playStop() {
		
	}
	
	public void shutdown() {
		
	}

    public void scheduleWidgetUpdate(WidgetProvider provider) {
    	
    }
    
    public void setHelperLoaded() {
    	
    }
    
    public void setKeepAlive(boolean b) {
		
	}
    
    public void addStatusListener(StatusListener listener) {
    	
    }
    
    public void removeStatusListener(StatusListener listener) {
    	
    }
    
    public abstract boolean isLibLoaded();
    public abstract boolean getLibLoaded();
}
