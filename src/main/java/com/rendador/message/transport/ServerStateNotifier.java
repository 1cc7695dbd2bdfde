package com.rendador.message.transport;

/**
 * Told after each send whether the server could be reached.
 */
public interface ServerStateNotifier {
    void notifyAboutServerConnection(boolean isConnected);
}
