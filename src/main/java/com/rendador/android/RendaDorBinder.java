package com.rendador.android;

/**
 * Lets a bound client reach the RendaDorService behind the binder.
 */
public interface RendaDorBinder {
    RendaDorService getService();
    
}
