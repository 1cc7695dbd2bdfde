package com.rendador.contest;

import static com.rendador.social.SocialTest.click;
import static com.rendador.social.SocialTest.open;
import static com.rendador.social.SocialTest.text;
import static com.rendador.social.SocialTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Contests: the welcome tip once, the contests of the server, and a contest's entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show every row of a contest
public class ContestListActivityTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    @Test
    public void contestOpensItsTracks() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();

        final ContestListActivity contests = open(ContestListActivity.class, null);
        // the welcome tip, shown the first time only
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(AndroidUtil.getBooleanPref(null, "tipContests", true));
        assertTrue(waitFor(() -> text(contests, "Remix First Light") != null && text(contests, "Tremolo Challenge") != null));
        click(contests, "Remix First Light");
        Intent i = shadowOf(contests).getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), i.getComponent().getClassName());

        final ContestActivity contest = open(ContestActivity.class, i);
        assertNotNull(text(contest, "Remix First Light"));
        // the source track, the winner, then the entries
        assertTrue(waitFor(() -> text(contest, "Grand prize") != null && text(contest, "Minor Seventh") != null
                && text(contest, "Fifth Avenue") != null));
        assertNotNull(text(contest, "First Light"));
        assertNull(text(contest, "Falling Steps"));
    }
}
