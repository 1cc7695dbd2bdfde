package com.pelmevan.util;

/**
 * The current thread's stack as text, for log messages that need to say where they came from.
 */
public class StackTrace {

    /**
     * The stack from the caller of this method down, one frame a line.
     */
    public static String getStackTrace() {
        return format(Thread.currentThread().getStackTrace(), 2);
    }

    /**
     * @param all true for every frame, including Thread.getStackTrace and this method; false
     *            starts at the caller of this method
     */
    public static String getStackTrace(boolean all) {
        return format(Thread.currentThread().getStackTrace(), all ? 0 : 2);
    }

    private static String format(StackTraceElement[] frames, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.min(from, frames.length); i < frames.length; i++) {
            sb.append("\tat ").append(frames[i]).append('\n');
        }
        return sb.toString();
    }
}
