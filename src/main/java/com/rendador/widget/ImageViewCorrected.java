package com.rendador.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView for gallery items whose width follows the image: with the height given, the width is
 * the height times the image's aspect ratio. When the image changes, the item view it belongs to
 * (see setParent) is laid out again, so the item takes the new width.
 */
public class ImageViewCorrected extends ImageView {

    private View parent;

    public ImageViewCorrected(Context context) {
        super(context);
    }

    public ImageViewCorrected(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCorrected(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The item view that holds this image.
     */
    public void setParent(View parent) {
        this.parent = parent;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (parent != null) {
            parent.requestLayout();
        }
    }

    /**
     * For example, a 200x100 image in a height of 120 with no padding is 240 wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (drawable == null || heightMode == MeasureSpec.UNSPECIFIED
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int vPad = getPaddingTop() + getPaddingBottom();
        int hPad = getPaddingLeft() + getPaddingRight();
        int imageHeight = Math.max(height - vPad, 0);
        int width = (int) ((long) imageHeight * drawable.getIntrinsicWidth()
                / drawable.getIntrinsicHeight()) + hPad;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }
}
