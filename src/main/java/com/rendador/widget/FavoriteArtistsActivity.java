/*
 * Specializes the artist selection screen to load and save the user's favorite artists through
 * server URLs. OK uploads the chosen data in the background with Web2 and disables the buttons on
 * both cursors while it runs. A valid server response closes the activity; any other outcome shows
 * an error and keeps it open. showIfShould offers the screen only once, through an OK prompt.
 */
package com.rendador.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.util.Server;
import com.rendador.util.Web2;

import org.json.JSONException;
import org.json.JSONObject;

/** manage selection interface for Favorite Artists */

public class FavoriteArtistsActivity extends SelectArtistsActivity {
    private static final Logger log = Logger.getRootLogger();

    private Server server;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        server = Server.getInstance();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.select_artists;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_favorite_artists;
    }

    @Override
    protected int getHeaderId() {
        return R.string.recommended_artists;
    }

	@Override
	public String getTargetDataUrl(int offset, int max) {
		// The offset and max arguments are ignored, so the whole list comes from a single URL.
		return server.getFavoriteArtistsUrl();
	}
	
    @Override
    protected int getEmptyDataMessage() {
        return R.string.favorite_artists_no_data;
    }

    @Override
    protected void onOkClick(String data) {
        uploadWeb = new Web2(server.getPutFavoriteArtistsUrl(data), 
        		this, responseHandler, targetWebStatusHandler);
        // Reset before each upload; the response handler sets it to true on failure.
        updateFailed = false;
        showTargetProgress(R.string.uploading_info);
        if (targetCursor != null) targetCursor.setButtonsEnabled(false);
        if (sourceCursor != null) sourceCursor.setButtonsEnabled(false);
        // 60 second timeout, 1 retry
        uploadWeb.getUTF8ContentInBackground(60000, 1);
    }

    protected Web2.ResponseHandler responseHandler = new Web2.ResponseHandler() {
        @Override
        public void onCompletion(Uri uri, String url, String jsonData, int code) {
            // Success requires HTTP 200, a body, parseable JSON and a valid response from the
            // server. Anything else, including a JSONException, falls through to the error path.
            if (code == 200 && jsonData != null) {
                try {
                    JSONObject json = new JSONObject(jsonData);
                    if (server.validResponse(json)) {
                        uploadWeb = null;
                        finish();
                        return; // All is good
                    }
                } catch (JSONException e) {
                }
            }

			showTargetError(R.string.artist_update_failed);
			updateFailed = true;
            uploadWeb = null;
        }

        @Override
        public void onCancel(Uri uri) {
            // A cancelled upload does not count as a failure, and the list is shown again.
            updateFailed = false;
            uploadWeb = null;
            showTargetList();
        }
    };

    /**
     * Shows the Favorite Artists selection dialog if needed (and enabled)
     * 
     * @param activity
     * @return true if the dialog is shown
     */
    public static boolean showIfShould(final Activity activity, final int requestCode) {
		final boolean show = AndroidUtil.getBooleanPref(null, "faveArtistsPrompt", true);
        if (show) {
        	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(new Intent(activity, FavoriteArtistsActivity.class), requestCode);
				}
			};
        	OKPrompt.show(activity, R.string.fave_artist_prompt_title, R.string.fave_artist_prompt_text,
        			-1, 0, listener, -1, null, true);
        	// The preference is cleared as soon as the prompt is shown, so the prompt appears once
        	// whatever the user chooses.
        	AndroidUtil.setBooleanPref(null, "faveArtistsPrompt", false);
		}
		return show;
	}

}
