package com.rendador.servicelayer;

/**
 * Reports the device videos to the server.
 */
public interface VideoService extends BaseService {
    public void resolve();
}
