/*
 * Binds contest tracks to list rows and offers sharing for any track that has a share URL.
 * bindLineItem reads the cursor's current track. shareListener finds the track again by moving the
 * same cursor to the row kept in the button's tag.
 */
package com.rendador.contest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.log.Logger;
import com.rendador.widget.ShareChooser;

public class ContestAdapter extends ImageListCursorAdapter {

	private static final Logger log = Logger.getRootLogger();
	
	private ContestCursor cursor;
	private Contest contest;
	private Context context;
	
	public ContestAdapter(Activity context, int layout, Contest contest, ContestCursor cursor) {
		super(context, layout, 0, cursor);
		this.context = context;
		this.contest = contest;
		this.cursor = cursor;
	}

	@Override
	protected void bindLineItem(View view, ImageLineItem lineItem, GenericDataCursor dataCursor) {
		// Reads this.cursor instead of the dataCursor argument; binding is skipped if there is no
		// track.
		ContestTrack track = (ContestTrack)cursor.getData();
		if (track != null) {
			String primary = track.getTitle();
			String aux = track.getArtist();
			// With no artist, the title is shown alone with the true flag; otherwise the artist
			// fills the aux line.
			if (aux == null || aux.length() == 0) {
				lineItem.setPrimary(primary, true);
				lineItem.setAux1(null);
			} else {
				lineItem.setPrimary(primary, false);
				lineItem.setAux1(track.getArtist());
			}
			View shareButton = lineItem.getButton();
			if (shareButton != null) {
				String shareUrl = track.getShareURL();
				if (shareUrl != null) {
					shareButton.setOnClickListener(shareListener);
					// The tag carries the line item so the listener can recover the row.
					shareButton.setTag(lineItem);
					shareButton.setVisibility(View.VISIBLE);
				} else {
					// GONE hides the button without keeping its space.
					shareButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View view) {
			ImageLineItem lineItem = (ImageLineItem)view.getTag();
			if (lineItem != null) {
				// Moving the cursor changes the current position shared with the activity.
				cursor.moveToPosition(lineItem.getRow());
				ContestTrack track = (ContestTrack)cursor.getData();
				if (track != null) {
					String url = track.getShareURL();
					// The subject message is formatted with the contest name and the share URL.
					String subject = context.getString(R.string.share_contest_message, contest.getName(), url);
					ShareChooser.show(context, subject, url);
				}
			}
 		}
	};
}
