package com.rendador.theme;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import com.rendador.basic.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A theme picked in the theme gallery is the theme the app starts with the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeGalleryActivityTest {

    @Test
    public void chosenThemeSticksAcrossARestart() throws Exception {
        // Not the configured default (THEME_DARK), so only a stored choice gives it.
        RendaDorTheme.Theme chosen = RendaDorTheme.Theme.THEME_RED;

        ThemeGalleryActivity screen = Robolectric.buildActivity(ThemeGalleryActivity.class).create().get();
        AdapterView<?> gallery = (AdapterView<?>) screen.findViewById(R.id.gallery);
        gallery.getOnItemSelectedListener().onItemSelected(gallery, null, chosen.ordinal(), chosen.ordinal());
        screen.findViewById(R.id.select).performClick();
        // Applying runs on a thread, which sets the theme first.
        for (int i = 0; i < 500 && RendaDorTheme.getTheme() != chosen; i++) {
            Thread.sleep(10);
        }

        // A new process starts without a theme and takes the stored one.
        Field current = RendaDorTheme.class.getDeclaredField("curTheme");
        current.setAccessible(true);
        current.set(null, null);
        RendaDorTheme.setTheme();
        assertEquals(chosen, RendaDorTheme.getTheme());
    }
}
