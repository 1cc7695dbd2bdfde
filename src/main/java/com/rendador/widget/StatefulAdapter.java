/*
 * Declares a single shutdown call for adapters that keep state.
 */
package com.rendador.widget;

public interface StatefulAdapter {
    public void shutdown();
}
