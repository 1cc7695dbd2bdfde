/*
 * A button that, once long-pressed, calls a RepeatListener over and over until it is released, and
 * can shorten the delay between calls after it has been held for a while. performLongClick records
 * the start time and posts a Runnable; each run reports the elapsed time and a rising count and
 * reposts itself while the button stays pressed. Releasing it by touch or by the center or enter
 * key removes the Runnable, sends a final call with count -1 and resets the delay.
 */
package com.rendador.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class RepeatingButton extends Button {

  /**
   * Floor in milliseconds for the accelerated delay.
   */
  private static final int MIN_INTERVAL = 10;
  
  /**
   * Hold time in ms after which acceleration starts; 0 disables it.
   */
  private long startInterval;
  private int percentDecrease;
  
  private long interval = 500;
  /**
   * Current delay, shrunk during acceleration and reset to interval on release.
   */
  private long curInterval = interval;
  private RepeatListener listener;
  private long startTime;
  private int repeatCount;
  
  
  public RepeatingButton(Context context) {
    this(context, null);
  }

    
  public RepeatingButton(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.buttonStyle);
  }

  
  public RepeatingButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setFocusable(true);
    setLongClickable(true);
  }
  

  public void setRepeatListener(RepeatListener listener, long interval) {
    this.listener = listener;
    this.curInterval = interval;
    this.interval = interval;
  }
  

  public void setAccelerate(long startAt, int percentDecrease) {
    this.startInterval = startAt;
    this.percentDecrease = percentDecrease;
  }
  
  
  public interface RepeatListener {
    
    /**
     * Called when a button is repeating
     */
    void onRepeat(View v, long startTime, int repeatCount);
  }


  /**
   * A nonzero startTime marks a repeat in progress for the release handlers.
   */
  public boolean performLongClick() {
    startTime = SystemClock.elapsedRealtime();
    repeatCount = 0;
    post(repeater);
    return true;
  }


  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP
        || event.getAction() == MotionEvent.ACTION_CANCEL) {
      // remove the repeater, but call the hook one more time
      removeCallbacks(repeater);
      // Zero means no repeat ran, so a plain tap sends no final call.
      if (startTime != 0) {
        doRepeat(true);
        startTime = 0;
        curInterval = interval;
      }
    }
    return super.onTouchEvent(event);
  }


  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        removeCallbacks(repeater);
        if (startTime != 0) {
          doRepeat(true);
          startTime = 0;
          curInterval = interval;
        }
        break;
    }
    return super.onKeyUp(keyCode, event);
  }
  
  private Runnable repeater = new Runnable() {
    public void run() {
      doRepeat(false);
      if (isPressed()) {
        long curInterval = RepeatingButton.this.curInterval;
        if (startInterval != 0) {
          long now = SystemClock.elapsedRealtime();
          if (now - startTime > startInterval) {
            // E.g. 500 ms at 20% becomes 400, then 320, then 256, and so on down to MIN_INTERVAL.
            curInterval -= (int)(curInterval * (percentDecrease / 100F));
            if (curInterval < MIN_INTERVAL) curInterval = MIN_INTERVAL;
            RepeatingButton.this.curInterval = curInterval;
          }
        }
        postDelayed(this, curInterval);
      }
    }
  };

  
  private void doRepeat(boolean last) {
    long now = SystemClock.elapsedRealtime();
    if (listener != null) {
      // The second argument is elapsed milliseconds, not a start time; -1 marks the final call.
      listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
    }
  }
}
