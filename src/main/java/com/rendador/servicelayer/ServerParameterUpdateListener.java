package com.rendador.servicelayer;

/**
 * Told when the server parameters changed.
 */
public interface ServerParameterUpdateListener {
    public void processUpdate();
}
