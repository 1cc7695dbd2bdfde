package com.rendador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class JustWideEnoughListView extends ListView {

    private OnMeasureCallback callback;

    public JustWideEnoughListView(Context context) {
        super(context);
    }

    public JustWideEnoughListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JustWideEnoughListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * <em>Measure</em> the list view as wide as its widest desired
     * element, limited by the width constraint.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try measuring as if we were unconstrained in width.
        int tryMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // We're lying to ourselves here about the width, but let
        // the list view know the real height spec
        super.onMeasure(tryMeasureSpec, heightMeasureSpec);

        int childWidth = this.getMeasuredWidth();

        int len = MeasureSpec.getSize(widthMeasureSpec);
        int actualWidth = len;
        int height = this.getMeasuredHeight();

        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            // Width constrained. If the exact width of the children
            // is less than the requested width, then use that.
            actualWidth = Math.min(childWidth, len);
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            // If we're free, only the number of pixels in the children.
            actualWidth = childWidth;
        } else {
            // Width is exact. Keep it.
            actualWidth = len;
        }

        this.setMeasuredDimension(actualWidth, height);

        if (callback != null) {
            callback.onMeasureListView(actualWidth, height);
        }
    }

    public void setCallback(OnMeasureCallback callback) {
        this.callback = callback;
    }

    public interface OnMeasureCallback {
        public abstract void onMeasureListView(int width, int height);
    }
}
