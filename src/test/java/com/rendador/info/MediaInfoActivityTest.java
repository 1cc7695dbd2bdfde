package com.rendador.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.rendador.Jobs;
import com.rendador.basic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Song info for the song playing: lyrics from the lyrics server, the artist's bio from the app
 * server's song info, the videos found for it, and the wiki and web searches for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoActivityTest {

    private static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, true);
    }

    private static <T extends View> T find(View v, Class<T> type, boolean shown) {
        if (type.isInstance(v) && (v.isShown() || !shown)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type, shown);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static String html(MediaInfoActivity a) {
        WebView w = find(a.findViewById(R.id.infoContent), WebView.class);
        ShadowWebView.LoadDataWithBaseURL d = w == null ? null : shadowOf(w).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    private static String url(MediaInfoActivity a) {
        WebView w = find(a.findViewById(R.id.infoContent), WebView.class);
        return w == null || shadowOf(w).getLastLoadedUrl() == null ? "" : shadowOf(w).getLastLoadedUrl();
    }

    private static String text(MediaInfoActivity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void showsLyricsBioVideosWikiAndGoogle() throws Exception {
        Jobs.start("info-test");
        Jobs.addSong(1, "First Light", "The Sine Waves", "Oscillations", "tone_a.mp3");
        Jobs.services();
        // the manager has sent the library and mapped the song to the server's id
        Jobs.waitForGsid(1, 101);
        Jobs.play(1);
        final MediaInfoActivity a = Robolectric.buildActivity(MediaInfoActivity.class).setup().get();
        ActionBar bar = a.getSupportActionBar();
        assertEquals(5, bar.getTabCount());

        // lyrics (the first tab)
        Jobs.waitFor(() -> html(a).contains("Morning comes in waves of sound"));

        // bio
        bar.selectTab(bar.getTabAt(1));
        Jobs.waitFor(() -> html(a).contains("Formed in 2004"));

        // videos
        bar.selectTab(bar.getTabAt(2));
        Jobs.waitFor(() -> find(a.findViewById(R.id.infoContent), ListView.class) != null
                && find(a.findViewById(R.id.infoContent), ListView.class).getCount() > 0);
        ListView videos = find(a.findViewById(R.id.infoContent), ListView.class);
        View row = videos.getAdapter().getView(0, null, videos);
        assertEquals("First Light (live)", find(row, TextView.class, false).getText().toString());

        // wiki and google search for the song
        bar.selectTab(bar.getTabAt(3));
        Jobs.waitFor(() -> url(a).contains("wikipedia.org") && url(a).contains("Sine"));
        bar.selectTab(bar.getTabAt(4));
        Jobs.waitFor(() -> url(a).contains("google.com") && url(a).contains("First"));
    }

    @Test
    public void showsNoLyricsNoVideosAndLoadErrorWithTheServerDown() throws Exception {
        Jobs.start("info-test");
        // songs the stand-in knows nothing of
        Jobs.addSong(1, "Unheard Tune", "Nobody Known", "Nowhere", "tone_a.mp3");
        Jobs.addSong(2, "Lost Chord", "Nobody Else", "Nowhere", "tone_b.mp3");
        Jobs.services();
        Jobs.play(1);
        final MediaInfoActivity a = Robolectric.buildActivity(MediaInfoActivity.class).setup().get();
        ActionBar bar = a.getSupportActionBar();
        final String noLyrics = a.getString(R.string.info_no_lyrics);
        final String missing = a.getString(R.string.info_missing);
        final String error = a.getString(R.string.info_error);
        Jobs.waitFor(() -> noLyrics.equals(text(a, R.id.text)));
        bar.selectTab(bar.getTabAt(2));
        Jobs.waitFor(() -> missing.equals(text(a, R.id.generic_download_progress_text)));

        // the stand-in is down: the next song's videos and lyrics cannot be loaded
        server.LocalServer.stop();
        try {
            Jobs.play(2);
            Jobs.waitFor(() -> error.equals(text(a, R.id.generic_download_progress_text)));
            bar.selectTab(bar.getTabAt(0));
            Jobs.waitFor(() -> error.equals(text(a, R.id.text)));
        } finally {
            server.LocalServer.start();
        }
    }
}
