package com.rendador.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.ui.DialogActivity;

/**
 * Custom Dialog to display very small amounts of text w/ a custom minimal
 * layout, rather than rely on default dialog layout & text.
 * 
 * @require the text of the msg to be a resource. This is not a 'general'
 *          dialog, intended for small static msgs.
 */
public class MessageDialog extends DialogActivity
{
    private static final String INTENT_MSGID = "msg";
    private static final String INTENT_DISPLAY_TIME = "time";

    private int msgid;
    private long displayTime;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = savedInstanceState;
        if (extras == null || !extras.containsKey(INTENT_MSGID))
        {
            Intent intent = getIntent();
            if (intent != null) extras = intent.getExtras();
        }
        if (extras != null)
        {
            msgid = extras.getInt(INTENT_MSGID);
            displayTime = extras.getLong(INTENT_DISPLAY_TIME);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);

        if (msgid != 0)
        {
            TextView msg = (TextView) findViewById(R.id.message);
            msg.setText(msgid);
        }

        if (displayTime != 0) handler.sendEmptyMessageDelayed(0, displayTime);
    }

    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            finish();
        }
    };

    public static void show(Activity act, int msg, long displayTime)
    {
        Intent intent = new Intent(act, MessageDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(INTENT_MSGID, msg);
        intent.putExtra(INTENT_DISPLAY_TIME, displayTime);
        act.startActivity(intent);
    }
}
