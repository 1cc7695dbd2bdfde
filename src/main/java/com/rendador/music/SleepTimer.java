/*
 * A dialog that lets the user pick a sleep delay of 0 to 180 minutes with a seek bar and four
 * repeating +/- buttons, then schedules a stop message on a static handler that calls
 * MusicUtils.fadeout and closes the dialog. The timer state (enabled, setTime) and that handler
 * are static, so a pending stop outlives the activity, while the resumed instance publishes itself
 * through the static activity field. Once a second the static handler checks the wall-clock minute
 * and asks the instance's own handler to refresh the display, counting down while the timer runs.
 * Pressing Set either schedules the stop at uptime plus the chosen minutes or cancels the pending
 * one.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.widget.DigitalClock;
import com.rendador.widget.RepeatingButton;
import com.rendador.widget.RepeatingButton.RepeatListener;

public class SleepTimer extends DialogActivity {
  private static final Logger log = Logger.getRootLogger();
  /**
   * Used only when the timer is off, no minutes were saved in the instance state and no
   * "sleepMins" preference was found.
   */
  private static final int DEFAULT_MINUTES = 30;
  /**
   * Serves as both the seek bar maximum and the clamp bound in init and setTime(int).
   */
  private static final int MAX_MINUTES = 180;
  private static final String STATE_CUR_MINUTES = "curMins";
  private static final int MSG_STOP = 1;
  private static final int MSG_TICK = 2;
  private static final int MSG_TICK_MINUTE = 3;
  private static final int MSG_FINISH = 4;

  private static final int PERCENT_ACCELERATE = 15;
  private static final long START_ACCELERATE = 700;
  private static final long REPEAT_INTERVAL = 250;

  private static final int SMALL_DELTA = 1;
  private static final int LARGE_DELTA = 5;

  /**
   * Static so that a scheduled timer is still seen as running after the activity is recreated;
   * setTime holds the deadline on the SystemClock.uptimeMillis clock.
   */
  private static boolean enabled = false;
  private static long setTime;
  private Resources res;
  private TextView header;
  private TextView minutes;
  private TextView minutesLabel;
  private DigitalClock clock;
  private SeekBar timeBar;
  private RepeatingButton[] adjustButtons;
  private View buttons;
  private View cancel;
  private Button set;
  /**
   * Set in onResume and cleared in onPause; the static handler reaches the UI only through it and
   * does nothing with the UI while it is null.
   */
  private static SleepTimer activity;
  
  private int curMinutes;

  private static final int[] adjustButtonIds = {
    R.id.negLarge, R.id.negSmall, 
    R.id.posSmall, R.id.posLarge
    };

  /**
   * Parallel to adjustButtonIds: index i pairs a button id with its signed minute delta.
   */
  private static final int[] adjustButtonValues = {
    -LARGE_DELTA, -SMALL_DELTA,
    SMALL_DELTA, LARGE_DELTA
  };

  private static Handler handler = new Handler() {
    // Starts at 0, so the first tick after the handler is created always counts as a new minute
    // and triggers a refresh.
    private long lastMinute;
    @Override
    public void handleMessage(Message msg) {
      final int what = msg.what;
      if (what == MSG_TICK) {
        if (activity != null) {
          // Wall-clock minute index, e.g. 125,000 ms gives 2.
          long curMinute = System.currentTimeMillis() / 60000;
          if (curMinute != lastMinute) {
            // Don't make UI calls directly from within a static class.
            activity.activityHandler.sendEmptyMessage(MSG_TICK_MINUTE);
            lastMinute = curMinute;
          }
          // Rescheduled only while an activity is resumed, so the one-second chain stops after
          // onPause and onResume restarts it.
          handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
        }
      } else if (what == MSG_STOP) {
        MusicUtils.fadeout(130);
        enabled = false;
        if (activity!= null) {
          activity.activityHandler.sendEmptyMessage(MSG_FINISH);
        }
        
        // The dialog may already be gone, so the toast uses whichever activity is on top.
        Activity a = RendaDorActivityHelper.getTopActivity();
        if (a != null) {
          Toast.makeText(a, R.string.sleep_fired, Toast.LENGTH_SHORT).show();
        }
      }
    }
  };

  private Handler activityHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      final int what = msg.what;
      if (what == MSG_TICK_MINUTE) {
        // When the timer is off this only moves the end-time clock forward. When it is on, each
        // minute decrements curMinutes but stops at 1, so the display never drops below 1 before
        // MSG_STOP arrives.
        if (!enabled || curMinutes > 1) {
          if (enabled) {
            --curMinutes;
          }
          SleepTimer.this.setTime();
        }
      } else if (what == MSG_FINISH) {
        // Acts as a press of Cancel, which reports RESULT_CANCELED and finishes without touching
        // the timer.
        done.onClick(cancel);
      }
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(RendaDorR.layout.sleep_timer);
    
    res = getResources();

    final int count = adjustButtonIds.length; 
    adjustButtons = new RepeatingButton[count];
    for (int i = 0; i < count; ++i) {
      final RepeatingButton button = (RepeatingButton) findViewById(adjustButtonIds[i]);
      adjustButtons[i] = button;
      button.setOnClickListener(adjustClick);
      button.setRepeatListener(adjustRepeat, REPEAT_INTERVAL);
      button.setAccelerate(START_ACCELERATE, PERCENT_ACCELERATE);
      int value = adjustButtonValues[i];
      String text = Integer.toString(value);
      // Negative values already carry a minus sign, so only positives get one, e.g. 5 becomes
      // "+5".
      if (value > 0) {
        text = "+" + text;
      }
      button.setText(text);
      // adjustTime reads this tag back as the delta.
      button.setTag(Integer.valueOf(value));
    }
    
    cancel = findViewById(R.id.cancel);
    cancel.setOnClickListener(done);
    set = (Button)findViewById(R.id.set);
    set.setOnClickListener(done);

    buttons = findViewById(R.id.adjustButtons);

    header = (TextView)findViewById(R.id.header);
    minutes = (TextView)findViewById(R.id.minutes);
    minutesLabel = (TextView)findViewById(R.id.minutesLabel);
    clock = (DigitalClock)findViewById(R.id.clock);
    clock.setLive(false);
    timeBar = (SeekBar)findViewById(R.id.time);
    
    // Keyboard and D-pad steps move the bar by 5 minutes.
    timeBar.setKeyProgressIncrement(LARGE_DELTA);
    timeBar.setMax(MAX_MINUTES);
    timeBar.setOnSeekBarChangeListener(timeChanged);
    // Change the color of the slider
    Drawable d = timeBar.getProgressDrawable();
    // The tint is applied only to a layered drawable with at least three layers; its first layer,
    // tinted, replaces the whole progress drawable.
    if (d instanceof LayerDrawable) {
      LayerDrawable lD = (LayerDrawable)d;
      if (lD.getNumberOfLayers() >= 3) {
        d = lD.getDrawable(0); // Use the first layer, tinted, as the whole progress drawable
        d.setColorFilter(0x103000FF, PorterDuff.Mode.SRC_OVER);
        timeBar.setProgressDrawable(d);
      }
    }
    
    init(savedInstanceState);
  }

  private void init(Bundle state) {
    // A running timer can only be cancelled here, so the editing controls are hidden and the
    // button becomes Disable.
    if (enabled) {
      timeBar.setVisibility(View.GONE);
      buttons.setVisibility(View.GONE);
      header.setText(R.string.sleep_header_enabled);
      set.setText(R.string.disable_timer);
      // Get the remaining minutes
      long now = SystemClock.uptimeMillis();
      // Remaining minutes are rounded up, e.g. 90,500 ms left gives 1 + 1 = 2. A deadline 90,000
      // ms in the past gives -1 + 1 = 0, and the clamp below catches anything lower.
      int mins = (int)((setTime - now) / 60000) + 1;
      if (mins < 0) {
        mins = 0;
      } else if (mins > MAX_MINUTES) {
        mins = MAX_MINUTES;
      }
      curMinutes = mins;
    } else {
      timeBar.setVisibility(View.VISIBLE);
      buttons.setVisibility(View.VISIBLE);
      header.setText(R.string.sleep_header);
      set.setText(R.string.set_timer);
      if (state != null) {
        // -1 tells setTime() to fall back to the stored preference.
        curMinutes = state.getInt(STATE_CUR_MINUTES, -1);
      } else {
        curMinutes = -1;
      }
    }
    setTime();
  }

  @Override
  public void onResume() {
    super.onResume();
    activity = this;
    // Removing first keeps repeated resumes from starting parallel tick chains.
    handler.removeMessages(MSG_TICK);
    handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
    
  }

  @Override
  public void onPause() {
    super.onPause();
    activity = null;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps a selection that has not been applied across recreation, e.g. rotation.
    outState.putInt(STATE_CUR_MINUTES, curMinutes);
  }

  private void adjustTime(View v) {
    // The tag holds the button's Integer delta; setTime(int) clamps the sum.
    int amount = ((Integer)v.getTag()).intValue();
    setTime(curMinutes + amount);
  }

  private RepeatListener adjustRepeat = new RepeatListener() {
    public void onRepeat(View view, long duration, int repeatcount) {
      adjustTime(view);
    }
  };

  private OnClickListener adjustClick = new View.OnClickListener() {
    public void onClick(View v) {
      adjustTime(v);
    }
  };

  private void setTime() {
    int mins;
    if (!enabled && curMinutes < 0) {
      mins = AndroidUtil.getIntPref(null, "sleepMins", DEFAULT_MINUTES);
    } else {
      mins = curMinutes;
    }
    setTime(mins);
  }

  /**
   * Clamps to 0 to 180, e.g. 200 becomes 180 and -3 becomes 0, then updates both the bar and the
   * labels.
   */
  private void setTime(int mins) {
    if (mins < 0) {
      mins = 0;
    } else if (mins > MAX_MINUTES) {
      mins = MAX_MINUTES;
    }
    // A programmatic setProgress reports fromUser as false, so timeChanged does not call
    // setMinutes a second time.
    timeBar.setProgress(mins);
    setMinutes(mins);
  }

  private void setMinutes(int mins) {
    curMinutes = mins;
    minutes.setText(Integer.toString(mins));
    minutesLabel.setText(res.getQuantityText(R.plurals.minutes, mins));
    // Shows the wall-clock time at which the timer would fire.
    clock.setTime(System.currentTimeMillis() + mins * 60000L);
  }

  private OnSeekBarChangeListener timeChanged = new OnSeekBarChangeListener() {
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
      // Only user drags are handled here; programmatic changes already go through setMinutes.
      if (fromuser) {
        setMinutes(progress);
      }
    }
    public void onStartTrackingTouch(SeekBar seekbar /*unused*/) {
    }
    public void onStopTrackingTouch(SeekBar seekbar /*unused*/) {
    }
  };

  private OnClickListener done = new View.OnClickListener() {
    public void onClick(View v) {
      // Cancel shares this listener; only Set changes the timer state.
      if (v == set) {
        if (enabled) {
          disableTimer();
          Toast.makeText(SleepTimer.this, R.string.sleep_disabled, Toast.LENGTH_SHORT).show();
        } else {
          setTimer();
          String message = getString(R.string.sleep_message, Integer.valueOf(curMinutes));
          Toast.makeText(SleepTimer.this, message, Toast.LENGTH_SHORT).show();
        }
      }
      setResult(v == set ? RESULT_OK : RESULT_CANCELED);
      finish();
    }
  };

  private void setTimer() {
    // Stores the choice so the next dialog opens with it.
    AndroidUtil.setIntPref(null, "sleepMins", curMinutes);
    enabled = true;
    // Uses the uptime clock because sendEmptyMessageAtTime expects it, e.g. 30 minutes gives now +
    // 1,800,000 ms.
    long when = SystemClock.uptimeMillis() + curMinutes*60000L;
    // Drops any earlier stop so that only one is pending.
    handler.removeMessages(MSG_STOP);
    handler.sendEmptyMessageAtTime(MSG_STOP, when);
    setTime = when;
  }

  private void disableTimer() {
    handler.removeMessages(MSG_STOP);
    enabled = false;
  }
}
