package com.rendador.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rendador.ErrorAppenderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Every error form the code uses reaches the error log (through the ErrorAppender) with its text
 * and stack traces; the other levels stay out of it but are kept for the local log; an update
 * drops the pending log.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void errorFormsReachTheErrorLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logger log = Logger.getRootLogger();
        log.init(app, new ErrorAppenderImpl("test_error.log", "Test", app), "Test");

        Exception cause = new IllegalStateException("boom");
        log.error("plain text");
        log.error("with cause:", cause);
        log.error(new RuntimeException("alone"));
        log.error(cause, cause);
        log.error(LoggerTest.class, "classed");
        log.error(LoggerTest.class, "classed cause:", new IllegalArgumentException("bad arg"));
        log.error("parse:", cause, "{\"json\":1}");
        log.error(LoggerTest.class, "url:", "http://x/y");
        log.debug("debug only");
        log.warn("warn only");

        File f = app.getFileStreamPath("test_error.log");
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("plain text"));
        assertTrue(text, text.contains("with cause:"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text, text.contains("\tat com.rendador.log.LoggerTest.errorFormsReachTheErrorLog"));
        assertTrue(text, text.contains("java.lang.RuntimeException: alone"));
        assertTrue(text, text.contains("[LoggerTest] LoggerTest.classed"));
        assertTrue(text, text.contains("LoggerTest.classed cause:"));
        assertTrue(text, text.contains("java.lang.IllegalArgumentException: bad arg"));
        assertTrue(text, text.contains("parse: {\"json\":1}"));
        assertTrue(text, text.contains("LoggerTest.url: http://x/y"));
        assertFalse(text, text.contains("debug only"));
        assertFalse(text, text.contains("warn only"));
        // error(e, e): the exception's text once as the message, then its trace
        assertTrue(text, text.contains("] java.lang.IllegalStateException: boom\njava.lang.IllegalStateException: boom\n\tat"));

        ByteArrayOutputStream local = new ByteArrayOutputStream();
        assertTrue(log.writeLocalLog(local));
        String localText = local.toString("UTF-8");
        assertTrue(localText.contains("debug only"));
        assertTrue(localText.contains("plain text"));

        log.onUpdate();
        assertFalse(f.exists());
        log.error("after update");
        assertEquals(1, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n").length);
    }
}
