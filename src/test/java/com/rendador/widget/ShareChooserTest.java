package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.util.Web;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Share from now playing: the song's share link is shortened by the share server and the share
 * chooser offers the message with the short link, which leads back to the song's page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareChooserTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    /** Plays a song of the library, with the server stand-in up. */
    private static void playFirstLight() throws Exception {
        Jobs.start("share-test");
        Jobs.addSong(1, "First Light", "The Sine Waves", "Oscillations", "tone_a.mp3");
        Jobs.services();
        Jobs.play(1);
    }

    /** Share, as now playing offers it: the chooser that comes up. */
    private static ShareChooser share() throws Exception {
        MediaPlaybackActivity a = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        a.findViewById(R.id.share).performClick();
        Jobs.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareChooser);
        return (ShareChooser) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sharesTheNowPlayingSongWithAShortLink() throws Exception {
        playFirstLight();
        ShareChooser chooser = share();
        assertTrue(chooser.isShowing());
        String msg = chooser.intent.getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "http://127.0.0.1:" + server.LocalServer.getPort() + "/share/s/";
        assertTrue(msg, msg.contains("First Light by The Sine Waves") && msg.contains(prefix));

        // the short link leads to the shared song
        String link = msg.substring(msg.indexOf(prefix)).split("\\s")[0];
        Web.Response page = Web.getWebContent(android.net.Uri.parse(link));
        assertEquals(200, page.status);
        String html = new String(page.content, "UTF-8");
        assertTrue(html, html.contains("<h1>First Light</h1>") && html.contains("The Sine Waves"));
    }

    @Test
    public void sharesTheLongLinkWhenTheShareServerIsDown() throws Exception {
        playFirstLight();
        server.LocalServer.stop();
        String msg = share().intent.getStringExtra(Intent.EXTRA_TEXT);
        String base = "http://127.0.0.1:" + server.LocalServer.getPort() + "/share";
        assertTrue(msg, msg.contains("First Light") && msg.contains(base + "?p=") && !msg.contains(base + "/s/"));
    }
}
