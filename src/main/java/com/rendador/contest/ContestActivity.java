/*
 * Shows one contest, with its title, credit, image and track list, and starts playback when a
 * track is tapped. The Contest comes from saved state or from the launching intent under
 * INTENT_CONTEST, and it is saved again in onSaveInstanceState. If there is none, the activity
 * finishes at once. The image loads on a background thread and is set on the UI thread. Posting
 * MSG_INIT makes populate run after onCreate returns; populate pairs a ContestCursor with a
 * ContestAdapter.
 */
package com.rendador.contest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.android.Analytics;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.playable.PlayableType;
import com.rendador.widget.PromptDialog;

public class ContestActivity extends ImageListActivityBase {

	private static final Logger log = Logger.getRootLogger();
	private static final int MSG_INIT = 1;
	public static final String INTENT_CONTEST  = "contest";
	
	private ContestCursor cursor;
	private Contest contest;
	private ImageView image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state takes priority over the intent when the activity is recreated.
		if (savedInstanceState != null) {
			contest = savedInstanceState.getParcelable(INTENT_CONTEST);
		} else {
			Intent intent = getIntent();
			if (intent != null)
				contest = intent.getParcelableExtra(INTENT_CONTEST);
		}

		if (contest == null) {
			log.error("ContestActivity: missing params");
			// super.onCreate must still run before finishing, since Android requires it from every
			// activity's onCreate.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.title)).setText(contest.getName());
		TextView creditView = (TextView) findViewById(R.id.credit);
		creditView.setMovementMethod(LinkMovementMethod.getInstance());
		// The credit is HTML, and LinkMovementMethod makes its links tappable.
		creditView.setText(Html.fromHtml(contest.getCredit()));
		findViewById(R.id.info).setOnClickListener(infoListener);

		// Because the default is null, a failed or missing image leaves the view with no bitmap.
		final Bitmap defaultImage = null;
		image = (ImageView) findViewById(R.id.image);
		// The large image is preferred, with the small one as fallback.
		String url = contest.getImageURLLarge();
		if (url == null)
			url = contest.getImageURLSmall();
		
		if (url != null) {
			final Uri uri = Uri.parse(url);
			new Thread() {
				@Override
				public void run() {
					try {
						final Bitmap bmp = AlbumArt.getImageFromNet(uri);
						// The bitmap is handed to the UI thread because views may only be changed
						// there.
						runOnUiThread(new Runnable() {
							public void run() {
								image.setImageBitmap(bmp == null ? defaultImage
										: bmp);
							}
						});
					} catch (Exception e) {
					}
				}
			}.start();
		} else {
			image.setImageBitmap(defaultImage);
		}

		helpTopic = Help.Topic.CONTEST;
		
		// The handler belongs to the main thread, so populate runs in a later pass of the message
		// loop after onCreate returns.
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(INTENT_CONTEST, contest);
		super.onSaveInstanceState(outState);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				populate();
				break;
			}
		}
	};

	private void populate() {
		cursor = new ContestCursor(this, listView, contest);
		ContestAdapter adapter = new ContestAdapter(this,
				R.layout.contest_track_item, contest, cursor);
		populateList(cursor, adapter, true, true);
	}

	private View.OnClickListener infoListener = new View.OnClickListener() {
		public void onClick(View view) {
			PromptDialog d = PromptDialog.createDialog(ContestActivity.this,
					Html.fromHtml(contest.getDescription()), R.string.ok);
			d.setLinkify(true);
			d.show();
		}
	};

	@Override
	protected void onListItemClick(int position) {
		// The play position comes from the cursor's current row, not the position argument.
		ContestCursor.PlayTracks tracks = cursor.getTracks();
		String name = contest.getName();
		int ret = MusicUtils.openRemoteTracks(tracks.tracks, tracks.position,
				PlayableType.CONTEST, 10, name, true, null);
		// The player opens only when openRemoteTracks returns 0.
		if (ret == 0) {
			MusicUtils.setShareName(name);
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// The event is logged whether or not playback opened.
		Analytics.event("ContestPlay", "ContestId", contest.getId());
	}

	protected int getNoInfoMsgId() {
		return R.string.server_data_error;
	}

	protected int getContentLayoutId() {
		return R.layout.contest;
	}
}
