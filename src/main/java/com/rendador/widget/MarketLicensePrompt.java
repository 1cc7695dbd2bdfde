/*
 * Replaces key entry with a market license check: progress is shown from creation, and once the
 * welcome step ends License is asked for a result. The result comes back to the inherited handler
 * as WHAT_LICENSE_SUCCESS or WHAT_LICENSE_TIMEOUT, which drive the same closing states.
 */
package com.rendador.widget;

import android.app.Activity;

import com.rendador.basic.R;
import com.rendador.util.License;

public final class MarketLicensePrompt extends LicensePrompt
{
    @Override
    protected boolean isProgressOpaque() { return false; }

    @Override
    protected void onCreateHelper()
    {
        setProgress(true, 0);
    }

    @Override
    protected void onUpgradeWelcomeDone()
    {
        License.getMarketResult(licensePromptHandler, WHAT_LICENSE_SUCCESS, WHAT_LICENSE_TIMEOUT);
        super.onUpgradeWelcomeDone();
    }

    @Override
    protected boolean onOK()
    {
        return true; // dismiss
    }

    @Override
    protected void onCancel()
    {
        // Stops the pending check before the parent moves to WHAT_CANCELED.
        License.cancelLicenseCheck("canceled");
        super.onCancel();
    }

    @Override
    protected boolean validateAll()
    {
        return true;
    }

    public static void show(Activity act, int reqcode)
    {
        show(act, MarketLicensePrompt.class, R.string.license_market_prompt_title,
                act.getString(R.string.license_market_prompt_message), 0, null, null, null, reqcode, false, true, 0);
    }
}
