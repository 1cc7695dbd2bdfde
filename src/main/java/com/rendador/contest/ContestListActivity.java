/*
 * Lists contests and opens ContestActivity for the tapped one. Posting MSG_INIT makes the list
 * build after onCreate returns, pairing a ContestListCursor with a ContestListAdapter. onStart
 * shows a welcome tip only while the "tipContests" preference is still true.
 */
package com.rendador.contest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.widget.OKPrompt;

public class ContestListActivity extends ImageListActivityBase {

	private static final Logger log = Logger.getRootLogger();
	private static final int MSG_INIT = 1;

	private ContestListCursor cursor;
	private Contest contest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		helpTopic = Help.Topic.CONTEST_LIST;
		
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AndroidUtil.getBooleanPref(null, "tipContests", true)) {
			// The preference is cleared before the tip is shown, so the tip appears once even if
			// this start is interrupted.
			AndroidUtil.setBooleanPref(null, "tipContests", false);
			OKPrompt.show(this, -1, R.string.contest_welcome, android.R.drawable.ic_dialog_info);
		}
	}

	protected void getTracks() {
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				// populate builds the cursor and adapter and hands them to populateList.
				populate();
				break;
			}
		}
	};

	private void populate() {
		cursor = new ContestListCursor(this, listView, contest);
		ContestListAdapter adapter = new ContestListAdapter(this,
				R.layout.contest_list_item, cursor);
		populateList(cursor, adapter, true, true);
	}

	@Override
	protected void onListItemClick(int position) {
		Intent intent = new Intent(this, ContestActivity.class);
		// Takes the contest from the cursor's current row and passes it to ContestActivity as a
		// Parcelable extra.
		Contest contest = cursor.getData();
    	intent.putExtra(ContestActivity.INTENT_CONTEST, contest);
		startActivity(intent);
		// The event is logged after the activity is started.
		Analytics.event("ContestClick", "ContestId", contest.getId());
	}

	protected int getNoInfoMsgId() {
		return R.string.server_data_error;
	}

	protected int getContentLayoutId() {
		return RendaDorR.layout.image_list;
	}

}
