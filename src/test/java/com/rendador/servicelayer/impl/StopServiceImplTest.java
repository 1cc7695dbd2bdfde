package com.rendador.servicelayer.impl;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rendador.Jobs;
import com.rendador.RendaDorClient;
import com.rendador.android.Analytics;
import com.rendador.log.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The manager's stop service uploads the error log and the analytics events kept on the device
 * to the ErrorLogURL and AnalyticsURL hosts when it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StopServiceImplTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void errorLogAndAnalyticsAreUploaded() throws Exception {
        Jobs.start("uploads-test");
        Logger.getRootLogger().error("StopServiceImplTest: something broke");
        Analytics.event("shareTrack", "via", "mail");

        Application app = RuntimeEnvironment.getApplication();
        Jobs.services();
        RendaDorClient.getInstance(app).startManager();
        Jobs.waitFor(() -> !server.LocalServer.uploads("errorlog").isEmpty()
                && !server.LocalServer.uploads("analytics").isEmpty());

        List<String> logs = server.LocalServer.uploads("errorlog");
        assertTrue(logs.toString(), logs.get(0).contains("ERRORLOG") && logs.get(0).contains("something broke"));
        String analytics = server.LocalServer.uploads("analytics").get(0);
        assertTrue(analytics, analytics.contains("\"shareTrack\"") && analytics.contains("\"mail\""));
        // what was sent is not kept for another upload
        assertTrue(!app.getFileStreamPath("rendador_error.log.1").exists());
    }

    @Test
    public void whatCouldNotBeUploadedIsKeptForTheNextStart() throws Exception {
        Jobs.start("uploads-test");
        server.LocalServer.stop();
        Logger.getRootLogger().error("StopServiceImplTest: server away");
        Analytics.event("shareTrack", "via", "sms");
        Application app = RuntimeEnvironment.getApplication();
        Jobs.services();
        RendaDorClient.getInstance(app).startManager();
        // the posts fail: the log and the events moved aside for the upload stay there
        Jobs.waitFor(() -> app.getFileStreamPath("analytics.log.1").exists());
        Jobs.stop();
        assertTrue(app.getFileStreamPath("rendador_error.log.1").exists());

        // the manager's next start sends them
        server.LocalServer.start();
        Jobs.services();
        RendaDorClient.getInstance(app).startManager();
        Jobs.waitFor(() -> !server.LocalServer.uploads("errorlog").isEmpty()
                && !server.LocalServer.uploads("analytics").isEmpty());
        assertTrue(server.LocalServer.uploads("errorlog").get(0).contains("server away"));
        assertTrue(server.LocalServer.uploads("analytics").get(0).contains("\"sms\""));
    }
}
