/*
 * Dialog-only activity that shows a background problem message with OK and Cancel buttons.
 * Pressing OK opens a fixed web page with an ACTION_VIEW intent; either button then finishes the
 * activity.
 */
package com.rendador.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rendador.basic.R;
import com.rendador.ui.DialogActivity;

public class BackgroundPrompt extends DialogActivity {
    private final static String BUG_REPORT_URL = "http://code.google.com/p/android/issues/detail?id=9663";
    /**
     * One listener serves both buttons; which tells them apart, and finish runs for either so the
     * empty activity does not stay behind the dialog.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface di, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(BUG_REPORT_URL));
                startActivity(intent);
            }
            finish();
        }
    };
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PromptDialog dialog = PromptDialog.createDialog(this, R.string.background_bug_title, R.string.background_bug_message,
                                                        R.string.ok, listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        dialog.setCancelable(true);
        dialog.show();
    }
}
