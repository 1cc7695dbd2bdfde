package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArtHandler;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.net.ImageTypeSize;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Track;

public class UpsellPrompt extends Activity {
	private static final String BASE_URL = "https://www.rhapsody.com/orderpath/radioapp/";
	/**
	 * Extra keys written by show and read back in onCreate.
	 */
	private static final String EXTRA_UPSELL_TYPE = "type";
	private static final String EXTRA_HEADER_NAME = "headerName";
	private static final String EXTRA_HEADER_DESC = "headerDesc";
	private static final String EXTRA_IMAGE_TYPE = "imageType";
	private static final String EXTRA_IMAGE_URL = "imageUrl";
	private static final String EXTRA_IMAGE_TEXT = "imageText";
	private static final Logger log = Logger.getRootLogger();
	private static final RhapsodyUser user = RhapsodyUser.getInstance();
	
	private UpsellType type;
	private View progress;
	private ImageView image;
	private TextView signIn;
	private Button tryButton;
	private AlbumArtHandler albumArtHandler;
	/**
	 * Handles the single art request and quits the art handler after the first response; any
	 * result but NORMAL leaves the default image.
	 */
	private final Handler artHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final AlbumArtHandler.ArtResponse response = (AlbumArtHandler.ArtResponse)msg.obj;
			if (response.result == AlbumArtHandler.ResultCode.NORMAL) {
				image.setImageBitmap(response.bitmap);
			}
			albumArtHandler.quit();
		}
	};
	/**
	 * Sign-in opens LoginPrompt only for types with a login, but always closes this prompt.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == tryButton) {
				orderPath();
			} else if (v == signIn) {
				if (type.hasLogin) {
					LoginPrompt.show(UpsellPrompt.this, null, true, RhapsodyUrlManager.CustomerPath.android_radio_other);
				}
				finish();
			}
		}
	};
	
	// To finish() as necessary once user is done with Rhapsody sign-in page:
	private class WebClient extends WebViewClient {
		private static final String RHAP_SCHEME = "rhap://";
		private static final String TOKEN_PREFIX = RHAP_SCHEME + "signin?euid=";
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			if (url != null && url.startsWith(RHAP_SCHEME)) {
				if (url.startsWith(TOKEN_PREFIX)) {
					final String token = url.substring(TOKEN_PREFIX.length());
					try {
						progress.setVisibility(View.VISIBLE);
						RendaDorActivity.getThreadPool().execute(new Runnable() {
							public void run() {
								final RhapsodyServer server = RhapsodyServer.getInstance();
								// A non-null message is treated as failure and sent back as the
								// action of the result intent.
								final String msg = server.updateUser(token);
								if (msg != null) {
									final Intent intent = new Intent(msg);
									setResult(Activity.RESULT_CANCELED, intent);
								} else {
									setResult(Activity.RESULT_OK);
								}
								// The toast and finish run on the UI thread because this code runs
								// on a pool thread.
								runOnUiThread(new Runnable() {
									public void run() {
										if (msg != null) {
											Toast.makeText(UpsellPrompt.this, msg, Toast.LENGTH_LONG).show();
										}
										UpsellPrompt.this.finish();
									}
								});
							}
						});
					} catch (Exception e) {
						log.error(UpsellPrompt.class,
								"shouldOverrideUrlLoading: decode exception: url = " + url, e);
					}
				} else {
					log.error(UpsellPrompt.class,
							"shouldOverrideUrlLoading: bad url: " + url);
				}
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// Hides the progress shown by orderPath or the sign-in handling once any page
	    	// finishes.
	    	progress.setVisibility(View.GONE);
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// A missing extra gives -1, and values()[-1] throws, so type stays null and the check
		// below throws.
		final int ordinal = extras.getInt(EXTRA_UPSELL_TYPE, -1);
		try {
			type = UpsellType.values()[ordinal];
		} catch (Exception e) {
			// Leave type == null.
		}
		if (type == null) throw new RuntimeException("Missing or invalid upsell type");
		
		final Window window = getWindow();
		// requestFeature must come before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radio_upsell);
		progress = findViewById(R.id.progress);
		
		// Only the five-argument enum constructor sets hasDialog.
		if (type.hasDialog) {
			((TextView)findViewById(R.id.title)).setText(type.title);
			((TextView)findViewById(R.id.text)).setText(type.text);
			// Use 0 for no sign-in.
			final TextView signInLabel = (TextView)findViewById(R.id.signInLabel);
			if (type.signInLabel != 0) {
				signInLabel.setText(type.signInLabel);
			} else {
				signInLabel.setVisibility(View.GONE);
			}
			signIn = (TextView)findViewById(R.id.signIn);
			signIn.setText(type.signIn);
			signIn.setOnClickListener(clickListener);
		
			tryButton = (Button)findViewById(R.id.tryButton);
			tryButton.setOnClickListener(clickListener);
			
			final String imageHeaderName = extras.getString(EXTRA_HEADER_NAME);
			if (imageHeaderName != null) {
				((TextView)findViewById(R.id.headerName)).setText(imageHeaderName);
				((TextView)findViewById(R.id.headerDesc)).setText(extras.getString(UpsellPrompt.EXTRA_HEADER_DESC));
			} else {
				findViewById(R.id.header).setVisibility(View.GONE);
			}
			// -1 when no image extras were sent, which hides the whole album area.
			final int imageTypeIndex = extras.getInt(EXTRA_IMAGE_TYPE, -1);
			if (imageTypeIndex >= 0) {
				final ImageTypeSize imageType;
				// A bad ordinal is logged and closes the prompt.
				try {
					imageType = ImageTypeSize.values()[imageTypeIndex];
				} catch (Exception e) {
					log.error(getClass(), e);
					finish();
					return;
				}
				final TextView albumTitle = (TextView)findViewById(R.id.albumTitle);
				albumTitle.setText(extras.getString(UpsellPrompt.EXTRA_IMAGE_TEXT));
				image = (ImageView)findViewById(R.id.album);
				image.setImageBitmap(imageType.getDefaultImage());
				
				// Id 0 since this is the only request.
				final AlbumArtHandler.ArtRequest request = new AlbumArtHandler.ArtRequest(0L, extras.getString(UpsellPrompt.EXTRA_IMAGE_URL));
				albumArtHandler = AlbumArtHandler.get(this, artHandler, 0, 0, false);
				albumArtHandler.requestAlbumArt(request, false);
			} else {
				findViewById(R.id.albumArea).setVisibility(View.GONE);
			}
		} else {
			orderPath();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (albumArtHandler != null) albumArtHandler.quit();
	}
	/**
	 * JavaScript is enabled and the cache cleared before the order page loads; progress stays
	 * visible until onPageFinished.
	 */
	private void orderPath() {
		final WebView webView = (WebView)findViewById(R.id.webView);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.clearCache(true);
		webView.setWebViewClient(new WebClient());
		webView.loadUrl(type.getUrl());
		webView.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		// Drop the side padding so the web view gets the full width.
		final View parent = (View)webView.getParent();
		parent.setPadding(0, parent.getPaddingTop(), 
				0, parent.getPaddingBottom());
		parent.invalidate();
	}
	
	// For skip, playcap, and settings:
	public static void show(Activity activity, UpsellType type, int requestCode) {
		show(activity, type, requestCode, null, null, null, null, null);
	}
	// For top tracks:
	public static void show(Activity activity, Artist artist, int requestCode) {
		final String artistName = artist.getArtistName();
		final ImageTypeSize imageType = ImageTypeSize.ArtistBio;
		final String imageUrl = imageType.getUrl(artist.getArtistId());
		final String headerName = activity.getString(R.string.top_tracks);
		show(activity, UpsellType.ON_DEMAND_SONGS, requestCode, headerName, 
				artistName, imageType, imageUrl, artistName);
	}
	// For On Demand Song:
	public static void show(Activity activity, Track track, int requestCode) {
		final ImageTypeSize imageType = ImageTypeSize.AlbumLarge;
		final String imageUrl = imageType.getUrl(track.getVendorAlbumId());
		show(activity, UpsellType.ON_DEMAND_SONG, requestCode, track.getTitle(),
				track.getArtist(), imageType, imageUrl, track.getAlbum());
	}

	/**
	 * Header and image extras are sent only when headerName and imageType are non-null. A
	 * requestCode of -1 starts the activity without asking for a result.
	 */
	public static void show(Activity activity, UpsellType type, int requestCode, String headerName,
			String headerDesc, ImageTypeSize imageType, String imageUrl, String imageText) {
		final Intent intent = new Intent(activity, UpsellPrompt.class);
		intent.putExtra(EXTRA_UPSELL_TYPE, type.ordinal());
		if (headerName != null) {
			intent.putExtra(EXTRA_HEADER_NAME, headerName);
			intent.putExtra(EXTRA_HEADER_DESC, headerDesc);
		}
		if (imageType != null) {
			intent.putExtra(EXTRA_IMAGE_TYPE, imageType.ordinal());
			intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
			intent.putExtra(EXTRA_IMAGE_TEXT, imageText);
		}
		if (requestCode != -1) {
			activity.startActivityForResult(intent, requestCode);	
		} else {
			activity.startActivity(intent);
		}
	}
	/**
	 * onCreate finds the type by indexing values() with the ordinal sent in the intent.
	 * One-argument types leave hasDialog false and go straight to the order page.
	 */
	public static enum UpsellType {
		PLAY_LIMIT("playcap"),
		SKIP_LIMIT("skip"),
		SETTINGS("settings"),
		ON_DEMAND_SONG("ondemand", R.string.radio_upsell_song_title, R.string.radio_upsell_ondemand_text,
						R.string.radio_sign_in_label, R.string.radio_sign_in),
		ON_DEMAND_SONGS("ondemand", R.string.radio_upsell_songs_title, R.string.radio_upsell_ondemand_text,
						R.string.radio_sign_in_label, R.string.radio_sign_in),
		PLAYER_JUMP("ondemand", R.string.radio_upsell_player_title, R.string.radio_upsell_player_text,
						0, R.string.radio_upsell_cancel);
		private String tag;
		private int title;
		private int text;
		private int signInLabel;
		private int signIn;
		private boolean hasLogin;
		private boolean hasDialog;
		private UpsellType(String tag) {
			this.tag = tag;
		}
		private UpsellType(String tag, int title, int text, int signInLabel, int signIn) {
			this.tag = tag;
			this.title = title;
			this.text = text;
			this.signInLabel = signInLabel;
			this.signIn = signIn;
			// Set to 0 for no login with this type:
			hasLogin = signInLabel != 0;
			hasDialog = true;
		}
		/**
		 * Builds BASE_URL + tag + "?email=" + the Uri-encoded email, so "@" becomes "%40". An
		 * empty username falls back to the device email. If both are missing, the parameter is
		 * left empty.
		 */
		private String getUrl() {
			// Fall back to the device account e-mail when no username is set.
			String email = user.getUsername();
			if (email == null || email.length() == 0) {
				email = AndroidUtil.getEmail();
			}
			final StringBuilder builder = new StringBuilder(BASE_URL).append(tag)
				.append("?email=").append(email != null? Uri.encode(email): "");
			return builder.toString();
		}
	}
}
