package com.rendador.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import com.rendador.Jobs;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.music.Downloads;
import com.rendador.music.MapKeys;
import com.rendador.music.MusicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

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

    /** The help item of a screen's menu (the standard one, and the key map's own) opens its topic. */
    @Test
    public void menusOfferTheScreensHelpPage() throws Exception {
        Jobs.start("help-test");
        Jobs.services();
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        MenuBuilder menu = new MenuBuilder(downloads);
        downloads.onCreateOptionsMenu(menu);
        downloads.onOptionsItemSelected(menu.findItem(MusicUtils.Defs.HELP));
        Intent help = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertEquals(Help.Topic.DOWNLOADS.ordinal(), help.getIntExtra(Help.ARG_TOPIC, -1));

        MapKeys keys = Robolectric.buildActivity(MapKeys.class).setup().get();
        RoboMenu keysMenu = new RoboMenu(keys);
        keys.onCreateOptionsMenu(keysMenu);
        keys.onOptionsItemSelected(keysMenu.findItem(MusicUtils.Defs.HELP));
        assertEquals(Help.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
        Jobs.stop();
    }
}
