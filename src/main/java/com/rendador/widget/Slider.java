/*
 * Draws a slider with one marker, or two when dual is set, that moves along a horizontal or
 * vertical track between min and max. Its look comes from a background and a knob drawable, or
 * from a drawn bar with big, medium and small tick lines and a green circle when those are absent.
 * initSlider reads the settings, onMeasure sizes the view, and onDraw turns each value in pos into
 * a pixel offset. onTouchEvent does the reverse: it picks the nearest marker, turns the touch into
 * a value clamped to min..max and reports changes to the listener. While a drag is under way,
 * touchState blocks programmatic position changes.
 */
package com.rendador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rendador.log.Logger;

public class Slider extends View {
  /**
   * onPositionChanged is called from onTouchEvent only when a marker's value actually changes,
   * with the marker index (0 or 1); onPositionChangeCompleted is called on ACTION_UP and
   * ACTION_CANCEL.
   */
  public interface OnPositionChangedListener {
    void onPositionChanged(Slider slider, int oldPos, int newPos, int index);
    void onPositionChangeCompleted();
  }

  /**
   * Called for every touch event that arrives while the slider is disabled.
   */
  public interface OnDisabledTouchListener {
    void onTouched(Slider slider);
  }

  private static final Logger log = Logger.getRootLogger();

  private static final int STATE_RELEASED = 0;
  private static final int STATE_TOUCHING = 1;

  private OnPositionChangedListener mPositionListener;

  private boolean vertical; // The orientation of the view.
  private boolean dual; // Whether we are displaying two markers or not.
  /**
   * Index 1 is drawn, touched and returned only when dual is true.
   */
  private int pos[] = new int[2]; // The position of the markers.
  /**
   * Chosen on ACTION_DOWN and kept for the MOVE and UP events of the same gesture.
   */
  private int posIndex = 0; // The marker position that we are currently moving.
  private int deltaX; // Offset of the touch point within the marker.
  private int deltaY;
  private int oldX; // The previous touch position in pixels.
  private int oldY;
  private int min; // The minimum value the seekbar can represent.
  private int max; // The maximum value the seekbar can represent.

  private Drawable background; // The background image for the seekbar.
  private int defaultWidth; // The default width of the seekbar if there is no
  private int defaultHeight; // background image. This is 20 pixels by default.
  private Drawable knob; // The knob that is the seekbar control.
  private Drawable backgroundProgress;
  private int markerWidth; // The intrinsic width of the knob.
  private int markerHeight; // The intrinsic height of the knob.

  private int touchState; // State of the touch interaction.
  private Paint paint; // Paint object used to draw the seekbar.
  private Rect rect; // Rect object used to draw the seekbar.
  /**
   * Mirror of isEnabled(), read by onTouchEvent and kept in step by setEnabled.
   */
  private boolean enabled;

  private int divColor; // The color of the division lines on the seekbar.
  private int barColor; // The color of the actual bar.
  private int barStroke; // The width of the bar.
  private int divPadding; // The space between the lines and the bar.
  private int numBigDivs; // The number of big lines on the seekbar.
  private int bigDivSize; // The size of the lines (big, med, small).
  private int bigDivStroke; // The width of the large lines.
  private int numMedDivs; // The number of medium lines between big ones.
  private int medDivSize;
  private int medDivStroke;
  private int numSmallDivs; // The number of small lines between medium ones.
  private int smallDivSize;
  private int smallDivStroke;

  private OnDisabledTouchListener disabledTouchListener;

  // Constructors

  public Slider(Context context) {
    super(context);
    initSlider(context, null);
  }

  public Slider(Context context, AttributeSet attrs) {
    super(context, attrs);
    initSlider(context, attrs);
  }

