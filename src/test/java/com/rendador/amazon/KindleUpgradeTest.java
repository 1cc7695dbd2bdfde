package com.rendador.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Kindle upgrade against the Amazon store stand-in, as the activity helper and the settings
 * screen call it: the purchase history holds no upgrade and a purchase is refused, so no token is
 * kept and the status stays what the licence computes; the buy prompt shows only once the trial
 * has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class KindleUpgradeTest {

    @Test
    public void storeAnswersUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KindleUpgrade kindle = new KindleUpgrade(activity);
        String status = kindle.getStatus();

        kindle.checkStatus(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kindle.hasUpgrade());

        kindle.purchase();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kindle.hasUpgrade());
        assertEquals(status, kindle.getStatus());
        assertFalse("PURCHASED".equals(status));

        kindle.checkUpgrade();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TRIAL EXPIRED".equals(status), ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(activity.isFinishing());
    }
}
