/*
 * Extends SlidingDrawer so that its handle changes image and colour with state and its width
 * follows the content of an inner list. Handle images and tint colours come from styled
 * attributes; a colour of 0 turns that tint off. onFinishInflate finds the ListView with id list,
 * and onMeasure needs it, so the layout must contain that list. onMeasure keeps the height from
 * SlidingDrawer and sets the width to the widest row plus padding. drawChild restyles the handle
 * ImageView on every draw, using drawableStateOpened to avoid setting the same image again.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.rendador.basic.R;

public class SlidingDrawerVariant extends SlidingDrawer {
  private Drawable drawOpenedImage; // The drawable for the open state.
  private Drawable drawClosedImage; // The drawable for the closed state.
  private boolean drawableStateOpened;

  private int openedColor; // The color of the handle when it is opened.
  private int focusedColor; // The color of the handle when it is being focused.
  private int pressedColor; // The color of the handle when it is being pressed.

  private ListView listView; // The inner list view, where the contents are placed.

  // Constructors

  public SlidingDrawerVariant(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SlidingDrawerVariant(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  // Custom Functions

  private void init(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingDoorVariant);
    drawOpenedImage = typedArray.getDrawable(R.styleable.SlidingDoorVariant_openedDrawable);
    drawClosedImage = typedArray.getDrawable(R.styleable.SlidingDoorVariant_closedDrawable);
    openedColor = typedArray.getColor(R.styleable.SlidingDoorVariant_handleOpenedColor, 0);
    focusedColor = typedArray.getColor(R.styleable.SlidingDoorVariant_handleFocusedColor, 0);
    pressedColor = typedArray.getColor(R.styleable.SlidingDoorVariant_handlePressedColor, 0);
    // The TypedArray is returned to the pool once all values have been read.
    typedArray.recycle();
  }

  // Functions to Override Others'

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    listView = (ListView)findViewById(R.id.list);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int measuredHeight = getMeasuredHeight();
    int measuredWidth = 0;
    // Only rows currently attached to the list are measured, and each must be a TextView or the
    // cast fails.
    int count = listView.getChildCount();
    for(int i = 0; i < count; i++) {
      TextView tv = (TextView)listView.getChildAt(i);
      // Zero is an UNSPECIFIED measure spec, so each row reports its natural, unconstrained width.
      tv.measure(0, 0);
      int tvWidth = tv.getMeasuredWidth();
      if(tvWidth > measuredWidth) {
        measuredWidth = tvWidth;
      }
    }
    // Adds the drawer padding, the list padding and room for the scrollbar to the widest row.
    measuredWidth += getPaddingLeft() + getPaddingRight()
                     + listView.getListPaddingLeft()
                     + listView.getListPaddingRight()
                     + listView.getVerticalScrollbarWidth();
    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    // Only ImageView children are restyled; other children, such as the content, are drawn
    // unchanged.
    if(child instanceof ImageView) {
      ImageView handle = (ImageView) child;
      boolean opened = isOpened();

      if(opened && (drawOpenedImage != null)) {
        // The swap happens only on a state change, so the image is not reset every frame. Because
        // the flag starts false, the closed image is first applied only after the drawer has been
        // opened once.
        if(!drawableStateOpened) {
          handle.setImageDrawable(drawOpenedImage);
          drawableStateOpened = true;
        }
      } else if(!opened && (drawClosedImage != null)) {
        if(drawableStateOpened) {
          handle.setImageDrawable(drawClosedImage);
          drawableStateOpened = false;
        }
      }

      if(pressedColor != 0 || focusedColor != 0) {
        Drawable background = handle.getBackground();
        // LightingColorFilter multiplies each background channel by the press or focus colour.
        // mutate() keeps the change from reaching other users of the same drawable.
        if(handle.isPressed() && (pressedColor != 0)) {
          LightingColorFilter lcf = new LightingColorFilter(pressedColor, 0);
          background.mutate().setColorFilter(lcf);
        } else if(handle.isFocused() && (focusedColor != 0)) {
          LightingColorFilter lcf = new LightingColorFilter(focusedColor, 0);
          background.mutate().setColorFilter(lcf);
        } else {
           background.mutate().clearColorFilter();
        }
      }
      if(openedColor != 0) {
        Drawable image = handle.getDrawable();
        if(isOpened()) {
          // A multiplier of 0xFFFFFF keeps the image's own colours and adds openedColor on top
          // while the drawer is open.
          LightingColorFilter lcf = new LightingColorFilter(0xFFFFFF, openedColor);
          image.mutate().setColorFilter(lcf);
        } else {
          image.mutate().clearColorFilter();
        }
      }
    }

    return super.drawChild(canvas, child, drawingTime);
  }
}
