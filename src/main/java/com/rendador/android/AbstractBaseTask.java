/*
 * Runs a subclass's doTask as a Runnable for a Service, logs any exception it throws, and then
 * asks the service to stop itself whether or not the task failed.
 */
package com.rendador.android;

import android.app.Service;

import com.rendador.log.Logger;

public abstract class AbstractBaseTask implements Runnable {
    protected static Logger log = Logger.getRootLogger();

    protected Service service;

    public AbstractBaseTask(Service service) {
        this.service = service;
    }

    public void run() {
        try {
            doTask();
        } catch (Exception e) {
            log.error("Error executing task.", e);
        } finally {
            try {
                // Exceptions from stopping are swallowed, so run never throws.
                service.stopSelf();
            } catch (Exception e) {

            }
        }
    }


    protected abstract void doTask();

    protected abstract String getName();
}
