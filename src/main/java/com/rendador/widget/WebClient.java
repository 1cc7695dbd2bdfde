/*
 * A WebViewClient that makes the Back key walk back through page history and carries the zoom
 * level from one page to the next. It records the current scale whenever it changes and applies it
 * again as each new page starts. It tracks the page being loaded and the one that finished, and it
 * dismisses a prompt dialog, if one is set, when a page finishes.
 */
package com.rendador.widget;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.log4j.Logger;

public class WebClient extends WebViewClient {
	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * Zoom as a percentage, which setInitialScale expects; 0 until the first scale change.
	 */
	private int scale;
	private PromptReminderDialog dialog;

	private Object pageLock = new Object();
    private volatile String pageLoading;
    private volatile String pageLoaded;
	
	// Back key steps back through the web view's history while there is any
	public WebClient(final WebView wv) {
        wv.setOnKeyListener(new WebView.OnKeyListener() {
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    				WebBackForwardList wbfl = wv.copyBackForwardList();
    				int currentPage = wbfl.getCurrentIndex();
    				// Index 0 is the first page, so Back is left for the system to handle.
    				if (currentPage > 0) {
    					wv.goBack();
    					return true;
    				}
    			}
    			
    			return false;
    		}
        });
	}

	// Let the web view load every url itself
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	return false;
	}
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	// The lock makes the two fields change together, so a new load never shows the old URL as
    	// finished.
    	synchronized (pageLock) {
    		pageLoaded = null;
    		pageLoading = url;
    	}
    	
    	view.setInitialScale(scale);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	synchronized (pageLock) {
    		pageLoaded = url;
    		if (dialog != null) {
    			dialog.dismiss();
    		}
    	}
    }
    
    @Override
    public void onScaleChanged(WebView view, final float oldScale, final float newScale) {
    	// A scale of 1.25 is stored as 125 and applied to the next page.
    	scale = Math.round(newScale * 100);
    }
}
