package com.rendador.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Help pages live at HelpBaseURL/package/versionCode/topic.html, whichever of Help and its topics
 * is loaded first, and Help opens on the library page when no topic is given.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void buildsTheTopicUrlAndOpensTheDefaultTopic() {
        String expected = AndroidUtil.getProperties().getProperty("HelpBaseURL") + "/"
                + AndroidUtil.getPackageName() + "/" + AndroidUtil.getVersionCode() + "/library.html";
        // The topics first, as the screens that name a topic load them.
        assertEquals(expected, Help.Topic.LIBRARY.getUrl());

        Help help = Robolectric.buildActivity(Help.class).create().get();
        WebView web = (WebView) help.findViewById(R.id.helpWeb);
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
    }
}
