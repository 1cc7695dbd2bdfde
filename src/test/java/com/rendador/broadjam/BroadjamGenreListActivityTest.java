package com.rendador.broadjam;

import static com.rendador.social.SocialTest.click;
import static com.rendador.social.SocialTest.open;
import static com.rendador.social.SocialTest.text;
import static com.rendador.social.SocialTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rendador.android.AndroidUtil;
import com.rendador.social.SocialTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Broadjam: the genres of the server, and a genre's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadjamGenreListActivityTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    @Test
    public void genreOpensItsTracks() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();

        final BroadjamGenreListActivity genres = open(BroadjamGenreListActivity.class, null);
        assertTrue(waitFor(() -> text(genres, "Jazz") != null && text(genres, "Indie Rock") != null));
        click(genres, "Jazz");
        Intent i = shadowOf(genres).getNextStartedActivity();
        assertEquals(BroadjamGenreTracksActivity.class.getName(), i.getComponent().getClassName());

        final BroadjamGenreTracksActivity tracks = open(BroadjamGenreTracksActivity.class, i);
        assertTrue(waitFor(() -> text(tracks, "Tremolo Blue") != null && text(tracks, "Fifth Avenue") != null));
        assertNull(text(tracks, "First Light"));
    }
}
