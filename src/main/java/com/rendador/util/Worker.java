package com.rendador.util;

import android.os.HandlerThread;

/**
 * A named thread with its own looper, started at once; handlers are built on getLooper().
 */
public class Worker extends HandlerThread {

    public Worker(String name) {
        super(name);
        start();
    }
}
