/*
 * Shows one image in a dialog-style activity. The bitmap comes from the launching intent's
 * KEY_BITMAP extra, from the retained instance after a configuration change, or from saved state.
 * Failing all three, it is downloaded from the intent's data URI on a low-priority thread. That
 * thread writes bmp and then posts IMAGE_AVAILABLE; the handler on the main thread hides the
 * progress and shows either the image or the error text. Retaining bmp across configuration
 * changes means a finished download is not repeated after rotation.
 */
package com.rendador.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.ui.DialogActivity;
import com.rendador.util.LowPriThread;

import java.io.IOException;

/**
 * A generic dialog to display a (potentially large) image.
 * Supports configuration changes.
 */
public class LargeImageDialog extends DialogActivity
{
    private static final Logger log = Logger.getRootLogger();

    /** bitmap */
    public static final String KEY_BITMAP = "bmp";

    private static final int IMAGE_AVAILABLE = 1001;

    private Bitmap bmp;
    private Button closeBtn;
    private View progress;
    private TextView progressText;
    private ImageView image;
    private Uri uri;
    private TextView errorText;

    /**
     * Created during field initialization on the main thread, so messages posted by the download
     * thread are handled there and may touch views.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case IMAGE_AVAILABLE:
                    showProgress(0);
                    // bmp stays null when the download threw IOException or returned nothing, so
                    // the error text is shown instead.
                    if (bmp != null)
                    {
                        image.setImageBitmap(bmp);
                        image.setVisibility(View.VISIBLE);
                    } else
                    {
                        errorText.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.large_image_dialog );

        image = (ImageView) findViewById(R.id.image);
        closeBtn = (Button) findViewById(R.id.close);
        progress = findViewById(R.id.generic_download_progress_layout);
        progressText = (TextView) findViewById(R.id.generic_download_progress_text);
        errorText = (TextView) findViewById(R.id.error_text);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null)
        {
            uri = intent.getData();
            bmp = intent.getParcelableExtra( KEY_BITMAP );
        }

        // Fallback order: intent extra, then the object retained across a configuration change,
        // then the saved bundle.
        if (bmp == null)
        {
            Object lastState = getLastNonConfigurationInstance();
            if (lastState != null) bmp = (Bitmap) lastState;
            if (bmp == null && savedInstanceState != null)
                bmp = savedInstanceState.getParcelable( KEY_BITMAP );
        }

        if (bmp != null)
        {
            image.setImageBitmap(bmp);
        } else if (uri != null)
        {
            showProgress(R.string.downloading_image);
            new LowPriThread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        bmp = AlbumArt.getImageFromNet( uri );
                    } catch (IOException e)
                    {
                        log.debug("LargeImageDialog: exception getting bitmap: ", e);
                    }

                    // Sent even after an exception, so the progress view is always cleared.
                    handler.sendEmptyMessage(IMAGE_AVAILABLE);
                }
            }.start();
        }
    }

    /**
     * set resource 0 to hide
     */
    private void showProgress(int resId)
    {
        int vis;
        // 0 hides the progress view; any other value is a string resource shown beside it.
        if (resId != 0)
        {
            progressText.setText( resId );
            vis = View.VISIBLE;
        } else
            vis = View.GONE;
        progress.setVisibility( vis );
    }

    /**
     * Hands the current bitmap to getLastNonConfigurationInstance in the next onCreate.
     */
    public Object onRetainNonConfigurationInstance() { return bmp; }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // a downloaded bitmap is fetched again from the uri on restore
        if (uri == null)
            outState.putParcelable( KEY_BITMAP, bmp );
        super.onSaveInstanceState(outState);
    }
}
