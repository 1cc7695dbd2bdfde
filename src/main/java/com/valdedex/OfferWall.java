package com.valdedex;

import com.rendador.RendadorAppProperties;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.servicelayer.impl.ServerCommunicationThreadImpl;
import com.rendador.ui.RendaDorActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

/***
 * <p>
 * Title:OfferWall.java
 * </p>
 * <p>
 * Description: This class shows the offer wall web page in a full screen WebView. The app id and
 * country code can be passed as intent extras; otherwise the server parameters and the default
 * locale are used.
 * </p>
 * <p>
 * Note: You can start this activity with application context.
 * </p>
 * 
 */
public class OfferWall extends RendaDorActivity
{
	/** Logger for this class. */
	private static final Logger	log	= Logger.getRootLogger();

	/**
	 * wallUrl is used to send success/failure messages to analytics. When we invoke webView.loadUrl(url), we
	 * set wallUrl to url
	 */
	private String				wallUrl;

	/** Lock object is used to guard reading/writing wallUrl. */
	private Object				lock = new Object();

	/** Handler is used to post Runnable's on UI thread. */
	private Handler				handler = new Handler();

	/** Holds an instance of the WebView used by the class. */
	private WebView				webView;

	/** Holds an instance of the progressbar on top of web view. */
	private ProgressBar			progress;

	/** Holds whether an offer details link has been opened or not. */
	private boolean				isOfferLink;

	/** Holds an identifier the publisher wants the offers to be displayed for. */
	private String				appId;

	/** Holds the country code the offers are requested for. */
	private String				countryCode;

	/** Constant that holds the id value for the retry dialog. */
	private static final int	RETRY_DIALOG		= 1;

	/** Constant that holds the default connect timeout for download. */
	private static final int	CONNECTION_TIMEOUT	= 10000;

	/** Constant that holds the default read timeout for download. */
	private static final int	WAIT_TIMEOUT		= 10000;

	/** Constant that holds the offer wall url format. */
	public static final String	SERVER_URL			= RendadorAppProperties.getProperties().getProperty("OfferWallUrl", "http://panel.gwallet.com/") + "network-node/impression?appId=%s&userId=%s&panelId=10&countryCode=%s&sdk=%s&deviceName=%s&osName=%s&osVersion=%s&screenDensity=%s&trackId=%s";

	/** Constant that holds the name of the Operating System. */
	private static final String	OS_NAME				= "Android";

	/** Constant that holds the offer url. */
	private static final String	OFFER_URL			= "network-node/offer-details";

	/** Constant to denote the intent parameter - App id. */
	private static final String	INTENT_APP_ID		= "appid";

	/** Constant to denote the intent parameter - Country Code. */
	private static final String	INTENT_COUNTRY		= "country";

	/** Constant that holds the word which will open a new external browser. */
	private static final String	EXTERNAL_BROWSER_WORD	= "#openextwin";

	private static final String	adType				= "OFFER";

	private static final String	provider			= "RADIUM";

	private static final String callEvent = "AdCall-" + provider;

	private static final String resultEvent = "AdResult-" + provider + "-" + adType;

	private static final String clickEvent = "AdClick-" + provider + "-" + adType;

	private static String		deviceId;

	private static String		density				= "";

	private static String		userId;

	private static String		globalAppId;

	private static String		globalCountryCode;

	/** Constant that holds the SDK version value. */
	public static final String	SDK_VERSION			= "1.2";

