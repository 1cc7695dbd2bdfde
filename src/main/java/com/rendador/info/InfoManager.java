/*
 * Looks up SongInfo for a track, either by track id and global song id (gsid) or by text fields,
 * on a shared thread pool. Results are cached and delivered as Handler messages. The cache of up
 * to MAX_INFO_CACHE entries keyed by gsid, the track-id-to-gsid map, the listener list and the
 * in-flight map are static, so they are shared by all instances. notifyLock guards the listener
 * list and in-flight map, so concurrent requests for one id cause one server call, and each
 * waiting manager is messaged once and then unregistered. Each instance waits on one id at a time,
 * held in notifyId.
 */
package com.rendador.info;

import android.os.Handler;
import android.os.Message;

import com.pelmevan.util.StackTrace;
import com.rendador.RendaDorClient;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.MemoryCacheMap;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class InfoManager
{
  private static final int MAX_INFO_CACHE = 6;
  
  private static Logger log = Logger.getRootLogger();

  public static class InfoRequest
  {
    private long id;
    private long tid;
    private long gsid;
    private boolean external;
    private String artist;
    private String album;
    private String title;
    private String meta;
    private String source;
    
    private InfoRequest(long tid, long gsid, boolean external)
    {
      this.tid = tid;
      this.gsid = gsid;
      this.external = external;
      // A negative gsid leaves id at -1, which makes the worker resolve the gsid from the track id
      // first.
      this.id = (gsid < 0) ? -1 : gsid;
    }
    
    private InfoRequest(long id, String artist, String album, String title, String meta, String source)
    {
      this.id = id;
      this.artist = artist;
      this.album = album;
      this.title = title;
      this.meta = meta;
      this.source = source;
      this.gsid = -1;
      this.tid = -1;
    }
    
    private boolean isStringSearch()
    {
      // A non-null title marks a text-based request; the id-based constructor never sets it.
      return this.title != null;
    }
  }
  
  private RendaDorClient rendaDor;
  private int message;
  private Handler handler;
  private Server server;
  
  private static Object notifyLock = new Object();
  /**
   * This value is set and cleared under the static notifyLock, so notifyListeners can match
   * waiting instances to a finished id.
   */
  private long notifyId = -1;
  
  private static final ExecutorService threadPool = RendaDorActivity.getThreadPool();
  
  private static MemoryCacheMap<Long, SongInfo> songInfoMap = new MemoryCacheMap<Long, SongInfo>(MAX_INFO_CACHE);
  //Caches activity track-id <--> real song global id mappings.
  private static Map<Long, Long> gsids = Collections.synchronizedMap(new HashMap<Long, Long>());
  /**
   * The listener list and in-flight map are plain collections; every access shown happens under
   * notifyLock.
   */
  private static ArrayList<InfoManager> listeners = new ArrayList<InfoManager>(1);
  private static HashMap<Long, InfoManager> fetching = new HashMap<Long, InfoManager>(2);
  
  public InfoManager(Handler handler, int message, RendaDorClient rendaDor)
  {
    super();
    this.handler = handler;
    this.message = message;
    this.rendaDor = rendaDor;
    this.server = Server.getInstance();
  }
  
  public SongInfo get(long id, String artist, String album, String title, String meta, String source)
  {
    SongInfo info;
    InfoRequest req = new InfoRequest(id, artist, album, title, meta, source);
    
    info = get(req);
    
    return info;
  }
  
  public SongInfo get(long tid, long gsid, boolean externalRec)
  {
    SongInfo info = null;

    // When both ids are negative, an error is logged and null is returned with no message sent. A
    // known track-id mapping is used to turn the request into a cache lookup.
    if(gsid < 0)
    {
      if(tid < 0)
      {
        log.error("InfoManager.fetchInfo: both tid and gsid are invalid");
        return info;
      }
      //Check the cache.
      Long val = gsids.get(tid);
      if(val != null)
      {
        gsid = val;
      }
    }
    
    InfoRequest req = new InfoRequest(tid, gsid, externalRec);
    info = get(req);
    
    return info;
  }
  
  /**
   * A non-null return comes straight from the cache. A null return means the result will arrive
   * later as a Handler message whose what is message and whose obj is the SongInfo. On a cache
   * hit, notifyListeners messages only managers already waiting on that id.
   */
  private SongInfo get(final InfoRequest req)
  {
    SongInfo info = null;
    
    long id = req.id;

    if(id >= 0)
    {
      //If we have it in the cache, return it.
      info = songInfoMap.get(id);
    }
    
    if(info != null)
    {
      //Had it in cache, just ping listeners and return.
      notifyListeners(id, info);
    }
    else
    {      
      threadPool.execute(new Runnable()
      {
        @Override
        public void run()
        {
          long cid = id;
          
          if(cid < 0)
          {
            if(!req.isStringSearch())
            {
              //Gsid previously unknown, we must ask server for it.
              cid = rendaDor.getGsid((int) req.tid);
              if(cid < 0)
              {
                //Didn't get a valid gsid.
                SongInfo info = new SongInfo(cid, req.tid, req.gsid, 1);
                notifyListener(InfoManager.this, info);
                return;
              }
              //Cache the gsid.
              gsids.put(req.tid, cid);
              req.gsid = cid;
            }
          }
          
          //Lock to synchronize adding us as a listener and requesting the song info.
          //Multiple threads to the same id may get requested at roughly the same time.
          //Ensure each id is only requested once.  Async model makes this a bit complex.
          synchronized(notifyLock)
          {
            //Add us as a listener.
            addListener(InfoManager.this, cid);
            
            //Check in-progress requests.
            if(fetching.get(cid) == null)
            {
              //Add as active request.
              fetching.put(cid, InfoManager.this);
            }
            else
            {
              //Someone else is already actively serving us.
              return;
            }    	  
          }
          
          SongInfo info;
          if(req.isStringSearch())
            info = server.getSongInfo(cid, req.artist, req.album, req.title, req.meta, req.source);
          else //Request info from server.
            info = server.getSongInfo(cid, req.tid, req.external);
          
          //Cache if valid.
          if(info != null)
            songInfoMap.put(cid, info);
          else
            info = new SongInfo(cid, req.tid, req.gsid, 6);
          
          synchronized(notifyLock)
          {
            //Remove from active requests.
            fetching.remove(cid);
            
            notifyListeners(cid, info);
          }
        }
      });
    }
    
    return info;
  }
  
  /**
   * A track id is translated through the gsid map when no gsid is given. Only the song info is
   * dropped; the track-to-gsid mapping stays.
   */
  public static void invalidateCache(long tid, long gsid)
  {
    if(gsid < 0 && tid >= 0)
    {
      //Check the cache.
      Long val = gsids.get(tid);
      if(val != null)
      {
        gsid = val;
      }
    }
    
    if(gsid >= 0)
      songInfoMap.remove(gsid);
  }
  
  private static void addListener(InfoManager im, long id)
  {
    if(id >= 0)
    {
      // Setting notifyId replaces any earlier id, so a manager waits only on its latest request.
      // The contains check keeps each manager in the list once.
      im.notifyId = id;
      synchronized(notifyLock)
      {
        if(!listeners.contains(im))
          listeners.add(im);
      }
    }
    else
    {
      log.error("InfoManager.addListener: id = " + id, StackTrace.getStackTrace(false));
    }
  }

  private static void notifyListeners(long id, SongInfo info)
  {
    synchronized(notifyLock)
    {
      // The loop walks backwards so that removing by index does not skip the next entry.
      for(int i = listeners.size() - 1; i >= 0; i--)
      {
        InfoManager im = listeners.get(i);
        if(im.notifyId == id)
        {
          listeners.remove(i);
          im.notifyId = -1;
          notifyListener(im, info);
        }
      }
    }
  }
  
  private static void notifyListener(InfoManager im, SongInfo info)
  {
    Handler h = im.handler;
    // The message is handled on the thread of the Handler supplied to the constructor.
    h.sendMessage(Message.obtain(h, im.message, info));
  }

  @Override
  public String toString()
  {
    return super.toString() + ": notifyId = " + notifyId;
  }
}
