package com.rendador.util;

/**
 * A thread for background work that must not compete with the UI thread: it runs at the lowest
 * priority. cancel() only raises the canceled flag; run() checks it where stopping makes sense.
 */
public class LowPriThread extends Thread {

    protected volatile boolean canceled;

    public LowPriThread() {
        super();
        setPriority(Thread.MIN_PRIORITY);
    }

    public LowPriThread(Runnable runnable) {
        super(runnable);
        setPriority(Thread.MIN_PRIORITY);
    }

    public LowPriThread(Runnable runnable, String name) {
        super(runnable, name);
        setPriority(Thread.MIN_PRIORITY);
    }

    public void cancel() {
        canceled = true;
    }
}
