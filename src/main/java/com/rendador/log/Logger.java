package com.rendador.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.rendador.ErrorAppenderImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one logger. Every level goes to the platform log and to a ring buffer of recent
 * lines (written out by writeLocalLog for bug reports); errors also go to the error appender,
 * which keeps the error log file that the manager uploads.
 *
 * All levels take the same argument forms: an optional leading Class (its simple name prefixes
 * the message and names the error's source), then any mix of message parts and Throwables. The
 * parts are joined into the message, e.g. error("parse:", e, json) logs "parse: " + json; each
 * Throwable adds its stack trace, and a Throwable given only as the message (error(e, e)) is
 * printed once.
 */
public class Logger {

    private static final int LOCAL_LINES = 500;
    private static final Logger root = new Logger();

    /** One in this many optional reports is logged when the build is not debuggable. */
    private static final int DEFAULT_RATE = 100;

    private static volatile boolean selective = false;
    private static final AtomicInteger optionalReports = new AtomicInteger();

    private final ArrayDeque<String> local = new ArrayDeque<String>(LOCAL_LINES);
    private final SimpleDateFormat stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private volatile String tag = "RendaDor";
    private volatile ErrorAppenderImpl appender;

    private Logger() {
    }

    public static Logger getRootLogger() {
        return root;
    }

    /**
     * Whether an optional (chatty) report should be logged: always in a debuggable build, else
     * one call in a hundred.
     */
    public static boolean shouldSelectivelyLog() {
        return shouldSelectivelyLog(DEFAULT_RATE);
    }

    /**
     * Whether an optional report should be logged: always in a debuggable build, else one call in
     * rate (the first one included), so a fault that repeats fast does not flood the log.
     */
    public static boolean shouldSelectivelyLog(int rate) {
        int n = optionalReports.getAndIncrement();
        return selective || rate <= 1 || n % rate == 0;
    }

    /**
     * Sets the tag and the appender that keeps the error log. Errors logged before this only
     * reach the platform log and the ring buffer.
     */
    public void init(Context context, ErrorAppenderImpl errorAppender, String logTag) {
        if (logTag != null) {
            tag = logTag;
        }
        if (context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            selective = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        if (errorAppender != null) {
            errorAppender.init();
        }
        appender = errorAppender;
    }

    /**
     * After an app update, errors of the old version are not reported: the pending error log is
     * dropped.
     */
    public void onUpdate() {
        ErrorAppenderImpl a = appender;
        if (a != null) {
            a.clear();
        }
    }

    public void error(Object... args) {
        String msg = format(args);
        Log.e(tag, msg);
        keep("E", msg);
        ErrorAppenderImpl a = appender;
        if (a != null) {
            a.logError(source(args), msg);
        }
    }

    public void warn(Object... args) {
        String msg = format(args);
        Log.w(tag, msg);
        keep("W", msg);
    }

    public void debug(Object... args) {
        String msg = format(args);
        Log.d(tag, msg);
        keep("D", msg);
    }

    public void trace(Object... args) {
        String msg = format(args);
        Log.v(tag, msg);
        keep("V", msg);
    }

    /**
     * Writes the recent log lines, oldest first, and closes the stream. False when there was
     * nothing to write or the write failed.
     */
    public boolean writeLocalLog(OutputStream out) {
        String[] lines;
        synchronized (local) {
            lines = local.toArray(new String[local.size()]);
        }
        try {
            if (lines.length == 0) {
                return false;
            }
            for (String line : lines) {
                out.write(line.getBytes("UTF-8"));
                out.write('\n');
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(tag, "Logger.writeLocalLog: " + e);
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    private void keep(String level, String msg) {
        String line;
        synchronized (stamp) {
            line = stamp.format(new Date()) + " " + level + "/" + Thread.currentThread().getName()
                + ": " + msg;
        }
        synchronized (local) {
            if (local.size() == LOCAL_LINES) {
                local.removeFirst();
            }
            local.addLast(line);
        }
    }

    private String source(Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof Class) {
            return className((Class<?>) args[0]);
        }
        return tag;
    }

    /**
     * The simple name; for an anonymous class its binary name without the package (Outer$1).
     */
    private static String className(Class<?> c) {
        String name = c.getSimpleName();
        if (name.length() == 0) {
            name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    static String format(Object[] args) {
        if (args == null) {
            return "null";
        }
        StringBuilder msg = new StringBuilder();
        StringBuilder traces = new StringBuilder();
        int start = 0;
        if (args.length > 0 && args[0] instanceof Class) {
            msg.append(className((Class<?>) args[0])).append('.');
            start = 1;
        }
        for (int i = start; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Throwable) {
                Throwable t = (Throwable) arg;
                boolean laterToo = false;
                for (int j = i + 1; j < args.length; j++) {
                    laterToo |= args[j] == t;
                }
                if (laterToo) {
                    // the same Throwable as message and as cause: its text here, its trace later
                    appendPart(msg, t.toString());
                } else {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    pw.flush();
                    traces.append('\n').append(sw.toString().trim());
                    if (i == start) {
                        msg.append(t.toString());
                    }
                }
            } else {
                appendPart(msg, String.valueOf(arg));
            }
        }
        return msg.append(traces).toString();
    }

    private static void appendPart(StringBuilder msg, String part) {
        int len = msg.length();
        if (len > 0 && msg.charAt(len - 1) != '.' && !Character.isWhitespace(msg.charAt(len - 1))) {
            msg.append(' ');
        }
        msg.append(part);
    }
}
