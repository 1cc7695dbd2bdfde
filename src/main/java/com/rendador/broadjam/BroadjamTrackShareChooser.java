/*
 * Shares a Broadjam track. show builds a plain-text ACTION_SEND intent whose message combines the
 * track title and link, then opens this chooser with it. getUrl supplies the same link
 * percent-encoded.
 */
package com.rendador.broadjam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rendador.basic.R;
import com.rendador.widget.ShareChooser;

public class BroadjamTrackShareChooser extends ShareChooser {

	private String shareUrl;
	
	public BroadjamTrackShareChooser(Context context, String url, String title, Intent sendIntent, Intent[] initialIntents) {
		super(context, title, sendIntent, initialIntents);
		shareUrl = url;
	}

	@Override
	protected String getUrl() {
		// Uri.encode escapes reserved characters such as '/' and '?', so the link can sit inside
		// another URL.
		return Uri.encode(shareUrl);
	}	
	
	public static void show(Context context, String title, String url) {
		String msg = context.getString(R.string.share_broadjam_message, title, url); 	
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,msg);
		sendIntent.setType("text/plain");
		final String shareTitle = context.getString(R.string.share_broadjam_title);
		final ShareChooser chooser = new BroadjamTrackShareChooser(context,url,shareTitle, sendIntent, null);
		chooser.show();
	}
	
}
