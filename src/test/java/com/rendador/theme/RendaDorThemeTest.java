package com.rendador.theme;

import static org.junit.Assert.assertEquals;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.basic.RendaDorR;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RendaDorTheme.setTheme at app start: for each theme it must find a RendaDorR field for every
 * layout and drawable aapt made, and leave each holding the id of the most specific themed
 * variant. The app (PlayerApp) has already run it once for the default theme.
 */
@RunWith(RobolectricTestRunner.class)
public class RendaDorThemeTest {

    /** Theme name -> suffix chain, root side first, as the Theme enum's parents give it. */
    private static final String[][] THEMES = {
        { "THEME_CLASSIC" },
        { "THEME_RHAP", "_rhap" },
        { "THEME_DARK", "_rhap", "_mzdark" },
        { "THEME_RADIO", "_rhap", "_mzradio" },
        { "THEME_RED", "_rhap", "_red" },
    };

    @Test
    public void everyThemeFillsRendaDorRWithTheMostSpecificVariant() throws Exception {
        for (String[] t : THEMES) {
            AndroidUtil.setIntPref(null, "current_theme", RendaDorTheme.Theme.valueOf(t[0]).ordinal());
            RendaDorTheme.setTheme();
            assertEquals(t[0], RendaDorTheme.getTheme().name());

            for (Class<?>[] pair : new Class<?>[][] { { R.layout.class, RendaDorR.layout.class },
                    { R.drawable.class, RendaDorR.drawable.class } }) {
                for (Field from : pair[0].getFields()) {
                    String name = from.getName();
                    if (isVariant(name)) {
                        continue;
                    }
                    int expected = from.getInt(null);
                    for (int s = t.length - 1; s > 0; s--) {
                        try {
                            expected = pair[0].getField(name + t[s]).getInt(null);
                            break;
                        }
                        catch (NoSuchFieldException notThemed) {
                            // try the next, less specific suffix
                        }
                    }
                    assertEquals(t[0] + " " + name, expected, pair[1].getField(name).getInt(null));
                }
            }
        }
    }

    private static boolean isVariant(String name) {
        return name.endsWith("_rhap") || name.endsWith("_mzdark") || name.endsWith("_mzradio") || name.endsWith("_red");
    }
}
