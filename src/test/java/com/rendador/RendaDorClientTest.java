package com.rendador;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manager mirrors the library, sends it to the server and maps each song to the server's id;
 * the library's state and size come back as server parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class RendaDorClientTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void libraryIsSentAndItsSongsMapped() throws Exception {
        Jobs.start("manager-test");
        Jobs.addSong(1, "First Light", "The Sine Waves", "Oscillations", "tone_a.mp3");
        Jobs.addSong(2, "Major Scale", "The Sine Waves", "Oscillations", "tone_b.mp3");
        Jobs.services();
        Jobs.waitForGsid(1, 101);
        Jobs.waitForGsid(2, 102);

        final Application app = RuntimeEnvironment.getApplication();
        final RendaDorClient client = RendaDorClient.getInstance(app);
        assertEquals("2", Jobs.offMain(() -> client.getLibParameter(app, "tracks")));
        assertEquals("ACTIVE", Jobs.offMain(() -> client.getLibParameter(app, "state")));
    }
}
