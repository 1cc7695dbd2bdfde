/*
 * Shows information about the currently playing track on a screen whose sections are picked from a
 * sliding drawer: artist biography, lyrics (embedded in the file's tags or fetched from a lyrics
 * search service), video results, and Wikipedia and Google search pages. A start, a drawer
 * selection or a track change calls fetchAndDisplayData, which posts MSG_INIT, or sets initPending
 * until the playback service connects. init then resets per-track state if the track ids changed
 * and dispatches on the selection to a URL history, a background Web2 fetch, a YouTubeCursor or
 * the LyricsFetcher state machine. Every asynchronous result ends in setViewData,
 * showErrorCondition or showProgress, which switch the same set of views on and off. Per-track
 * data is guarded by the static trackLock, and the whole activity instance is retained across
 * configuration changes so that onCreate can copy that data into the new instance.
 */
package com.rendador.music;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.licensing.ApiKeyObfuscator;
import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.ServiceListener;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.DataCursorListener;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.MetaData;
import com.rendador.help.Help;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.playable.TrackType;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.License;
import com.rendador.util.LowPriThread;
import com.rendador.util.UrlHistory;
import com.rendador.util.Web2;
import com.rendador.video.YouTubeCursor;
import com.rendador.video.YouTubeCursorAdapter;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.SlidingDrawerVariant;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.cmc.music.common.ID3FrameType;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.myid3.UnicodeMetrics;
import org.cmc.music.myid3.id3v2.MyID3v2Frame;
import org.cmc.music.myid3.id3v2.MyID3v2Read;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoActivity
   extends RendaDorActivity
   implements ServiceListener, MusicUtils.Defs
{
   /**
    * Intercepts link clicks inside the WebView and decides, by the current selection, how to
    * follow them. Biography links open in an external viewer. Lyrics, Google and Wikipedia links
    * are downloaded with Web2, so the page reaches the matching response handler, is stored in
    * that section's UrlHistory and can later be stepped back through with the back key. The client
    * also carries the user's zoom level from page to page.
    */
   private class InfoWebClient extends WebViewClient
   {
      public InfoWebClient()
      {
      }

      /**
       * Returning true tells the WebView the URL has been dealt with here. For any other
       * selection, such as videos, false is returned and the WebView loads the link itself.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         boolean handled = false;
         if (currentSelection == InfoMenuItemEnum.bio)
         {
            // A failure to start a viewer, for example when no installed app handles the URI, is
            // swallowed. The click is still reported as handled, so the WebView does not navigate
            // either.
            try
            {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse(url));
               startActivity(intent);
            }
            catch (Exception ignore) { }
            handled = true;
         }
         else if (currentSelection == InfoMenuItemEnum.lyrics)
         {
            showProgress(R.string.downloadingData);
            // The response goes to lyricsResponseHandler, which adds the page to lyricsHistory
            // under its url and redisplays it through setViewData, so the back key can return to
            // the earlier lyrics page.
            lyricsWeb = new Web2(url, null,
               MediaInfoActivity.this, lyricsResponseHandler,
               webStatusHandler, userAgent);
            lyricsWeb.getUTF8ContentInBackground(
               WEB_TIMEOUT, 2);
            handled = true;
         }
         else if (currentSelection == InfoMenuItemEnum.google)
         {
            showProgress(R.string.downloadingData);
            // Same pattern as the lyrics branch: googleResponseHandler stores the downloaded page
            // in googleHistory and shows it.
            googleWeb = new Web2(url, null,
               MediaInfoActivity.this, googleResponseHandler,
               webStatusHandler, userAgent);
            googleWeb.getUTF8ContentInBackground(
               WEB_TIMEOUT, 2);
            handled = true;
         }
         else if (currentSelection == InfoMenuItemEnum.wiki)
         {
            showProgress(R.string.downloadingData);
            // No fallback URL is given here, unlike the first Wikipedia search built in init, so a
            // followed link is fetched only in the language it names.
            wikiWeb = new Web2(url, null,
               MediaInfoActivity.this, wikipediaResponseHandler,
               webStatusHandler, userAgent);
            wikiWeb.getUTF8ContentInBackground(
                  WEB_TIMEOUT, 2);
            handled = true;
         }

         return (handled);
      }

      @Override
      public void onPageStarted(WebView view, String url,
         Bitmap favicon)
      {
         super.onPageStarted(view, url, favicon);
         // Re-applies the last zoom the user chose, kept as a percentage by onScaleChanged, so
         // every new page opens at that zoom instead of the default.
         view.setInitialScale(scale);
         progressText.setText(R.string.loading_page);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         super.onPageFinished(view, url);
         // Only when the page has finished loading are the web view and buttons revealed and the
         // drawer possibly closed, so a half-rendered page is never shown over the progress panel.
         selectedActionComplete();
      }

      @Override
      public void onScaleChanged(WebView view, float oldScale,
         float newScale)
      {
         // newScale is a factor while setInitialScale and the stored preference take a percentage.
         // For example, a zoom of 1.5 is stored as 150.
         scale = Math.round(newScale * 100.0f);
         super.onScaleChanged(view, oldScale, newScale);
      }
   }

   /**
    * Renders LyricTrack search matches as rows of info_lyric_list_item. Each row shows the track's
    * "artist - title" heading and its snippet text, reusing a recycled row view when the list
    * supplies one.
    */
   private class LyricListAdapter extends ArrayAdapter<LyricTrack>
   {
      private LayoutInflater inflater;
      private int resource;

      public LyricListAdapter(Context context, int resource,
         List<LyricTrack> objects)
      {
         // The text view id passed here is 0 because getView is overridden and fills both text
         // views itself, so the base class's single-field binding is never used.
         super(context, resource, 0, objects);
         this.inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
         this.resource = resource;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View view;
         if (convertView == null)
         {
            view = inflater.inflate(resource, parent, false);
         }
         else
         {
            view = convertView;
         }

         TextView heading = (TextView)view.
            findViewById(R.id.lyric_list_item_heading);
         TextView snippet = (TextView)view.
            findViewById(R.id.lyric_list_item_snippet);
         LyricTrack lyricTrack = getItem(position);
         heading.setText(lyricTrack.getHeading());
         snippet.setText(lyricTrack.getSnippet());

         return(view);
      }
   }

   /**
    * One match from a lyrics search response, parsed from its JSON object. It also caches the full
    * lyrics page once it has been downloaded, so choosing the same match again costs no request.
    */
   private class LyricTrack
   {
      /**
       * amg is the id appended to the full-lyrics URL. It is parsed last, so it is still -1
       * whenever any field failed to parse or was missing, and parseJson relies on that to drop
       * such entries.
       */
      private long amg = -1;
      private boolean instrumental;
      private boolean viewable;
      private String snippet;
      private String artist;
      private String title;
      /**
       * Set by processResults after a code 101 response for this track. getLyricsFromSearchResult
       * reuses it instead of downloading again.
       */
      private String fullLyrics;

      LyricTrack(JSONObject track)
      {
         try
         {
            // Fields are read in this order and the first failure abandons the rest. Later fields
            // then keep their defaults, which leaves amg at -1.
            instrumental = track.getBoolean("instrumental");
            viewable = track.getBoolean("viewable");
            snippet = track.getString("snippet");
            artist = track.getJSONObject("artist").getString("name");
            title = track.getString("title");
            amg = track.getLong("amg");
         }
         catch (JSONException e)
         {
            log.debug("MediaInfoActivity.LyricTrack.ctor - exception: ", e);
         }
      }

      /**
       * Builds a complete HTML page for a match whose full lyrics are not viewable. It holds the
       * stylesheet link, an "artist - title" heading with empty parts left out, the snippet-title
       * label, the snippet and the credit line. Carriage returns are dropped before newlines
       * become <br>, so a CRLF pair yields one break, not two.
       */
      private String buildSnippetHtml()
      {
         StringBuilder sb = new StringBuilder();
         sb.append(LYRICS_HTML_1).append(SongInfo.baseUrl).
            append(LYRICS_HTML_2).append(LYRICS_HTML_3);
         if (artist != null && artist.length() > 0)
         {
            sb.append(TextUtils.htmlEncode(artist)).append(" - ");
         }
         if (title != null && title.length() > 0)
         {
            sb.append(TextUtils.htmlEncode(title));
         }
         sb.append("<br><br>").append(getString(
            R.string.info_snippet_title)).append(LYRICS_HTML_4);
         sb.append(TextUtils.htmlEncode(snippet).replace("\r", "").replace("\n", "<br>")).
            append("</p><p class=\"credit\">").append(getString(
               R.string.info_lyrics_credit)).append("</p></body></html>");

         return (sb.toString());
      }

      /**
       * Used as the list row heading, for example "Artist - Title".
       */
      public String getHeading()
      {
         StringBuilder sb = new StringBuilder(artist);
         sb.append(" - ").append(title);

         return (sb.toString());
      }

      /**
       * For snippet-only matches the snippet-title label is put on its own line first, so the list
       * shows that tapping the row will display only an excerpt.
       */
      public String getSnippet()
      {
         StringBuilder sb = new StringBuilder();
         if (!viewable)
         {
            sb.append(getString(
                  R.string.info_snippet_title)).append('\n');
         }
         sb.append(snippet);

         return (sb.toString());
      }
   }

   /**
    * Runs one lyrics lookup as a state machine kept in phase. Phase 1 searches with the player's
    * artist and title, 2 waits for song info, 3 searches again with the info's artist and title,
    * and 4 fetches the full lyrics of one chosen match by its amg id. Each request uses Web2 with
    * this object as JSON handler: parseJson turns the response into a list or a page, and
    * onCompletion either processes it or, while the activity is hidden, parks it. After a
    * configuration change a new fetcher wraps the old one and takes over its state in
    * processPendingResults.
    */
   private class LyricsFetcher implements Web2.JsonResponseHandler
   {
      /**
       * The match whose full lyrics are being fetched in phase 4. processResults stores the
       * downloaded page on it.
       */
      private LyricTrack selectedTrack;
      private String lyricsAmgUrl;
      private String lyricsSearchUrl;
      private int phase = 1;
      /**
       * Response code of the last parsed reply. processResults needs it because a null parse
       * result can stand for several different outcomes.
       */
      private long code;
      private long tid;
      private long gsid;
      private String artist;
      private String title;
      private Web2 web;
      /**
       * True while the match list is the content shown. init then redisplays the list instead of
       * the lyrics page, and a tap on a list item clears it.
       */
      private boolean showList;
      private boolean canceled;
      /**
       * Set once song info is known to be unavailable. A failed phase 1 search then ends with a
       * message instead of moving to phase 2 and waiting.
       */
      private boolean noInfoAvailable;
      private LyricListAdapter lyricsResultsListAdapter;
      /**
       * A result that arrived while the activity was hidden. pendingStatus of -1 means nothing is
       * parked.
       */
      private Object pendingParseResult;
      private int pendingStatus = -1;
      /**
       * The fetcher of the previous activity instance. Its fields are copied into this one the
       * first time processPendingResults runs.
       */
      private LyricsFetcher old;
      /**
       * When true, parseJson wraps full lyrics pages with the top and bottom ad blocks.
       */
      private boolean showAds;
      
      /**
       * Handles a tap on a row of the match list. A viewable match moves to phase 4, downloading
       * its full lyrics or reusing the cached page. Any other match shows its snippet page
       * straight away. A canceled fetcher ignores taps.
       */
      private final OnItemClickListener lyricsListClickCallback =
         new OnItemClickListener()
      {
         @SuppressWarnings("unchecked")
         @Override
         public void onItemClick(AdapterView<?> parent, View view,
            int position, long id)
         {
            synchronized (trackLock)
            {
               ArrayAdapter<LyricTrack> adapter =
                  (ArrayAdapter<LyricTrack>)parent.getAdapter();
               LyricTrack lyricTrack = adapter.getItem(position);
               if (lyricTrack != null && isValid())
               {
                  showList = false;
                  if (lyricTrack.viewable)
                  {
                     getLyricsFromSearchResult(lyricTrack);
                  }
                  else
                  {
                     remoteLyrics = lyricTrack.buildSnippetHtml();
                     setViewData();
                  }
               }
            }
         }
      };

      private LyricsFetcher()
      {
         // The four keys are static and decoded on the first construction in the process. Only the
         // last one assigned is tested, since all four are set together in this block.
         if (UpgradeLyricsSearchApiKey == null)
         {
            ApiKeyObfuscator obfuscator = new ApiKeyObfuscator();
            FreeLyricsQueryApiKey = obfuscator.decodeKey(
               "FreeLyricsQueryApiKey",
               "XsUTZTdLHaUs4iamNF2kWXuoqcLMvV8c5SxN/" +
               "zsrqjQdJskz7Brqb+SeNzPMBLNbcwcgrDsc+4VrUpfGFRBdgtGiLMvnWYoTjZAktx804vE=");
            FreeLyricsSearchApiKey = obfuscator.decodeKey(
               "FreeLyricsSearchApiKey",
               "XsUTZTdLHaUs4iamNF2kWXuoqcLMvV8c5SxN/" +
               "zsrqjTHPLTaI0lD4/Tnwq4Z6weHplCk5KIfiyazC+/f0HOIY5dJJ6dFVNga1uSFK1Y1iSg=");
            UpgradeLyricsQueryApiKey = obfuscator.decodeKey(
               "UpgradeLyricsQueryApiKey",
               "XsUTZTdLHaUs4iamNF2kWXSUW9pmpYfAMiOx7fSt8iUbds2iu3ojmrTBL/iIzwekF+7OGb9JOfZDcdG6JIjPkFhhkjdKRhhQ+XaANyFzEgI=");
            UpgradeLyricsSearchApiKey = obfuscator.decodeKey(
               "UpgradeLyricsSearchApiKey",
               "XsUTZTdLHaUs4iamNF2kWXSUW9pmpYfAMiOx7fSt8iVxF1CiMQzfknPWJ8+N98belw8sdtMzQnU2hLGVV4STp/pGxNvxaZVv2PqMusAYVsRsBwP6PwRsFYrUSpr2VZrm");
         }

         // A positive result from the license check with argument 256 selects the Free key pair
         // and turns ads on. Any other result selects the Upgrade pair without ads. Both URL
         // templates carry the "<api key>" placeholder, which is replaced here.
         if (License.isLicensed(256) ==
            License.LICENSE_POSITIVE)
         {
            lyricsAmgUrl =
               LYRIC_FIND_AMG_URL.
                  replace("<api key>", FreeLyricsQueryApiKey);
            lyricsSearchUrl =
               LYRIC_FIND_SEARCH_BASE_URL.
                  replace("<api key>", FreeLyricsSearchApiKey);
            showAds = true;
         }
         else
         {
            lyricsAmgUrl =
               LYRIC_FIND_AMG_URL.
                  replace("<api key>", UpgradeLyricsQueryApiKey);
            lyricsSearchUrl =
               LYRIC_FIND_SEARCH_BASE_URL.
                  replace("<api key>", UpgradeLyricsSearchApiKey);
            showAds = false;
         }
      }

      /**
       * Besides stopping a running request, setting canceled makes isValid return false, so every
       * later callback, list tap or replay of a parked result is ignored.
       */
      private void cancel()
      {
         if (web != null)
         {
            web.cancel();
         }
         canceled = true;
      }

      // Keeps only the most recent earlier fetcher; its state is taken
      // over in processPendingResults.
      private LyricsFetcher(LyricsFetcher old)
      {
         this();

         LyricsFetcher previous;
         // Follows the old links to the end of the chain, cutting each link on the way, so
         // this.old becomes the deepest fetcher reached. For A→B→C, with A passed in, this.old
         // ends up as C, and A and B no longer reference anything.
         while (old != null && old.old != null)
         {
            previous = old.old;
            old.old = null;
            old = previous;
         }

         this.old = old;
      }

      /**
       * Starts a lookup for the current track. The ids are snapshotted, and if no info is held yet
       * it is requested from the service. A non-zero result is handed to processInfo right away
       * and then dropped; a result of 3 reaches onNoInfo while phase is not 2, which only records
       * noInfoAvailable. With a title the phase 1 search starts. Without one the fetcher goes
       * straight to phase 2 and waits for onInfoAvailable or onNoInfo.
       */
      private void getLyrics()
      {
         synchronized (trackLock)
         {
            tid = curTid;
            gsid = curGsid;
            // When info already holds a successful result it is left as is. onInfoAvailable or
            // processResults uses it later.
            if (info == null)
            {
               try
               {
                  info = service.requestInfo();
               }
               catch (Exception ignore) { }
               if (info != null && info.getResult() != 0)
               {
                  processInfo(info);
                  info = null;
               }
            }

            // getArtistName returns "" rather than null, so only the title decides whether a tag
            // search is possible.
            artist = getArtistName();
            title = getTrackName();
            if (title != null)
            {
               phase = 1;
               searchLyrics();
            }
            else
            {
               phase = 2;
            }
         }
      }

      /**
       * Builds the search URL from the template plus an artist parameter (only when non-empty) and
       * a track parameter, both cleaned and Uri-encoded. For example, the artist "AC/DC (Live)" is
       * cleaned to "AC DC" and sent as "&artist=AC%20DC". The same method serves phases 1 and 3,
       * told apart only in the analytics event.
       */
      private void searchLyrics()
      {
         Analytics.event("LyricFindApiCall", "LyricFindApiDesc",
            phase == 1 ? "SearchTags" : "SearchInfo");

         StringBuilder searchUrl = new StringBuilder(lyricsSearchUrl);
         if (artist != null && artist.length() > 0)
         {
            searchUrl.append("&artist=").append(
               Uri.encode(cleanTag(artist, true)));
         }
         searchUrl.append("&track=").append(Uri.encode(cleanTag(title, false)));

         // This fetcher is passed both as the JSON handler, for parseJson, and for completion, so
         // every phase reports back through onCompletion.
         web = new Web2(searchUrl.toString(),
            MediaInfoActivity.this, this, webStatusHandler);
         web.getUTF8ContentInBackground(WEB_TIMEOUT, 2);
      }

      /**
       * Enters phase 4 and remembers the match so the downloaded page can be cached on it. The
       * progress panel is shown only when a download is really needed.
       */
      private void getLyricsFromSearchResult(LyricTrack lyricTrack)
      {
         phase = 4;
         selectedTrack = lyricTrack;
         if (lyricTrack.fullLyrics == null)
         {
            Analytics.event("LyricFindApiCall", "LyricFindApiDesc", "DisplayAmg");

            showProgress(R.string.downloadingData);
            StringBuilder amgUrl = new StringBuilder(lyricsAmgUrl);
            amgUrl.append(lyricTrack.amg);

            web = new Web2(amgUrl.toString(),
               MediaInfoActivity.this, this, webStatusHandler);
            web.getUTF8ContentInBackground(WEB_TIMEOUT, 2);
         }
         else
         {
            remoteLyrics = lyricTrack.fullLyrics;
            setViewData();
         }
      }

      private boolean isValid()
      {
         synchronized (trackLock)
         {
            return (!canceled);
         }
      }

      /**
       * Acts only while the fetcher is waiting in phase 2, so song info arriving during any other
       * phase is ignored here. A gsid is adopted from the info only when none was known, and the
       * search is repeated in phase 3 with the info's artist and title.
       */
      private void onInfoAvailable()
      {
         synchronized (trackLock)
         {
            if (phase == 2 && info != null && isValid())
            {
               phase = 3;
               if (gsid == -1)
               {
                  gsid = info.getGsid();
               }
               artist = info.getArtist();
               title = info.getTitle();
               searchLyrics();
            }
         }
      }

      /**
       * Always records that no info exists. If the fetcher was already waiting in phase 2, the
       * lookup ends here: NoLyrics is shown (or NoTags when artist or title is empty), remote
       * lyrics are marked absent, and the fetcher detaches itself so the next init does not wait
       * on it.
       */
      private void onNoInfo()
      {
         synchronized (trackLock)
         {
            noInfoAvailable = true;
            if (phase == 2)
            {
               showNoInfoMsgWithOptionalSongIdButton(artist, title, InfoResultStatus.NoLyrics);
               remoteLyricsAbsent = true;
               web = null;
               lyricsFetcher = null;
            }
         }
      }

      /**
       * Converts a response into what processResults expects. Code 100 with at least one usable
       * match gives an ArrayList<LyricTrack>, code 101 gives a StringBuilder holding a full HTML
       * page, and anything else gives null. The code is kept in the field so that null results can
       * be told apart later. A non-200 status, a null body or a canceled fetcher returns null and
       * leaves the code unchanged.
       */
      public Object parseJson(Uri uri, String url,
         String utf8Result, int status)
      {
         Object o = null;

         if (status == 200 && utf8Result != null &&
             isValid())
         {
            try
            {
               JSONObject json = new JSONObject(utf8Result);
               code = json.getJSONObject("response").getLong("code");
               if (code == 100)
               {
                  JSONArray tracks = json.getJSONArray("tracks");
                  int len = tracks.length();
                  // A code 100 reply with an empty tracks array leaves o null, the same outcome as
                  // a list in which every entry is dropped.
                  if (len > 0)
                  {
                     ArrayList<LyricTrack> list =
                        new ArrayList<LyricTrack>(len);
                     o = list;

                     JSONObject track;
                     LyricTrack lyricTrack;
                     for (int i = 0; i < len; i++)
                     {
                        track = (JSONObject)tracks.get(i);
                        lyricTrack = new LyricTrack(track);
                        // Entries without an amg id cannot be fetched in phase 4, so they are left
                        // out of the list.
                        if (lyricTrack.amg != -1)
                        {
                           list.add(lyricTrack);
                        }
                     }

                     // If every entry was dropped, null is returned, so processResults treats the
                     // reply like a search that found nothing and may move on to phase 2.
                     if (list.size() <= 0)
                     {
                        o = null;
                     }
                  }
               }
               else if (code == 101)
               {
                  StringBuilder sb = new StringBuilder();
                  sb.append(LYRICS_HTML_1).append(SongInfo.baseUrl).
                     append(LYRICS_HTML_2);

                  JSONObject track = json.getJSONObject("track");
                  String artistName = track.getJSONObject("artist").getString("name");
                  String songName = track.getString("title");
                  if (showAds)
                  {
                     sb.append(
                        addKeywords(LYRIC_TOP_AD_HTML, artistName, songName));
                  }
                  sb.append(LYRICS_HTML_3).append(TextUtils.htmlEncode(artistName)).
                     append(" - ").append(TextUtils.htmlEncode(songName)).append(LYRICS_HTML_4);
                  sb.append(TextUtils.htmlEncode(track.getString("lyrics")).replace("\r", "").
                     replace("\n", "<br>")).append(
                     "</p><p class=\"copyright\">").
                     append(TextUtils.htmlEncode(track.get("copyright").toString())).
                     append("</p><p class=\"credit\">").
                     append(getString(R.string.info_lyrics_credit)).
                     append("</p>");
                  if (showAds)
                  {
                     sb.append(
                        addKeywords(LYRIC_BOTTOM_AD_HTML, artistName, songName));
                  }
                  sb.append("</body></html>");
                  o = sb;
               }
               else
               {
                  log.debug("LyricsFetcher.parsJson - response code = " +
                     code);
               }
            }
            catch (Exception e)
            {
               // After a parse failure, whatever o already held is returned: null, or for code 100
               // the list built up to the failing entry.
               if (Logger.shouldSelectivelyLog())
               {
                  log.error("LyricsFetcher.parseJson:", e);
               }
            }
         }

         return (o);
      }

      /**
       * Fills the ad template placeholders with Uri-encoded values. For example, the title "Bad
       * Romance" becomes "Bad%20Romance" wherever {title} appears.
       */
      private String addKeywords(String html, String artist, String title)
      {
         html = html.replace("{artist}", Uri.encode(artist));
         html = html.replace("{title}", Uri.encode(title));

         return (html);
      }

      /**
       * While the activity is hidden the result is parked for processPendingResults. While it is
       * visible, the result is processed only if the fetcher is still valid and lyrics is still
       * the selection; otherwise it is dropped. The request reference is cleared after the lock in
       * every case.
       */
      public void onCompletion(Uri uri, String url,
         Object parseResult, int status)
      {
         synchronized (trackLock)
         {
            if (!visible)
            {
               pendingParseResult = parseResult;
               pendingStatus = status;
            }
            else if (isValid() && currentSelection == InfoMenuItemEnum.lyrics)
            {
               processResults(parseResult, status);
            }
         }

         web = null;
      }

      /**
       * After a cancellation the fetcher marks itself canceled and detaches from the activity, so
       * the next init for lyrics starts a new lookup. The Canceled message appears only if the
       * lyrics view is on screen.
       */
      public void onCancel(Uri uri)
      {
         if (visible && currentSelection == InfoMenuItemEnum.lyrics)
         {
            showErrorCondition(InfoResultStatus.Canceled);
         }
         canceled = true;
         web = null;
         lyricsFetcher = null;
      }

      /**
       * Called from init before the lyrics view is built. On the first call after a configuration
       * change it copies the old fetcher's state, including its canceled flag and any result the
       * old, already hidden instance parked. Then, when visible, a parked result is replayed once
       * if still valid and lyrics is selected, and the slot is cleared either way so it is never
       * replayed twice.
       */
      private void processPendingResults()
      {
         synchronized (trackLock)
         {
            if (old != null)
            {
               canceled = old.canceled;
               gsid = old.gsid;
               tid = old.tid;
               code = old.code;
               phase = old.phase;
               artist = old.artist;
               title = old.title;
               noInfoAvailable = old.noInfoAvailable;
               lyricsResultsListAdapter = old.lyricsResultsListAdapter;
               pendingParseResult = old.pendingParseResult;
               pendingStatus = old.pendingStatus;
               showList = old.showList;
               old = null;
            }
            if (visible)
            {
               if (pendingStatus != -1 && isValid() &&
                   currentSelection == InfoMenuItemEnum.lyrics)
               {
                  processResults(pendingParseResult, pendingStatus);
               }
               pendingParseResult = null;
               pendingStatus = -1;
            }
         }
      }

      /**
       * Applies one finished request to the screen. For status 200 it branches on code and on
       * whether parsing produced anything. Other statuses map to network, unreachable-server,
       * no-space or generic error messages. Each outcome either shows content, shows the match
       * list button, moves the state machine to another phase, or ends with an error and marks
       * remote lyrics absent so init does not repeat the lookup.
       */
      @SuppressWarnings("unchecked")
      private void processResults(Object parseResult, int status)
      {
         if (status == 200)
         {
            if (parseResult == null)
            {
               // Codes 102 and 206 have no parse result and end the lookup with their own
               // messages: Instrumental and LyricsBlocked.
               if (code == 102)
               {
                  showErrorCondition(InfoResultStatus.Instrumental);
                  remoteLyricsAbsent = true;
               }
               else if (code == 206)
               {
                  showErrorCondition(InfoResultStatus.LyricsBlocked);
                  remoteLyricsAbsent = true;
               }
               else if (code == 100 ||
                        (code >= 202 && code < 206))
               {
                  if (phase == 1 && !noInfoAvailable)
                  {
                     phase = 2;
                     if (info != null)
                     {
                        if (info.getResult() == 0)
                        {
                           onInfoAvailable();
                        }
                        else
                        {
                           onNoInfo();
                        }
                     }
                  }
                  else
                  {
                     showNoInfoMsgWithOptionalSongIdButton(artist, title, InfoResultStatus.NoLyrics);
                     remoteLyricsAbsent = true;
                  }
               }
               else
               {
                  showErrorCondition(InfoResultStatus.NoLyrics);
                  remoteLyricsAbsent = true;
               }
            }
            else
            {
               // Counts the matches by kind. For example, three matches with one instrumental and
               // two viewable give 2 non-instrumental matches, so a match list is built, and the
               // first viewable one is fetched at once. One instrumental and one snippet-only
               // match give no list; the snippet page is shown instead.
               if (code == 100)
               {
                  ArrayList<LyricTrack> matches =
                     (ArrayList<LyricTrack>)parseResult;
                  int viewableCount = 0;
                  int instrumentalCount = 0;
                  int snippetOnlyCount = 0;
                  for (LyricTrack track : matches)
                  {
                     if (track.instrumental)
                     {
                        instrumentalCount++;
                     }
                     else if (track.viewable)
                     {
                        viewableCount++;
                     }
                     else
                     {
                        snippetOnlyCount++;
                     }
                  }

                  // The list adapter is only prepared here. It is shown when the user presses the
                  // lyric list button, which showViewsByState makes visible once the adapter
                  // exists.
                  if (viewableCount + snippetOnlyCount > 1)
                  {
                     buildMatchList(matches);
                  }

                  // With nothing viewable, the first snippet-only match is preferred. If there is
                  // none, all matches were instrumental, or none were usable at all.
                  if (viewableCount == 0)
                  {
                     if (snippetOnlyCount > 0)
                     {
                        for (LyricTrack track : matches)
                        {
                           if (!track.instrumental && !track.viewable)
                           {
                              remoteLyrics = track.buildSnippetHtml();
                              setViewData();
                              break;
                           }
                        }
                     }
                     else if (instrumentalCount > 0)
                     {
                        showErrorCondition(InfoResultStatus.Instrumental);
                        remoteLyricsAbsent = true;
                     }
                     else
                     {
                        showErrorCondition(InfoResultStatus.NoLyrics);
                        remoteLyricsAbsent = true;
                     }
                  }
                  else
                  {
                     for (LyricTrack track : matches)
                     {
                        if (!track.instrumental && track.viewable)
                        {
                           getLyricsFromSearchResult(track);
                           break;
                        }
                     }
                  }
               }
               else if (code == 101)
               {
                  // A full lyrics page arrived, usually the phase 4 download. It is cached on the
                  // chosen match so picking that match again from the list skips the network.
                  remoteLyrics = parseResult.toString();
                  if (selectedTrack != null)
                  {
                     selectedTrack.fullLyrics = remoteLyrics;
                  }
                  setViewData();
               }
            }
         }
         else if (Web2.isNetworkError(status))
         {
            showErrorCondition(InfoResultStatus.NoNetwork);
         }
         else if (Web2.isUnreachableStatus(status))
         {
            showErrorCondition(InfoResultStatus.ServerNotReachable);
         }
         else if (Web2.isNoSpaceStatus(status))
         {
            showErrorCondition(InfoResultStatus.NoSpace);
         }
         else
         {
            showErrorCondition(InfoResultStatus.Error);
         }
      }

      /**
       * Builds the list adapter from all non-instrumental matches, both viewable and snippet-only,
       * in response order.
       */
      private void buildMatchList(ArrayList<LyricTrack> matches)
      {
         ArrayList<LyricTrack> matchesWithLyrics =
            new ArrayList<LyricTrack>(matches.size());
         for (LyricTrack match : matches)
         {
            if (!match.instrumental)
            {
               matchesWithLyrics.add(match);
            }
         }
         lyricsResultsListAdapter =
            new LyricListAdapter(MediaInfoActivity.this,
               R.layout.info_lyric_list_item, matchesWithLyrics);
      }

      /**
       * Replaces the web view with the match list, shows the search credit line, and offers the
       * embedded-lyrics button only when the file has its own lyrics. If the fetcher was canceled
       * or has no list, the normal lyrics content is shown through setViewData instead.
       */
      private void displayMatchList()
      {
         synchronized (trackLock)
         {
            if (isValid() && lyricsResultsListAdapter != null)
            {
               showList = true;
               listView.setAdapter(lyricsResultsListAdapter);
               listView.setOnItemClickListener(lyricsListClickCallback);
               creditText.setVisibility(View.VISIBLE);
               slidingDrawer.setVisibility(View.VISIBLE);
               infoProgress.setVisibility(View.GONE);
               titleBar.setVisibility(View.VISIBLE);
               buttonBar.setVisibility(View.VISIBLE);
               videoView.setVisibility(View.GONE);
               webView.setVisibility(View.GONE);
               listView.setVisibility(View.VISIBLE);
               videoListProgress.setVisibility(View.GONE);
               showRemoteLyrics = true;
               if (localLyrics != null)
               {
                  extraButton.setText(R.string.info_embedded_lyrics);
                  extraButton.setEnabled(true);
                  extraButton.setVisibility(View.VISIBLE);
                  extraButtonBar.setVisibility(View.VISIBLE);
                  extraButton.setOnClickListener(extraButtonClickListener);
               }
               else
               {
                  extraButtonBar.setVisibility(View.GONE);
                  extraButton.setVisibility(View.GONE);
                  extraButton.setEnabled(false);
               }
               lyricListButton.setVisibility(View.GONE);
               // Same drawer rule as elsewhere: the first result after start only arms
               // shouldCloseDrawer, so a drawer opened in onStart stays open. Later results close
               // it if it is open.
               if (!shouldCloseDrawer)
               {
                  shouldCloseDrawer = true;
               }
               else if (slidingDrawer.isOpened())
               {
                  slidingDrawer.animateClose();
               }
               listView.bringToFront();
               infoMain.invalidate();
            }
            else
            {
               setViewData();
            }
         }
      }
  }

   /**
    * Outcome messages for the content area and toasts. Each constant names the string resource
    * shown. When substSelection is set, the message is used as a format string and receives the
    * current selection's label.
    */
   private enum InfoResultStatus
   {
      Error(R.string.info_error),
      Canceled(R.string.info_canceled),
      NoNetwork(R.string.no_network_message),
      NoSpace(R.string.no_space_message),
      NoTags(R.string.info_no_tags),
      LibNotLoaded(R.string.info_wait),
      NoInformation(R.string.info_missing),
      NoLyrics(R.string.info_no_lyrics),
      Instrumental(R.string.info_instrumental),
      LyricsBlocked(R.string.info_lyrics_blocked),
      ServerNotReachable(R.string.info_server_unreachable);

      private int  resid;
      private boolean substSelection;

      private InfoResultStatus(int resid)
      {
         this.resid = resid;
         this.substSelection = false;
      }

      private InfoResultStatus(int resid, boolean substSelection)
      {
         this.resid = resid;
         this.substSelection = substSelection;
      }
   }

   /**
    * Drawer entries in display order, since the drawer list is built from values(). needsInfo
    * marks the sections whose content depends on SongInfo; processInfo ignores info for the
    * others. artistInfo makes the title show the artist name instead of the track name.
    */
   private enum InfoMenuItemEnum
   {
      done(R.string.info_done, false, false),
      bio(R.string.info_bio, true, true),
      lyrics(R.string.info_lyrics, true, false),
      videos(R.string.info_videos, false, false),
      wiki(R.string.info_wiki, false, false),
      google(R.string.info_google, false, false);

      private int resid;
      private boolean needsInfo;
      private boolean artistInfo;

      private InfoMenuItemEnum(int resid, boolean needsInfo, boolean artistInfo)
      {
         this.resid = resid;
         this.needsInfo = needsInfo;
         this.artistInfo = artistInfo;
      }

      /**
       * Builds the title bar text as "<label> - <name>", using the artist for bio and the track
       * name for the others. The label stands alone when the name is null or empty.
       */
      private String getTitle(MediaInfoActivity mia)
      {
         StringBuilder sb = new StringBuilder(mia.getString(resid));
         String s;
         if (artistInfo)
         {
            s = mia.getArtistName();
         }
         else
         {
            s = mia.getTrackName();
         }

         if (s != null && s.length() > 0)
         {
            sb.append(" - ").append(s);
         }

         return (sb.toString());
      }
   }

   /**
    * Wraps a menu entry so that the drawer's ArrayAdapter, which displays toString(), shows the
    * localized label. It reads res from the activity that created it, so res must be set before
    * the drawer draws.
    */
   private class ListItem
   {
      private InfoMenuItemEnum item;

      public ListItem(InfoMenuItemEnum item)
      {
         this.item = item;
      }

      @Override
      public String toString()
      {
         return (res.getString(item.resid));
      }
   }

   /**
    * Delay passed to postDelayed in armDrawerClosing before the drawer may close on its own.
    */
   private static final int DRAWER_CLOSE_ALLOWED_AFTER_INTERVAL = 1000;
   /**
    * Number of video rows requested from a new cursor before the first results are shown.
    */
   private static final int INITIAL_EXTEND_SIZE = 20;
   /**
    * What codes handled by messageHandler. They are posted rather than called directly, so the
    * work runs on a later pass of the UI thread's message loop.
    */
   private static final int MSG_LOAD_WEB_PAGE = 101;
   private static final int MSG_INIT = 102;
   private static final int MSG_CHANGE_ORIENTATION = 103;
   private static final int MSG_VIDEO_STOP = 104;
   private static final int MSG_SONG_INFO = 105;
   private static final String MIME_TYPE = "text/html";
   /**
    * The "##" placeholder is replaced by a language code in init. An English URL is also built
    * there as the fallback.
    */
   private static final String WIKIPEDIA_BASE_URL =
      "http://##.m.wikipedia.org/wiki";
   private static final String GOOGLE_BASE_URL = "http://www.google.com/m";
   /**
    * Appended after the encoded query so that Google results leave out the video site, lyrics
    * pages and Wikipedia, which have their own sections here.
    */
   private static final String GOOGLE_EXCLUSIONS =
      "+-site:youtube.com+-lyrics+-site:wikipedia.org";
   /**
    * Timeout passed to every Web2 download started by this activity.
    */
   private static final int WEB_TIMEOUT = 90000;
   /**
    * Ad markup placed above the lyrics when showAds is set. Its {artist} and {title} placeholders
    * are filled by addKeywords.
    */
   private static final String LYRIC_TOP_AD_HTML =
      "" +
"<div id=\"lyricsAdTop\"><script language=JavaScript type=\"text/javascript\" src=\"" +
"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/133755/0/vj?z=" +
"lyricfind&amp;dim=35518&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;" +
"song={title}\"></script><noscript><a href=\"http://lyricfind.rotator.hadj7.adjuggler.net/" +
"servlet/ajrotator/133755/0/cc?z=lyricfind\"><img src=\"http://lyricfind.rotator." +
"hadj7.adjuggler.net/servlet/ajrotator/133755/0/vc?z=lyricfind&amp;dim=35518&amp;" +
"click=&amp;kw={artist},{title}&amp;artist={artist}&amp;song={title}&amp;abr=" +
"$imginiframe\" width=\"300\" height=\"50\" border=\"0\" alt=\"\"></a></noscript>" +
"</div>" +
      "";
   /**
    * Ad markup placed below the lyrics credit when showAds is set, filled the same way as the top
    * block.
    */
   private static final String LYRIC_BOTTOM_AD_HTML =
      "" +
"<div id=\"lyricsAdBottom\"><iframe width=\"300\" height=\"50\" scrolling=No frameborder=0 " +
"marginheight=0 marginwidth=0 src=\"http://lyricfind.rotator." +
"hadj7.adjuggler.net/servlet/ajrotator/134510/0/vh?z=" +
"lyricfind&amp;dim=131634&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;" +
"song={title}\"><script language=JavaScript type=\"text/javascript\" src=\"http://" +
"lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/0/vj?z=" +
"lyricfind&amp;dim=131634&amp;click=&amp;kw={artist},{title}&amp;artist={artist}&amp;" +
"song={title}&amp;abr=$scriptiniframe\"></script><noscript>" +
"<a href=\"" +
"http://lyricfind.rotator.hadj7.adjuggler.net/servlet/ajrotator/134510/" +
"0/cc?z=lyricfind\"><img src=\"http://lyricfind.rotator.hadj7.adjuggler.net/" +
"servlet/ajrotator/134510/0/vc?z=lyricfind&amp;dim=131634&amp;click=&amp;kw={artist}," +
"{title}&amp;artist={artist}&amp;song={title}&amp;abr=$imginiframe\" width=\"300\" " +
"height=\"50\" border=\"0\" alt=\"\"></a></noscript></iframe></div>" +
      "";
   /**
    * Full-lyrics request template. The match's amg id is appended directly after the trailing
    * "amg:", and "<api key>" is replaced in the LyricsFetcher constructor.
    */
   private static final String LYRIC_FIND_AMG_URL =
      "http://api.lyricfind.com/lyric.do?apikey=<api key>&reqtype=default&" +
      "output=json&trackid=amg:";
   /**
    * Search request template. searchLyrics appends &artist= and &track= parameters to it.
    */
   private static final String LYRIC_FIND_SEARCH_BASE_URL =
      "http://api.lyricfind.com/search.do?apikey=<api key>&reqtype=default&" +
      "searchtype=track&output=json";
   /**
    * Decoded by the first LyricsFetcher constructed and shared by all later fetchers and activity
    * instances in the process.
    */
   private static String FreeLyricsQueryApiKey;
   private static String FreeLyricsSearchApiKey;
   private static String UpgradeLyricsQueryApiKey;
   private static String UpgradeLyricsSearchApiKey;
   /**
    * Page fragments used in a fixed order: 1, SongInfo.baseUrl, 2, optional ad, 3, heading, 4,
    * body. Fragment 1 ends inside the href attribute, so the base URL must come right after it for
    * the stylesheet link to work.
    */
   private static final String LYRICS_HTML_1 =
      "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" " +
      "\"http://www.w3.org/TR/html4/loose.dtd\"><html><head>" +
      "<title>Lyrics</title><link href=\"";
   private static final String LYRICS_HTML_2 =
      "/info.css\" rel=\"stylesheet\" type=\"text/css\"></head>" +
      "<body id=\"lyrics\">";
   private static final String LYRICS_HTML_3 =
      "<p class=\"heading\">";
   private static final String LYRICS_HTML_4 =
      "</p><p class=\"lyrics\">";

   private static final Logger log = Logger.getRootLogger();
   /**
    * Guards creation and closing of rendaDor.
    */
   private static final Object rendaDorLock = new Object();
   /**
    * Static, so all activity instances share it, including a retained one whose fetcher callbacks
    * may still run. It guards the track ids, the info field and the fetcher state.
    */
   private static final Object trackLock = new Object();
   /**
    * Static drawer items, cleared and rebuilt in every onCreate. The drawer adapter wraps this
    * same list, so the items added after the adapter is created still show.
    */
   private static final ArrayList<ListItem> list =
      new ArrayList<ListItem>(InfoMenuItemEnum.values().length);
   /**
    * ID3 reader created on first use and reused for later tag reads.
    */
   private static MyID3 id3 = null;
   private static final String UNSYNCHED_LYRICS_ID =
      ID3FrameType.UNSYNCEDLYRICS.longID;

   /**
    * Language codes taken from the default locale in the first constructor. wikiLang switches to
    * "en" for the rest of the process once a Wikipedia fallback request succeeds.
    */
   private static String googleLang = null;
   private static String wikiLang = null;

   private LinearLayout buttonBar;
   private TextView creditText;
   private ImageButton drawerHandle;
   private ListView drawerListView;
   private TextView errorText;
   private Button extraButton;
   private LinearLayout extraButtonBar;
   private RelativeLayout infoMain;
   private RelativeLayout infoProgress;
   private View infoView;
   private ListView listView;
   private Button lyricListButton;
   private ImageButton nextButton;
   private ImageButton pausePlayButton;
   private ImageButton previousButton;
   private TextView progressText;
   private SlidingDrawerVariant slidingDrawer;
   private RelativeLayout titleBar;
   private TextView titleText;
   private Toast toast;
   private RelativeLayout videoListProgress;
   private View videoView;
   private WebView webView;

   /**
    * The drawer section being shown. onCreate replaces this default with the retained or saved
    * choice.
    */
   private InfoMenuItemEnum currentSelection = InfoMenuItemEnum.bio;
   private IRendadorPlaybackService service = null;
   /**
    * Ids of the track the cached content belongs to; -1 means unknown. A change triggers
    * resetState.
    */
   private long curTid = -1;
   private long curGsid = -1;
   private RendaDorClient rendaDor;
   private LyricsFetcher lyricsFetcher;
   /**
    * Song info for the current track. processInfo keeps it only when its result is 0.
    */
   private SongInfo info;
   private YouTubeCursor ytCursor;
   private Resources res;
   /**
    * True between onStart and onStop. Asynchronous callbacks check it so a hidden activity neither
    * changes views nor loses results that can be parked.
    */
   private boolean visible = false;
   /**
    * Which lyrics source the user asked for when both exist. The extra button toggles it.
    */
   private boolean showRemoteLyrics = false;
   /**
    * Set when a video was chosen in portrait. changeOrientation then requests landscape until
    * videoStop clears it.
    */
   private boolean forceLandscapeOrientation = false;
   private boolean playingVideo = false;
   /**
    * WebView zoom as a percentage; 0 lets the WebView pick its default.
    */
   private int scale;
   private MovieViewControl mvc = null;
   private Web2 wikiWeb;
   private Web2 googleWeb;
   private Web2 lyricsWeb;
   /**
    * One page history per web section. A section's current entry takes precedence over freshly
    * built content, and the back key steps through it.
    */
   private UrlHistory bioHistory = new UrlHistory("Biography");
   private UrlHistory lyricsHistory = new UrlHistory("Lyrics");
   private UrlHistory googleHistory = new UrlHistory("Google");
   private UrlHistory wikiHistory = new UrlHistory("Wikipedia");
   private String userAgent;
   private String videoUrl = null;
   private String localLyrics = null;
   private String remoteLyrics = null;
   /**
    * The two absent flags record a finished lookup that found nothing, so init does not repeat it
    * and setViewData does not offer a toggle to a source that does not exist.
    */
   private boolean localLyricsAbsent = false;
   private boolean remoteLyricsAbsent = false;
   /**
    * Two-step drawer rule: whichever of armDrawerClosing and the first displayed result comes
    * first only sets this flag; the next one closes the drawer if it is open.
    */
   private boolean shouldCloseDrawer = false;
   /**
    * Set when fetchAndDisplayData ran before the playback service connected. onServiceConnected
    * then runs init.
    */
   private boolean initPending;

   private boolean isLandscape = false;

   /**
    * Runs the work posted by the activity on the UI thread. RendaDorClient also receives this
    * handler in onCreate.
    */
   private final Handler messageHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
         case MSG_LOAD_WEB_PAGE:
            // Shows a cached page with its own URL as base, so relative links and resources inside
            // it resolve as they did when first downloaded.
            UrlHistory.UrlHistoryItem item =
               (UrlHistory.UrlHistoryItem)msg.obj;
            webView.loadDataWithBaseURL(item.url, item.content,
               MIME_TYPE, "UTF-8", null);
            webView.requestFocus();
            break;
         case MSG_INIT:
            init();
            break;
         case MSG_CHANGE_ORIENTATION:
            changeOrientation();
            break;
         case MSG_VIDEO_STOP:
            videoStop();
            break;
         case MSG_SONG_INFO:
            processInfo((SongInfo)msg.obj);
         }
      }
   };

   /**
    * Callback from the playback service, which may run on a binder thread. Only song info,
    * metadata, stop and play-state events are handled, and all view work is moved to the UI
    * thread. The event arrives as an index into MediaEvent.values().
    */
   private final IMusicListener.Stub musicListener =
      new IMusicListener.Stub()
   {
      @Override
      public void onMusicEvent(int inevent, MetaData meta, SongInfo info)
         throws RemoteException
      {
         final MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inevent];
         if (event == MusicUtils.MediaEvent.SONG_INFO ||
             event == MusicUtils.MediaEvent.META_CHANGED ||
             event == MusicUtils.MediaEvent.STOPPED ||
             event == MusicUtils.MediaEvent.PLAYSTATE_CHANGED)
         {
            runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                  if (event == MusicUtils.MediaEvent.SONG_INFO)
                  {
                     processInfo(info);
                  }
                  else if (event == MusicUtils.MediaEvent.STOPPED)
                  {
                     // When playback stops, the info screen closes.
                     finish();
                  }
                  else if (event == MusicUtils.MediaEvent.PLAYSTATE_CHANGED)
                  {
                     setPlayPause(meta.isStreaming());
                  }
                  else
                  {
                     // A metadata event resets the cached content only when the track id or gsid
                     // really changed, so repeated events for the same track keep the pages
                     // already loaded.
                     long tid = meta.getTrackId();
                     long gsid = meta.getGsid();
                     synchronized (trackLock)
                     {
                        if (tid != curTid || gsid != curGsid)
                        {
                           curTid = tid;
                           curGsid = gsid;
                           resetState();
                           Analytics.event("InfoSelection", "InfoType",
                              currentSelection.name());
                           fetchAndDisplayData();
                        }
                     }
                  }
               }
            });
         }
      }
   };

   /**
    * Handles a drawer selection. "done" closes the screen. Any other entry becomes the current
    * selection and reloads. Because resetState is not called, content already fetched for other
    * sections of the same track is kept.
    */
   private final OnItemClickListener listClickCallback =
      new OnItemClickListener()
   {
      public void onItemClick(AdapterView<?> parent, View view,
         int position, long id)
      {
         InfoMenuItemEnum selection =
            (InfoMenuItemEnum)list.get(position).item;
         if (selection == InfoMenuItemEnum.done)
         {
            finish();
         }
         else
         {
            currentSelection = selection;
            titleText.setText(currentSelection.getTitle(MediaInfoActivity.this));
            Analytics.event("InfoSelection", "InfoType",
               currentSelection.name());
            fetchAndDisplayData();
         }
      }
   };

   /**
    * Handles a tap on a video row. In portrait, instead of playing now, the activity forces
    * landscape; onStart plays videoUrl when videos is selected, and onCreate copies videoUrl from
    * a retained instance. In landscape the video plays at once.
    */
   private final OnItemClickListener videoListClickCallback =
      new OnItemClickListener()
   {
      public void onItemClick(AdapterView<?> parent, View view,
         int position, long id)
      {
         if (ytCursor != null && !ytCursor.isClosed())
         {
            ytCursor.moveToPosition(position);
            YouTubeCursor.YouTubeData data = ytCursor.getYouTubeData();
            videoUrl = (data == null ? null : data.getUrl());
            if (videoUrl != null)
            {
               if (!isLandscape)
               {
                  forceLandscapeOrientation = true;
                  messageHandler.sendEmptyMessage(MSG_CHANGE_ORIENTATION);
               }
               else
               {
                  playVideo();
               }
            }
         }
      }
   };

   /**
    * Only the lyrics section uses this button: it flips between embedded and remote lyrics, and
    * init, run again through fetchAndDisplayData, honors the new showRemoteLyrics.
    */
   private final OnClickListener extraButtonClickListener =
      new OnClickListener()
   {
      public void onClick(View v)
      {
         switch (currentSelection)
         {
         case lyrics:
            showRemoteLyrics = ! showRemoteLyrics;
            fetchAndDisplayData();
            break;
         }
      }
   };

   /**
    * Offered with the NoTags message. It drops everything cached for the track, both here and in
    * InfoManager, and launches song identification with request code 30, which onActivityResult
    * answers.
    */
   private final OnClickListener songIdClickListener = new OnClickListener()
   {
      public void onClick(View v)
      {
         synchronized (trackLock)
         {
            resetState();
            InfoManager.invalidateCache(curTid, curGsid);
            MusicUtils.identify(null, null, MediaInfoActivity.this, 30);
         }
      }
   };

   /**
    * Brings back the match list after a single lyrics page was chosen from it.
    */
   private final OnClickListener lyricListButtonClickListener =
      new OnClickListener()
   {
      public void onClick(View v)
      {
         if (lyricsFetcher != null)
         {
            lyricsFetcher.displayMatchList();
         }
      }
   };

   private final android.view.View.OnClickListener pausePlayButtonClickListener =
      new android.view.View.OnClickListener()
   {
      public void onClick(View v)
      {
         MusicUtils.togglePause();
      }
   };

   private final android.view.View.OnClickListener previousButtonClickListener =
      new android.view.View.OnClickListener()
   {
      public void onClick(View v)
      {
         MusicUtils.prev();
      }
   };

   private final android.view.View.OnClickListener nextButtonClickListener =
      new android.view.View.OnClickListener()
   {
      public void onClick(View v)
      {
         MusicUtils.next();
      }
   };

   /**
    * While a video plays, back stops playback through MSG_VIDEO_STOP instead of leaving the
    * screen.
    */
   private final OnKeyListener videoViewOnKeyListener =
      new OnKeyListener()
   {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
         boolean handled = false;
         if (keyCode == KeyEvent.KEYCODE_BACK &&
             event.getAction() == KeyEvent.ACTION_DOWN)
         {
            messageHandler.sendEmptyMessage(MSG_VIDEO_STOP);
            handled = true;
         }

         return (handled);
      }
   };

   /**
    * D-pad left from the drawer handle moves focus into whichever content view is showing. Other
    * keys are left to the default handling.
    */
   private final OnKeyListener slidingDrawerOnKeyListener =
      new OnKeyListener()
   {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
         boolean handled = false;

         if (event.getAction() == KeyEvent.ACTION_DOWN &&
             keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
         {
            if (listView.getVisibility() == View.VISIBLE)
            {
               listView.requestFocus(View.FOCUS_UP);
               handled = true;
            }
            else if (webView.getVisibility() == View.VISIBLE)
            {
               webView.requestFocus(View.FOCUS_LEFT);
               handled = true;
            }
         }

         return (handled);
      }
   };

   /**
    * D-pad right from the next button moves focus into the visible list or web view.
    */
   private final OnKeyListener nextButtonOnKeyListener =
      new OnKeyListener()
   {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
         boolean handled = false;

         if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
             event.getAction() == KeyEvent.ACTION_DOWN)
         {
            if (listView.getVisibility() == View.VISIBLE)
            {
               listView.requestFocus(View.FOCUS_DOWN);
               handled = true;
            }
            else if (webView.getVisibility() == View.VISIBLE)
            {
               webView.requestFocus(View.FOCUS_RIGHT);
               handled = true;
            }
         }

         return (handled);
      }
   };

   /**
    * Receives lyrics pages opened from links inside the lyrics view. Results are used only while
    * visible with lyrics selected, and the request reference is cleared in every case. A null body
    * and any failure that is not network, unreachable or no-space are reported as NoLyrics rather
    * than a generic error.
    */
   private Web2.ResponseHandler lyricsResponseHandler =
      new Web2.ResponseHandler()
   {
      public void onCancel(Uri uri)
      {
         if (visible && currentSelection == InfoMenuItemEnum.lyrics)
         {
            showErrorCondition(InfoResultStatus.Canceled);
         }
         lyricsWeb = null;
      }

      public void onCompletion(Uri uri, String url,
         String utf8Result, int status)
      {
         if (visible && currentSelection == InfoMenuItemEnum.lyrics)
         {
            if (status == 200)
            {
               if (utf8Result == null)
               {
                  showErrorCondition(InfoResultStatus.NoLyrics);
               }
               else
               {
                  lyricsHistory.addOrUpdate(url, utf8Result);
                  setViewData();
               }
            }
            else if (Web2.isNetworkError(status))
            {
               showErrorCondition(InfoResultStatus.NoNetwork);
            }
            else if (Web2.isUnreachableStatus(status))
            {
               showErrorCondition(InfoResultStatus.ServerNotReachable);
            }
            else if (Web2.isNoSpaceStatus(status))
            {
               showErrorCondition(InfoResultStatus.NoSpace);
            }
            else
            {
               showErrorCondition(InfoResultStatus.NoLyrics);
            }
         }
         lyricsWeb = null;
      }
   };

   /**
    * Receives Google result pages, both the first search from init and followed links. Unknown
    * failures are shown as a generic Error.
    */
   private Web2.ResponseHandler googleResponseHandler =
      new Web2.ResponseHandler()
   {
      public void onCancel(Uri uri)
      {
         if (visible && currentSelection == InfoMenuItemEnum.google)
         {
            showErrorCondition(InfoResultStatus.Canceled);
         }
         googleWeb = null;
      }

      public void onCompletion(Uri uri, String url,
         String utf8Result, int status)
      {
         if (visible && currentSelection == InfoMenuItemEnum.google)
         {
            if (status == 200)
            {
               if (utf8Result == null)
               {
                  showErrorCondition(InfoResultStatus.NoInformation);
               }
               else
               {
                  googleHistory.addOrUpdate(url, utf8Result);
                  setViewData();
               }
            }
            else if (Web2.isNetworkError(status))
            {
               showErrorCondition(InfoResultStatus.NoNetwork);
            }
            else if (Web2.isUnreachableStatus(status))
            {
               showErrorCondition(InfoResultStatus.ServerNotReachable);
            }
            else if (Web2.isNoSpaceStatus(status))
            {
               showErrorCondition(InfoResultStatus.NoSpace);
            }
            else
            {
               showErrorCondition(InfoResultStatus.Error);
            }
         }
         googleWeb = null;
      }
   };

   private Web2.ResponseHandler wikipediaResponseHandler =
      new Web2.ResponseHandler()
   {
      public void onCancel(Uri uri)
      {
         if (visible && currentSelection == InfoMenuItemEnum.wiki)
         {
            showErrorCondition(InfoResultStatus.Canceled);
         }
         wikiWeb = null;
      }

      public void onCompletion(Uri uri, String url,
         String utf8Result, int status)
      {
         // Also requires wikiWeb to be non-null, so a reply arriving after resetState has canceled
         // and cleared the request is dropped.
         if (visible && currentSelection == InfoMenuItemEnum.wiki &&
            wikiWeb != null)
         {
            if (status == 200)
            {
               // The localized page failed and the English fallback answered, so later searches go
               // straight to English.
               if (wikiWeb.didFallback())
               {
                  wikiLang = "en";
               }
               if (utf8Result == null)
               {
                  showErrorCondition(InfoResultStatus.NoInformation);
               }
               else
               {
                  wikiHistory.addOrUpdate(url, utf8Result);
                  setViewData();
               }
            }
            else if (Web2.isNetworkError(status))
            {
               showErrorCondition(InfoResultStatus.NoNetwork);
            }
            else if (Web2.isUnreachableStatus(status))
            {
               showErrorCondition(InfoResultStatus.ServerNotReachable);
            }
            else if (Web2.isNoSpaceStatus(status))
            {
               showErrorCondition(InfoResultStatus.NoSpace);
            }
            else
            {
               showErrorCondition(InfoResultStatus.Error);
            }
         }
         wikiWeb = null;
      }
   };

   /**
    * Updates the progress text while a download retries, showing a no-network title during network
    * errors. It has no effect unless the progress panel is on screen.
    */
   private Web2.StatusHandler webStatusHandler = new Web2.StatusHandler()
   {
      public void onStatusUpdate(Web2.NetStatus netStatus)
      {
         if (visible && infoProgress.getVisibility() == View.VISIBLE)
         {
            if (netStatus == Web2.NetStatus.NETWORK_ERROR)
            {
               progressText.setText(R.string.no_network_title);
            }
            else
            {
               progressText.setText(R.string.downloadingData);
            }
         }
      }
   };

   private final OnDrawerOpenListener onDrawerOpenListener =
      new OnDrawerOpenListener()
   {
      public void onDrawerOpened()
      {
         // Disable the content views while the drawer is open.
         webView.setEnabled(false);
         listView.setEnabled(false);
      }
   };

   private final OnDrawerCloseListener onDrawerCloseListener =
      new OnDrawerCloseListener()
   {
      public void onDrawerClosed()
      {
         // Re-enable the content views.
         webView.setEnabled(true);
         listView.setEnabled(true);
      }
   };

   /**
    * Feeds video results into the list. Every callback checks visibility, the videos selection,
    * that no video is playing, and that the cursor is the current one, so results from a cursor
    * replaced on a track change are ignored.
    */
   private final DataCursorListener youTubeCursorListener =
      new DataCursorListener()
   {
      public void onFetchComplete(GenericDataCursor cursor, int responseSize)
      {
         if (visible && currentSelection == InfoMenuItemEnum.videos &&
             !playingVideo && ytCursor == cursor)
         {
            setViewData();
            if (responseSize > 0)
            {
               listView.requestLayout();
               listView.invalidateViews();
            }
            videoListProgress.setVisibility(View.GONE);
            selectedActionComplete();
         }
      }

      public void onNoResults(GenericDataCursor cursor)
      {
         if (visible && currentSelection == InfoMenuItemEnum.videos &&
             !playingVideo && ytCursor == cursor)
         {
            showErrorCondition(InfoResultStatus.NoInformation);
         }
      }

      public void onError(GenericDataCursor cursor, int status)
      {
         if (visible && currentSelection == InfoMenuItemEnum.videos &&
             !playingVideo && ytCursor == cursor)
         {
            // When rows are already shown, an error while loading more only raises a toast. With
            // no rows, the error replaces the list and the cursor and its cache are discarded so
            // the next visit starts over.
            if (cursor.getCount() > 0)
            {
               videoListProgress.setVisibility(View.GONE);
               selectedActionComplete();

               if (Web2.isNetworkError(status))
               {
                  showToast(InfoResultStatus.NoNetwork);
               }
               else if (Web2.isUnreachableStatus(status))
               {
                  showToast(InfoResultStatus.ServerNotReachable);
               }
               else if (Web2.isNoSpaceStatus(status))
               {
                  showToast(InfoResultStatus.NoSpace);
               }
               else
               {
                  showToast(InfoResultStatus.Error);
               }
            }
            else
            {
               if (Web2.isNetworkError(status))
               {
                  showErrorCondition(InfoResultStatus.NoNetwork);
               }
               else if (Web2.isUnreachableStatus(status))
               {
                  showErrorCondition(InfoResultStatus.ServerNotReachable);
               }
               else if (Web2.isNoSpaceStatus(status))
               {
                  showErrorCondition(InfoResultStatus.NoSpace);
               }
               else
               {
                  showErrorCondition(InfoResultStatus.Error);
               }

               listView.setAdapter(null);
               ytCursor.close();
               ytCursor = null;
               YouTubeCursor.clearCache();
            }
         }
      }

      // Shows the small progress bar under the list while more rows load. It is only shown once
      // the list has at least one row.
      public void onStartExtend(GenericDataCursor cursor, int size)
      {
         if (visible && currentSelection == InfoMenuItemEnum.videos &&
             !playingVideo && ytCursor == cursor && cursor.getCount() > 0)
         {
            videoListProgress.setVisibility(View.VISIBLE);
            videoListProgress.invalidate();
            videoListProgress.requestLayout();
            infoMain.invalidate();
            infoMain.requestLayout();
         }
      }
   };

   /**
    * Takes the language codes from the default locale once per process. An empty locale language
    * falls back to "en" for Wikipedia, while Google then simply omits its hl parameter.
    */
   public MediaInfoActivity()
   {
      if (googleLang == null)
      {
         googleLang = Locale.getDefault().getLanguage();
      }
      if (wikiLang == null)
      {
         wikiLang = Locale.getDefault().getLanguage();
         if (wikiLang.length() == 0)
         {
            wikiLang = "en";
         }
      }
   }

   @Override
   public void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);

      if (infoView == null)
      {
         LayoutInflater li = getLayoutInflater();
         infoView = li.inflate(R.layout.info_view, null);
      }
      else
      {
         ViewGroup vg = (ViewGroup)infoView.getParent();
         vg.removeView(infoView);
      }

      setContentView(infoView);

      // The search credit contains a web address that is made clickable.
      creditText.setAutoLinkMask(Linkify.WEB_URLS);
      creditText.setText(getText(R.string.info_lyrics_search_credit));

      ArrayAdapter<ListItem> adapter =
         new ArrayAdapter<ListItem>(this, R.layout.info_list_item, list);
      drawerListView.setAdapter(adapter);
      drawerListView.setOnItemClickListener(listClickCallback);

      res = getResources();
      if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         isLandscape = true;
      }

      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
      webSettings.setNeedInitialFocus(false);
      webView.setWebViewClient(new InfoWebClient());
      AndroidUtil.setZoom(webView);
      // The stored zoom is a percentage. 0, the default when no value was saved, lets the WebView
      // choose its own scale.
      scale = AndroidUtil.getIntPref(this, "infoScale", 0);
      webView.setInitialScale(scale);

      slidingDrawer.setOnDrawerOpenListener(onDrawerOpenListener);
      slidingDrawer.setOnDrawerCloseListener(onDrawerCloseListener);

      extraButton.setEnabled(false);
      extraButton.setOnClickListener(extraButtonClickListener);
      lyricListButton.setOnClickListener(lyricListButtonClickListener);
      drawerHandle.setOnKeyListener(slidingDrawerOnKeyListener);
      nextButton.setOnKeyListener(nextButtonOnKeyListener);

      pausePlayButton.setOnClickListener(pausePlayButtonClickListener);
      previousButton.setOnClickListener(previousButtonClickListener);
      nextButton.setOnClickListener(nextButtonClickListener);

      // Obtains the client bound to messageHandler; onDestroy closes it with the same handler.
      synchronized (rendaDorLock)
      {
         if (rendaDor == null)
         {
            rendaDor = RendaDorClient.getInstance(this, messageHandler);
         }
      }

      // Rebuilds the static drawer list. The videos entry appears only when the license check with
      // argument 128 is positive, so drawer positions do not always match enum ordinals.
      list.clear();
      for (InfoMenuItemEnum imi : InfoMenuItemEnum.values())
      {
         if (imi != InfoMenuItemEnum.videos || License.isLicensed(128) == License.LICENSE_POSITIVE)
         {
            list.add(new ListItem(imi));
         }
      }

      // Anything that was preserved from the previous instance is restored
      // here...
      MediaInfoActivity oldActivity = (MediaInfoActivity)getLastNonConfigurationInstance();
      // Copies per-track state from the retained instance, so a rotation keeps the pages, lyrics
      // and song info already fetched. The old fetcher can still receive network replies and,
      // since its activity is now hidden, parks them; the new fetcher wraps it and picks those up
      // in processPendingResults.
      if (oldActivity != null)
      {
         currentSelection = oldActivity.currentSelection;
         curTid = oldActivity.curTid;
         curGsid = oldActivity.curGsid;
         showRemoteLyrics = oldActivity.showRemoteLyrics;
         forceLandscapeOrientation = oldActivity.forceLandscapeOrientation;
         playingVideo = oldActivity.playingVideo;
         scale = oldActivity.scale;
         videoUrl = oldActivity.videoUrl;
         localLyrics = oldActivity.localLyrics;
         remoteLyrics = oldActivity.remoteLyrics;
         localLyricsAbsent = oldActivity.localLyricsAbsent;
         remoteLyricsAbsent = oldActivity.remoteLyricsAbsent;
         shouldCloseDrawer = oldActivity.shouldCloseDrawer;
         info = oldActivity.info;
         bioHistory = oldActivity.bioHistory;
         lyricsHistory = oldActivity.lyricsHistory;
         googleHistory = oldActivity.googleHistory;
         wikiHistory = oldActivity.wikiHistory;
         lyricsFetcher = new LyricsFetcher(oldActivity.lyricsFetcher);
      }
      else
      {
         // A fresh start resumes the section saved in onDestroy. A missing or unknown name falls
         // back to bio.
         String lastSelection = AndroidUtil.getStringPref(this, "last_info_selection", InfoMenuItemEnum.bio.toString());
         try
         {
            currentSelection = InfoMenuItemEnum.valueOf(lastSelection);
         }
         catch (Exception e)
         {
            currentSelection = InfoMenuItemEnum.bio;
         }
      }

      // Highlight the current selection in the drawer.
      int selectedPosition = 0;
      // Finds the drawer row of the current selection. If it has no row, for example videos
      // without the license, the first row is selected.
      for (int i = 0; i < list.size(); i++)
      {
         if (list.get(i).item == currentSelection)
         {
            selectedPosition = i;
            break;
         }
      }
      drawerListView.setSelection(selectedPosition);
      Analytics.event("InfoSelection", "InfoType", currentSelection.name());
   }

   /**
    * Marks the activity visible before anything else, so callbacks arriving from here on update
    * the screen. A pending video is resumed directly. Otherwise the drawer opens until the first
    * result or the arming timer closes it, and content is loaded.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      visible = true;
      if (ytCursor != null)
      {
         ytCursor.onStart();
      }
      MusicUtils.addListener(this);

      armDrawerClosing();
      if (currentSelection == InfoMenuItemEnum.videos && videoUrl != null)
      {
         playVideo();
      }
      else
      {
         if (!shouldCloseDrawer)
         {
            slidingDrawer.animateOpen();
         }

         fetchAndDisplayData();
      }
   }

   /**
    * Clears visible first, so later callbacks park results or do nothing, then stops any video and
    * detaches both listeners.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      visible = false;
      stopVideoPlaying();
      if (service != null)
      {
         try
         {
            service.removeMusicListener(musicListener);
         }
         catch (RemoteException ignore)
         {
         }
      }

      MusicUtils.removeListener(this);
      YouTubeCursor.checkCache();

      if (ytCursor != null)
      {
         ytCursor.onStop();
      }
   }

   /**
    * Saves the zoom as a percentage, for example 1.25 as 125, and the current section for the next
    * fresh start.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      float scale = webView.getScale();
      AndroidUtil.setIntPref(this, "infoScale", Math.round(scale * 100.0f));
      AndroidUtil.setStringPref(this, "last_info_selection",
         currentSelection.toString());

      synchronized (rendaDorLock)
      {
         if (rendaDor != null)
         {
            rendaDor.close(messageHandler);
            rendaDor = null;
         }
      }
   }

   /**
    * The whole instance is retained so that onCreate of the next instance can copy its fields.
    */
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      return(this);
   }

   /**
    * Sets the play button icon and registers for playback events. A fetchAndDisplayData that
    * arrived before the connection runs its init now.
    */
   public void onServiceConnected(IRendadorPlaybackService svc)
   {
      service = svc;
      try
      {
         setPlayPause(svc.getTrackType() == TrackType.STREAMING);
         svc.addMusicListener(musicListener);
      }
      catch (RemoteException e)
      {
         log.error("MediaInfoActivity.onServiceConnected: service error:", e);
      }
      if (initPending)
      {
         initPending = false;
         init();
      }
   }

   public void onServiceDisconnected()
   {
      service = null;
   }

   /**
    * Entry point for (re)displaying the current section. The web view is blanked and any video
    * stopped first, so stale content never shows under the progress panel. init then runs through
    * the message queue, or waits for the service.
    */
   private void fetchAndDisplayData()
   {
      webView.setVisibility(View.INVISIBLE);
      webView.clearView();
      stopVideoPlaying();
      titleText.setText(currentSelection.getTitle(this));

      if (service != null)
      {
         messageHandler.sendEmptyMessage(MSG_INIT);
      }
      else
      {
         initPending = true;
      }
   }

   /**
    * After the delay, the first of this timer and the first displayed result arms
    * shouldCloseDrawer, and the second closes the drawer if it is open. If the activity is hidden
    * when the timer fires, nothing changes.
    */
   private void armDrawerClosing()
   {
      Handler armingHandler = new Handler();
      Runnable r = new Runnable()
      {
         public void run()
         {
            if (visible)
            {
               if (!shouldCloseDrawer)
               {
                  shouldCloseDrawer = true;
               }
               else if (slidingDrawer.isOpened())
               {
                  slidingDrawer.animateClose();
               }
            }
         }
      };
      armingHandler.postDelayed(r, DRAWER_CLOSE_ALLOWED_AFTER_INTERVAL);
   }

   /**
    * Never returns null: a null name, the media store's unknown marker, or any service failure,
    * including a missing service, gives "".
    */
   private String getArtistName()
   {
      String artist = "";
      synchronized (trackLock)
      {
         try
         {
            artist = service.getArtistName();
            if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist))
            {
               artist = "";
            }
         }
         catch (Exception ignore)
         {
         }
      }
      return (artist);
   }

   /**
    * Unlike getArtistName, this may return null when the name is missing or the service call
    * fails.
    */
   private String getTrackName()
   {
      String track = null;
      synchronized (trackLock)
      {
         try
         {
            track = service.getTrackName();
         }
         catch (Exception ignore)
         {
         }
      }
      return (track);
   }

   /**
    * Returns true when at least one of artist or title is present. With neither, NoTags is shown.
    * If the service call fails, false is returned and no message is shown.
    */
   private boolean checkTags()
   {
      boolean ok = false;

      synchronized (trackLock)
      {
         try
         {
            String artist = getArtistName();
            String title = service.getTrackName();
            if (artist.length() == 0 && TextUtils.isEmpty(title))
            {
               ok = false;
               showErrorCondition(InfoResultStatus.NoTags);
            }
            else
            {
               ok = true;
            }
         }
         catch (Exception ignore)
         {
         }
      }

      return (ok);
   }

   /**
    * Replaces all content views with the message for result. Only NoTags offers the identify-song
    * button. The posted orientation message re-applies the orientation from
    * forceLandscapeOrientation.
    */
   private void showErrorCondition(InfoResultStatus result)
   {
      String msg = getString(result.resid);
      if (result.substSelection)
      {
         msg = String.format(msg, getString(currentSelection.resid));
      }

      errorText.setVisibility(View.VISIBLE);
      errorText.setText(msg);
      webView.setVisibility(View.GONE);
      videoView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      videoListProgress.setVisibility(View.GONE);
      infoProgress.setVisibility(View.GONE);
      creditText.setVisibility(View.GONE);
      slidingDrawer.setVisibility(View.VISIBLE);
      titleText.setVisibility(View.VISIBLE);
      if (result == InfoResultStatus.NoTags)
      {
         extraButton.setText(R.string.info_identify_song);
         extraButton.setEnabled(true);
         extraButton.setVisibility(View.VISIBLE);
         lyricListButton.setVisibility(View.GONE);
         extraButtonBar.setVisibility(View.VISIBLE);
         extraButton.setOnClickListener(songIdClickListener);
      }
      else
      {
         extraButtonBar.setVisibility(View.GONE);
      }
      buttonBar.setVisibility(View.VISIBLE);
      errorText.bringToFront();
      infoMain.invalidate();
      infoMain.requestLayout();
      if (!shouldCloseDrawer)
      {
         shouldCloseDrawer = true;
      }
      else if (slidingDrawer.isOpened())
      {
         slidingDrawer.animateClose();
      }
      Analytics.event("InfoResult-" + currentSelection.name(), "InfoResultStatus",
         result.name());
      messageHandler.sendEmptyMessage(MSG_CHANGE_ORIENTATION);
   }

   /**
    * Reveals the finished content and applies the two-step drawer rule.
    */
   private void selectedActionComplete()
   {
      showViewsByState();
      if (!shouldCloseDrawer)
      {
         shouldCloseDrawer = true;
      }
      else if (slidingDrawer.isOpened())
      {
         slidingDrawer.animateClose();
      }
   }

   /**
    * Chooses the HTML for the current section and loads it into the web view. The extra button is
    * disabled first and enabled again only when switching lyrics sources is possible;
    * showViewsByState, reached through onPageFinished, reads that state. No HTML leads to NoTags
    * when artist or title is empty, otherwise NoLyrics or NoInformation.
    */
   private void setViewData()
   {
      String html = null;
      String baseUrl = null;
      extraButton.setEnabled(false);
      stopVideoPlaying();

      String extraAnalytics = null;
      switch (currentSelection)
      {
      case bio:
         UrlHistory.UrlHistoryItem bioItem = bioHistory.getCurrent();
         // A page followed from a link in the biography takes precedence over the biography from
         // song info.
         if (bioItem != null)
         {
            html = bioItem.content;
            baseUrl = bioItem.url;
         }
         else if (info != null)
         {
            html = info.getArtistInfoHTML();
         }
         break;
      case lyrics:
         UrlHistory.UrlHistoryItem lyricsItem = lyricsHistory.getCurrent();
         if (lyricsItem != null)
         {
            html = lyricsItem.content;
            baseUrl = lyricsItem.url;
         }
         else if (localLyrics != null &&
            (!showRemoteLyrics || remoteLyrics == null))
         {
            html = localLyrics;
            extraAnalytics = "Local";
            titleText.setText(currentSelection.getTitle(this));
            if (!remoteLyricsAbsent)
            {
               extraButton.setText(R.string.info_lyrics_search);
               extraButton.setEnabled(true);
               extraButton.setOnClickListener(extraButtonClickListener);
            }
         }
         else if (remoteLyrics != null)
         {
            html = remoteLyrics;
            extraAnalytics = "Remote";
            titleText.setText(currentSelection.getTitle(this));
            if (!localLyricsAbsent)
            {
               extraButton.setText(R.string.info_embedded_lyrics);
               extraButton.setEnabled(true);
               extraButton.setOnClickListener(extraButtonClickListener);
            }
         }
         break;
      // The video list is filled by the cursor listener, so nothing is loaded into the web view
      // here.
      case videos:
         messageHandler.sendEmptyMessage(MSG_CHANGE_ORIENTATION);
         return;
      case wiki:
         UrlHistory.UrlHistoryItem wikiItem = wikiHistory.getCurrent();
         html = wikiItem.content;
         baseUrl = wikiItem.url;
         break;
      case google:
         UrlHistory.UrlHistoryItem googleItem = googleHistory.getCurrent();
         html = googleItem.content;
         baseUrl = googleItem.url;
         break;
      default:
         log.error("MediaInfoActivity.setViewData: unhandled view type");
         break;
      }

      if (html != null)
      {
         webView.loadDataWithBaseURL(baseUrl, html, MIME_TYPE, "UTF-8", null);
         HashMap<String, String> params =
            new HashMap<String, String>(2);
         params.put("InfoResultStatus", "Success");
         if (extraAnalytics != null)
         {
            params.put("LyricsType", extraAnalytics);
         }
         Analytics.event("InfoResult-" + currentSelection.name(), params);
      }
      else
      {
         String artist = getArtistName();
         String title = getTrackName();
         if (currentSelection == InfoMenuItemEnum.lyrics)
         {
            showNoInfoMsgWithOptionalSongIdButton(artist, title, InfoResultStatus.NoLyrics);
         }
         else
         {
            showNoInfoMsgWithOptionalSongIdButton(artist, title, InfoResultStatus.NoInformation);
         }
      }
      messageHandler.sendEmptyMessage(MSG_CHANGE_ORIENTATION);
   }

   /**
    * Returns false when the history has no current page, so the caller builds fresh content.
    * Otherwise the load is posted, so the progress panel shows before the page starts loading.
    */
   private boolean loadWebHistoryCurrent(UrlHistory history)
   {
      boolean loaded;
      UrlHistory.UrlHistoryItem item = history.getCurrent();
      if (item != null)
      {
         showProgress(R.string.loading_page);
         messageHandler.sendMessage(
            messageHandler.obtainMessage(MSG_LOAD_WEB_PAGE, item));
         loaded = true;
      }
      else
      {
         loaded = false;
      }
      return (loaded);
   }

   /**
    * Forces landscape, pauses music playback and plays videoUrl in infoMain. The view's key
    * listener routes back to videoStop.
    */
   private void playVideo()
   {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      playingVideo = true;
      showViewsByState();
      MusicUtils.pause();
      Uri src = Uri.parse(videoUrl);
      mvc = new MovieViewControl(infoMain, this, src);
      mvc.setOnKeyListener(videoViewOnKeyListener);
   }

   /**
    * Reads unsynchronised lyrics from the ID3v2 tag of a local file and wraps them in the lyrics
    * page layout. It runs on a background thread started by init. Any failure, a non-local track,
    * or a frame without text leaves localLyrics null, and the absent flag then records that the
    * file has no lyrics.
    */
   private void getUnsynchronisedLyricsFromFile()
   {
      localLyrics = null;
      try
      {
         if (service.getTrackType() == TrackType.LOCAL)
         {
            String currentFileName = service.getPathname();
            File currentFile = new File(currentFileName);
            if (id3 == null)
            {
               id3 = new MyID3();
            }
            MusicMetadataSet set = id3.read(currentFile);
            if ((set != null) && (set.id3v2Raw != null))
            {
               Vector<MyID3v2Frame> id3v2_frames = set.id3v2Raw.frames;
               for (MyID3v2Frame frame : id3v2_frames)
               {
                  if (frame.frameID.equals(UNSYNCHED_LYRICS_ID))
                  {
                     byte[] lyricsBytes = frame.dataBytes;
                     // In an ID3v2 lyrics frame the first byte names the text encoding and the
                     // next three the language, so the description search starts at offset 4.
                     int charCoding = lyricsBytes[0];
                     UnicodeMetrics metrics =
                        UnicodeMetrics.getInstance(charCoding);
                     int len = lyricsBytes.length;
                     // The trailing terminator is dropped: one zero byte for encodings 0 and 3,
                     // two zero bytes for the two-byte encodings.
                     if (charCoding == 0 || charCoding == 3)
                     {
                        if (len >= 1 && lyricsBytes[len - 1] == 0)
                        {
                           --len;
                        }
                     }
                     else if (len >= 2 &&
                           lyricsBytes[len - 1] == 0 &&
                           lyricsBytes[len - 2] == 0)
                     {
                        len -= 2;
                     }

                     // descrEnd is used as the offset where the lyrics text begins, so the text
                     // length is the trimmed length minus it. For example, a trimmed length of 19
                     // with descrEnd 5 leaves 14 bytes starting at offset 5.
                     int descrEnd = metrics.findEndWithTerminator(lyricsBytes, 4);
                     len -= descrEnd;
                     if (len > 0)
                     {
                        String lyricsEncoding = MyID3v2Read.getCharacterEncodingName(charCoding);
                        String lyrics = new String(lyricsBytes, descrEnd, len,
                           lyricsEncoding);
                        StringBuilder sb = new StringBuilder();
                        sb.append(LYRICS_HTML_1).append(SongInfo.baseUrl).
                           append(LYRICS_HTML_2).append(LYRICS_HTML_3);
                        String artist = getArtistName();
                        String title = getTrackName();
                        if (artist != null && artist.length() > 0)
                        {
                           sb.append(TextUtils.htmlEncode(artist)).append(" - ");
                        }
                        if (title != null && title.length() > 0)
                        {
                           sb.append(TextUtils.htmlEncode(title));
                        }
                        sb.append(LYRICS_HTML_4);
                        // If the text contains any LF, CRs are dropped and each LF becomes a
                        // break. Text with only CRs uses them as the line breaks.
                        if (lyrics.indexOf(0x0a) >= 0)
                        {
                           sb.append(TextUtils.htmlEncode(lyrics).replace("\r", "").
                              replace("\n", "<br>"));
                        }
                        else
                        {
                           sb.append(TextUtils.htmlEncode(lyrics).replace("\r", "<br>"));
                        }
                        sb.append("</p></body></html>");
                        localLyrics = sb.toString();
                        // Only the first lyrics frame with text is used.
                        break;
                     }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         if (Logger.shouldSelectivelyLog())
         {
            log.error(e);
         }
      }
      localLyricsAbsent = localLyrics == null;
   }

   /**
    * Appends the cleaned, URL-encoded "artist title" to baseQuery. For example, "Queen" and
    * "Bohemian Rhapsody (Remastered)" give "Queen Bohemian Rhapsody", which is appended as
    * "Queen+Bohemian+Rhapsody". An empty artist leaves a leading space, sent as "+". If both are
    * empty, baseQuery is returned unchanged.
    */
   private String buildQuery(String baseQuery, boolean includeTitle)
   {
      String query = "";
      String curArtist = getArtistName();
      String curTitle = getTrackName();
      if (curArtist != null)
      {
         query = cleanTag(curArtist, true);
      }
      if (includeTitle && curTitle != null)
      {
         query += " ";
         query += cleanTag(curTitle, false);
      }
      if (query.length() != 0)
      {
         String escapedQuery;
         try
         {
            escapedQuery = URLEncoder.encode(query, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            log.error("MediaInfoActivity:buildQuery error url encoding:", e);
            escapedQuery = query.replace(' ', '+');
         }
         baseQuery = baseQuery + escapedQuery;
      }
      return (baseQuery);
   }

   /**
    * Strips parenthesized and bracketed parts together with the whitespace before them. Artist
    * tags also turn slashes and runs of ASCII punctuation into spaces, while titles only turn
    * commas into spaces. For example, the artist "Guns N' Roses" becomes "Guns N  Roses". Null is
    * returned as null.
    */
   private static String cleanTag(String s, boolean isArtistTag)
   {
      if (s != null)
      {
         s = s.replaceAll("\\s*\\([^)]*\\)", "");
         s = s.replaceAll("\\s*\\[[^\\]]*\\]", "");
         if (isArtistTag)
         {
            s = s.replaceAll("/+", " ");
            s = s.replaceAll("\\p{punct}+", " ");
         }
         else
         {
            s = s.replaceAll(",+", " ");
         }
      }

      return (s);
   }

   /**
    * Loads the current section for the current track, running on the UI thread through MSG_INIT or
    * from onServiceConnected. Cached state is dropped first if the track changed. Each section
    * then uses its history page, its cached data or a new background request. A service failure is
    * logged and leaves the current views as they are.
    */
   private void init()
   {
      if (service != null)
      {
         try
         {
            // Kill off any cached data if the track has actually changed.
            synchronized (trackLock)
            {
               int tid = service.getLocalTrackId();
               long gsid = service.getAudioGsid();
               // An id of -1 never triggers a reset, but both ids are overwritten afterwards
               // either way. For example, curTid 5 with a new tid of -1 and an unchanged gsid
               // keeps the cache, yet curTid becomes -1.
               if ((tid != -1 && tid != curTid) ||
                   (gsid != -1 && gsid != curGsid))
               {
                  resetState();
               }
               curGsid = gsid;
               curTid = tid;
            }
            switch (currentSelection)
            {
            // With no biography history, info is requested once. Null means it is still being
            // fetched, and processInfo will display it when it arrives. Result 0 shows it, and any
            // other result is reported and dropped so the next visit asks again.
            case bio:
               if (!loadWebHistoryCurrent(bioHistory))
               {
                  synchronized (trackLock)
                  {
                     if (info == null)
                     {
                        info = service.requestInfo();
                     }
                     if (info == null)
                     {
                        showProgress(R.string.downloadingData);
                     }
                     else if (info.getResult() == 0)
                     {
                        setViewData();
                     }
                     else
                     {
                        processInfo(info);
                        info = null;
                     }
                  }
               }
               break;
            case lyrics:
               // A fetcher carried over from a previous instance first adopts its state and
               // replays any parked result.
               if (lyricsFetcher != null)
               {
                  lyricsFetcher.processPendingResults();
               }
               if (!loadWebHistoryCurrent(lyricsHistory))
               {
                  // First visit for a track: nothing is known, so the file's tags are read in the
                  // background. Later visits reuse what is known: embedded lyrics, a remote page
                  // or known absence, the match list, a new lookup when no fetcher exists, or the
                  // running fetcher's list.
                  if (localLyrics != null || showRemoteLyrics ||
                      localLyricsAbsent)
                  {
                     if (localLyrics != null && !showRemoteLyrics)
                     {
                        setViewData();
                     }
                     else if (remoteLyrics != null || remoteLyricsAbsent)
                     {
                        if (lyricsFetcher != null && lyricsFetcher.showList)
                        {
                           lyricsFetcher.displayMatchList();
                        }
                        else
                        {
                           setViewData();
                        }
                     }
                     else if (lyricsFetcher == null)
                     {
                        lyricsFetcher = new LyricsFetcher();
                        showProgress(R.string.downloadingData);
                        lyricsFetcher.getLyrics();
                     }
                     else
                     {
                        lyricsFetcher.displayMatchList();
                     }
                  }
                  else
                  {
                     showProgress(R.string.downloadingData);
                     // Reading tags touches the file, so it runs on a low-priority thread. The
                     // outcome is applied on the UI thread: embedded lyrics are shown, or a remote
                     // lookup replaces any running fetcher.
                     new LowPriThread()
                     {
                        @Override
                        public void run()
                        {
                           try
                           {
                              getUnsynchronisedLyricsFromFile();
                              runOnUiThread(
                                 new Runnable()
                              {
                                 public void run()
                                 {
                                    if (localLyrics != null)
                                    {
                                       setViewData();
                                    }
                                    else
                                    {
                                       if (lyricsFetcher != null)
                                       {
                                          lyricsFetcher.cancel();
                                       }
                                       lyricsFetcher = new LyricsFetcher();
                                       lyricsFetcher.getLyrics();
                                    }
                                 }
                              });
                           }
                           catch (Throwable t)
                           {
                              log.error("MediaInfoActivity.init:", t);
                           }
                        }
                     }.start();
                  }
               }
               break;
            // One cursor serves each track. A new cursor is wired to the list and asked for its
            // first rows. When extend returns false, a closed cursor gives Error and a cursor
            // without data gives NoInformation. A cursor that already has rows, or an existing
            // cursor, just replays them to the listener.
            case videos:
               if (ytCursor == null)
               {
                  if (checkTags())
                  {
                     ytCursor = YouTubeCursor.getCursor(this,
                        listView, getArtistName(), getTrackName());
                     ytCursor.addCursorListener(youTubeCursorListener);
                     ytCursor.setStatusHandler(webStatusHandler);
                     YouTubeCursorAdapter adapter =
                        new YouTubeCursorAdapter(this,
                           R.layout.image_list_item, ytCursor);
                     listView.setAdapter(adapter);
                     listView.setOnScrollListener(
                        ytCursor.getListViewScrollListener());
                     listView.setOnItemClickListener(videoListClickCallback);
                     if (ytCursor.getCount() == 0)
                     {
                        showProgress(R.string.downloadingData);
                        if (!ytCursor.extend(INITIAL_EXTEND_SIZE))
                        {
                           if (ytCursor.isClosed())
                           {
                              showErrorCondition(InfoResultStatus.Error);
                           }
                           else if (ytCursor.hasNoDataAvailable())
                           {
                              showErrorCondition(InfoResultStatus.NoInformation);
                           }
                        }
                     }
                     else
                     {
                        ytCursor.notifyListener();
                     }
                  }
               }
               else
               {
                  ytCursor.notifyListener();
               }
               break;
            // For a non-English locale the same search is prepared against English Wikipedia as a
            // fallback. wikipediaResponseHandler switches wikiLang to "en" when that fallback was
            // used.
            case wiki:
               if (!loadWebHistoryCurrent(wikiHistory))
               {
                  if (checkTags())
                  {
                     showProgress(R.string.downloadingData);
                     String currentUrl =
                        buildQuery(WIKIPEDIA_BASE_URL +
                           "?search=", true);
                     String fallbackUrl = null;
                     if (!wikiLang.equals("en"))
                     {
                        fallbackUrl = currentUrl.replace("##", "en");
                     }
                     currentUrl = currentUrl.replace("##", wikiLang);
                     wikiWeb = new Web2(currentUrl, fallbackUrl,
                        this, wikipediaResponseHandler,
                        webStatusHandler, userAgent);
                     wikiWeb.getUTF8ContentInBackground(
                        WEB_TIMEOUT, 2);
                  }
               }
               break;
            case google:
               if (!loadWebHistoryCurrent(googleHistory))
               {
                  if (checkTags())
                  {
                     showProgress(R.string.downloadingData);
                     String currentUrl =
                        buildQuery(GOOGLE_BASE_URL +
                           "?q=", true) + GOOGLE_EXCLUSIONS;
                     // The interface language is sent only when the locale supplied one.
                     if (googleLang.length() > 0)
                     {
                        currentUrl += "&hl=" + googleLang;
                     }
                     googleWeb = new Web2(currentUrl, null,
                        this, googleResponseHandler,
                        webStatusHandler, userAgent);
                     googleWeb.getUTF8ContentInBackground(
                        WEB_TIMEOUT, 2);
                  }
               }
               break;
            default:
               setViewData();
               break;
            }
         }
         catch (Exception e)
         {
            log.error("MediaInfoActivity.init:", e);
         }
      }
      else
      {
         log.error("MediaInfoActivity.init: null service");
      }
   }

   /**
    * Keeps landscape while a video was requested from portrait; otherwise the sensor decides.
    */
   private void changeOrientation()
   {
      if (forceLandscapeOrientation)
      {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      else
      {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
   }

   /**
    * Ends playback, releases the forced landscape and redisplays the video list.
    */
   private void videoStop()
   {
      stopVideoPlaying();
      // Clear the forced landscape mode.
      forceLandscapeOrientation = false;
      videoUrl = null;
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      fetchAndDisplayData();
   }

   /**
    * Shows the progress panel with textId over every content view. The drawer and button bars stay
    * visible, so the user can still switch sections or control playback while waiting.
    */
   private void showProgress(int textId)
   {
      errorText.setVisibility(View.GONE);
      slidingDrawer.setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      videoListProgress.setVisibility(View.GONE);
      extraButton.setVisibility(View.GONE);
      extraButtonBar.setVisibility(View.GONE);
      creditText.setVisibility(View.GONE);
      buttonBar.setVisibility(View.VISIBLE);
      titleBar.setVisibility(View.VISIBLE);
      videoView.setVisibility(View.GONE);
      infoProgress.setVisibility(View.VISIBLE);
      progressText.setText(textId);
      infoProgress.invalidate();
      infoProgress.requestLayout();
      titleBar.invalidate();
      titleBar.requestLayout();
      infoProgress.bringToFront();
      infoMain.invalidate();
      infoMain.requestLayout();
   }

   /**
    * Shows the views for the current state. While a video plays, everything but the video view and
    * its loading text is hidden. Otherwise videos shows the list, and other sections show the web
    * view with the extra-button bar only when one of its buttons is visible. The lyric list button
    * appears when remote lyrics are in use and a match list exists.
    */
   private void showViewsByState()
   {
      errorText.setVisibility(View.GONE);
      creditText.setVisibility(View.GONE);
      if (playingVideo && currentSelection == InfoMenuItemEnum.videos)
      {
         buttonBar.setVisibility(View.GONE);
         titleBar.setVisibility(View.GONE);
         webView.setVisibility(View.GONE);
         listView.setVisibility(View.GONE);
         extraButton.setVisibility(View.GONE);
         extraButtonBar.setVisibility(View.GONE);
         listView.setVisibility(View.GONE);
         slidingDrawer.setVisibility(View.GONE);
         videoListProgress.setVisibility(View.GONE);
         videoView.setVisibility(View.VISIBLE);
         infoProgress.setVisibility(View.VISIBLE);
         progressText.setText(R.string.loading_video);
         infoProgress.invalidate();
         infoProgress.bringToFront();
      }
      else
      {
         if (currentSelection == InfoMenuItemEnum.videos)
         {
            extraButton.setVisibility(View.GONE);
            extraButtonBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.bringToFront();
         }
         else
         {
            if (extraButton.isEnabled())
            {
               extraButton.setVisibility(View.VISIBLE);
               extraButton.setOnClickListener(extraButtonClickListener);
            }
            else
            {
               extraButton.setVisibility(View.GONE);
            }
            if (currentSelection == InfoMenuItemEnum.lyrics &&
                (localLyrics == null || showRemoteLyrics) &&
                lyricsFetcher != null && lyricsFetcher.lyricsResultsListAdapter != null)
            {
               lyricListButton.setVisibility(View.VISIBLE);
            }
            else
            {
               lyricListButton.setVisibility(View.GONE);
            }
            if (extraButton.getVisibility() == View.VISIBLE ||
                lyricListButton.getVisibility() == View.VISIBLE)
            {
               extraButtonBar.setVisibility(View.VISIBLE);
            }
            else
            {
               extraButtonBar.setVisibility(View.GONE);
            }
            listView.setVisibility(View.GONE);
            videoListProgress.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
         }
         slidingDrawer.setVisibility(View.VISIBLE);
         infoProgress.setVisibility(View.GONE);
         titleBar.setVisibility(View.VISIBLE);
         buttonBar.setVisibility(View.VISIBLE);
         videoView.setVisibility(View.GONE);
         buttonBar.invalidate();
         titleBar.invalidate();
      }
      infoMain.invalidate();
   }

   /**
    * Missing artist or title turns any "not found" outcome into NoTags, which offers song
    * identification instead.
    */
   private void showNoInfoMsgWithOptionalSongIdButton(String artist,
      String title, InfoResultStatus result)
   {
      if (artist == null || artist.length() == 0 ||
          title == null || title.length() == 0)
      {
         showErrorCondition(InfoResultStatus.NoTags);
      }
      else
      {
         showErrorCondition(result);
      }
   }

   /**
    * Handles song info for bio and lyrics, and only when a track is known. Result 0 is stored and
    * shown, or handed to the lyrics fetcher. Result 1 shows the wait message only while the
    * library is not loaded. Result 3 is reported as no information, through the fetcher for
    * lyrics. Every other result, including 1 after loading, is an Error. While hidden, a
    * successful result is stored but no view changes.
    */
   private void processInfo(SongInfo receivedInfo)
   {
      if (currentSelection.needsInfo)
      {
         int res = receivedInfo.getResult();
         if (curGsid != -1 || curTid != -1)
         {
            if (res == 0)
            {
               info = receivedInfo;
            }
            if (visible)
            {
               if (res == 0)
               {
                  if (currentSelection == InfoMenuItemEnum.lyrics)
                  {
                     if (lyricsFetcher != null)
                     {
                        lyricsFetcher.onInfoAvailable();
                     }
                  }
                  else
                  {
                     setViewData();
                  }
               }
               else if (res == 1 && !app.getLibLoaded())
               {
                  showErrorCondition(InfoResultStatus.LibNotLoaded);
               }
               else if (res == 3)
               {
                  if (currentSelection == InfoMenuItemEnum.lyrics)
                  {
                     if (lyricsFetcher != null)
                     {
                        lyricsFetcher.onNoInfo();
                     }
                  }
                  else
                  {
                     String artist = getArtistName();
                     String title = getTrackName();
                     showNoInfoMsgWithOptionalSongIdButton(artist, title,
                        InfoResultStatus.NoInformation);
                  }
               }
               else
               {
                  showErrorCondition(InfoResultStatus.Error);
               }
            }
         }
      }
   }

   /**
    * Stop is shown instead of pause for streams. Play is shown whenever nothing is playing.
    */
   private void setPlayPause(boolean streaming)
   {
      int resid;
      if (MusicUtils.isPlaying())
      {
         if (streaming)
         {
            resid = RendaDorR.drawable.ic_media_stop;
         }
         else
         {
            resid = RendaDorR.drawable.ic_media_pause;
         }
      }
      else
      {
         resid = RendaDorR.drawable.ic_media_play;
      }
      pausePlayButton.setImageResource(resid);
   }

   /**
    * Drops everything cached for the previous track: info, both lyrics sources and their flags,
    * the video cursor, running Google, Wikipedia and lyrics requests, and all four page histories.
    * Canceling the fetcher makes its late callbacks harmless.
    */
   private void resetState()
   {
      stopVideoPlaying();
      info = null;
      localLyrics = null;
      remoteLyrics = null;
      videoUrl = null;
      showRemoteLyrics = false;
      localLyricsAbsent = false;
      remoteLyricsAbsent = false;
      listView.setAdapter(null);
      if (ytCursor != null)
      {
         ytCursor.close();
         ytCursor = null;
      }
      if (googleWeb != null)
      {
         googleWeb.cancel();
         googleWeb = null;
      }
      if (wikiWeb != null)
      {
         wikiWeb.cancel();
         wikiWeb = null;
      }
      if (lyricsFetcher != null)
      {
         lyricsFetcher.cancel();
         lyricsFetcher = null;
      }

      bioHistory.clearHistory();
      lyricsHistory.clearHistory();
      googleHistory.clearHistory();
      wikiHistory.clearHistory();
   }

   /**
    * Safe to call when nothing plays, and it always clears playingVideo so showViewsByState leaves
    * video mode.
    */
   private void stopVideoPlaying()
   {
      if (mvc != null)
      {
         mvc.stop();
         mvc = null;
      }
      playingVideo = false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MusicUtils.makeStandardMenu(this, menu, false, true, true);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      return (MusicUtils.handleStandardMenu(item, this, Help.Topic.PLAYBACK) ?
         true : super.onOptionsItemSelected(item));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Request code 30 matches the identification started by songIdClickListener. On success the
      // user is prompted to try again, since resetState already cleared the old results.
      if (requestCode == 30 && resultCode == RESULT_OK)
      {
         OKPrompt.show(this, null, getString(R.string.info_try_again));
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Back first steps back through the current section's page history. Biography and lyrics go
    * back while any page is current, since their base content does not come from the history.
    * Google and Wikipedia go back only while an earlier page exists, since their first page is
    * itself a history entry. With nothing left, back first opens the drawer and finishes only when
    * it is already open.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean handled = true;

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         if (currentSelection == InfoMenuItemEnum.bio)
         {
            if (bioHistory.getCurrent() != null)
            {
               bioHistory.goBack();
               setViewData();
            }
            else
            {
               handled = false;
            }
         }
         else if (currentSelection == InfoMenuItemEnum.lyrics)
         {
            if (lyricsHistory.getCurrent() != null)
            {
               lyricsHistory.goBack();
               setViewData();
            }
            else
            {
               handled = false;
            }
         }
         else if (currentSelection == InfoMenuItemEnum.google)
         {
            if (googleHistory.canGoBack())
            {
               googleHistory.goBack();
               loadWebHistoryCurrent(googleHistory);
            }
            else
            {
               handled = false;
            }
         }
         else if (currentSelection == InfoMenuItemEnum.wiki)
         {
            if (wikiHistory.canGoBack())
            {
               wikiHistory.goBack();
               loadWebHistoryCurrent(wikiHistory);
            }
            else
            {
               handled = false;
            }
         }
         else
         {
            handled = false;
         }

         if (!handled)
         {
            if (slidingDrawer.isOpened())
            {
               finish();
            }
            else
            {
               slidingDrawer.animateOpen();
            }
            handled = true;
         }
      }
      else if (listView.hasFocus())
      {
         // While the list has focus, left moves focus to the next button and right moves it to the
         // drawer, giving the d-pad a path around the screen.
         if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
         {
            nextButton.requestFocus(View.FOCUS_LEFT);
         }
         else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
         {
            slidingDrawer.requestFocus(View.FOCUS_RIGHT);
         }
         else
         {
            handled = super.onKeyDown(keyCode, event);
         }
      }
      else
      {
         handled = super.onKeyDown(keyCode, event);
      }

      return (handled);
   }

   /**
    * Shows result as a short toast, formatting in the section label when substSelection is set.
    */
   private void showToast(InfoResultStatus result)
   {
      if (result.substSelection)
      {
         showToast(String.format(getString(result.resid),
            getString(currentSelection.resid)), false);
      }
      else
      {
         showToast(getText(result.resid), false);
      }
   }

   /**
    * One Toast is created and reused, so a new message replaces the one on screen instead of
    * queuing behind it. Nothing is shown while the activity is hidden.
    */
   private void showToast(CharSequence msg, boolean isLong)
   {
      if (visible)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         toast.setText(msg);
         toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
         toast.show();
      }
   }

   /**
    * Used by processInfo to check whether the library has finished loading.
    */
   private RendaDorApp app = RendaDorApp.getInstance();
}
