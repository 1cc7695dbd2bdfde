package com.rendador.servicelayer;

/**
 * The thread that sends the queued messages.
 */
public interface ServerCommunicationThread {
    public void numberOfDefaultPings(int num);

    public void shutDown();

    public void wakeup();
}
