package com.rendador.servicelayer;

/**
 * Uploads the error log and analytics in the background until stopped.
 */
public interface StopService extends BaseService {
    public long getDelayBetweenLogs();

    public boolean init();

    public void stop();
}
