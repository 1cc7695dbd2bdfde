package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.util.Server;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Birth year and gender go to the server once; what could not be sent is sent by sendIfNeeded
 * later, and then not again.
 */
@RunWith(RobolectricTestRunner.class)
public class DemographicsPromptTest {

    private static void libId(String id) {
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), id);
        Server.clearLibId();
    }

    @After
    public void forget() {
        Server.clearLibId();
    }

    @Test
    public void chosenYearAndGenderAreSentOnce() throws Exception {
        server.LocalServer.start();
        libId("L1");
        DemographicsPrompt prompt = Robolectric.buildActivity(DemographicsPrompt.class).setup().get();
        IcsSpinner year = (IcsSpinner) prompt.findViewById(R.id.year);
        int newest = Calendar.getInstance().get(Calendar.YEAR) - 10;
        year.setSelection(2);
        ((RadioButton) prompt.findViewById(R.id.female)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        prompt.findViewById(R.id.rightButton).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertEquals(newest - 1, AndroidUtil.getIntPref(null, "birthyear", 0));
        assertEquals("FEMALE", AndroidUtil.getStringPref(null, "gender", null));
        // sent in the background; the server took it, so nothing is left to send
        long end = System.currentTimeMillis() + 10000;
        while (!AndroidUtil.prefsContain(null, "sendDemo") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(AndroidUtil.getBooleanPref(null, "sendDemo", true));
        assertFalse(DemographicsPrompt.sendIfNeeded());

        // without a library id nothing can be sent: kept for later, sent once the id is there
        libId("");
        assertTrue(DemographicsPrompt.sendToServer(1980, "MALE"));
        assertTrue(AndroidUtil.getBooleanPref(null, "sendDemo", false));
        libId("L1");
        assertFalse(DemographicsPrompt.sendIfNeeded());
        assertFalse(AndroidUtil.getBooleanPref(null, "sendDemo", true));

        // OK with nothing chosen keeps the prompt open; cancel closes it
        DemographicsPrompt empty = Robolectric.buildActivity(DemographicsPrompt.class).setup().get();
        empty.findViewById(R.id.rightButton).performClick();
        assertFalse(empty.isFinishing());
        empty.findViewById(R.id.leftButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }
}
