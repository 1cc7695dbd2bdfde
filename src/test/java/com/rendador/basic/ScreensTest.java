package com.rendador.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.rendador.RendaDorApp;
import com.rendador.SystemServices;
import com.rendador.ads.AdManager;
import com.rendador.ads.AdWaitActivity;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.data.Artist;
import com.rendador.music.DeleteItems;
import com.rendador.music.MediaPlaybackService;
import com.rendador.rhapsody.data.Genre;
import com.rendador.rhapsody.ui.ArtistBio;
import com.rendador.rhapsody.ui.ArtistHub;
import com.rendador.rhapsody.ui.ArtistListActivity;
import com.rendador.rhapsody.ui.GenreStationActivity;
import com.rendador.rhapsody.ui.UpsellPrompt;
import com.rendador.social.CriteriaSelector;
import com.rendador.theme.RendaDorTheme;
import com.rendador.widget.LicensePrompt;
import com.rendador.widget.SupportPrompt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Every activity the manifest declares and the build holds opens under the default theme: created,
 * started and resumed without throwing, from a plain intent or the one the program itself sends
 * when onCreate needs extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private SystemServices services;

    @After
    public void stopServices() {
        if (services != null) {
            services.shutdown();
        }
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(RendaDorApp.getConfig().getDefaultTheme(), RendaDorTheme.getTheme());
        // The screens bind the app's two services, each to its own binder.
        services = SystemServices.host(app, MediaPlaybackService.class, RendaDorAndroidService.class);

        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<String>();
        int opened = 0;
        for (ActivityInfo info : declared) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(info.name).asSubclass(Activity.class);
            }
            catch (ClassNotFoundException e) {
                // Left out of the build (README, pom excludes).
                continue;
            }
            try {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intentFor(app, cls));
                // A screen that finishes in onCreate goes no further, as on a device.
                if (!screen.create().get().isFinishing()) {
                    screen.start().postCreate(null).resume().visible();
                }
                shadowOf(Looper.getMainLooper()).idle();
                opened++;
            }
            catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(info.name + ": " + cause + " at " + cause.getStackTrace()[0]);
            }
        }
        assertTrue("Screens that do not open:\n" + String.join("\n", failed), failed.isEmpty());
        assertTrue(opened > 70);
    }

    /** The intent the program sends to open the screen (through its own show() where it has one). */
    private static Intent intentFor(Application app, Class<? extends Activity> cls) throws Exception {
        Intent intent = new Intent(app, cls);
        if (cls == AdWaitActivity.class || cls == UpsellPrompt.class || cls == SupportPrompt.class
                || cls == LicensePrompt.class) {
            Activity host = Robolectric.buildActivity(Activity.class).create().get();
            if (cls == AdWaitActivity.class) {
                AdWaitActivity.show(host, AdManager.AdType.STATIC_LAUNCH);
            }
            else if (cls == UpsellPrompt.class) {
                UpsellPrompt.show(host, UpsellPrompt.UpsellType.values()[0], -1);
            }
            else if (cls == SupportPrompt.class) {
                SupportPrompt.show(host, -1, "dump_log", "1");
            }
            else {
                LicensePrompt.show(host, -1, false);
            }
            return shadowOf(host).getNextStartedActivity();
        }
        // An artist as the Rhapsody server gives it (the hub fills in the bio before the bio page).
        Artist artist = new Artist(new JSONObject().put("artistId", "Art.1").put("name", "The Sine Waves")
                .put("bio", "Bright tones"));
        if (cls == ArtistHub.class) {
            intent.putExtra(ArtistHub.EXTRA_ARTIST, artist);
        }
        else if (cls == ArtistBio.class) {
            intent.putExtra(ArtistBio.EXTRA_ARTIST, artist);
        }
        else if (cls == ArtistListActivity.class) {
            intent.putExtra(ArtistListActivity.EXTRA_ARTIST, artist);
        }
        else if (cls == GenreStationActivity.class) {
            intent.putExtra(GenreStationActivity.EXTRA_GENRE, new Genre("Rock", "g.100"));
        }
        else if (cls == DeleteItems.class) {
            intent.putExtra(DeleteItems.INTENT_DESCRIPTION, "Song");
            intent.putExtra(DeleteItems.INTENT_TYPE, 0);
            intent.putExtra(DeleteItems.INTENT_ITEMS, new int[] { 1 });
        }
        else if (cls == CriteriaSelector.class) {
            // What the social screens read before they open the selector.
            CriteriaSelector.getCriteria();
        }
        return intent;
    }
}
