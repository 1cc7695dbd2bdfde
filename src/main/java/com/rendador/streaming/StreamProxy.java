/*
 * Declares open, which takes a URL and returns a String, and close.
 */
package com.rendador.streaming;

public interface StreamProxy {
    public void close();
    public String open(String url);
}
