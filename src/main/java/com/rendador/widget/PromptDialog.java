package com.rendador.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Alert dialog with a title, a message and up to three buttons. The createDialog helpers build the
 * usual one-button prompts; a title id of -1 leaves the dialog without a title.
 */
public class PromptDialog extends AlertDialog {

    private boolean linkify;

    public PromptDialog(Context context) {
        super(context);
    }

    /**
     * With linkify set, the links in the message can be tapped: URLs, mail addresses and phone
     * numbers in plain text, and the links of an HTML message as they are.
     */
    public void setLinkify(boolean linkify) {
        this.linkify = linkify;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (linkify) {
            TextView message = (TextView) findViewById(android.R.id.message);
            if (message != null) {
                CharSequence text = message.getText();
                // Linkify would drop the links an HTML message already has.
                boolean hasLinks = text instanceof Spanned
                        && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0;
                if (!hasLinks) {
                    Linkify.addLinks(message, Linkify.ALL);
                }
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static PromptDialog createDialog(Context context, int title, CharSequence msg, int icon,
            int okText, DialogInterface.OnClickListener listener) {
        PromptDialog dialog = new PromptDialog(context);
        if (title != -1) {
            dialog.setTitle(title);
        }
        if (icon != 0) {
            dialog.setIcon(icon);
        }
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okText), listener);
        return dialog;
    }

    public static PromptDialog createDialog(Context context, int title, int msg, int icon,
            int okText, DialogInterface.OnClickListener listener) {
        return createDialog(context, title, context.getString(msg), icon, okText, listener);
    }

    public static PromptDialog createDialog(Context context, int title, int msg, int okText,
            DialogInterface.OnClickListener listener) {
        return createDialog(context, title, context.getString(msg), 0, okText, listener);
    }

    /**
     * A message with one button that only closes the dialog.
     */
    public static PromptDialog createDialog(Context context, CharSequence msg, int okText) {
        return createDialog(context, -1, msg, 0, okText, null);
    }

    public static PromptDialog createDialog(Context context, int msg, int okText) {
        return createDialog(context, context.getString(msg), okText);
    }
}
