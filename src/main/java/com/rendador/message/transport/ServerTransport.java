package com.rendador.message.transport;

import java.io.InputStream;

/**
 * Sends one marshalled message to a server and hands back the reply.
 */
public interface ServerTransport {

    /**
     * Sends the message; returns the reply body, or null when there is no usable reply (no
     * connection, an error status, or shut down).
     */
    InputStream sendMessage(byte[] message);

    /**
     * HTTP status of the last send (0 before any reply).
     */
    int getResponseCode();

    /**
     * Ends a send in progress and refuses further sends.
     */
    void shutDown();
}
