/*
 * Shows a help page for one topic in a WebView and keeps the screen's title matched to the page
 * currently shown. The topic arrives in the intent as an enum ordinal and is turned into a page
 * URL under a base address built once per process. If that page has not finished loading 700 ms
 * after onCreate, a spinner dialog appears; leaving it by its button or by back closes the whole
 * screen. WebClient records the started and finished URLs under pageLock, dismisses the spinner
 * and retitles the screen. The back key steps through the page history, and the zoom level is
 * saved in a preference for the next visit.
 */
package com.rendador.help;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;

public class Help extends RendaDorActivity
{
  /**
   * The extra holds a Topic ordinal, not a key string: show() writes it and onCreate reads it.
   */
  public static final String ARG_TOPIC = "topic";
  
  /**
   * Each topic pairs the file name stem of its page with the string resource used as the screen
   * title. Because intents carry the ordinal, the order of the constants is what onCreate decodes.
   */
  public static enum Topic
  {
    LIBRARY("library", R.string.help_library),
    PLAYBACK("playback", R.string.help_playback),
    PLAYBACK_EXT("extplayback", R.string.help_playback_ext),
    PLAYBACK_SM("smplayback", R.string.help_playback_sm),
    QUEUE("queue", R.string.help_queue),
    QUEUE_EXT("extqueue", R.string.help_queue_ext),
    PLAYLIST_EDITOR("playlisteditor", R.string.help_playlist_editor),
    TRACK_BROWSER("tracks", R.string.help_tracks),
    ALBUM_BROWSER("albums", R.string.help_albums),
    ARTIST_BROWSER("artists", R.string.help_artists),
    PLAYLIST_BROWSER("playlists", R.string.help_playlists),
    GENRE_BROWSER("genres", R.string.help_genres),
    VIDEO_BROWSER("videos", R.string.help_videos),
    DOWNLOADS("downloads", R.string.help_downloads),
    EQUALIZER("eq", R.string.help_equalizer),
    USER_MAP("usermap", R.string.help_user_map),
    EXPLORER("explorer", R.string.help_explorer),
    TAG_EDITOR("tageditor", R.string.help_tag_editor),
    CONTEST_LIST("contestlist", R.string.help_contest_list),
    CONTEST("contest", R.string.help_contest),
    RADIO_MENU("radiomenu", R.string.help_radio_menu),
    RADIO_LIST("radiolist", R.string.help_radio_station_list),
    SETTINGS("settings", R.string.help_settings);
    
    private final String key;
    private final int desc;
    
    Topic(String key, int desc)
    {
      this.key = key;
      this.desc = desc;
    }
    
    public String getKey()
    {
      return key;
    }
    
    public int getDesc()
    {
      return desc;
    }
    
    /**
     * The page URL is the topic key plus ".html" under helpUrl. setHelpTitle(String) matches
     * loaded URLs against exactly this string. It is built on each call, since Help's static
     * fields may not be set yet while the topics are created.
     */
    public String getUrl()
    {
      return helpUrl + key + ".html";
    }
  }
  
  private static final Logger log = Logger.getRootLogger();
  
  private static final int DIALOG_DOWNLOAD = 1;
  
  private static final Topic defaultTopic = Topic.LIBRARY;
  
  private static final String helpUrl;
  /**
   * The base ends with "/" so getUrl can append the key directly. With a HelpBaseURL of B, package
   * p and version code 12, LIBRARY loads B/p/12/library.html.
   */
  static
  {
    String pkg = AndroidUtil.getPackageName();
    helpUrl = AndroidUtil.getProperties().getProperty("HelpBaseURL") +
              "/" + pkg + "/" + AndroidUtil.getVersionCode() + "/";
  }
  
  private WebView helpWeb;
  /**
   * These hold the URL whose load last started and the URL whose load last finished. They are
   * written by WebClient and read by the delayed check, always under pageLock.
   */
  private volatile String pageLoading;
  private volatile String pageLoaded;
  private Object pageLock = new Object();
  private Handler handler;
  private TextView title;
  private String tag;
  /**
   * The zoom level is stored as a percentage. The stored default of 0 gives WebView's default
   * scale.
   */
  private int scale;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
    
    title = (TextView) findViewById(R.id.helpTitle);
    
