package com.rendador.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Has the media scanner (re)read one file, so the media store takes in new or retagged files.
 */
public class Scanner {

    /** Longest wait for the scanner's answer. */
    private static final long WAIT_MS = 5000;

    private final Context context;

    public Scanner(Context context) {
        this.context = context;
    }

    /**
     * Scans the file. With wait the call returns the file's media store uri once the scanner is
     * done (null when it failed or took too long); without, it returns null at once.
     */
    public Uri scanFile(String path, boolean wait) {
        final Uri[] result = new Uri[1];
        final CountDownLatch done = new CountDownLatch(1);
        MediaScannerConnection.scanFile(context, new String[] { path }, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String p, Uri uri) {
                    result[0] = uri;
                    done.countDown();
                }
            });
        if (!wait) {
            return null;
        }
        try {
            done.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
