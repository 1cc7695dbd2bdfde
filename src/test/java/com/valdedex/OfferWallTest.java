package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rendador.android.AndroidUtil;
import com.rendador.android.LocalAnalytics;
import com.rendador.social.SocialTest;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Offer wall, as the settings' "remove ads" opens it: the wall page for the server's app id is
 * loaded, a tapped offer opens inside the wall and is counted as a click, and the offer's
 * "#openextwin" link goes to the outside browser.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    /** What the WebView would fetch and show: the page, read from the server stand-in. */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String firstLink(String html) {
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void offersOpenAndLeadOut() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();
        // the offer wall's app id comes with the manager's first pass
        SocialTest.waitFor(() -> AndroidUtil.getStringServerParam("radid") != null);
        OfferWall wall = Robolectric.buildActivity(OfferWall.class,
                new Intent(RuntimeEnvironment.getApplication(), OfferWall.class)).setup().get();
        WebView web = null;
        for (View v : SocialTest.views(wall)) {
            if (v instanceof WebView) {
                web = (WebView) v;
            }
        }
        String wallUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(wallUrl, wallUrl.contains("appId=offers-1"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, wallUrl);
        assertTrue(LocalAnalytics.getPostData(false).contains("AdResult-RADIUM-OFFER"));

        String offer = firstLink(page(wallUrl));
        assertTrue(offer.contains("offer-details"));
        client.shouldOverrideUrlLoading(web, offer);
        assertEquals(offer, shadowOf(web).getLastLoadedUrl());
        assertTrue(LocalAnalytics.getPostData(false).contains("AdClick-RADIUM-OFFER"));

        String out = firstLink(page(offer));
        assertTrue(out.endsWith("#openextwin"));
        client.shouldOverrideUrlLoading(web, out);
        Intent browser = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(out, browser.getDataString());
        assertEquals(offer, shadowOf(web).getLastLoadedUrl());
    }
}
