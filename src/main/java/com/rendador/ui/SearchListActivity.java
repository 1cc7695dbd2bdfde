/*
 * Base activity hosting a SearchListFragment. Subclasses supply the layout and the ids of the
 * progress view and its text, which onCreate looks up after setting the content. While started,
 * the fragment registers itself through setFragment, and key presses go to it first. The fragment
 * also drives the progress display through setProgress. Banner ads are enabled only when the
 * screen was not in landscape when the activity was created.
 */
package com.rendador.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rendador.log.Logger;

public abstract class SearchListActivity extends RendaDorFragmentActivity {
    private static final Logger log = Logger.getRootLogger();

    private boolean portrait;
    private SearchListFragment fragment;

    protected View progress;
    protected TextView progressText;

    public abstract int getProgressId();
    public abstract int getProgressTextId();
    public abstract int getContentLayout();
    public abstract int getListContentId();

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getContentLayout());

        // Any orientation other than landscape, including undefined, counts as portrait.
        portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        progress = findViewById(getProgressId());
        progressText = (TextView) findViewById(getProgressTextId());
    }

	public void setProgress(boolean show) {
        setProgress(show, null);
	}

    /**
     * Nothing happens without a progress view. The text's visibility follows msg alone: null hides
     * it and any other value shows it, whatever show is.
     */
    public void setProgress(boolean show, String msg) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
	        if (progressText != null) {
	            if (msg == null) {
	                progressText.setVisibility(View.GONE);
	            } else {
	                progressText.setText(msg);
	                progressText.setVisibility(View.VISIBLE);
	            }
	        }
        }
    }

    public void setFragment(SearchListFragment f) {
        fragment = f;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment clears itself in onStop, so keys reach it only while it is started; keys it
        // doesn't handle fall back to the default handling.
        if (fragment == null || !fragment.onKeyDown(keyCode, event))
            return super.onKeyDown(keyCode, event);

        return true;
    }

    @Override
    public boolean bannerAdsEnabled() {
        return portrait;
    }
}
