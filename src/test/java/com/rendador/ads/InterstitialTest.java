package com.rendador.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rendador.android.AndroidUtil;
import com.rendador.social.SocialTest;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Interstitials: the licence gate, the wait screen that shows one (its adapter fetching the
 * app server's ad into the InterstitialAd screen, which closes after the server's display time),
 * and the caps: a daily maximum (0 = never) and a minimum gap since the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    private static void params(String... kv) {
        HashMap<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        AndroidUtil.getParamHandler().updateServerParams(p);
    }

    /** What AdWaitActivity.show starts; returns the ad screen its adapter opened. */
    private static Intent showOnce(Activity from) throws Exception {
        AdWaitActivity.show(from, AdManager.AdType.STATIC_INTERSTITIAL);
        Intent wait = shadowOf(from).getNextStartedActivity();
        AdWaitActivity waitScreen = Robolectric.buildActivity(AdWaitActivity.class, wait).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300; i++) {
            Intent ad = shadowOf(waitScreen).getNextStartedActivity();
            if (ad == null) {
                ad = app.getNextStartedActivity();
            }
            if (ad != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return ad;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** The adapter's fetch thread counts the ad just after it starts the ad screen. */
    private static String countAfterLaunch(AdManager.AdType type) throws InterruptedException {
        String before = AndroidUtil.getStringPref(null, type.countPref, null);
        for (int i = 0; i < 100 && java.util.Objects.equals(before, AndroidUtil.getStringPref(null, type.countPref, null)); i++) {
            Thread.sleep(20);
        }
        return AndroidUtil.getStringPref(null, type.countPref, null);
    }

    @Test
    public void interstitialsRespectTheGateAndTheCaps() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.AdType type = AdManager.AdType.STATIC_INTERSTITIAL;

        // the gate: no ads in the trial's features, so the program asks for none
        params("isord", "5", "ismax", "2", "isint", "60000", "istime", "3000");
        assertNull(Interstitial.get(from, type, 0, 0, 0));
        assertFalse(Interstitial.showOnLaunch(from));

        // shown through the wait screen as its callers show it: the app server's ad, for 3 s
        assertTrue(Interstitial.shouldShow(type));
        Intent ad = showOnce(from);
        assertNotNull(ad);
        assertEquals(InterstitialAd.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringExtra(InterstitialAd.INTENT_HTML).contains("mzAdId="));
        InterstitialAd screen = Robolectric.buildActivity(InterstitialAd.class, ad).setup().get();
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("mzAdId="));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(screen.isFinishing());

        // counted: today's first, and too soon for another
        int today = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
        assertEquals(today + ":1", countAfterLaunch(type));
        assertFalse(Interstitial.shouldShow(type));

        // no gap asked: a second one today, then the daily maximum of 2 is reached
        params("isint", "0");
        assertTrue(Interstitial.shouldShow(type));
        assertNotNull(showOnce(from));
        assertEquals(today + ":2", countAfterLaunch(type));
        assertFalse(Interstitial.shouldShow(type));

        // a new day starts a new count; a maximum of 0 turns the type off
        AndroidUtil.setStringPref(null, type.countPref, (today == 1 ? 2 : today - 1) + ":2");
        assertTrue(Interstitial.shouldShow(type));
        params("ismax", "0");
        assertFalse(Interstitial.shouldShow(type));
    }
}
