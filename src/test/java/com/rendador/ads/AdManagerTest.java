package com.rendador.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.android.LocalAnalytics;
import com.rendador.basic.R;
import com.rendador.social.SocialTest;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.social.SocialTopActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Banners: the licence gate as the code computes it, then the rotation the manager runs when
 * started as RendaDorActivityHelper starts it: providers in the server's order, each failing one
 * retried after the hide time while it is the last, the next one taken as soon as it is built, and
 * the first fill attached to the ad bar.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    /** The analytics events of the ad calls and results so far: "AdCall-ADMOB", "AdResult-ADMOB-BANNER Fail"... */
    private static List<String> events() throws Exception {
        List<String> out = new ArrayList<String>();
        String data = LocalAnalytics.getPostData(false);
        JSONArray a = data == null ? new JSONArray() : new JSONObject(data).getJSONArray("events");
        for (int i = 0; i < a.length(); i++) {
            String n = a.getJSONObject(i).getString("name");
            JSONObject p = a.getJSONObject(i).optJSONObject("params");
            if (n.startsWith("AdCall-")) {
                out.add(n);
            } else if (n.startsWith("AdResult-")) {
                out.add(n + " " + p.optString("AdResult"));
            }
        }
        return out;
    }

    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    @Test
    public void providersRotateInOrderUntilOneFills() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();
        SocialTopActivity screen = Robolectric.buildActivity(SocialTopActivity.class).setup().get();
        ViewGroup adParent = (ViewGroup) screen.findViewById(R.id.adParent);

        // the gate: the trial's features do not include ads, so the ad bar stays hidden and empty
        assertFalse(RendaDorActivityHelper.adsEnabled());
        runFor(2000);
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
        assertTrue(events().isEmpty());

        // AdMob, Millennial, Smaato, then the app's own ad server; failures retried after 1 s
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("adord", "2:3:1:5");
        params.put("adhide", "1000");
        AndroidUtil.getParamHandler().updateServerParams(params);
        AdManager mgr = AdManager.getInstance();
        mgr.start(screen, adParent, RendaDorApp.getInstance().getActivityHelper(screen));
        runFor(3000);
        List<String> first = events();
        assertEquals("AdCall-ADMOB", first.get(0));
        assertEquals("AdResult-ADMOB-BANNER Fail", first.get(1));
        assertTrue(first.size() >= 4);
        assertTrue(first.stream().allMatch(e -> e.contains("ADMOB")));

        // the screen paused and resumed before the others are built: they are still built
        mgr.stop();
        mgr.start(screen, adParent, RendaDorApp.getInstance().getActivityHelper(screen));

        // the others are built 5 s apart, from the restart on; each failure moves on to the next one built
        runFor(18000);
        for (int i = 0; i < 200 && !events().contains("AdResult-INHOUSEREMOTE-BANNER Fill"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> calls = new ArrayList<String>();
        for (String e : events()) {
            if (e.startsWith("AdCall-") && !e.equals(calls.isEmpty() ? null : calls.get(calls.size() - 1))) {
                calls.add(e);
            }
        }
        assertEquals(List.of("AdCall-ADMOB", "AdCall-MILLENNIAL", "AdCall-SMAATO", "AdCall-INHOUSEREMOTE"), calls);
        List<String> all = events();
        assertEquals("AdResult-INHOUSEREMOTE-BANNER Fill", all.get(all.size() - 1));
        assertTrue(adParent.getChildAt(0) instanceof RendaDorRemoteAdView);

        // a fill ends the rotation
        runFor(5000);
        assertEquals(all, events());
        mgr.stop();
    }
}
