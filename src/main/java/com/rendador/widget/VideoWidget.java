/*
 * Extends VideoView so a pause can be held across surface changes. Each constructor registers a
 * SurfaceHolder callback, and whenever the surface changes while the flag set by setPause is true,
 * the view calls pause().
 */
package com.rendador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.rendador.log.Logger;

public class VideoWidget extends VideoView {

    private static final Logger log = Logger.getRootLogger();

    private boolean pause;

    public VideoWidget(Context context) {
        super(context);
        init();
    }
    public VideoWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public VideoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
       SurfaceHolder holder = getHolder();
       holder.addCallback(surfaceCallback);
    }

    /**
     * Only read on the next surface change; setting it does not pause or resume playback by
     * itself.
     */
    public void setPause(boolean pause) {
        this.pause = pause;
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (pause)  pause();
        }
        public void surfaceCreated(SurfaceHolder holder) {}
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };
}
