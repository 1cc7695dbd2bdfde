package com.rendador.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.rendador.RendaDorApp;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;

import java.util.HashMap;

/**
 * WidgetProvider is the parent of the app widget classes.  The grand parent of the classes is
 * android.appwidget.AppWidgetProvider, which is really just a BroadcastReceiver and is created and inflated by
 * the stock app widget system.  This class is basically a BroadcastReceiver as well.
 */
public abstract class WidgetProvider extends AppWidgetProvider
{
  private static final Logger log = Logger.getRootLogger();
  
  // WIDGET_TYPE is the bundle string key that identifies the widget type 
  public static final String WIDGET_TYPE = "com.rendador.appwidget.widgetType";
  
  // app is RendaDor application instance
  private static RendaDorApp app;
  
  // res is the default set of app resources
  protected static Resources res;
  
  // pkgName is the package name per ApplicationInfo or Context methods -- it is the name, not the label or title
  protected static String pkgName;
  
  // lazily fetched widget manager of the app
  private static WidgetManager widgetMgr;
  
  // system app widget manager
  private static AppWidgetManager appWidgetMgr;
  
  /**
   * Click target for disabled buttons. It is built once with an empty action, so a tap on a
   * disabled button still sends the service an intent carrying no command.
   */
  private static PendingIntent nullIntent;
  private static ComponentName serviceName;
  
  // widget config objects
  private static HashMap<Class<? extends WidgetProvider>, Config> portConfigs;
  private static HashMap<Class<? extends WidgetProvider>, Config> landConfigs;

  // each widget has a config with information about which features it supports and how some of them work
  protected Config config;

  public enum Status { NoMedia, Empty, Valid } // 'status' represents the context state expected by the widget
  
  /**
   * Snapshot of what getInfo derived. Title and album stay null and duration stays -1 unless
   * status is Valid.
   */
  public static class Info 
  {
    public Status status;
    public CharSequence artist;
    public CharSequence title;
    public CharSequence album;
    public long duration;
  }
  
  // called by each widget to tell us specific layout.
  protected abstract int getLayout();
  
  // called by each widget to get the proper default art
  protected abstract Bitmap getDefaultArt();
  
  /**
   * Facts about one subclass's layout in one orientation, computed when the first provider of that
   * class is built in that orientation. The has* flags let later code skip views the layout lacks
   * or hides.
   */
  protected static class Config
  {
    private ComponentName widgetName;
    private String simpleName;
    private int layout;
    private Bitmap defaultArt;
    
    private boolean hasPrev;
    private boolean hasArt;
    private boolean hasProgress;
    private boolean hasPlayProgress;
    private boolean hasTextArea;
    private boolean hasRatings;
    private boolean hasEmptyQueue;
    private boolean hasLogo;
    private boolean hasArtist;
  }
  
