package com.rendador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.music.AppSettings;
import com.rendador.widget.DemographicsPrompt;
import com.rendador.widget.Wizard;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start sequence's wizard: the welcome pages on the first start, the notes of the update on
 * the first start after one, nothing on a later start; the wizard pages through to Done. The
 * third start asks for the demographics.
 */
@RunWith(RobolectricTestRunner.class)
public class RendaDorActivityHelperTest {

    private Application app;
    private ServiceController<RendaDorAndroidService> manager;

    @After
    public void stopManager() {
        if (manager != null) {
            manager.destroy();
        }
    }

    @Test
    public void welcomeOnFirstStartUpdateNotesAfterAnUpdateNothingLater() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(mgr));

        // First start: the welcome wizard, paged through to Done.
        Activity screen = newProcessScreen();
        Intent welcome = wizardStarted(screen);
        assertEquals(R.string.welcome_title, welcome.getIntExtra(Wizard.TITLE, -1));
        assertEquals(R.array.welcome_pages, welcome.getIntExtra(Wizard.PAGES, -1));
        String[] pages = app.getResources().getStringArray(R.array.welcome_pages);
        Wizard wizard = Robolectric.buildActivity(Wizard.class, welcome).setup().get();
        for (String page : pages) {
            assertFalse(wizard.isFinishing());
            assertEquals(page, ((TextView) wizard.findViewById(R.id.content)).getText().toString());
            wizard.findViewById(R.id.rightButton).performClick();
        }
        assertTrue(wizard.isFinishing());
        shadowOf(screen).receiveResult(welcome, Activity.RESULT_OK, null);
        assertFalse(AndroidUtil.getBooleanPref(null, "showWelcome", true));

        // The first start after an update from version 50 shows the notes since then.
        AndroidUtil.setIntPref(null, "lastUIVersion", 50);
        Intent notes = wizardStarted(newProcessScreen());
        assertEquals(R.string.welcome_update_title, notes.getIntExtra(Wizard.TITLE, -1));
        assertEquals(R.array.welcome_update_51_pages, notes.getIntExtra(Wizard.PAGES, -1));
        assertEquals(AndroidUtil.getVersionCode(), AndroidUtil.getIntPref(null, "lastUIVersion", -1));

        // A later start shows no wizard; from the third start on, the demographics prompt comes
        // once the licence check has answered, until it has been answered.
        Activity later = newProcessScreen();
        Intent demo = null;
        for (int n = 0; n < 500 && demo == null; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i = shadowOf(later).getNextStartedActivity(); i != null; i = shadowOf(later).getNextStartedActivity()) {
                assertFalse(Wizard.class.getName().equals(i.getComponent().getClassName()));
                demo = DemographicsPrompt.class.getName().equals(i.getComponent().getClassName()) ? i : demo;
            }
        }
        assertNotNull(demo);
        shadowOf(later).receiveResult(demo, Activity.RESULT_CANCELED, null);
        assertFalse(AndroidUtil.getBooleanPref(null, "demoPrompt", true));
    }

    /** A screen opened as the first one of a new process (the start sequence is per process). */
    private Activity newProcessScreen() throws Exception {
        RendaDorActivityHelper.onServiceShutdown();
        RendaDorActivityHelper.initPhase = RendaDorActivityHelper.StartPhase.SHOW_WELCOME;
        Field child = RendaDorActivityHelper.class.getDeclaredField("currentChildActivity");
        child.setAccessible(true);
        child.setInt(null, 0);
        Activity screen = Robolectric.buildActivity(AppSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Intent wizardStarted(Activity screen) {
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(Wizard.class.getName(), i.getComponent().getClassName());
        return i;
    }
}