  public Slider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initSlider(context, attrs);
  }

  // Custom Functions

  private void initSlider(Context context, AttributeSet attrs) {
    // These fallbacks hold unless setBackground or setKnob below finds a drawable, which then
    // replaces them with its intrinsic size.
    defaultWidth = 20;
    defaultHeight = 20;
    markerHeight = 20;
    markerWidth = 20;
    touchState = STATE_RELEASED;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    rect = new Rect();

    setFocusable(true);
    enabled = isEnabled();

    CustomAttrs customAttrs = new CustomAttrs(context, attrs);

    vertical = customAttrs.getBoolean("vertical", false);
    dual = customAttrs.getBoolean("dual", false);
    min = customAttrs.getInt("min", 0);
    max = customAttrs.getInt("max", 100);
    pos[0] = customAttrs.getInt("pos", 0);
    // The default for the second marker equals the default max, so a dual slider with no
    // attributes spans the whole range.
    pos[1] = customAttrs.getInt("pos2", 100);
    setBackground(customAttrs.getDrawable("sliderBackground"));
    setKnob(customAttrs.getDrawable("knob"));

    divColor = customAttrs.getColor("divColor", 0);
    barColor = customAttrs.getColor("barColor", 0);
    barStroke = customAttrs.getDimensionPixelSize("barStroke", 0);
    divPadding = customAttrs.getDimensionPixelOffset("divPadding", 0);
    numBigDivs = customAttrs.getInt("numBigDivs", 0);
    bigDivSize = customAttrs.getDimensionPixelSize("bigDivSize", 0);
    bigDivStroke = customAttrs.getDimensionPixelSize("bigDivStroke", 0);
    numMedDivs = customAttrs.getInt("numMedDivs", 0);
    medDivSize = customAttrs.getDimensionPixelSize("medDivSize", 0);
    medDivStroke = customAttrs.getDimensionPixelSize("medDivStroke", 0);
    numSmallDivs = customAttrs.getInt("numSmallDivs", 0);
    smallDivSize = customAttrs.getDimensionPixelSize("smallDivSize", 0);
    smallDivStroke = customAttrs.getDimensionPixelSize("smallDivStroke", 0);
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  // Functions to Override Others'

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(measureWidth(widthMeasureSpec),
                         measureHeight(heightMeasureSpec));
  }

  private int measureWidth(int measureSpec) {
    int result;

    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    // EXACTLY takes the parent's size. Otherwise the width is the default plus room for the tick
    // lines, which sit beside a vertical bar. For example, defaultWidth 20, bigDivSize 10 and
    // divPadding 4 give 34, and an AT_MOST of 30 caps that to 30.
    if(specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      result = defaultWidth;
      // How much space do we need? (Don't count space if bar/div not drawn).
      if(vertical && numBigDivs > 0) {
        result += bigDivSize + divPadding;
      }
      // Cap it off if provided a size.
      if(specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  private int measureHeight(int measureSpec) {
    int result;

    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if(specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      result = defaultHeight;
      // How much space do we need? (Don't count space if bar/div not drawn).
      if((!vertical) && numBigDivs > 0) {
        result += bigDivSize + divPadding;
      }
      // Cap it off if provided a size.
      if(specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Getting the available space on the view:
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    int width = getWidth() - paddingLeft - paddingRight;
    int height = getHeight() - paddingTop - paddingBottom;

    // Quantity for drawing (used to pad out the space a bit):
    int divSize = 0;
    // This space on the tick side is left out when the bar's centre line is found, so the bar and
    // knob sit off centre, away from the ticks.
    if(bigDivSize > 0) {
      divSize = bigDivSize + divPadding;
    }

    // Save state and translate to align with the basic paddings:
    canvas.save();
    canvas.translate(paddingLeft, paddingTop);

    // For each position marker, we draw all the different parts of the view:
    int maxIndex = (dual ? 1 : 0);
    // Marker 0 is drawn first, along with the background, so that marker 1's knob is painted on
    // top of everything else.
    for(int i = 0; i <= maxIndex; i++) {

      if(vertical) {
        // For example, a width of 100 and a divSize of 14 put the bar at x = 43.
        int horizcenter = (width - divSize)/2;
        int viewpos = 0;
        if(max != min) {
          // Larger values sit higher, since pos = min maps to the bottom (height) and pos = max to
          // 0. For example, height 200 and pos 25 in 0..100 give 150. The max != min check
          // prevents a division by zero.
          viewpos = height - (pos[i] - min)*height/(max - min);
        }

        // Draw the background image, or simple lines if there is none
        if(i == 0) {
          if(background != null) {
            rect.set(0, 0, width, height);
            background.setBounds(rect);
            background.draw(canvas);
            if(backgroundProgress != null) {
              canvas.save();
              // The progress drawable shows only from marker 0 down to the bottom, i.e. the filled
              // part of the track.
              canvas.clipRect(0, viewpos, width, height);
              backgroundProgress.setBounds(rect);
              backgroundProgress.draw(canvas);
              canvas.restore();
            }
          } else {
            // Ticks are spread over height minus one knob height, so the end ticks line up with
            // the knob centre at min and max.
            int backgroundHeight = height - markerHeight;
            int startY = markerHeight/2;
            int endY = height - markerHeight/2;
            paint.setColor(barColor);
            paint.setStrokeWidth(barStroke);
            canvas.drawLine(horizcenter, startY - bigDivStroke/2,
                            horizcenter, endY + bigDivStroke/2, paint);
            if(numBigDivs > 0) {
              paint.setColor(divColor);
              int x1 = width - bigDivSize;
              // There are numBigDivs + 1 big lines, including both ends. Multiplying before
              // dividing keeps integer precision: with backgroundHeight 200 and 2 divisions, y
              // steps 0, 100, 200 (before the half-stroke offset).
              for(int n = 0; n <= numBigDivs; n++) {
                int y = startY - bigDivStroke/2
                        + n*backgroundHeight/numBigDivs;
                paint.setStrokeWidth(bigDivStroke);
                canvas.drawLine(x1, y, width, y, paint);
                // Medium lines fill each big interval except the last end point (n < numBigDivs);
                // m = 0 is skipped because a big line already sits there.
                if(numMedDivs > 1 && n < numBigDivs) {
                  int x2 = x1 + medDivSize;
                  for(int m = 0; m < numMedDivs; m++) {
                    if(m > 0) {
                      y = startY - medDivStroke/2
                          + (numMedDivs*n + m)*backgroundHeight
                          /(numBigDivs*numMedDivs);
                      paint.setStrokeWidth(medDivStroke);
                      canvas.drawLine(x1, y, x2, y, paint);
                    }
                    if(numSmallDivs > 1) {
                      int x3 = x1 + smallDivSize;
                      for(int s = 1; s < numSmallDivs; s++) {
                        // Small lines split each medium interval. With 2 big, 2 medium and 5 small
                        // divisions over 200 px, the divisor is 20 and the lines fall at 10, 20,
                        // 30, 40, 60, 70, 80 and 90 in the first big interval.
                        y = startY - smallDivStroke/2
                          + (numSmallDivs*numMedDivs*n
                          + numSmallDivs*m
                          + s)*backgroundHeight
                          /(numBigDivs*numMedDivs*numSmallDivs);
                        paint.setStrokeWidth(smallDivStroke);
                        canvas.drawLine(x1, y, x3, y, paint);
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // Draw the seek bar location marker
        if(knob != null) {
          int halfWidth = markerWidth/2;
          int halfHeight = markerHeight/2;
          rect.set(horizcenter - halfWidth, viewpos - halfHeight,
                   horizcenter + halfWidth, viewpos + halfHeight);
          knob.setBounds(rect);
          // The pressed, focused and selected state set is applied only during a drag; null resets
          // the knob to its default look.
          knob.setState((touchState == STATE_TOUCHING)
                        ? PRESSED_FOCUSED_SELECTED_STATE_SET
                        : null);
          knob.draw(canvas);
        } else {
          paint.setColor(0xFF00FF00);
          canvas.drawCircle(horizcenter, viewpos,
                            markerHeight/2, paint);
        }
      } else { // not vertical
        int verticalcenter = (height - divSize)/2;
        int viewpos = 0;
        if(max != min) {
          // The offset is the knob's left edge, ranging over 0..width-markerWidth. For example,
          // width 220, markerWidth 20 and pos 50 in 0..100 give 100.
          viewpos = (width - markerWidth)*(pos[i] - min)/(max - min);
        }

        // Draw the background image, or simple lines if there is none
        if(i == 0) {
          if(background != null) {
            rect.set(0, 0, width, height);
            background.setBounds(rect);
            background.draw(canvas);
            if(backgroundProgress != null) {
              canvas.save();
              // The clip ends at the knob's centre, so the filled part reaches the middle of
              // marker 0.
              canvas.clipRect(0, 0, viewpos + markerWidth/2, height);
              backgroundProgress.setBounds(rect);
              backgroundProgress.draw(canvas);
              canvas.restore();
            }
          } else {
            int backgroundWidth = width - markerWidth;
            int startX = markerWidth/2;
            int endX = width - markerWidth/2;
            paint.setColor(barColor);
            paint.setStrokeWidth(barStroke);
            canvas.drawLine(startX - bigDivStroke/2, verticalcenter,
                            endX + bigDivStroke/2, verticalcenter, paint);
            if(numBigDivs > 0) {
              paint.setColor(divColor);
              // Ticks hang from the bottom edge upward by their size, with medium and small lines
              // starting at the same y1 as the big ones.
              int y1 = height - bigDivSize;
              for(int n = 0; n <= numBigDivs; n++) {
                int x = startX - bigDivStroke/2
                              + n*backgroundWidth/numBigDivs;
                paint.setStrokeWidth(bigDivStroke);
                canvas.drawLine(x, y1, x, height, paint);
                if(numMedDivs > 1 && n < numBigDivs) {
                  int y2 = y1 + medDivSize;
                  for(int m = 0; m < numMedDivs; m++) {
                    if(m > 0) {
                      x = startX - medDivStroke/2
                          + (numMedDivs*n + m)*backgroundWidth
                          /(numBigDivs*numMedDivs);
                      paint.setStrokeWidth(medDivStroke);
                      canvas.drawLine(x, y1, x, y2, paint);
                    }
                    if(numSmallDivs > 1) {
                      int y3 = y1 + smallDivSize;
                      for(int s = 1; s < numSmallDivs; s++) {
                        x = startX - smallDivStroke/2
                          + (numSmallDivs*numMedDivs*n
                          + numSmallDivs*m
                          + s)*backgroundWidth
                          /(numBigDivs*numMedDivs*numSmallDivs);
                        paint.setStrokeWidth(smallDivStroke);
                        canvas.drawLine(x, y1, x, y3, paint);
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // Draw the seek bar location marker
        if(knob != null) {
          int halfHeight = markerHeight/2;
          rect.set(viewpos, verticalcenter - halfHeight,
                   viewpos + markerWidth, verticalcenter + halfHeight);
          knob.setBounds(rect);
          knob.setState((touchState == STATE_TOUCHING)
                        ? PRESSED_FOCUSED_SELECTED_STATE_SET
                        : null);
          knob.draw(canvas);
        } else {
          paint.setColor(0xFF00FF00);
          canvas.drawCircle(viewpos + markerWidth/2, verticalcenter,
                            markerWidth/2, paint);
        }
      }
    }

    // Restore to the pre-padded coordinate system:
    canvas.restore();
  }

  /**
   * Sets marker 0. The value is stored as given, without clamping to min..max.
   */
  public void setPosition(int pos) {
    setPosition(pos, 0);
  }

  public void setPosition2(int pos) {
    // This is a no-op unless the slider is dual.
    if(dual) {
      setPosition(pos, 1);
    }
  }

  private void setPosition(int pos, int index) {
    // While a drag is under way the call is ignored entirely, so outside updates cannot fight the
    // user's finger.
    if(touchState != STATE_TOUCHING) {
      int posOld = this.pos[index];
      this.pos[index] = pos;

      // max <= min would divide by zero or flip the range, so the whole view is redrawn instead of
      // computing a strip.
      if(max <= min) {
        invalidate();
      } else {
        int width = getWidth();
        int height = getHeight();

        if(vertical) {
          // Only the span swept between the old and new knob positions is redrawn. For example,
          // height 220, markerHeight 20 and 0..100, with pos going from 0 to 50, gives tops of 200
          // and 100, so y runs 100..220.
          int viewposOld = height - markerHeight
                           - (posOld - min)*(height - markerHeight)
                           /(max - min);
          int viewpos = height - markerHeight
                        - (pos - min)*(height - markerHeight)
                        /(max - min);
          int invalTop = Math.min(viewposOld, viewpos);
          int invalBottom = Math.max(viewposOld, viewpos) + markerHeight;
          invalidate(0, invalTop, width, invalBottom);
        } else {
          int viewposOld = (width - markerWidth)*(posOld - min)
                           /(max - min);
          int viewpos = (width - markerWidth)*(pos - min)/(max - min);
          int invalLeft = Math.min(viewposOld, viewpos);
          int invalRight = Math.max(viewposOld, viewpos) + markerWidth;
          invalidate(invalLeft, 0, invalRight, height);
        }
      }
    }
  }

  public int getPosition() {
    return pos[0];
  }

  public int getPosition2() {
    // Returns -1 when only one marker is shown.
    return dual ? pos[1] : -1;
  }

  @Override
  public void setBackground(Drawable background) {
    this.background = background;
    if(background != null) {
      defaultWidth = background.getIntrinsicWidth();
      // A drawable with no intrinsic size reports -1, so anything below 1 falls back to 20 pixels.
      if(defaultWidth < 1) {
        defaultWidth = 20;
      }
      defaultHeight = background.getIntrinsicHeight();
      if(defaultHeight < 1) {
        defaultHeight = 20;
      }
    }
  }

  /**
   * The knob size drives both drawing and the pixel-to-value mapping in onTouchEvent, and a null
   * knob keeps the previous marker size.
   */
  public void setKnob(Drawable knob) {
    this.knob = knob;
    if(knob != null) {
      markerWidth = knob.getIntrinsicWidth();
      if(markerWidth < 1) {
        markerWidth = 20;
      }
      markerHeight = knob.getIntrinsicHeight();
      if(markerHeight < 1) {
        markerHeight = 20;
      }
      invalidate();
    }
  }

  /**
   * It is drawn only when a background drawable is also set.
   */
  public void setBackgroundProgress(Drawable backgroundprogress) {
    this.backgroundProgress = backgroundprogress;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    if(enabled) {
      // Get information about the touch event:
      int action = me.getAction();
      int width = getWidth();
      int height = getHeight();
      float x = me.getX();
      // Y is flipped so that it grows upward from the bottom edge, matching how vertical values
      // increase.
      float y = height - me.getY();
      boolean updatePosition = false;
      boolean changeComplete = false;
      switch(action) {
      case MotionEvent.ACTION_DOWN:
        {
          // Signal that we are touching the seekbar now:
          touchState = STATE_TOUCHING;
          invalidate();
          // Get useful variables depending on if we have one marker
          // or two markers.
          int maxIndex = (dual ? 1 : 0);
          int viewpos[] = new int[2];
          if(vertical) {
            for(int i = 0; i <= maxIndex; i++) {
              // These offsets are the knob's low edge in the flipped coordinates, spread over
              // height minus markerHeight.
              viewpos[i] = (max == min) ? 0
                           : (pos[i] - min)*(height - markerHeight)/(max - min);
            }
            posIndex = 0;
            // The nearest marker is the one that moves; on a tie the strict < keeps marker 0.
            if(dual && Math.abs(viewpos[1] - y)
                       < Math.abs(viewpos[0] - y)) {
              posIndex = 1;
            }
            // A touch on the knob keeps its grab offset so the knob does not jump. A touch
            // elsewhere centres the knob on the finger and moves it right away.
            if(y >= viewpos[posIndex]
               && y <= viewpos[posIndex] + markerHeight) {
              deltaY = (int) y - viewpos[posIndex];
              oldY = (int) y;
            } else {
              deltaY = markerHeight/2;
              updatePosition = true;
              oldY = viewpos[posIndex];
            }
          } else {
            // No vertical...
            for(int i = 0; i <= maxIndex; i++) {
              viewpos[i] = (max == min) ? 0
                           : (width - markerWidth)*(pos[i] - min)/(max - min);
            }
            posIndex = 0;
            if(dual && Math.abs(viewpos[1] - x)
                       < Math.abs(viewpos[0] - x)) {
              posIndex = 1;
            }
            if(x >= viewpos[posIndex]
               && x <= viewpos[posIndex] + markerWidth) {
              deltaX = (int) x - viewpos[posIndex];
              oldX = (int) x;
            } else {
              deltaX = markerWidth/2;
              updatePosition = true;
              oldX = viewpos[posIndex];
            }
          }
          break;
        }
      case MotionEvent.ACTION_MOVE:
        // MOVE only recomputes from the grab offset and state set on DOWN.
        updatePosition = true;
        break;
      case MotionEvent.ACTION_UP:
        touchState = STATE_RELEASED;
        invalidate();
        updatePosition = true;
        changeComplete = true;
        break;
      // A cancelled gesture ends the drag and reports completion, but does not apply the last
      // coordinates.
      case MotionEvent.ACTION_CANCEL:
        touchState = STATE_RELEASED;
        invalidate();
        changeComplete = true;
        break;
      default:
        break;
      }
      // max == min would divide by zero, so no value is computed.
      if(updatePosition && max != min) {
        int oldPos = pos[posIndex];
        if(vertical) {
          // This is the inverse of the ACTION_DOWN mapping. The result is clamped to min..max
          // below, because the finger may leave the track.
          pos[posIndex] = min + ((int)y - deltaY)*(max - min)
                                                /(height - markerHeight);
          if(pos[posIndex] < min) {
            pos[posIndex] = min;
          }
          if(pos[posIndex] > max) {
            pos[posIndex] = max;
          }
          if(pos[posIndex] != oldPos) {
            if(mPositionListener != null) {
              mPositionListener.onPositionChanged(this, oldPos, 
                                                  pos[posIndex], posIndex);
            }
            invalidate();
            oldY = (int) y;
          }
        } else {
          // For example, width 220, markerWidth 20 and 0..100, with a DOWN at x 110 off the knob,
          // give deltaX 10, so (110 - 10) * 100 / 200 = 50.
          pos[posIndex] = min + ((int)x - deltaX)*(max - min)
                                                /(width - markerWidth);
          if(pos[posIndex] < min) {
            pos[posIndex] = min;
          }
          if(pos[posIndex] > max) {
            pos[posIndex] = max;
          }
          if(pos[posIndex] != oldPos) {
            if(mPositionListener != null) {
              mPositionListener.onPositionChanged(this,oldPos, pos[posIndex],
                                                  posIndex);
            }
            // The redrawn strip covers both the previous and the current knob spans, taken from
            // the touch x minus the grab offset.
            int invalLeft = Math.min((int)x, oldX) - deltaX;
            int invalRight = Math.max((int)x, oldX) - deltaX + markerWidth;
            invalidate(invalLeft, 0, invalRight, height);
            // oldX moves only when the value changes, so the next strip still covers the last
            // drawn knob.
            oldX = (int) x;
          }
        }
      }
      if(changeComplete) {
        if(mPositionListener != null) {
          mPositionListener.onPositionChangeCompleted();
        }
      }
    } else {
      // Seekbar is disabled, but received a touch event:
      if(disabledTouchListener != null) {
        disabledTouchListener.onTouched(this);
      }
    }
    // Every event is consumed, even when disabled, so the view keeps receiving MOVE and UP for the
    // gesture.
    return true;
  }

  public void setOnPositionChangedListener(OnPositionChangedListener listener) {
    mPositionListener = listener;
  }

  public void setOnDisabledTouchListener(
      OnDisabledTouchListener disabledTouchListener) {
    this.disabledTouchListener = disabledTouchListener;
  }

  public void setMin(int min) {
    // The bound is stored without clamping the current positions or redrawing.
    this.min = min;
  }

  public void setMax(int max) {
    this.max = max;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The cached flag is what onTouchEvent actually checks.
    this.enabled = enabled;
  }
}
