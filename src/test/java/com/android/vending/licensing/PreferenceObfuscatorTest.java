package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The obfuscated preferences that util.License keeps its trial, licence and upgrade state in.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceObfuscatorTest {

    /** Where PreferenceObfuscator(ctx, "Rendador", ...) keeps its values. */
    private static final String FILE = "obfuscated_Rendador";

    @Test
    public void valuesComeBackAndConvertFromTheOldStore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceObfuscator prefs = new PreferenceObfuscator(ctx, "Rendador", 5, false);
        prefs.putString("sample", "1234567890");

        assertEquals("1234567890", new PreferenceObfuscator(ctx, "Rendador", 5, false).getString("sample"));
        assertFalse(ctx.getSharedPreferences(FILE, 0).getString("sample", "").contains("1234567890"));
        assertNull(prefs.getString("licenseCode"));

        PreferenceObfuscator old = new PreferenceObfuscator(ctx, "com.rendador.basic", 1024, true);
        old.putString("upgrade", "TRIAL");
        prefs.convertString("upgrade", old);
        assertEquals("TRIAL", prefs.getString("upgrade"));
        assertNull(old.getString("upgrade"));
    }

    @Test
    public void changedOrMovedValuesFailValidation() {
        Context ctx = RuntimeEnvironment.getApplication();
        final PreferenceObfuscator prefs = new PreferenceObfuscator(ctx, "Rendador", 5, false);
        SharedPreferences file = ctx.getSharedPreferences(FILE, 0);

        prefs.putString("licenseCode", "0");
        char[] stored = file.getString("licenseCode", null).toCharArray();
        int i = stored.length / 2;
        stored[i] = stored[i] == 'A' ? 'B' : 'A';
        file.edit().putString("licenseCode", new String(stored)).commit();
        assertThrows(ValidationException.class, () -> prefs.getString("licenseCode"));

        prefs.putString("upgrade", "LICENSED");
        file.edit().putString("marketLicenseStatus", file.getString("upgrade", null)).commit();
        assertThrows(ValidationException.class, () -> prefs.getString("marketLicenseStatus"));
    }
}
