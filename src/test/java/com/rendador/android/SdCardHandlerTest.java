package com.rendador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The manager's database name: one without a card (so the manager starts under Robolectric and on
 * card-less devices), none while the card is in a passing state (the manager waits), and one per
 * card once a card is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardHandlerTest {

    @Test
    public void databaseNameFollowsTheCard() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtil.init(app, null, "test_error.log", "Test");
        SdCardHandler.init(app);
        SdCardHandler.setState();

        // Robolectric's storage starts "removed": no card, nothing to wait for
        assertEquals("rendador_0.db", SdCardHandler.getDbNameOrNull());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertNull(SdCardHandler.getDbNameOrNull());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        assertNull(SdCardHandler.getDbNameOrNull());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String card = SdCardHandler.getDbNameOrNull();
        assertNotEquals("rendador_0.db", card);
        assertEquals(card, SdCardHandler.getDbNameOrNull());
        assertEquals("rendador_" + SdCardHandler.getCardId() + ".db", card);
        assertEquals("libId-" + SdCardHandler.getCardId(), AndroidUtil.getCardSpecificPrefKey("libId"));
    }
}
