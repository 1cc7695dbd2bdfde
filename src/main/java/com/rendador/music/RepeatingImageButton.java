package com.rendador.music;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held after a long press, calls its RepeatListener every interval
 * ms with the time held and a count (0 on the first call). On release the listener gets a last
 * call with count -1.
 */
public class RepeatingImageButton extends ImageButton
{
    public interface RepeatListener
    {
        void onRepeat(View v, long howlong, int repcnt);
    }

    private long startTime;
    private int repeatCount;
    private long interval = 500;
    private RepeatListener listener;

    public RepeatingImageButton(Context context)
    {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval)
    {
        listener = l;
        this.interval = interval;
    }

    @Override
    public boolean performLongClick()
    {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            finishRepeat();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        {
            finishRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void finishRepeat()
    {
        removeCallbacks(repeater);
        if (startTime != 0)
        {
            doRepeat(true);
            startTime = 0;
        }
    }

    private final Runnable repeater = new Runnable()
    {
        public void run()
        {
            doRepeat(false);
            if (isPressed())
            {
                postDelayed(this, interval);
            }
        }
    };

    private void doRepeat(boolean last)
    {
        long now = SystemClock.elapsedRealtime();
        if (listener != null)
        {
            listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }
}
