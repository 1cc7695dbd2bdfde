package com.rendador.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap into the drawable's bounds without filtering or dithering, which is cheaper than
 * a BitmapDrawable for art that is already at its display size.
 */
public class FastBitmapDrawable extends Drawable {

    private final Bitmap bitmap;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public FastBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            Paint paint = null;
            if (alpha != 255 || colorFilter != null) {
                paint = new Paint();
                paint.setAlpha(alpha);
                paint.setColorFilter(colorFilter);
            }
            Rect bounds = getBounds();
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public int getOpacity() {
        return bitmap != null && !bitmap.hasAlpha() && alpha == 255
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        invalidateSelf();
    }
}
