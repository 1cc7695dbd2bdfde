/*
 * Plays the video at the intent's data URI through a MovieViewControl bound to the root view, and
 * closes at once when there is no URI. It applies EXTRA_SCREEN_ORIENTATION when present and
 * differing. It finishes when playback completes unless EXTRA_FINISH_ON_COMPLETION is false
 * (default true). Playback pauses in onPause and resumes whenever the window regains focus.
 */
package com.rendador.music;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;

public class MovieView extends RendaDorActivity {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getRootLogger();

    private MovieViewControl mControl;
    private boolean mFinishOnCompletion;
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.movie_view);
		View rootView = findViewById(R.id.root);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri == null || !(uri instanceof Uri) ) {
	        log.error("MovieView.onCreate: uri = " + uri);
		    finish();
		    return;
		}

		mControl = new MovieViewControl(rootView, this, (Uri) uri) {
			@Override
			public void onCompletion() {
		        if (mFinishOnCompletion) {
		            finish();
		        }
			}
		};
		
		if (intent.hasExtra(MediaStore.EXTRA_SCREEN_ORIENTATION)) {
			int orientation = intent.getIntExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,
			        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (orientation != getRequestedOrientation()) {
				setRequestedOrientation(orientation);
			}
		}
		// The completion callback reads this field when it fires, so setting it after the control
		// is built still takes effect.
		mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
	}

	@Override
	public void onPause() {
		mControl.onPause();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			mControl.onResume();
		}
	}
	
	@Override
	protected boolean hasActionBar() {
		return false;
	}
}
