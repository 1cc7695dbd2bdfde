/*
 * Draws a SeekBar as a tick-mark scale with an orange bar thumb and keeps it in step with a
 * Gallery, at PROGRESS_PER_ITEM progress units per gallery item. Gallery selections set the
 * progress; user drags scroll the gallery through itemX, which maps progress to a pixel offset
 * from per-item widths given by the adapter; releasing the drag snaps to the nearest item.
 * setGallery must be called before the dial tracks anything, and initItems reruns on every gallery
 * layout to pick up new sizes.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.SeekBar;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

public class GalleryDial extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final Logger log = Logger.getRootLogger();
    private static final int PROGRESS_PER_ITEM = 100;
    
    private Gallery gallery;
    private int galleryWidth;
    private int[] itemWidth;
    private float itemPixels;                // width in pixels of each item
    private Paint scalePaint;
    private Paint thumbPaint;
    private float scaleHalfWidth;
    private float scaleWidth;
    private float minorScaleHeight;
    private float majorScaleHeight;

    private int paddingTop;
    /**
     * -1 marks that the original padding has not been captured yet.
     */
    private int orgPaddingLeft = -1;
    private float left;                      // offset on the left to account for its half proportions...
    private float width;                     // width of scale remaining after left offset.
    private int numItems;                    // number of gallery items
    private int maxPos;
    /**
     * Gallery pixel offset of the currently selected item, the start point for drag scrolling.
     */
    private int curX;
    /**
     * True while the dial itself moves the gallery, so the selection listener does not feed
     * progress back.
     */
    private boolean scrolling;

    private float thumbHeight;
    private float thumbHalfWidth;
    private float thumbWidth;

    public GalleryDial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GalleryDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryDial(Context context) {
        super(context);
        init();
    }

    private void init() {
        scalePaint = new Paint();
        scalePaint.setColor(Color.WHITE);
        thumbPaint = new Paint();
        thumbPaint.setColor(Color.rgb(255, 155, 0)); 

        // put widths/heights in terms of "px"
        DisplayMetrics dm = AndroidUtil.getDisplayMetrics();
        float dp = dm.density;
            
        // Sizes scale with density; at density 2 the minor tick is 30.66 px tall, the major 48 px,
        // a tick 3 px wide and the thumb 7 px wide and 85.66 px tall.
        minorScaleHeight = dp * 15.33f;
        majorScaleHeight = dp * 24;
        scaleWidth = (2 * dp) - 1f;
        scaleHalfWidth = scaleWidth / 2f;
        
        thumbHeight = (dp * 43.33f) - 1f;
        thumbWidth = (4 * dp) - 1f;
        thumbHalfWidth = thumbWidth / 2f;
    }

    public void setGallery(Activity activity, Gallery gallery) {
        this.gallery = gallery;
        gallery.setOnItemSelectedListener(listener);
        // Rerunning initItems after each layout picks up gallery and item sizes that are unknown
        // before the first layout.
        gallery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                initItems();
            }});
        initItems();
        setOnSeekBarChangeListener(this);
        invalidate();
    }
    protected void initItems() {
        Adapter adapter = gallery.getAdapter();
        int numItems = adapter.getCount();
        this.numItems = numItems;

        if (numItems > 0) {
            numItems--;
            // Holds one width fewer than the item count; with 5 items there are 4 widths and the
            // maximum progress is 399, so the last item is reached at the clamp.
            itemWidth = new int[numItems];
            maxPos = (numItems * PROGRESS_PER_ITEM) - 1;
            setMax(maxPos);
            int spacing = gallery.getSpacing();
            for (int i = 0; i < numItems; i++) {
                // The adapter must implement GalleryAdapter; spacing is added so each width covers
                // the gap to the next item.
                itemWidth[i] = ((GalleryAdapter)adapter).getItemWidth(i) + spacing;
            }
        }

        galleryWidth = gallery.getWidth() - gallery.getPaddingLeft() - gallery.getPaddingRight();
        
        int offset;
        // Captured once because setPadding below overwrites the padding, and reading it again on
        // each layout would compound the offset.
        if ((offset = orgPaddingLeft) == -1) {
            orgPaddingLeft = offset = getPaddingLeft();
            paddingTop = getPaddingTop();
        }

        int w = getWidth();
        w -= offset * 2;
            
        // E.g. width 500, original padding 10 and 4 items give 480 / 5 = 96 px per item, so the
        // scale starts at 106 px minus half a tick width.
        itemPixels = w / (float)(this.numItems + 1); // this works for the left, first and last only
        left = itemPixels + offset - scaleHalfWidth;
        offset = (int)left;
        setPadding(offset, paddingTop, offset, getPaddingBottom());
        w = getWidth();
        width = w - left * 2f;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (numItems == 0) {
            return;
        }

        int numItems = this.numItems;
        float itemPixels = this.itemPixels;
        float left = this.left;
        int paddingTop = this.paddingTop;
        float curX;
        for (int i = 0; i < numItems; i++) {
            curX = left + (i * itemPixels);
            // Even ticks are short and odd ticks tall, alternating along the scale.
            float height = (i % 2 == 0) ? minorScaleHeight : majorScaleHeight;

            canvas.drawRect(curX, paddingTop, curX + scaleWidth, paddingTop + height, scalePaint);
        }
        int pos = getProgress();
        // Progress 0 puts the thumb centre at left, and maxPos puts it at left plus width.
        curX = left + (width * (pos / (float)maxPos)) - thumbHalfWidth;
        canvas.drawRect(curX, paddingTop, curX + thumbWidth, paddingTop + thumbHeight, thumbPaint);

    }
    /**
     * Converts a progress value to a gallery pixel offset: full widths of earlier items plus the
     * rounded fraction of the current one. With widths 120 and 80, position 150 gives 120 + 40 =
     * 160.
     */
    private int itemX(int position) {
        int startX = 0;
        if (maxPos < 0) {
            return startX;
        }
        // Clamping to maxPos keeps item below the number of stored widths.
        if (position > maxPos) {
            position = maxPos;
        }
        else if (position < 0) {
            position = 0;
        }
        int item = position / PROGRESS_PER_ITEM;
        for (int i = 0; i < item; i++) {
            startX += itemWidth[i];
        }
        startX += (int)( itemWidth[item] * ((position % 100f) / 100f) + .5f);
        return startX;
    }
    private GalleryAdapterView.OnItemSelectedListener listener = new GalleryAdapterView.OnItemSelectedListener() {
            public void onItemSelected(GalleryAdapterView<?> p, View v, int item, long i) {
                // Moves the thumb to the selected item unless the dial caused the selection, and
                // always records that item's pixel offset.
                int position = item * PROGRESS_PER_ITEM;
                if (!scrolling) {
                    setProgress(position);
                }
                curX = itemX(position);
            }

            public void onNothingSelected(GalleryAdapterView<?> p) {
            }
        };
    
    public void onProgressChanged(SeekBar s, int position, boolean fromUser) {
        // Only user drags scroll the gallery, starting from the selected item's offset.
        if (fromUser) {
            int toX = curX;
            int newX = itemX(position);
            int deltaX = newX - toX;
            int inc = galleryWidth;
            if (deltaX > 0) {
                inc = galleryWidth;
            }
            else {
                inc = -galleryWidth;
            }
            scrolling = true;
            // Scrolls in steps no larger than galleryWidth; from 0 to 700 with galleryWidth 300 it
            // calls scrollTo with 300, 600 and 700.
            while (deltaX != 0) {
                int dx = deltaX;
                if (Math.abs(deltaX) > galleryWidth) {
                    dx = inc;
                }
                toX += dx;
                gallery.scrollTo(toX, 0);
                deltaX -= dx;
            }
            scrolling = false;
        }
    }

    public void onStartTrackingTouch(SeekBar s) {
    }
    
    public void onStopTrackingTouch(SeekBar s) {
        int pos = getProgress();
        // Rounds to the nearest item: 250 becomes item 3 and 249 becomes item 2.
        pos = (int)((pos / (float) PROGRESS_PER_ITEM) + .5f);
        // Suppresses the listener's setProgress while the selection changes, then sets the snapped
        // progress directly.
        scrolling = true;
        gallery.setSelection(pos, true);
        gallery.scrollIntoSlots();
        scrolling = false;
        pos *= PROGRESS_PER_ITEM;
        setProgress(pos);
    }

    /**
     * Implemented by the gallery's adapter to give each item's width in pixels.
     */
    public interface GalleryAdapter {
        int getItemWidth(int position);
    }
}