	/**
	 * This method is invoked onCreate of this activity. It builds the full screen WebView with a
	 * progressBar on top of it and loads the offer wall, or shows the retry dialog when there is no
	 * internet connection.
	 * 
	 * @param savedInstance
	 *            Bundle instance in case we are re-starting this view.
	 */
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		try
		{
			super.onCreate(savedInstance);

			//init data
			OfferWall.initData(getApplicationContext());

			appId = globalAppId;
			countryCode = globalCountryCode;

			// check if we are re-starting the view - savedInstance
			if (savedInstance == null)
			{
				Intent i = getIntent();
				if (i != null)
				{
					savedInstance = i.getExtras();
				}
			}
			if (savedInstance != null)
			{
				String appSavedId = savedInstance.getString(INTENT_APP_ID);
				if (appSavedId != null)
				{
					appId = appSavedId;
				}
				String countrySavedId = savedInstance.getString(INTENT_COUNTRY);
				if (countrySavedId != null)
				{
					countryCode = countrySavedId;
				}
			}

			// Remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Setting Full Screen mode
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			RelativeLayout root = new RelativeLayout(this);
			RelativeLayout.LayoutParams wparam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Web view to view the offers.
			WebView web = new WebView(this);
			web.setWebViewClient(new CPIWebViewClient());
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setUseWideViewPort(true);
			web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView = web;
			root.addView(web, wparam);

			// We create a single progress bar on top of webView for it to
			// monitor page-load.
			RelativeLayout.LayoutParams sparam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			sparam.addRule(RelativeLayout.CENTER_IN_PARENT);
			progress = new ProgressBar(this);
			root.addView(progress, sparam);
			setContentView(root);

			if (checkInternetConnection())
			{
				Analytics.event(callEvent, "AdType", adType);
				synchronized (lock)
				{
					// setting webView url
					wallUrl = OfferWall.getUrl(appId, countryCode);
				}
				web.loadUrl(wallUrl);
			}
			else
			{
				// No internet access: offer to retry.
				showDialog(RETRY_DIALOG);
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}

	/**
	 * A hook for saving state before the view is stopped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outBundle)
	{
		outBundle.putString(INTENT_APP_ID, appId);
		outBundle.putString(INTENT_COUNTRY, countryCode);
		super.onSaveInstanceState(outBundle);
	}

	/**
	 * Show the progress bar by making the progressBar visible.
	 */
	private void showProgress()
	{
		if (progress != null)
		{
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide the progress bar by making the progressBar gone.
	 */
	private void hideProgress()
	{
		if (progress != null)
		{
			progress.setVisibility(View.GONE);
		}
	}

	private static void initData(Context context)
	{
		if (deviceId == null)
		{
			deviceId = AndroidUtil.getAdUserId();
			if (deviceId == null)
			{
			}
		}
		if (density == "")
		{
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				if (metrics != null)
				{
					density = metrics.widthPixels + "x" + metrics.heightPixels;
				}
			}
		}

		globalCountryCode = Locale.getDefault().getCountry();

		userId = AndroidUtil.getServerUserId();
		globalAppId = AndroidUtil.getStringServerParam("radid");
	}

	/**
	 * This method prepares the url string which will then be used by WebView which will show Offers webpage
	 * to the user.
	 * 
	 * @param appId
	 *            App id the offers are requested for
	 * @param countryCode
	 *            Country code the offers are requested for
	 * @return URL string.
	 */
	private static String getUrl(String appId, String countryCode)
	{
		String url = String.format(OfferWall.SERVER_URL, appId, deviceId, countryCode, OfferWall.SDK_VERSION, Build.DEVICE,
				OS_NAME, Build.VERSION.SDK, density, userId);

		return url;
	}

	/**
	 * Called when a hardware keyboard event occurs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && webView != null)
			{
				if (webView.canGoBack())
				{
					String currUrl = webView.getUrl();
					if (isOfferLink && currUrl != null && currUrl.contains(OFFER_URL))
					{
						isOfferLink = false;
						webView.goBack();
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Override onDestroy.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
		{
			webView.destroy();
		}
		webView = null;
		progress = null;
	}

	/**
	 * This method creates a dialog based on the id value.
	 * 
	 * @param id
	 *            denotes the id of the dialog that we want to return to the calling method.
	 * @return dialog that is requested with given id.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		try
		{
			// We need to set RETRY dialog.
			if (id == RETRY_DIALOG)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.offer_try_again).setCancelable(false).setPositiveButton(
						android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								if (webView != null)
								{
									// We will try to re-open the offer wall url.
									dialog.cancel();
									if (checkInternetConnection())
									{
										synchronized (lock)
										{
											wallUrl = OfferWall.getUrl(appId, countryCode);
										}
										webView.loadUrl(wallUrl);
									}
									else
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												showDialog(RETRY_DIALOG);
											}
										});
									}
								}
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// We will close this activity.
						dialog.cancel();
						OfferWall.this.finish();
					}
				});
				dialog = builder.create();
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return dialog;
	}

	/**
	 * Method to check if the internet is available to the current device.
	 * 
	 * @return true if the net is available. false otherwise.
	 */
	private boolean checkInternetConnection()
	{
		boolean retVal = false;
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable() && info.isConnected())
			{
				retVal = true;
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return retVal;
	}

	/**
	 * Check whether offers are real or not?
	 * 
	 * @param context
	 *            Application context
	 * @return boolean if offers are there.
	 */
	public static boolean offersAvailable(Context context)
	{
		boolean retVal = false;
		try
		{
			//init data
			initData(context);

			for (int count = 0; count < 3; ++count)
			{
				HttpURLConnection conn = null;
				try
				{
					URL url = new URL(getUrl(globalAppId, globalCountryCode));
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(WAIT_TIMEOUT);
					conn.setRequestMethod("GET");
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK)
					{
						retVal = true;
						break;
					}
					else if (code == 206)
					{
						retVal = false;
						break;
					}
				}
				catch (Exception e)
				{
					// Lets continue with code;
				}
				finally
				{
					if (conn != null)
					{
						conn.disconnect();
						conn = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
		return retVal;
	}

	/**
	 * Check on a background thread whether offers are available and report the result to the listener.
	 * 
	 * @param context
	 *            Application context
	 * @param listener
	 *            Listener notified with the result.
	 */
	public static void offersAvailableAsync(final Context context, final PublisherListener listener)
	{
		try
		{
			if (listener != null)
			{
				new Thread()
				{
					public void run()
					{
						boolean isAvailable = offersAvailable(context);
						listener.isOffersAvailable(isAvailable);
					}
				}.start();
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}
	

	/**
	 * Publishers would need to implement a listener to be notified if offers are available or not. Then they
	 * could use their own iteration to decide what needs to be done.
	 * 
	 */
	public interface PublisherListener
	{
		/**
		 * If offers are available the status would be true or else false.
		 * 
		 * @param status
		 *            whether offers are available.
		 */
		public void isOffersAvailable(boolean status);
	}

	/**
	 * The CPIWebViewClient overrides methods in the WebViewClient class to handle intercept WebView related
	 * events. These events are generated by WebView and through this class, we get an opportunity to
	 * implement our own handlers for such events.
	 */
	private class CPIWebViewClient extends WebViewClient
	{
		/**
		 * Invoked when web page wants to load a url. Urls containing the external browser word are opened
		 * in an external browser, all others are loaded in this WebView. Opening an offer link sends click
		 * analytics and schedules a like.
		 * 
		 * @param view
		 *            WebView.
		 * @param url
		 *            URL string which is sent by the web page.
		 * @return always true.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				isOfferLink = url != null && url.contains(OFFER_URL);
				if (url != null && url.contains(EXTERNAL_BROWSER_WORD))
				{
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
				else
				{
					view.loadUrl(url);
				}
				if(isOfferLink)
				{
					Analytics.event(clickEvent, "AdId", url);
					try
					{
						//send  a  like  two  minutes  later.
						final RendaDorApp app = RendaDorApp.getInstance();
						app.getTimer().schedule(new TimerTask(){
							@Override
							public void run()
							{
								try
								{
									ServerCommunicationThreadImpl.num_additional_pings = 4;
									RendaDorClient client = RendaDorClient.getInstance(app);
									if(client!=null)
										client.rate(-200, 1, 1, EnumRatingValue.LIKE, false);//call  ourselves  to  send  a  like
								}
								catch(Exception e)
								{
									if(Logger.shouldSelectivelyLog())
										log.error(e);
								}
							}// run
						},  1000 * 60 * 2);//two minute  delay.
					}
					catch(Exception e)
					{
						if(Logger.shouldSelectivelyLog())
							log.error(e);
					}
				}
			}
			catch (Exception e)
			{
				log.error(e);
			}
			return true;
		}

		/**
		 * Notify the host application that a page has started loading. We will start the progress bar in
		 * this case.
		 * 
		 * @param view
		 *            WebView.
		 * @param url
		 *            URL string which is sent by the web page.
		 * @param favicon
		 *            Bitmap representing the loaded url.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		/**
		 * Notify the host application of a loading error. The progress bar is hidden, a blank page is
		 * loaded, the retry dialog is shown, and failure analytics are sent if the offer wall itself failed.
		 * 
		 * @param view
		 *            WebView.
		 * @param errorCode
		 *            error code of the failure.
		 * @param description
		 *            description of the failure.
		 * @param failingUrl
		 *            URL that failed to load.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			try
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideProgress();
				webView.loadUrl("about:blank");
				showDialog(RETRY_DIALOG);

				//send failure analytics.
				if (wallUrl != null && wallUrl.equals(failingUrl))
				{
					HashMap<String, String> ev = new HashMap<String, String>(2);
					ev.put("AdResult", "Fail");
					ev.put("AdReason", Integer.toString(errorCode));
					Analytics.event(resultEvent, ev);
					wallUrl = null;
				}
			}
			catch (Exception e)
			{
				log.error(e);
			}
		}

		/**
		 * Notify the host application that a page has finished loading. This method is called only for main
		 * frame. When onPageFinished() is called, the rendering picture may not be updated yet.
		 * 
		 * @param view
		 *            WebView.
		 * @param url
		 *            URL string which is sent by the web page.
		 */
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			hideProgress();
			synchronized (lock)
			{
				//send  completion  analytics
				if (wallUrl != null && wallUrl.equals(url))
				{
					Analytics.event(resultEvent, "AdResult", "Fill");
					wallUrl = null;
				}
			}
		}
	}
}
