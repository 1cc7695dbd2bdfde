package com.rendador.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.music.ExpiredActivity;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.ui.RendaDorHome;
import com.rendador.widget.PromptReminderDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The version the server asks for: expiry through ExpiredActivity when its minimum is above ours,
 * the update prompt when its current version is, and the rate prompt after enough plays.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Server parameters, kept where the manager keeps the ones the server sends. */
    private static void serverSays(String name, Integer version) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(name, version == null ? null : Integer.toString(version));
        AndroidUtil.getParamHandler().updateServerParams(m);
    }

    private ServiceController<RendaDorAndroidService> manager;

    @After
    public void forget() {
        if (manager != null) {
            manager.destroy();
        }
        serverSays("minvers", null);
        serverSays("curvers", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent market(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), i.getDataString());
        return i;
    }

    @Test
    public void expiryUpdateAndRatePrompts() {
        Application app = RuntimeEnvironment.getApplication();
        int ours = AndroidUtil.getVersionCode(app);

        // the server's minimum version is above ours: the first screen hands over to the expiry
        serverSays("minvers", ours + 1);
        RendaDorActivityHelper.onServiceShutdown();
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr, new ComponentName(app, RendaDorAndroidService.class),
                (manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create()).get().onBind(mgr));
        ActivityController<RendaDorHome> first = Robolectric.buildActivity(RendaDorHome.class).setup();
        RendaDorHome home = first.get();
        idle();
        assertTrue(home.isFinishing());
        Intent next;
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (!ExpiredActivity.class.getName().equals(next.getComponent().getClassName()));
        ExpiredActivity expired = Robolectric.buildActivity(ExpiredActivity.class, next).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.expired_message), shadowOf(dialog).getMessage().toString());
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON2).performClick();
        idle();
        market(expired);
        assertTrue(AndroidUtil.getLongPref(app, "next_update_check", 0) >= before + DAY);
        assertTrue(expired.isFinishing());
        first.destroy();

        // the server knows a newer version: the update prompt, then not again for a week after "Later"
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidUtil.removePref(app, "next_update_check");
        serverSays("curvers", ours + 1);
        PromptReminderDialog update = Update.createUpdateDialog(screen);
        assertEquals(1, update.shouldShow());
        update.show();
        before = System.currentTimeMillis();
        update.getButton(DialogInterface.BUTTON1).performClick();
        idle();
        assertTrue(AndroidUtil.getLongPref(app, "next_update_check", 0) >= before + 7 * DAY);
        assertEquals(0, Update.createUpdateDialog(screen).shouldShow());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // the rate prompt (the player shows it once after 40 plays) opens the market and leaves
        // the update check time alone
        long nextCheck = AndroidUtil.getLongPref(app, "next_update_check", 0);
        PromptReminderDialog rate = Update.createRateDialog(screen);
        rate.show();
        assertEquals(app.getString(R.string.rate_message), shadowOf(rate).getMessage().toString());
        rate.getButton(DialogInterface.BUTTON2).performClick();
        idle();
        market(screen);
        assertEquals(nextCheck, AndroidUtil.getLongPref(app, "next_update_check", 0));
    }

    @Test
    public void versionCompare() {
        Application app = RuntimeEnvironment.getApplication();
        int ours = AndroidUtil.getVersionCode(app);
        // unknown until the server has said, equal counts as up to date
        assertEquals(-1, Update.checkVersion(app, false));
        assertEquals(-1, Update.checkVersion(app, true));
        serverSays("minvers", ours);
        serverSays("curvers", ours + 1);
        assertEquals(0, Update.checkVersion(app, false));
        assertEquals(1, Update.checkVersion(app, true));
        assertEquals(0, Update.checkExpired.isValid(app));
        serverSays("minvers", ours + 1);
        serverSays("curvers", ours - 1);
        assertEquals(1, Update.checkVersion(app, false));
        assertEquals(0, Update.checkVersion(app, true));
    }
}