    helpWeb = (WebView) findViewById(R.id.helpWeb);
    helpWeb.setWebViewClient(new WebClient(helpWeb));
    AndroidUtil.setZoom(helpWeb);
    scale = AndroidUtil.getIntPref(this, "helpScale", 0);
    helpWeb.setInitialScale(scale);
    
    Topic topic = defaultTopic;
    // A missing extra yields -1; that value, or any value out of range, falls back to LIBRARY.
    int ordinal = getIntent().getIntExtra(ARG_TOPIC, -1);
    Topic[] values = Topic.values();
    if(ordinal >= 0 && ordinal < values.length)
    {
      topic = values[ordinal];
    }
    // This first title comes from the requested topic. setHelpTitle(String) replaces it once the
    // page finishes loading.
    setHelpTitle(topic);
    
    Button done = (Button) findViewById(R.id.helpDone);
    done.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
    
    String url = topic.getUrl();
    helpWeb.loadUrl(url);
    
    // A spinner is shown only when the started page has not finished by this point. It is also
    // shown when no load has started yet and pageLoading is still null.
    handler = new Handler();
    handler.postDelayed(
      new Runnable()
      {
        @Override
        public void run()
        {
          synchronized(pageLock)
          {
            if((pageLoading != null) && pageLoading.equals(pageLoaded))
            {
              return;
            }
            // The check and the show happen under pageLock so they cannot interleave with
            // onPageFinished setting pageLoaded and dismissing the dialog.
            showDialog(DIALOG_DOWNLOAD);
          }
        }
      }, 700);
  }
  
  @Override
  protected void onDestroy()
  {
    // Removing the pending check prevents the spinner from being shown on a destroyed activity.
    // The current zoom is then saved for the next visit.
    handler.removeCallbacksAndMessages(null);
    helpWeb.stopLoading();
    AndroidUtil.setIntPref(this, "helpScale", scale);

    super.onDestroy();
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id)
    {
      case DIALOG_DOWNLOAD:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.downloadingData));
        // Both the cancel button and a back-press cancel close the whole help screen, not only the
        // dialog.
        dialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            finish();
          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            finish();
          }
        });
        return dialog;
    }
    return null;
  }
  
  private void setHelpTitle(Topic topic)
  {
    title.setText(topic.getDesc());
  }
  
  /**
   * The match is exact, so a linked page outside the topic list gets the generic title. The same
   * happens to a topic URL that differs by a query or anchor.
   */
  private void setHelpTitle(String url)
  {
    for(Topic topic : Topic.values())
    {
      if(topic.getUrl().equals(url))
      {
        setHelpTitle(topic);
        return;
      }
    }
    title.setText(R.string.help_default_title);
  }
  
  private class WebClient extends WebViewClient
  {
    public WebClient(WebView wv)
    {
      // The listener is attached to the WebView itself, so back presses reach it while the page
      // has focus.
      wv.setOnKeyListener(new View.OnKeyListener()
      {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
          if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
          {
            // Check WebBackForwardList.getCurrentIndex for > 0, & if so,
            // go back & don't process event.
            WebBackForwardList history = wv.copyBackForwardList();
            int index = history.getCurrentIndex();
            // At the first history entry the key is left unconsumed, so the activity's normal back
            // handling closes the screen.
            if(index > 0)
            {
              wv.goBack();
              return true;
            }
          }
          return false;
        }
      });
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Let the WebView load links itself
      return false;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      synchronized(pageLock)
      {
        // Clearing pageLoaded makes the new load count as unfinished until onPageFinished runs.
        pageLoaded = null;
        pageLoading = url;
      }
      // The remembered zoom is reapplied to each page that starts loading.
      view.setInitialScale(scale);
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
      synchronized(pageLock)
      {
        pageLoaded = url;
        try
        {
          dismissDialog(DIALOG_DOWNLOAD);
        }
        catch(IllegalArgumentException e)
        {
          // Dialog might not have been showing yet
        }
        setHelpTitle(url);
      }
    }
    
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
      // For example, a newScale of 1.5 gives 150, which onDestroy saves and the next onCreate
      // passes to setInitialScale.
      scale = Math.round(100 * newScale);
    }
  }
  
  /**
   * Entry point for other screens: only the topic's ordinal travels in the intent.
   */
  public static void show(Context context, Topic topic)
  {
    Intent i = new Intent();
    i.setClass(context, Help.class);
    i.putExtra(Help.ARG_TOPIC, topic.ordinal());
    context.startActivity(i);
  }
}
