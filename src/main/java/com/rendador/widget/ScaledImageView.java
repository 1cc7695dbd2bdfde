/*
 * An ImageView that sizes itself to its bitmap's aspect ratio and then shows a copy of the bitmap
 * resampled to its exact content area. setImageBitmap records the source and drops any cached
 * scaled copy. onMeasure derives the free dimension from the constrained one, leaving padding out
 * of the ratio. onLayout rescales whenever the content size no longer matches the cached copy, and
 * on out-of-memory errors lets AlbumArt.memRecover decide whether to try again.
 */
package com.rendador.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;

public class ScaledImageView extends ImageView {
  
  /**
   * The original bitmap; scaledBitmap holds the copy matching the current content size, or the
   * source itself after a scaling error.
   */
  private Bitmap srcBitmap;
  private Bitmap scaledBitmap;
  private boolean settingScaledImage;
  
  private static final Logger log = Logger.getRootLogger();

  public ScaledImageView(Context context) {
    super(context);
  }

  
  public ScaledImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  
  public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  
  @Override
  protected void onMeasure(int masterWidth, int masterHeight) {
    if (srcBitmap != null) {
      int hMode = MeasureSpec.getMode(masterWidth);
      int hSize = MeasureSpec.getSize(masterWidth);
      int vMode = MeasureSpec.getMode(masterHeight);
      int vSize = MeasureSpec.getSize(masterHeight);
      double srcWidth = srcBitmap.getWidth();
      double srcHeight = srcBitmap.getHeight();

      // Keep the bitmap's aspect ratio within whichever dimensions are constrained
      if (hMode != MeasureSpec.UNSPECIFIED) {
        // E.g. a 400x300 bitmap, no padding, 300 wide by 200 high: fitting the width needs 225
        // high, which is too tall, so the width becomes 200*400/300 = 266.
        if (vMode != MeasureSpec.UNSPECIFIED) {
          // both dimensions are constrained: try fitting to the width first
          int newVSize =
              ((int)((hSize - getPaddingLeft() - getPaddingRight()) * srcHeight / srcWidth)) +
              getPaddingTop() + getPaddingBottom();
          if (newVSize > vSize) {
            // too tall for the available height, so the height is the master
            hSize =
                ((int)((vSize - getPaddingTop() - getPaddingBottom()) * srcWidth / srcHeight)) +
                getPaddingLeft() + getPaddingRight();
          } else {
            // fits within the available height, so the width is the master
            vSize = newVSize;
          }
        } else {
          // only the width is constrained, making it the master
          vSize =
              ((int)((hSize - getPaddingLeft() - getPaddingRight()) * srcHeight / srcWidth)) +
              getPaddingTop() + getPaddingBottom();
        }
        // The constrained bound is used as given, whether the mode is EXACTLY or AT_MOST.
        setMeasuredDimension(hSize, vSize);
      } else {
        // hMode is UNSPECIFIED
        if (vMode != MeasureSpec.UNSPECIFIED) {
          // only the height is constrained, making it the master
          hSize =
              ((int)((vSize - getPaddingTop() - getPaddingBottom()) * srcWidth / srcHeight)) +
              getPaddingLeft() + getPaddingRight();
          setMeasuredDimension(hSize, vSize);
        } else {
          // hMode is UNSPECIFIED, vMode is UNSPECIFIED
          super.onMeasure(masterWidth, masterHeight);
        }
      }
    } else {
      // Without a bitmap the view takes no space.
      setMeasuredDimension(0, 0);
    }
  }

  
  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // Clearing the cached copy makes the next onLayout rescale the new bitmap.
    srcBitmap = bitmap;
    scaledBitmap = null;
    super.setImageBitmap(bitmap);
  }
  
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (srcBitmap != null) {
      // Content area inside the padding, which is the target size for the scaled copy.
      int hSize = right - left - getPaddingLeft() - getPaddingRight();
      int vSize = bottom - top - getPaddingTop() - getPaddingBottom();
      
      int srcWidth = srcBitmap.getWidth();
      int srcHeight = srcBitmap.getHeight();
      
      // A copy made for an earlier size is dropped and the source shown again, so a failed rescale
      // never leaves a mismatched image.
      if ((scaledBitmap != null) &&
          ((scaledBitmap.getWidth() != hSize) ||
           (scaledBitmap.getHeight() != vSize))) {
        super.setImageBitmap(srcBitmap);
        scaledBitmap = null;
      }
      
      if (scaledBitmap == null) {
        // When the sizes already match, the source is shown unscaled.
        if ((hSize != srcWidth) || (vSize != srcHeight)) {
          int retryCount = 0;
          while (true) {
            try {
              scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, hSize, vSize, true);
              if (scaledBitmap != null) {
                super.setImageBitmap(scaledBitmap);
                return;
              }
              // A null result ends the attempt without a retry.
              break;
            } catch (Throwable t) {
              if (t instanceof OutOfMemoryError) {
                retryCount++;
                // memRecover gets the retry count, the source's byte size and the scale factor;
                // false gives up, leaving the source displayed.
                if (!AlbumArt.memRecover(t,
                                         retryCount,
                                         MusicUtils.getBitmapSize(srcBitmap),
                                         (float)vSize / (float)srcHeight)) {
                  break;
                }
              } else {
                log.error("ScaledImageView.onLayout: error scaling bitmap", t);
                // Caching the source marks the failure; on a later layout its size differs from
                // the content area, so scaling is attempted again.
                scaledBitmap = srcBitmap;
                break;
              }
            }
          }
        }
      }
    }
    
    super.onLayout(changed, left, top, right, bottom);
  }



}
