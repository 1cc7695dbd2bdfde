/*
 * Supplies the media picker layout and its list and progress view ids to SearchListActivity. It
 * maps the ProgressActivity callbacks onto setProgress: showProgress shows the text, showNormal
 * hides it, and showError hides it and shows the error in a long Toast.
 */
package com.rendador.music;

import android.os.Bundle;
import android.widget.Toast;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.ui.ProgressActivity;
import com.rendador.ui.SearchListActivity;

public abstract class MediaListActivity extends SearchListActivity implements ProgressActivity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
	public int getContentLayout() {
        return RendaDorR.layout.media_picker_activity;
	}

    @Override
	public int getListContentId() {
        return R.id.listContent;
	}

    @Override
	public int getProgressId() {
        return R.id.progress;
	}

    @Override
	public int getProgressTextId() {
        return R.id.progressText;
	}

    /**
     * Defaults to true; subclasses may return false.
     */
    public boolean shouldShowStoragePrompt() {
        return true;
    }

    @Override
    public void showProgress(String text) {
    	setProgress(true, text);
    }

    @Override
    public void showError(String error) {
    	setProgress(false);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showNormal() {
    	setProgress(false);
    }
}
