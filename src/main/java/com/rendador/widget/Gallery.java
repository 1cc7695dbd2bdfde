package com.rendador.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * Horizontal gallery that keeps the selected item in the center. Its listeners receive the
 * gallery as a GalleryAdapterView. Besides touch, it can be moved by scrollTo, which places a
 * pixel offset along the row of items in the center (the offset of item k is the summed widths
 * and spacings of the items before it), and scrollIntoSlots centers the selected item again.
 */
public class Gallery extends android.widget.Gallery implements GalleryAdapterView<SpinnerAdapter> {

    // Set by the platform constructor through setSpacing, so it has no initializer.
    private int spacing;

    public Gallery(Context context) {
        super(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        super.setSpacing(spacing);
    }

    public int getSpacing() {
        return spacing;
    }

    public void setOnItemClickListener(final GalleryAdapterView.OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(Gallery.this, view, position, id);
            }
        });
    }

    public void setOnItemSelectedListener(final GalleryAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(Gallery.this, view, position, id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(Gallery.this);
            }
        });
    }

    /**
     * Moves the items so the selected one sits in the center.
     */
    public void scrollIntoSlots() {
        View selected = getSelectedView();
        if (selected != null) {
            int delta = selected.getLeft() + selected.getWidth() / 2 - getCenter();
            moveItems(delta);
        }
    }

    /**
     * Moves the items so the offset x along the row is in the center; y is ignored. The item
     * nearest the center becomes selected.
     */
    @Override
    public void scrollTo(int x, int y) {
        View selected = getSelectedView();
        int position = getSelectedItemPosition();
        if (selected == null || position < 0) {
            return;
        }
        int width = selected.getWidth();
        int current = getItemOffset(position, width) + getCenter()
                - (selected.getLeft() + width / 2);
        moveItems(x - current);
    }

    private int getCenter() {
        int left = getPaddingLeft();
        return left + (getWidth() - left - getPaddingRight()) / 2;
    }

    /**
     * The offset of the item at position: the widths of the items before it, each with the
     * spacing. Adapters that know their item widths give them; otherwise every item is taken to
     * be as wide as the given one.
     */
    private int getItemOffset(int position, int defaultWidth) {
        SpinnerAdapter adapter = getAdapter();
        GalleryDial.GalleryAdapter widths = adapter instanceof GalleryDial.GalleryAdapter
                ? (GalleryDial.GalleryAdapter) adapter : null;
        int offset = 0;
        for (int i = 0; i < position; i++) {
            offset += (widths != null ? widths.getItemWidth(i) : defaultWidth) + spacing;
        }
        return offset;
    }

    /**
     * Scrolls the items dx pixels to the left (right when negative), as a drag of dx would.
     */
    private void moveItems(int dx) {
        if (dx != 0) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0);
            onScroll(event, event, dx, 0);
            event.recycle();
        }
    }
}
