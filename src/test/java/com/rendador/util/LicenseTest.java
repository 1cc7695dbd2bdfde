package com.rendador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.licensing.PreferenceObfuscator;
import com.rendador.RendaDorFeatures;
import com.rendador.amazon.KindleUpgrade;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.widget.LicensePrompt;
import com.rendador.widget.MarketLicensePrompt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The licence as the program runs it: the trial, the licence-key prompt that the server refuses,
 * the market prompt with no market licence service, the unpaid Kindle upgrade, and the trial and
 * grace periods. Nothing here passes the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    @After
    public void backToNoUpgrade() {
        // the package type and status live in statics that outlast the test's application
        License.setUpgradePackageType(License.UpgradePackageType.NO_UPGRADE);
        License.setNonMarketUpgradeStatus(License.UpgradeStatus.TRIAL);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The result of the background upgrade check, as the start phase CHECK_UPGRADE gets it. */
    static License.UpgradeAction checkResult() throws InterruptedException {
        final License.UpgradeAction[] got = new License.UpgradeAction[1];
        License.getCheckUpgradeResult(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                got[0] = (License.UpgradeAction) msg.obj;
            }
        }, 1);
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** Starts the licence again, as the next start of the program does. */
    private static License.UpgradeAction restart() throws InterruptedException {
        License.init(RuntimeEnvironment.getApplication(), RendaDorFeatures.getInstance(), null);
        return checkResult();
    }

    /** Stores a time in the licence's own obfuscated preferences, as the licence code does. */
    private static void store(String key, long time) {
        new PreferenceObfuscator(RuntimeEnvironment.getApplication(), "Rendador", 5, false).putString(key, Long.toString(time));
    }

    private static boolean[] features() {
        boolean[] f = new boolean[17];
        for (int i = 0; i < f.length; i++) {
            f[i] = License.isLicensed(1 << i) == License.LICENSE_POSITIVE;
        }
        return f;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trialStartsAndTheLicenceServerRefusesTheKey() throws Exception {
        server.LocalServer.start();
        // the program started: a first run starts the trial now, with no prompt
        assertEquals(License.UpgradeAction.NONE, checkResult());
        assertTrue(License.isTrial());
        long left = License.timeRemaining("trialStart", 3 * DAY);
        assertTrue(left <= 3 * DAY && left > 3 * DAY - MINUTE);
        assertFalse(License.canEnterLicenseKey());
        // unlicensed, with no upgrade package: the upgrade is offered
        assertTrue(License.canUpgrade());

        // the licence-key prompt, opened by the intent that LicensePrompt.show sends
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "L1");
        Server.setLibId(true);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        LicensePrompt.show(home, 7, true);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LicensePrompt.class.getName(), intent.getComponent().getClassName());
        ActivityController<LicensePrompt> c = Robolectric.buildActivity(LicensePrompt.class, intent).setup();
        LicensePrompt prompt = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // first the upgrade welcome, then the key field
        AlertDialog welcome = latestDialog();
        assertEquals(prompt.getString(R.string.upgrade_welcome_message), shadowOf(welcome).getMessage().toString());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditText key = (EditText) ((LinearLayout) ((LinearLayout) prompt.findViewById(R.id.content)).getChildAt(0)).getChildAt(0);
        key.setText("12345");
        ((Button) prompt.findViewById(R.id.rightButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = (TextView) prompt.findViewById(R.id.message);
        assertEquals(prompt.getString(R.string.license_invalid_format), message.getText().toString());

        key.setText("123456789012345");
        ((Button) prompt.findViewById(R.id.rightButton)).performClick();
        waitFor(() -> prompt.getString(R.string.license_invalid_status).equals(message.getText().toString()));
        // refused: the prompt stays open, the key is invalid and no licensed feature is left
        assertFalse(prompt.isFinishing());
        assertEquals(License.UpgradeStatus.LICENSE_INVALID, License.getNonMarketUpgradeStatus());
        for (boolean f : features()) {
            assertFalse(f);
        }
        assertEquals("123456789012345", AndroidUtil.getStringPref(null, "licenseKey", null));
        ((Button) prompt.findViewById(R.id.leftButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
        Server.clearLibId();
    }

    @Test
    public void trialDaysGracePeriodMarketAndKindle() throws Exception {
        checkResult();
        boolean[] trial = features();

        // trial: three days from its start, to the minute
        store("trialStart", System.currentTimeMillis() - 3 * DAY + MINUTE);
        assertEquals(License.UpgradeAction.NONE, restart());
        assertTrue(License.isTrial());
        store("trialStart", System.currentTimeMillis() - 3 * DAY - MINUTE);
        License.UpgradeAction expired = restart();
        assertEquals(License.UpgradeStatus.TRIAL_EXPIRED, License.getNonMarketUpgradeStatus());
        assertFalse(License.isTrial());
        boolean[] expiredFeatures = features();
        // the upgrade prompt comes only when the expiry takes features away
        assertEquals(!java.util.Arrays.equals(trial, expiredFeatures), expired == License.UpgradeAction.UPGRADE_PROMPT);
        // and stays expired on the next start, with no second prompt
        assertEquals(License.UpgradeAction.NONE, restart());
        assertEquals(License.UpgradeStatus.TRIAL_EXPIRED, License.getNonMarketUpgradeStatus());

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // market: no market licence service, so the market prompt confirms nothing
        MarketLicensePrompt.show(home, 9);
        Intent mi = shadowOf(home).getNextStartedActivity();
        MarketLicensePrompt market = Robolectric.buildActivity(MarketLicensePrompt.class, mi).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(market::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
        assertEquals(License.UpgradeAction.MARKET_UNCONFIRMED_PROMPT, License.processStoredMarketStatus());
        assertFalse(License.isMarketInvalid());
        assertTrue(java.util.Arrays.equals(expiredFeatures, features()));

        // Kindle: the store answers unpaid; saying yes to the purchase ends in the app shutting down
        KindleUpgrade kindle = new KindleUpgrade(home);
        kindle.checkStatus(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TRIAL EXPIRED", kindle.getStatus());
        kindle.checkUpgrade();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog buy = latestDialog();
        assertEquals(home.getString(R.string.expired_message_amazon), shadowOf(buy).getMessage().toString());
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AndroidUtil.getStringPref(null, "kindleToken", null));
        assertTrue(home.isFinishing());

        // grace period: the server says the device was upgraded; three days to enter the key,
        // with trial features and a daily reminder meanwhile
        License.setUpgradeStatusFromServer("UPGRADED");
        assertFalse(License.canUpgrade());
        store("licenseGraceStart", System.currentTimeMillis() - 3 * DAY + MINUTE);
        store("licenseReminder", System.currentTimeMillis() - DAY - MINUTE);
        assertEquals(License.UpgradeAction.REMINDER_PROMPT, restart());
        assertTrue(java.util.Arrays.equals(trial, features()));
        assertEquals(License.UpgradeAction.NONE, restart());
        store("licenseGraceStart", System.currentTimeMillis() - 3 * DAY - MINUTE);
        assertEquals(License.UpgradeAction.EXPIRED_PROMPT, restart());
        assertEquals(License.UpgradeStatus.GRACE_EXPIRED, License.getNonMarketUpgradeStatus());
        assertTrue(java.util.Arrays.equals(expiredFeatures, features()));
    }
}
