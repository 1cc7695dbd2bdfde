package com.rendador.message.transport;

import java.io.InputStream;

/**
 * Turns a file request for the web server into a plain GET and its result into the reply the
 * server would have sent (used by ServerHttpGet).
 */
public interface SimulateServerMessage {

    /**
     * The name of the file that the marshalled message asks for, or null if it asks for none.
     */
    String getRequestedFile(byte[] message);

    /**
     * The marshalled server reply carrying the file (data null when it was not found).
     */
    InputStream createFileResponse(String name, byte[] data);
}
