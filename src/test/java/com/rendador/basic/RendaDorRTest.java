package com.rendador.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * RendaDorTheme copies every R.layout and R.drawable id into the same-named RendaDorR field at app start and
 * throws when one is missing; this keeps the two in step with the resources aapt builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RendaDorRTest {

    @Test
    public void everyLayoutAndDrawableHasAWritableRendaDorRField() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.rendador.basic", app.getPackageName());
        assertEquals("RendaDor Music", app.getString(R.string.app_name));

        List<String> missing = new ArrayList<String>();
        for (Class<?>[] pair : new Class<?>[][] { { R.layout.class, RendaDorR.layout.class },
                { R.drawable.class, RendaDorR.drawable.class } }) {
            for (Field from : pair[0].getFields()) {
                try {
                    Field to = pair[1].getField(from.getName());
                    int mod = to.getModifiers();
                    assertTrue(to.getName(), Modifier.isStatic(mod) && !Modifier.isFinal(mod));
                }
                catch (NoSuchFieldException e) {
                    missing.add(pair[1].getSimpleName() + "." + from.getName());
                }
            }
        }
        assertTrue("Missing in RendaDorR: " + missing, missing.isEmpty());
    }
}
