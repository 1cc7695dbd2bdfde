package com.rendador.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a time of day in the user's 12 or 24 hour format. Live, it shows the current time and
 * follows the clock; otherwise it shows the time last given to setTime.
 */
public class DigitalClock extends TextView {

    private final Handler handler = new Handler();
    private boolean live = true;
    private boolean attached;

    private final Runnable ticker = new Runnable() {
        public void run() {
            if (live && attached) {
                show(System.currentTimeMillis());
                // Next tick at the start of the next second.
                long now = SystemClock.uptimeMillis();
                handler.postAtTime(ticker, now + (1000 - now % 1000));
            }
        }
    };

    public DigitalClock(Context context) {
        super(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLive(boolean live) {
        this.live = live;
        handler.removeCallbacks(ticker);
        if (live) {
            ticker.run();
        }
    }

    /**
     * Shows the given time (ms since the epoch) and stops following the clock.
     */
    public void setTime(long millis) {
        setLive(false);
        show(millis);
    }

    private void show(long millis) {
        String format = DateFormat.is24HourFormat(getContext()) ? "k:mm" : "h:mm aa";
        setText(DateFormat.format(format, millis));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (live) {
            ticker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        handler.removeCallbacks(ticker);
    }
}
