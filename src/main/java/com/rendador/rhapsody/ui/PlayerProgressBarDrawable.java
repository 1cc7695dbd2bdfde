/*
 * Paints a two-tone seek bar track for the SeekBar passed in. The track is split at its vertical
 * midpoint into a lighter top band and a darker bottom band, and a second pair of bands in other
 * colours covers it up to the current progress. The inner shape reads padding, thumb offset,
 * progress and max from the seek bar on every draw, so the fill follows the bar's current state.
 */
package com.rendador.rhapsody.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.widget.SeekBar;

public class PlayerProgressBarDrawable extends ShapeDrawable {

    private final SeekBar seek;
    private final Paint backTopPaint;
    private final Paint backBottomPaint;
    private final Paint progTopPaint;
    private final Paint progBottomPaint;

    public PlayerProgressBarDrawable(SeekBar seek) {
        this.seek = seek;
        backTopPaint = new Paint();
        backTopPaint.setColor(Color.rgb(109, 115, 115));
        backBottomPaint = new Paint();
        backBottomPaint.setColor(Color.rgb(86, 89, 92));
        progTopPaint = new Paint();
        progTopPaint.setColor(Color.rgb(87, 108, 117));
        progBottomPaint = new Paint();
        progBottomPaint.setColor(Color.rgb(47, 73, 83));
        setShape(new PlayerProgressBarDrawableShape());
    }

    private class PlayerProgressBarDrawableShape extends Shape {

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // The canvas clip sets the bounds. The left padding is removed from both ends and the
            // thumb offset is added back, so a clip of 0..300 with padding 20 and offset 8 gives a
            // track of 12..288.
            Rect rect = canvas.getClipBounds();
            int top = rect.top;
            int bottom = rect.bottom;
            int midY = top + (bottom - top) / 2;
            int widthAdjust = seek.getPaddingLeft();
            int thumbAdjust = seek.getThumbOffset();
            int left = rect.left + widthAdjust - thumbAdjust;
            int right = rect.right - widthAdjust + thumbAdjust;
            // draw total background
            canvas.drawRect(left, top, right, midY, backTopPaint);
            canvas.drawRect(left, midY, right, bottom, backBottomPaint);

            // draw progress
            int progress = seek.getProgress();
            int max = seek.getMax();
            // Float division keeps the fraction, so progress 30 of max 120 gives 0.25, and on a
            // 12..288 track the fill ends at 12 + 276 * 0.25 = 81.
            float pct = ((float)progress) / max;
            float progRight = left + (right - left) * pct;
            canvas.drawRect(left, top, progRight, midY, progTopPaint);
            canvas.drawRect(left, midY, progRight, bottom, progBottomPaint);
        }
    }

}
