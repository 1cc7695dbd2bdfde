/*
 * A Form activity that takes a 15-digit license key and runs a small state machine driven by
 * messages to LicensePromptHandler. currentWhat holds the current state and is kept in saved
 * instance state. onStart posts WHAT_INIT, which starts a fresh flow from WHAT_NOT_STARTED or
 * replays a message that arrived while the activity was stopped. The flow runs from an optional
 * upgrade welcome, through key entry or a license result message, to a thank-you prompt and
 * finally RESULT_OK or RESULT_CANCELED. Key checks run on a background thread against the Server
 * and report through formHandler; the static valid flag they set is what onOK reads.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.music.AppSettings;
import com.rendador.util.License;
import com.rendador.util.License.LicenseState;
import com.rendador.util.License.UpgradeStatus;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;

import java.io.IOException;

public class LicensePrompt extends Form
{
    /**
     * These values are both state codes stored in currentWhat and message codes handled by
     * LicensePromptHandler.
     */
    protected static final int WHAT_NOT_STARTED = 10;
    protected static final int WHAT_SHOW_UPGRADE_WELCOME = 11;
    protected static final int WHAT_UPGRADE_WELCOME_DONE = 12;
    protected static final int WHAT_LICENSE_SUCCESS = 13;
    protected static final int WHAT_LICENSE_TIMEOUT = 14;
    protected static final int WHAT_SHOW_POST_UPGRADE = 15;
    protected static final int WHAT_DONE = 16;
    protected static final int WHAT_CANCELED = 17;
    protected static final int WHAT_INIT = 18;

    /**
     * Set in onCreate, so the caller sees it if the activity ends before WHAT_DONE or
     * WHAT_CANCELED sets a final result.
     */
    public static final int RESULT_STARTED = RESULT_FIRST_USER;
    public static final int RESULT_TIMED_OUT = RESULT_FIRST_USER + 1;

    protected static final String INTENT_CURRENT_STATE = "currentWhat";

    protected int currentWhat = WHAT_NOT_STARTED;

    protected PromptDialog pd;
    protected LicensePromptHandler licensePromptHandler;
    /**
     * Only the latest message that arrives while the handler is closed is kept; an earlier one is
     * overwritten.
     */
    protected Message closedMessage = null;
    private boolean destroyed;
    /**
     * Static, so it is shared by all instances and holds the outcome of the most recent validate
     * call.
     */
    private static boolean valid;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        licensePromptHandler = new LicensePromptHandler();
        // A restored state other than WHAT_NOT_STARTED keeps init from restarting the flow.
        if (b != null) currentWhat = b.getInt(INTENT_CURRENT_STATE, WHAT_NOT_STARTED);
        setResult(RESULT_STARTED);
        onCreateHelper();
    }

    protected void onCreateHelper()
    {
        ImageView iv = (ImageView) findViewById(R.id.image);
        iv.setImageResource(R.drawable.google_checkout);
        iv.setVisibility(View.VISIBLE);

        // make the key a number field
        EditText edit = fields[0];
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Clearing the no-extract flag allows the full-screen extract editor for the key field.
        edit.setImeOptions(edit.getImeOptions() & ~EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // just in case main msg has a web link, enable linking
        message.setAutoLinkMask(Linkify.WEB_URLS);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        licensePromptHandler.sendEmptyMessage(WHAT_INIT);
    }

    private void init()
    {
        // Re-shows a prompt that onStop dismissed.
        if (pd != null) pd.show();

        // After a stop the handler was closed; it is reopened and the one captured message is
        // replayed. A first start instead begins at WHAT_NOT_STARTED.
        if (licensePromptHandler.isClosed())
        {
            licensePromptHandler.open();
            if (closedMessage != null) licensePromptHandler.sendMessage(closedMessage);
        } else if (currentWhat == WHAT_NOT_STARTED)
        {
            licensePromptHandler.nextState(currentWhat);
        }
    }

    @Override
    protected void onStop()
    {
        if (pd != null) pd.dismiss();
        // While closed, the handler stores incoming messages instead of acting on them, so no
        // dialog is opened on a stopped activity.
        licensePromptHandler.close();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Makes the handler drop every later message.
        destroyed = true;
        closedMessage = null;
        pd = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(INTENT_CURRENT_STATE, currentWhat);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void validate(final EditText field, final String text0, final int num, boolean dismissing)
    {
        boolean invalidFormat = false;
        // The key must be exactly 15 characters and parse as a long: "123456789012345" passes,
        // while 14 digits or any letter fail.
        if (text0.length() != 15)
        {
            invalidFormat = true;
        } else
        {
            try
            {
                Long.parseLong(text0);
            } catch (NumberFormatException ignore)
            {
                invalidFormat = true;
            }
        }

        if (invalidFormat)
        {
            formHandler.sendMessage(formHandler.obtainMessage(1, num, 3, getString(R.string.license_invalid_format)));
        } else
        {
            new LowPriThread() {
                public void run()
                {
                    int msgid = LicensePrompt.validate(text0);
                    String msg = null;
                    // State 2 is sent when validate returns 0; state 3 carries the error string
                    // from the returned resource id.
                    int state = 2;
                    if (msgid != 0)
                    {
                        state = 3;
                        msg = getString(msgid);
                    }
                    formHandler.sendMessage(formHandler.obtainMessage(1, num, state, msg));
                }
            }.start();
        }
    }

    /**
     * @return resource id of error, 0 for no error
     * Note: if the server is not reachable, 0 is returned and the license check is deferred.
     */
    private synchronized static int validate(String key)
    {
        // The key is stored before the server is contacted, so setLicense can resend it later even
        // if this check fails.
        AndroidUtil.setStringPref(null, "licenseKey", key);

        int ret = 0;
        // Stays true when the server throws or returns an unlisted state, which marks a later
        // recheck through setNonMarketLicenseCheck.
        boolean updateSvr = true;
        UpgradeStatus st = UpgradeStatus.LICENSE_UNCONFIRMED;
        valid = false;

        try
        {
            Server svr = Server.getInstance();
            LicenseState res = svr.setLicenseKey(key);
            // Reached only when setLicenseKey returned without throwing.
            updateSvr = false;

            if (res == LicenseState.VALID)
            {
                valid = true;
                st = UpgradeStatus.LICENSE_VALID;
            } else if (res == LicenseState.INVALID)
            {
                ret = R.string.license_invalid_status;
                st = UpgradeStatus.LICENSE_INVALID;
            } else if (res == LicenseState.GRACEEXPIRED)
            {
                ret = R.string.license_expired_status;
                st = UpgradeStatus.GRACE_EXPIRED;
            } else
            {
                // Any other state leaves the status unconfirmed and ret at 0, so the form accepts
                // the key and the check is retried later.
                updateSvr = true;
            }
        } catch (IOException ignore)
        {
        } catch (Exception e)
        {
            log.error("LicensePrompt.validate: server error:", e);
        }

        UpgradeStatus curSt = License.getNonMarketUpgradeStatus();
        // A stored GRACE_EXPIRED is replaced only by LICENSE_VALID; for example, an unreachable
        // server leaves st LICENSE_UNCONFIRMED, and that is not written over GRACE_EXPIRED.
        if (st == UpgradeStatus.LICENSE_VALID || curSt != UpgradeStatus.GRACE_EXPIRED)
            License.setNonMarketUpgradeStatus(st);
        License.setNonMarketLicenseCheck(updateSvr);
        return ret;
    }

    /**
     * Called to update the server w/ the currently stored license key.
     */
    public static synchronized void setLicense()
    {
        // With no stored key the server is not called and any pending recheck is cleared.
        String key = AndroidUtil.getStringPref(null, "licenseKey", "");
        if (key != null && key.length() > 0)
            validate(key);
        else
            License.setNonMarketLicenseCheck(false);
    }

    /**
     * If the license is valid, go to the post-upgrade message.
     */
    @Override
    protected boolean onOK()
    {
        boolean ok = true;
        if (valid)
        {
            licensePromptHandler.nextState(WHAT_SHOW_POST_UPGRADE);
            // Returning false keeps the form open while the thank-you prompt takes over; an
            // invalid or unconfirmed key returns true.
            ok = false;
        }
        return ok;
    }

    @Override
    protected void onCancel()
    {
        licensePromptHandler.nextState(WHAT_CANCELED);
    }

    /**
     * empty implementation hook
     */
    protected void onUpgradeWelcomeDone()
    {
    }

    private void showUpgradeWelcome()
    {
        // pd is kept so onStop can dismiss it and init can show it again.
        pd = new PromptDialog(this);
        pd.setTitle(R.string.thank_you_title);
        pd.setMessage(getString(R.string.upgrade_welcome_message));
        OnClickListener ocl = new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                pd = null;
                // The welcome is shown once; the preference is cleared when it is acknowledged.
                AndroidUtil.setBooleanPref(null, "showUpgrade", false);
                licensePromptHandler.nextState(WHAT_UPGRADE_WELCOME_DONE);
            }
        };
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), ocl);
        pd.show();
    }

    private void showPostUpgradeMsg()
    {
        pd = new PromptDialog(this);
        pd.setTitle(R.string.thank_you_title);
        pd.setMessage(getString(R.string.valid_license_message));
        OnClickListener ocl = new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                pd = null;
                // Only the positive button moves to WHAT_DONE.
                if (id == DialogInterface.BUTTON_POSITIVE) licensePromptHandler.nextState(WHAT_DONE);
            }
        };
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), ocl);
        pd.show();
    }

    /**
     * @param nextState state to go to after prompt shown
     */
    private void showUnreachableMsg(final int nextState)
    {
        pd = new PromptDialog(this);
        pd.setTitle(R.string.unreachable_title);
        pd.setMessage(getString(R.string.unreachable_message));
        OnClickListener ocl = new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                pd = null;
                licensePromptHandler.nextState(nextState);
            }
        };
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), ocl);
        pd.show();
    }

    public static void show(Activity act, int reqcode, boolean addHelpMsg)
    {
        int titleid = -1;
        int msgid = -1;
        // Network and library-id checks run only when called from AppSettings; any other caller
        // gets the key form directly.
        if (act instanceof AppSettings)
        {
            if (!AndroidUtil.hasNetwork())
            {
                titleid = R.string.no_network_title;
                msgid = R.string.no_network_message;
            } else if (!Server.hasLibId())
            {
                titleid = R.string.starting_title;
                msgid = R.string.starting_message;
            }
        }
        // -1 means neither check failed, so the key form is shown.
        if (titleid != -1)
        {
            OKPrompt.show(act, reqcode, titleid, msgid, true, android.R.drawable.ic_dialog_info);
        } else
        {
            String msg = act.getString(R.string.license_prompt_message);
            if (addHelpMsg) msg += String.format(act.getString(R.string.license_prompt_pref_message), act.getString(R.string.license_menu_setting));
            // The one-element arrays give the form a single field, and the last array passes the
            // stored key, or null if none.
            String[] blank = new String[1];
            show(act, LicensePrompt.class, 0, msg, 0, blank, blank, new String[] { AndroidUtil.getStringPref(null, "licenseKey", null) }, reqcode, false, false, 0);
        }
    }

    protected final class LicensePromptHandler extends Handler
    {
        private boolean closed = false;

        /*
         * Records the new state and posts it to this handler.
         */
        protected void nextState(int next)
        {
            // The state is recorded before posting, so a save between the two steps still holds
            // the pending state.
            currentWhat = next;
            sendEmptyMessage(next);
        }

        protected void close()
        {
            closed = true;
        }

        protected void open()
        {
            closed = false;
        }

        protected boolean isClosed()
        {
            return closed;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed) return;
            final int what = msg.what;
            if (closed)
            {
                // Only what and obj are copied into the stored message.
                closedMessage = licensePromptHandler.obtainMessage(msg.what, msg.obj);
            } else
            {
                switch (what)
                {
                    case WHAT_NOT_STARTED:
                        // The welcome defaults to shown until its preference is set to false.
                        if (AndroidUtil.getBooleanPref(null, "showUpgrade", true))
                            licensePromptHandler.nextState(WHAT_SHOW_UPGRADE_WELCOME);
                        else
                            licensePromptHandler.nextState(WHAT_UPGRADE_WELCOME_DONE);
                        break;
                    case WHAT_SHOW_UPGRADE_WELCOME:
                        showUpgradeWelcome();
                        break;
                    case WHAT_UPGRADE_WELCOME_DONE:
                        onUpgradeWelcomeDone();
                        break;
                    case WHAT_LICENSE_SUCCESS:
                        // obj is an UpgradeStatus: LICENSE_VALID goes to the thank-you prompt,
                        // LICENSE_UNCONFIRMED shows the unreachable prompt and then WHAT_DONE, and
                        // anything else goes straight to WHAT_DONE.
                        setProgress(false, 0);
                        UpgradeStatus result = (UpgradeStatus) msg.obj;
                        if (result == UpgradeStatus.LICENSE_VALID) licensePromptHandler.nextState(WHAT_SHOW_POST_UPGRADE);
                        else if (result == UpgradeStatus.LICENSE_UNCONFIRMED) showUnreachableMsg(WHAT_DONE);
                        else licensePromptHandler.nextState(WHAT_DONE);
                        break;
                    case WHAT_LICENSE_TIMEOUT:
                        setProgress(false, 0);
                        // A timeout shows the unreachable prompt and then cancels.
                        showUnreachableMsg(WHAT_CANCELED);
                        break;
                    case WHAT_SHOW_POST_UPGRADE:
                        showPostUpgradeMsg();
                        break;
                    case WHAT_DONE:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case WHAT_CANCELED:
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case WHAT_INIT:
                        init();
                        break;
                    default:
                        log.error("LicensePrompt.handleMessage: unexpected message");
                        break;
                }
            }
        }
    }
}
