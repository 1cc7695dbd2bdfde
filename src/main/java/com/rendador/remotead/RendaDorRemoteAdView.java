/*
 * WebView that fetches ad HTML from a configured URL on a low-priority thread, loads it on the UI
 * thread, and counts each attempt as an impression or a failure. setAdapter must be called before
 * getAd, because the worker always calls adapter.adStatus.
 */
package com.rendador.remotead;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.rendador.ads.RendaDorRemoteAdapter;
import com.rendador.android.AndroidUtil;
import com.rendador.util.LowPriThread;
import com.rendador.util.Web;

import java.net.HttpURLConnection;

import org.apache.log4j.Logger;

public class RendaDorRemoteAdView extends WebView {
	private int age;
	private String gender;
	private Uri uri;
	private RendaDorRemoteAdapter adapter;
	private Logger log = Logger.getRootLogger();

	public RendaDorRemoteAdView(Context c) {
		super(c);
		init(c);
	}

	public RendaDorRemoteAdView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	private void init(Context context) {
		// The URL is read once at construction; later changes to it do not reach an existing view.
		uri = Uri.parse(AndroidUtil.getAdURL());
		getSettings().setJavaScriptEnabled(true);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void getAd() {
		LowPriThread t = new LowPriThread() {
			@Override
			public void run() {
				boolean error = true;
				Web.Response resp = Web.getWebContent(uri);
				byte[] content = resp.content;
				if (resp.status == HttpURLConnection.HTTP_OK && content != null) {
					try {
						// The HTML is decoded as UTF-8 and handed to the UI thread through post;
						// error is cleared only after the post call returns.
						final String html = new String(content, "UTF-8");
						post(new Runnable() {
							public void run() {
								loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
							}
						});
						error = false;
					} catch (Exception e) {
						log.error("RendaDorRemoteAdView.getAd:", e);
					}
				}
				if (error)
					AndroidUtil
							.incrementAdFailed("5");
				else
					AndroidUtil
							.incrementAdImpression("5");

				// Called on the worker thread, with true on failure.
				adapter.adStatus(error);
			}
		};
		t.start();
		return;
	}

	public void setAdapter(RendaDorRemoteAdapter adapter) {
		this.adapter = adapter;
	}
}