  /**
   * Runs for every broadcast instance, so costly work is cached in statics: shared app state once
   * per process, one Config per subclass per orientation. The Config is picked by the orientation
   * at construction time and kept for the instance's life.
   */
  public WidgetProvider()
  {
    // app doubles as the first-time flag; these statics are set only here.
    if (app == null) // first time (needed per app instance, not provider instance)
    {
      app = RendaDorApp.getInstance();
      res = app.getResources();
      pkgName = app.getPackageName();
      
      appWidgetMgr = AppWidgetManager.getInstance(app);
      serviceName = new ComponentName(app, MediaPlaybackService.class);
      
      portConfigs = new HashMap<Class<? extends WidgetProvider>, Config>(6);
      landConfigs = new HashMap<Class<? extends WidgetProvider>, Config>(6);
    }
    
    // pick the config based on current orientation
    final HashMap<Class<? extends WidgetProvider>, Config> configs = 
      (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
          portConfigs : landConfigs;
    
    // get class (not instance) and see if we have a config
    final Class<? extends WidgetProvider> cls = this.getClass();
    this.config = configs.get(cls);
    if (this.config == null) // no entry: first of this app widget class
    {
      this.config = new Config();
      configs.put(cls, this.config);
      
      final Config config = this.config;
      config.simpleName = this.getClass().getSimpleName();
      config.widgetName = new ComponentName (app, this.getClass());
      config.defaultArt = getDefaultArt();
      config.layout = getLayout();
      
      // create an instance to examine what types of views we have
      final LayoutInflater li = (LayoutInflater) app.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      // Inflated only to probe which views exist; this view is never shown.
      final View rv = li.inflate(config.layout, null);
      config.hasPrev = hasView (rv, R.id.prev);
      config.hasArt = hasView (rv, R.id.album);
      config.hasTextArea = hasView (rv, R.id.textArea);
      config.hasRatings = hasView (rv, R.id.shuffleOrDislike);
      config.hasEmptyQueue = hasView (rv, R.id.emptyQueue);
      config.hasLogo = hasView (rv, R.id.logo);
      config.hasArtist = hasView (rv, R.id.artist); // avoid referencing if not present
      // These two only need the view to exist, so a view declared GONE still counts; setPlayBtn
      // and setProgress switch their visibility at run time.
      config.hasPlayProgress = rv.findViewById (R.id.playProgress) != null;
      config.hasProgress = rv.findViewById (R.id.progress) != null;
      
      // static state initialized upon first construction
      if (nullIntent == null)
        nullIntent = getIntent("");
    }
  }
  
  /**
   * @param rv to check
   * @param id of the view in the layout
   * @return true if there is a view and it is visible, false otherwise
   */
  private boolean hasView (View rv, int id)
  {
    // A view declared GONE counts as absent, so the feature it backs is never driven.
    final View v = rv.findViewById (id);
    return (v != null) && (v.getVisibility() != View.GONE);
  }
  
  /**
   * Called when the first instance of this widget class is placed.
   */
  @Override 
  public void onEnabled(Context context) 
  {
    // register the WidgetProvider with the WidgetManager
    this.getWidgetMgr().addProvider(this);
  }

  /**
   * Called when the last instance of this widget class is removed.
   */
  @Override 
  public void onDisabled(Context context) 
  {
    // unregister the WidgetProvider from the WidgetManager
    this.getWidgetMgr().removeProvider(this);
  }
  
  /**
   * Shows the default layout at once, then asks the playback service to push real state for these
   * ids; the provider key tells the service which widget class asked.
   */
  @Override 
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
  {
    // start with the default view
    this.defaultAppWidget(app, appWidgetIds);
    
    // send a message into MPS to initialize state per the widget
    final Intent intent = new Intent(app, MediaPlaybackService.class);
    intent.setAction ("com.rendador.basic.mps.widgetUpdate");
    intent.putExtra ("valid", true);
    intent.putExtra("wtype", this.getWidgetMgr().getProviderKey(this));
    intent.putExtra("ids", appWidgetIds);
    app.startService(intent);
  }
  
  private WidgetManager getWidgetMgr()
  {
    if (widgetMgr == null)
      widgetMgr = WidgetManager.getInstance();
    return widgetMgr;
  }
  
  // Updates the widget from the saved meta data, or shows the default widget if the SD card isn't mounted.
  public void updateFromSaved(int[] appWidgetIds)
  {
    // if no widget ids are given, look them up
    if (appWidgetIds == null)
      appWidgetIds = appWidgetMgr.getAppWidgetIds(config.widgetName);
    
    // if there is no related instance for this provider then nothing to do
    if ((appWidgetIds == null) || (appWidgetIds.length == 0))
      return;
    
    // if SD card is mounted, find out about the current saved state
    if (SdCardHandler.isMounted())
    {
      final MetaData metaData = MusicUtils.getSavedMetaData();
      // -1 means no album, so no cached art is looked up and performUpdate falls back to default
      // art.
      final long albumId = metaData.getArtistAlbumId();
      Bitmap bitmap = null;
      if (config.hasArt && (albumId != -1)) // possibly art available
        bitmap = AlbumArt.getArtFromCache(albumId);
      
      // No service here, so performUpdate reads queue length and play state through MusicUtils.
      this.performUpdate(null, appWidgetIds, MusicUtils.MediaEvent.UPDATE, metaData, bitmap);
    }
    else // default app widget missing sd card
    {
      // Without the card nothing can be read, so the default view is shown and a retry is
      // scheduled.
      this.defaultAppWidget(app, appWidgetIds);
      
      // schedule another widget update for later
      app.scheduleWidgetUpdate(this);
    }
  }
  
  /**
   * defaultAppWidget inflates the default app widget view and forces it to appear in the app widget manager.
   * 
   * @param context not used
   * @param appWidgetIds array of widget ids
   */
  private void defaultAppWidget(Context context, int[] appWidgetIds) 
  {
    final RemoteViews updateViews = this.getViews();
    
    this.setInfo(updateViews, null);      
    this.linkButtons(updateViews, false, 0, null); // not playing, with listlen 0, svc null
    
    this.pushUpdate(app, appWidgetIds, updateViews);
  }
  
  /**
   * Updates the views, using the widget ids if provided (if null, then will use provider id to all views).
   * 
   * @param context not used
   * @param ids array of widget ids (no intersection with other providers)
   * @param views to push
   */
  private void pushUpdate (Context context, int[] ids, RemoteViews views)
  {
    // A null ids array updates every instance of this provider's class.
    if (ids != null)
      appWidgetMgr.updateAppWidget (ids, views);
    else
      appWidgetMgr.updateAppWidget (config.widgetName, views);
  }
  
  /**
   * Entry point for service events; a null ids array means all instances of this class.
   */
  void notifyChange(MediaPlaybackService svc, MusicUtils.MediaEvent event, MetaData metaData, int[] appWidgetIds)
  {
    // if no widget ids are given, look them up
    if (appWidgetIds == null)
      appWidgetIds = appWidgetMgr.getAppWidgetIds(config.widgetName);
    
    // if there is no related instance for this provider then nothing to do
    if ((appWidgetIds == null) || (appWidgetIds.length == 0))
      return;
    
    // No art is passed; setArtwork asks the service for it when needed.
    this.performUpdate(svc, appWidgetIds, event, metaData, null);
  }
  
  void performUpdate(MediaPlaybackService svc, int[] appWidgetIds, MusicUtils.MediaEvent event, MetaData metaData, Bitmap bitmap)
  {
    // Each push replaces the widget's views with this freshly built set, so anything not set
    // during this update reverts to the layout defaults.
    final RemoteViews views = getViews();
    Info info = null;
    
    try 
    {
      int listLen;
      boolean playing;
      
      if (svc == null)
      {
        listLen = MusicUtils.getQueueLength();
        playing = MusicUtils.isPlaying(false);
      }
      else
      {
        listLen = svc.playlistLength();
        playing = svc.isPlaying();
      }
      
      // setInfo must run before setArtwork, which reads info.status.
      switch (event)
      {
        // Hides the art behind the spinner while art loads; layouts without art push only the
        // buttons.
        case ART_REQUESTED :
          if (this.config.hasArt)
            setProgress (views, true);
          break;
        
        case STARTED: case META_CHANGED: case QUEUE_CHANGED: case QUEUE_RELOADED: case QUEUE_CLOSED: case UPDATE:
          setPlayBtn (views, svc, metaData, playing, listLen);
          info = setInfo (views, metaData);
          setArtwork (views, svc, metaData, bitmap, info);
          break;
          
        case ALBUM_ART:
          info = setInfo (views, metaData);
          setArtwork (views, svc, metaData, bitmap, info);
          break;
          
        case PLAYSTATE_CHANGED:
        case ASYNC_OPEN_SUCCEEDED:
          setPlayBtn (views, svc, metaData, playing, listLen);
          info = setInfo (views, metaData);
          break;
          
        case ASYNC_OPEN_STARTED: case ASYNC_OPEN_FAILED: case PLAYBACK_COMPLETE:
          setPlayBtn (views, svc, metaData, playing, listLen);
          break;
        
        case STARTING:
          setProgress (views, true);
          break;
          
        // Unlisted events push nothing.
        default:
          return;
      }
      
      // the buttons are relinked on every update
      linkButtons (views, playing, listLen, svc);
      
      pushUpdate(app, appWidgetIds, views);
    } 
    catch (Exception e) 
    {
      // Any failure drops this update, and the widget keeps what it last showed.
      log.error(e);
    }
  }
  
  private RemoteViews getViews()
  {
    // create a new view with the current layout per the current configuration
    final RemoteViews updateViews = new RemoteViews (pkgName, this.getLayout());
    // The logo is reapplied each time because the views are rebuilt from scratch.
    if (config.hasLogo)
      updateViews.setImageViewResource (R.id.logo, RendaDorR.drawable.logo_widget);
    return updateViews;
  }
  
  /**
   * Default art unless status is Valid. For Valid, the order is: default art if the metadata says
   * so, else the passed bitmap, else the service's current art, else default art when there is no
   * service. The spinner is cleared afterwards.
   */
  private void setArtwork (RemoteViews views, MediaPlaybackService svc, MetaData metaData, Bitmap bitmap, Info info)
  {
    try
    {
      Bitmap artResult = null;
      
      if (config.hasArt)
      {
        // check validity of the current state
        if (info.status == Status.Valid)
        {
          if (metaData.isDefaultArt()) // show default now
            artResult = config.defaultArt;
          else
          {
            // it wasn't passed into us, so we grab the current art for the playing track
            if (bitmap == null)
            { 
              if (svc == null)
              {
                artResult = config.defaultArt; // could be none
              }
              else
              {
                artResult = svc.getArtwork();
              }
            }
            else // use bitmap passed in
            {
              artResult = bitmap;
            }
          }
        }
        else
        { 
          artResult = config.defaultArt;
        }
        
        views.setImageViewBitmap (R.id.album, artResult);
      }

      // whenever artwork is set, do the progress setting as well
      setProgress (views, false);
    }
    catch (Throwable t)
    {
      // Errors are logged and the rest of the update goes on.
      log.error(t);
    }
  }
  
  private void setPlayBtn (RemoteViews views, MediaPlaybackService svc, MetaData metaData, boolean playing, int listLen)
  {
    int icon;
    try
    {
      // While the service buffers, the spinner takes the play button's place; INVISIBLE keeps the
      // button's space in the layout.
      if (config.hasPlayProgress && (svc != null) && svc.isBuffering())
      {
        views.setViewVisibility(R.id.playProgress, View.VISIBLE);
        views.setViewVisibility(R.id.play, View.INVISIBLE);
      }
      else
      { 
        if (listLen > 0) // 1 to infinity, enabled
        {
          icon = (playing ? RendaDorR.drawable.widget_pause : RendaDorR.drawable.widget_play);
        }
        else // no queued items, button disabled
        {
          // The pressed images serve as the disabled look; linkButtons still links the button.
          icon = (playing ? RendaDorR.drawable.widget_pause_pressed : RendaDorR.drawable.widget_play_pressed);
        }
        
        views.setImageViewResource (R.id.play, icon);
        views.setViewVisibility(R.id.play, View.VISIBLE);
        
        if (config.hasPlayProgress)
          views.setViewVisibility(R.id.playProgress, View.GONE);
      }
    }
    catch (Exception e)
    {
      if (Logger.shouldSelectivelyLog())
        log.error(this.getClass(), "setPlayBtn:", e);
    }
  }
  
  /**
   * Sets the info (like artist and album text).
   * 
   * @param views being presented (media data will be set here)
   * @param metaData of current track
   * @return info including the status code of the media state
   */
  private Info setInfo (RemoteViews views, MetaData metaData)
  {
    final Info info  = getInfo(res, metaData);
    this.setInfo(views, info.artist, info.title, info.album, info.duration, info.status);
    return info;
  }
  
  /**
   * setInfo sets the track text of the widget.  Subclasses may override it to show different text.
   *  
   * @param views being configured
   * @param artist or prompt text
   * @param title of the track
   * @param album of the track
   * @param duration of the track
   * @param status of the media state
   */
  protected void setInfo (RemoteViews views, CharSequence artist, CharSequence title, CharSequence album, long duration, Status status)
  {
    // An empty queue swaps the whole content area for the empty-queue image; any other status
    // shows the text.
    if (this.config.hasEmptyQueue)
    {
      if (status == Status.Empty)
      {
        views.setViewVisibility(R.id.emptyQueue, View.VISIBLE);
        views.setViewVisibility(R.id.content, View.GONE);
        views.setImageViewResource(R.id.emptyQueue, RendaDorR.drawable.widget_empty_queue);
      }
      else
      {
        views.setViewVisibility(R.id.emptyQueue, View.GONE);
        views.setViewVisibility(R.id.content, View.VISIBLE);
        setInfoText (views, artist, title);
      }
    }
    else
    {
      setInfoText (views, artist, title);
    }
  }
  
  /**
   * A null title hides the title view; the artist text is set only when the layout shows it.
   */
  private void setInfoText (RemoteViews views, CharSequence artist, CharSequence title)
  {
    if (title == null)
      views.setViewVisibility(R.id.title, View.GONE);
    else
    {
      views.setTextViewText (R.id.title, title);
      views.setViewVisibility(R.id.title, View.VISIBLE);
    }
    
    if (this.config.hasArtist)
    {
      views.setTextViewText (R.id.artist, artist);
    }
  }
  
  /**
   * Static so the same status can be derived without a widget. The state strings are Android's
   * external storage states: shared or unmounted gives the busy text, removed the missing text,
   * both with NoMedia. Otherwise null metadata, an empty path or a null artist gives Empty.
   */
  public static Info getInfo (Resources res, MetaData metaData)
  {
    Status stat = Status.Valid;
    CharSequence artist = null;
    CharSequence title = null;
    CharSequence album = null;
    long duration = -1;
    
    final String state = SdCardHandler.getStorageState();
    if (state.equals("shared")
      || state.equals("unmounted")) 
    {
      artist = res.getText(R.string.sdcard_busy_title);
      stat = Status.NoMedia;
    }
    else if (state.equals("removed")) 
    {
      artist = res.getText(R.string.sdcard_missing_title);
      stat = Status.NoMedia;
    }
    else
    {
      // didn't fail the SD Card tests, so try the Meta Data
      if (metaData != null)
      {
        final String pathName = metaData.getPathname();
        // No path means no track, so the artist is not read.
        if ((pathName != null) && (pathName.length() != 0))
          artist = metaData.getArtist();
      }
    
      // if the artist is missing, the queue is treated as empty
      if (artist == null)
      {
        artist = res.getText(R.string.empty_queue);
        stat = Status.Empty;
      }
      else
      {
        // metaData is non-null here, since artist was only set from it.
        title = metaData.getTitle();
        album = metaData.getAlbum();
        duration = metaData.getDuration();
      }
    }
    final Info info = new Info();
    info.status = stat;
    info.artist = artist;
    info.title = title;
    info.album = album;
    info.duration = duration;
    return info;
  }
  
  // if true, hide the art and show the spinner.  if false, show the art and remove the spinner.
  protected void setProgress (RemoteViews views, boolean start)
  {
    if (this.config.hasArt)
    {
      views.setViewVisibility(R.id.album, start ? View.INVISIBLE : View.VISIBLE);
    }
    
    if (this.config.hasProgress)
      views.setViewVisibility(R.id.progress, start ? View.VISIBLE : View.GONE);
  }
  
  private void linkButtons(RemoteViews views, boolean playing, int listLen, MediaPlaybackService svc) 
  {
    // switch to music activity using the first intent
    Intent intent;
    
    // While playing, a tap opens the playback screen; otherwise it opens the configured home
    // activity.
    Class<?> cls = playing ? MediaPlaybackActivity.class : RendaDorApp.getConfig().getHomeClass();
    
    intent = new Intent(app, cls);
    intent.setAction(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);        
    // With request code 0 and FLAG_UPDATE_CURRENT, intents equal apart from extras share one
    // PendingIntent, and its extras are replaced by the latest ones.
    PendingIntent pendingIntent = 
      PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(R.id.mainArea, pendingIntent);
    
    if (config.hasTextArea)
    {
      views.setOnClickPendingIntent(R.id.textArea, pendingIntent);
    }
    
    // play/pause button
    PendingIntent playIntent = getIntent("com.rendador.basic.mps.togglePause");
    
    views.setOnClickPendingIntent(R.id.play, playIntent);
    
    if (config.hasPlayProgress)
    {
      // whether buffering spinner or play/pause, always do the same function 
      views.setOnClickPendingIntent (R.id.playProgress, playIntent);
    }
    
    // next button
    final int key = MediaPlaybackService.getSelectionKey();
    // Selection key 13 always enables next, whatever the queue position.
    boolean nextEnabled = (key == 13);
    if (nextEnabled == false)
    {
      if (svc != null)
      {
        try
        {
          // Otherwise next needs repeat on or a position before the last item. With 5 items,
          // position 3 passes (3 < 4) and position 4 does not. With no service it stays disabled.
          nextEnabled = (svc.getRepeatMode() != 0) 
                 || (svc.getQueuePosition() < (listLen - 1));
        }
        catch (Exception e)
        {
          if (Logger.shouldSelectivelyLog())
            log.error(this.getClass(), "linkButtons:", e);
        }
      }
    }
    
    if (nextEnabled)
    {
      views.setImageViewResource (R.id.next, RendaDorR.drawable.widget_next);
      views.setOnClickPendingIntent(R.id.next, getIntent("com.rendador.basic.mps.next"));
    }
    else
    {
      views.setImageViewResource (R.id.next, RendaDorR.drawable.widget_next_pressed);
      // Disabled buttons get nullIntent rather than being left unlinked.
      views.setOnClickPendingIntent(R.id.next, nullIntent);              
    }
    
    // previous button
    if (this.config.hasPrev)
    {
      // Prev only needs a non-empty queue, even at position 0.
      boolean prevEnabled = listLen > 0;
      if (prevEnabled)
      {
        views.setImageViewResource (R.id.prev, RendaDorR.drawable.widget_prev);
        views.setOnClickPendingIntent(R.id.prev, getIntent("com.rendador.basic.mps.prev"));
      }
      else
      {
        views.setImageViewResource (R.id.prev, RendaDorR.drawable.widget_prev_pressed);
        views.setOnClickPendingIntent(R.id.prev, nullIntent);
      }
    }
    
    // remaining buttons are either like/dislike or shuffle/repeat, depending on the selection key
    if (this.config.hasRatings)
    {
      int repeatSongVis = View.GONE;
      int dislikeBtn;
      int likeBtn;
      PendingIntent dislikeIntent;
      PendingIntent likeIntent;
      
      try
      {
        // Key 12 turns the pair into dislike/like; key 11 or no service gives disabled
        // shuffle/repeat.
        if (key == 12) // rating controls
        {
          boolean dislikeEnabled = false;
          boolean likeEnabled = false;
          boolean likeSelected = false;
          final Track track = svc.getTrack();
          
          if (track != null)
          {
            final Server.TrackRating rating = track.getRating();
            // An implied rating still allows an explicit like. An explicit LIKE shows as selected
            // and cannot be tapped again. Dislike is offered whenever there is a track.
            if (rating.implied)
            {
              likeEnabled = true;
            }
            else if (rating.rating == EnumRatingValue.LIKE)
            {
              likeSelected = true;
            }
            else
            {
              likeEnabled = true;
            }
            dislikeEnabled = true;
          }
          
          if (dislikeEnabled)
          {
            dislikeIntent = getIntent("com.rendador.basic.mps.rateDislike");
            dislikeBtn = RendaDorR.drawable.widget_dislike_normal;
          }
          else
          {
            dislikeIntent = nullIntent;
            dislikeBtn = RendaDorR.drawable.widget_dislike_disabled;
          }
          
          if (likeEnabled)
          {
            likeIntent = getIntent("com.rendador.basic.mps.rateLike");
            likeBtn = RendaDorR.drawable.widget_like_normal;
          }
          else
          {
            likeIntent = nullIntent;
            likeBtn = likeSelected ? RendaDorR.drawable.widget_like_selected : RendaDorR.drawable.widget_like_disabled;
          }
        }
        else if ((svc != null) && (key != 11)) // shuffle/repeat controls
        {      
          dislikeIntent = getIntent("com.rendador.basic.mps.toggleShuffle");
          likeIntent = getIntent("com.rendador.basic.mps.toggleRepeat");
          dislikeBtn = svc.isShuffleEnabled() ? RendaDorR.drawable.ic_mp_shuffle_on_btn : RendaDorR.drawable.ic_mp_shuffle_off_btn;

          // Mode 0 shows the off image. Any other mode shows repeat-all, and mode 1 also shows the
          // repeatSong view.
          final int mode = svc.getRepeatMode();
          if (mode == 0)
          {
            likeBtn = RendaDorR.drawable.ic_mp_repeat_off_btn;
          }
          else
          {
            likeBtn = RendaDorR.drawable.ic_mp_repeat_all_btn;
            if (mode == 1)
              repeatSongVis = View.VISIBLE;
          }
        }
        else // disabled shuffle/repeat controls
        {
          dislikeIntent = likeIntent = nullIntent;
          dislikeBtn = RendaDorR.drawable.ic_mp_shuffle_pressed;
          likeBtn = RendaDorR.drawable.ic_mp_repeat_pressed;
        }
      }
      catch (Exception e)
      {
        // Any failure in choosing the buttons falls back to the disabled shuffle/repeat look.
        dislikeIntent = likeIntent = nullIntent;
        dislikeBtn = RendaDorR.drawable.ic_mp_shuffle_pressed;
        likeBtn = RendaDorR.drawable.ic_mp_repeat_pressed;
        if (Logger.shouldSelectivelyLog())
          log.error(this.getClass(), "linkButtons:", e);
      }

      // save the configured buttons with intents
      views.setOnClickPendingIntent(R.id.shuffleOrDislike, dislikeIntent);
      views.setOnClickPendingIntent(R.id.repeatOrLike, likeIntent);
      views.setImageViewResource(R.id.shuffleOrDislike, dislikeBtn);
      views.setImageViewResource(R.id.repeatImage, likeBtn);
      views.setViewVisibility (R.id.repeatSong, repeatSongVis);
    }
  }
  
  /**
   * Contains boilerplate widget service communication code
   *  
   * @param action being requested
   * @return a pending intent that sends the action to the playback service
   */
  private PendingIntent getIntent (String action)
  {
    // The service component is set explicitly, so the action alone need not resolve. The widget
    // extra names the subclass sending the request.
    final Intent intent = new Intent(action);
    intent.setComponent(serviceName);
    intent.putExtra("valid", true);
    intent.putExtra("widget", config.simpleName);
    return PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
