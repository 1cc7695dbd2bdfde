package com.rendador.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The resources the code loads: every app layout of the built screens inflates under every theme, the settings tree gives
 * AppSettings a key on each entry, the Rhapsody keystore opens as RhapsodyCaller opens it, and the
 * arrays read by position have the entries their indices need.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static final int[] THEMES = { R.style.Theme_Classic, R.style.Theme_Rhap, R.style.Theme_Dark,
        R.style.Theme_Radio, R.style.Theme_Red };

    @Test
    public void everyAppLayoutInflatesUnderEveryTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> failed = new ArrayList<String>();
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            // The libraries' own layouts (ActionBarSherlock, Facebook SDK) are inflated by the libraries.
            if (name.startsWith("abs__") || name.startsWith("sherlock_") || name.startsWith("com_facebook_")) {
                continue;
            }
            for (int theme : THEMES) {
                ContextThemeWrapper ctx = new ContextThemeWrapper(app, theme);
                try {
                    LayoutInflater.from(ctx).inflate(f.getInt(null), new FrameLayout(ctx), false);
                }
                catch (Exception e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    failed.add(name + " (" + app.getResources().getResourceEntryName(theme) + "): " + cause);
                    break;
                }
            }
        }
        assertTrue("Layouts that do not inflate:\n" + failed, failed.isEmpty());
    }

    /** AppSettings compares getKey() of every entry it walks, so an entry without a key would crash it. */
    @Test
    public void everySettingsEntryHasAKey() throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.preferences);
        int entries = 0;
        for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
            if (ev == XmlPullParser.START_TAG) {
                entries++;
                String key = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                assertTrue(xml.getName() + " at line " + xml.getLineNumber() + " has no key", key != null);
            }
        }
        assertTrue(entries > 40);
    }

    @Test
    public void rhapsodyKeystoreOpensWithThePasswordRhapsodyCallerGives() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.mixzingp12);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
        String alias = ks.aliases().nextElement();
        assertTrue(ks.isKeyEntry(alias));
    }

    /** Arrays the code indexes by constants: MapKeys.Action 0..7, MapKeys.Index 0..3, the sort orders, home gallery. */
    @Test
    public void positionalArraysHaveAnEntryForEachIndexTheCodeUses() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(8, res.getStringArray(R.array.media_actions).length);
        assertEquals(4, res.getStringArray(R.array.key_clicks).length);
        assertEquals(8, res.getStringArray(R.array.sort_name).length);
        assertEquals(8, res.getStringArray(R.array.radio_station_sort).length);
        assertEquals(3, res.getStringArray(R.array.home_gallery_labels).length);
        for (String delay : res.getStringArray(R.array.key_delay)) {
            Integer.parseInt(delay);
        }
    }
}
