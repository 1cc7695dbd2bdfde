package com.rendador.servicelayer;

/**
 * Lifecycle every service has.
 */
public interface BaseService {
    public void start();

    public void shutDown();
}
