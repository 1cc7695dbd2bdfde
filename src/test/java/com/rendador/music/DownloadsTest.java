package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.widget.Form;
import com.rendador.widget.OKPrompt;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads lists the server's songs missing from the library, sorted by artist, and plays their
 * previews; download links come only with a licence, so for this unlicensed install the download
 * buttons stay off and the prompt says so.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void listsTheServersSongsAndPlaysPreviewsAsTheLicenceAllows() throws Exception {
        Jobs.start("downloads-test");
        Jobs.services();
        final Downloads a = Robolectric.buildActivity(Downloads.class).setup().get();
        final ListView list = (ListView) a.findViewById(android.R.id.list);
        Jobs.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        ArrayList<String> rows = new ArrayList<String>();
        View first = null;
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            first = first == null ? row : first;
            rows.add(((TextView) row.findViewById(R.id.line2)).getText().toString().split("\\s*-\\s*")[0]);
            // the licence gate: no download link, so the download button is off
            assertFalse(row.findViewById(R.id.rateDislike).isEnabled());
        }
        ArrayList<String> sorted = new ArrayList<String>(rows);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, rows);

        Intent prompt = shadowOf(a).getNextStartedActivity();
        while (prompt != null && !OKPrompt.class.getName().equals(prompt.getComponent().getClassName())) {
            prompt = shadowOf(a).getNextStartedActivity(); // the first-run wizard comes first
        }
        assertEquals(a.getString(R.string.downloads_unlicensed_message), prompt.getStringExtra(Form.INTENT_MESSAGE_STRING));

        // a row plays its preview from the server
        assertTrue(a.findViewById(R.id.play_pause).isEnabled());
        list.performItemClick(first, 0, 0);
        Jobs.waitFor(() -> MusicUtils.getService() != null && MusicUtils.getService().getPath() != null
                && MusicUtils.getService().getPath().startsWith("http://127.0.0.1:" + server.LocalServer.getPort() + "/media/"));
    }

    @Test
    public void withoutANetworkItSaysSo() throws Exception {
        Jobs.start("downloads-test");
        Jobs.services();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // the program opens this screen only with the playback service bound (else it goes to PlaybackWaitActivity)
        MusicUtils.startService();
        Jobs.waitFor(() -> MusicUtils.getService() != null);
        MediaPlaybackActivity home = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        Downloads.show(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null && !OKPrompt.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(home.getString(R.string.no_network_message), next.getStringExtra(Form.INTENT_MESSAGE_STRING));
    }
}
