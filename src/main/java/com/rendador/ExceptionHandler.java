package com.rendador;

import com.rendador.log.Logger;

/**
 * Default handler for uncaught exceptions: the exception goes to the error log first, then (when
 * chaining) to the handler that was the default before, which ends the process as usual; with no
 * such handler its trace is printed, as the VM would.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionHandler(boolean chain) {
        Thread.UncaughtExceptionHandler p = chain ? Thread.getDefaultUncaughtExceptionHandler() : null;
        // a handler of a former app instance in the same process is passed over, not stacked
        if (p instanceof ExceptionHandler) {
            p = ((ExceptionHandler) p).previous;
        }
        previous = p;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.getRootLogger().error("Uncaught exception in thread " + thread.getName() + ":", ex);
        } catch (Throwable t) {
            // logging must not hide the original exception
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }
}
