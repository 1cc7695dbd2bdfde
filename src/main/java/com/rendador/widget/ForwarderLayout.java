/*
 * Forwards key and touch events received by this RelativeLayout to the child most recently passed
 * to addView(View), falling back to normal RelativeLayout handling while no child has been
 * recorded. Touch coordinates are shifted into the child's frame for the call and shifted back
 * afterwards.
 */
package com.rendador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ForwarderLayout extends RelativeLayout {
    private View child;

    public ForwarderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ForwarderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForwarderLayout(Context context) {
        super(context);
    }

    /**
     * Only this one-argument overload records the target; children added through other overloads
     * are not forwarded to.
     */
    public void addView(View child) {
        super.addView(child);
        this.child = child;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = (child == null) ? super.onKeyDown(keyCode, event)
                                      : child.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return (child == null) ? super.onKeyMultiple(keyCode, repeatCount, event)
                               : child.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (child == null) ? super.onKeyUp(keyCode, event)
                               : child.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (child == null) {
            return super.onTouchEvent(ev);
        }
        int[] loc = new int[2];
        child.getLocationOnScreen(loc);
        int[] own = new int[2];
        getLocationOnScreen(own);
        // The event's position is translated into the child's own coordinates before
        // forwarding.
        float dx = own[0] - loc[0];
        float dy = own[1] - loc[1];
        // E.g. this layout at screen x 10 and the child at x 50 give dx -40, so a touch at x 45
        // reaches the child at x 5.
        ev.offsetLocation(dx, dy);
        boolean ret = child.onTouchEvent(ev);
        // Undoes the shift so the caller sees the event unchanged.
        ev.offsetLocation(-dx, -dy);
        return ret;
    }

}
