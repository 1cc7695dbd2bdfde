/*
 * Presents a growing list of fetched rows as an Android cursor, loading rows in batches off the
 * main thread and decoding row thumbnails on a separate low-priority thread. extend starts a
 * QueryWorker on a cached pool. The worker calls getDataUrl and parse (or localFetch) and passes
 * each batch to msgHandler, which appends the rows through addRowData and then tells each
 * DataCursorListener about success, emptiness or an error. bindThumb uses a cached bitmap or
 * queues a ThumbEntry in thumbsToGet, which the thumb thread drains newest-first before posting
 * MSG_THUMB_READY. closeLock serializes close, onStop, removeRow and thumbnail installation, and
 * isExtending lets extend start only one QueryWorker at a time.
 */
package com.rendador.data;

import android.app.Activity;
import android.content.res.Resources;
import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;
import com.rendador.util.BitmapCache;
import com.rendador.util.LowPriThread;
import com.rendador.util.Web2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply getDataUrl and parse, and may override isQueryCursor together with localFetch,
 * getBaseCount and shouldClose to change how rows are produced and when closing is allowed.
 */
public abstract class GenericDataCursor extends AbstractCursor {
  private static final Logger log = Logger.getRootLogger();

  /**
   * Called on msgHandler's thread with the URL and the installed drawable, only when the thumb
   * thread obtained a non-null bitmap.
   */
  public static interface ThumbListener {
    public void thumbReady(String thumbUrl, Drawable thumb);
  }

  /**
   * Carries the URL and drawable together through the single Message.obj slot of MSG_THUMB_READY.
   */
  private class ThumbReadyData {
    private String thumbUrl;
    private Drawable thumb;

    ThumbReadyData(String inThumbUrl, Drawable inThumb) {
      thumbUrl = inThumbUrl;
      thumb = inThumb;
    }
  }

  /**
   * offset is firstIndex - 1, so lastIndex - offset is the number of indices fetched so far;
   * maxSize caps how far past offset extend will ask for rows.
   */
  protected final int batchSize, maxSize, offset;
  private final static int MAX_INIT_SIZE = 64;

  /**
   * Shares the value 1000 with MSG_FIRST, so close's removal loop from MSG_FIRST to MSG_LAST also
   * drops pending thumbnail notifications.
   */
  private static final int MSG_THUMB_READY = 1000;
  /**
   * Three minutes in milliseconds, passed to Web2.getContent for each batch request.
   */
  private static final int WEB_TIMEOUT = 3 * 60 * 1000;

  private static final int MSG_FIRST = 1000;
  private static final int MSG_ADD_DATA = 1000 + 1;
  private static final int MSG_NOTIFY_LISTENER = 1000 + 2;
  private static final int MSG_NOTIFY_ERROR = 1000 + 3;
  private static final int MSG_ROW_DATA = 1000 + 4;
  private static final int MSG_LAST = 1000 + 5;

  /**
   * Reuses MSG_LAST (1005), so start-extend messages fall inside the range that close clears.
   */
  private static final int MSG_NOTIFY_START_EXTEND = MSG_LAST;

  /**
   * Evaluates to MSG_NOTIFY_LISTENER, MSG_NOTIFY_ERROR and MSG_NOTIFY_START_EXTEND; onStop removes
   * only these, so pending row batches and thumbnail messages are still delivered.
   */
  private static final int[] LISTENER_MESSAGES = new int[] {
      MSG_FIRST + 2,
      MSG_FIRST + 3,
      MSG_LAST
  };

  protected Activity activity;
  private ListView listView;

  protected Resources res;

  public class ScrollListener implements AbsListView.OnScrollListener {
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
    }

    /**
     * Extends once scrolling stops with the last row on screen. Example: 20 rows, first visible
     * position 14 and 6 child views give 14 + 6 == 20, so extend runs; 5 children would give 19
     * and nothing happens.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == SCROLL_STATE_IDLE && !noDataAvailable.get()) {
        int itemCount = getCount();
        if (itemCount > 0) {
          int numVisibleItems = view.getChildCount();
          if (numVisibleItems > 0 && (view.getFirstVisiblePosition() + numVisibleItems) == itemCount) {
            extend();
          }
        }
      }
    }
  }

  /**
   * Each constant's ordinal is its column index, so getColumnNames, getColumnCount and getObject
   * all depend on this order.
   */
  private enum ColumnDef {
    _id, data, thumbUrl, bitmap, thumb
  }

  private Web2 web = null;

  protected boolean isQueryCursor() {
    return true;
  }

  private Web2.StatusHandler statusHandler;

  /**
   * Starts at Integer.MAX_VALUE so extend and QueryWorker treat the result total as unbounded
   * until something sets it.
   */
  protected AtomicInteger totalResults = new AtomicInteger(
      Integer.MAX_VALUE);

  /**
   * Set by the extend call that starts a QueryWorker and cleared in the worker's finally block or
   * on extend's early returns.
   */
  private AtomicBoolean isExtending = new AtomicBoolean(false);

  /**
   * Set when a batch returns no rows while the cursor holds only getBaseCount rows; it then blocks
   * further extends and turns listener notifications into onNoResults.
   */
  private AtomicBoolean noDataAvailable = new AtomicBoolean(false);

  protected List<GenericColumnData> rowData;

  private ScrollListener scrollListener;

  private ThumbListener thumbListener;

  protected Drawable defaultThumb = null;

  private Bitmap defaultBitmap = null;

  protected BitmapCache thumbCache;

  protected int thumbSizePixels;

  /**
   * Absolute index of the last fetched row; it begins equal to offset and grows by the size of
   * each successful batch.
   */
  protected int lastIndex;

  /**
   * Written on the worker thread and read by msgHandler when choosing which listener callback to
   * make.
   */
  private int responseStatus = 0, responseSize = 0;

  private ArrayList<DataCursorListener> listeners = new ArrayList<DataCursorListener>(2);

  private ExecutorService threadPool;

  private ArrayList<ThumbEntry> thumbsToGet;

  /**
   * The entry the thumb thread is fetching right now, so fetchThumb does not queue it a second
   * time.
   */
  private ThumbEntry pendingThumbEntry;

  private LowPriThread backgroundThumbThread;

  /**
   * Held by close, onStop, removeRow and the thumb thread while it installs a drawable, so rows
   * are not cleared or removed halfway through those steps.
   */
  protected Object closeLock = new Object();

  /**
   * Cleared by onStop and close; while false, listener notifications are neither posted nor acted
   * on.
   */
  protected boolean visible = true;

  /**
   * Example: firstIndex 1 gives offset 0 and lastIndex 0. A maxSize of 0 becomes a cap of 32,
   * while the list's initial capacity uses the raw value. A thumbResource of -1 means no
   * thumbnails: no worker starts and thumbsToGet stays null.
   */
  protected GenericDataCursor(Activity contextActivity, View gridView, int thumbResource,
      int batchSize, int maxSize, int firstIndex) {
    this.activity = contextActivity;
    this.res = activity.getResources();
    this.batchSize = batchSize;
    this.maxSize = maxSize != 0 ? maxSize : 32;
    offset = firstIndex - 1;
    lastIndex = firstIndex - 1;
    int initSize = maxSize <= MAX_INIT_SIZE ? maxSize : MAX_INIT_SIZE;
    rowData = Collections.synchronizedList(new ArrayList<GenericColumnData>(initSize));
    if (gridView instanceof ListView) {
      this.listView = (ListView) gridView;
    }
    if (thumbResource != -1) {
      hasThumbs = true;
      thumbSizePixels = res.getDimensionPixelSize(R.dimen.maximum_thumb_dimension);
      defaultThumb = res.getDrawable(thumbResource);
      startBackgroundThumbWorker();
    }
  }

  /**
   * Re-enables notifications; startBackgroundThumbWorker starts a thread only when none is
   * running.
   */
  public void restart() {
    if (hasThumbs) {
      startBackgroundThumbWorker();
    }
    visible = true;
  }

  /**
   * The queue is created before the thread starts because the thread keeps the reference it reads
   * at startup.
   */
  private void startBackgroundThumbWorker() {
    if (backgroundThumbThread == null) {
      thumbsToGet = new ArrayList<ThumbEntry>();
      backgroundThumbThread = getThumbBackgroundThread();
      backgroundThumbThread.start();
    }
  }

  /**
   * The interrupt makes the thread's queue.wait throw, which ends its loop; clearing the queue and
   * listener leaves no work or callback behind.
   */
  private void stopBackgroundThumbWorker() {
    if ( backgroundThumbThread != null ) {
      backgroundThumbThread.interrupt();
      backgroundThumbThread = null;
    }
    if ( thumbsToGet != null ) {
      thumbsToGet.clear();
    }
    thumbListener = null;
  }

  public void setThumbListener(ThumbListener listener) {
    thumbListener = listener;
  }

  public void setThumbCache(BitmapCache cache) {
    thumbCache = cache;
  }

  public BitmapCache getThumbCache() {
    return thumbCache;
  }

  /**
   * The timeCheck flag has no effect; the row is appended exactly as addRow(newRow) does.
   */
  public void addRow(GenericColumnData newRow, boolean timeCheck) {
    addRow(newRow);
  }

  /**
   * The new row's _id is set to its list position, keeping _id equal to row index; in bulk mode
   * the change notification waits for setBulkUpdate(false).
   */
  public int addRow(GenericColumnData newRow) {
    int rpos = rowData.size();
    newRow._id = rpos;
    rowData.add(newRow);
    if (!bulkUpdate) {
      onChange(false);
    }
    return rpos;
  }

  /**
   * Inserts only at an existing position: anything outside 0..size-1 is logged with a stack trace
   * and the row is dropped, so appending must go through addRow(newRow).
   */
  public void addRow(GenericColumnData newRow, int rpos) {
    int size = rowData.size();
    if (rpos < 0 || rpos >= size) {
      log.error("GenericDataCursor: size = " + size + ", pos = " + rpos + ": "
          + StackTrace.getStackTrace(false));
      return;
    }
    rowData.add(rpos, newRow);
    for (int i = rpos; i <= size; i++) {
      rowData.get(i)._id = i;
    }
    if (!bulkUpdate) {
      onChange(false);
    }
  }

  /**
   * Returns null for out-of-range positions. Otherwise the removed row gets _id -1, later rows are
   * renumbered to their new positions, and queued thumbnail requests for it are discarded, all
   * under closeLock so the thumb thread cannot install a thumbnail on it meanwhile.
   */
  public GenericColumnData removeRow(int rpos) {
    GenericColumnData rval = null;
    synchronized (closeLock) {
      int len = rowData.size();
      if (rpos >= 0 && rpos < len) {
        rval = rowData.remove(rpos);
        rval._id = -1;
        if (!bulkUpdate) {
          onChange(false);
        }
        for (int i = rpos; i < len - 1; i++) {
          GenericColumnData columnData = rowData.get(i);
          columnData._id = i;
        }
      }
      if (thumbsToGet != null) {
        synchronized (thumbsToGet) {
          ArrayList<ThumbEntry> inputThumbs = thumbsToGet;
          for (int i = inputThumbs.size() - 1; i >= 0; i--) {
            ThumbEntry te = inputThumbs.get(i);
            if (te.columnData.equals(rval)) {
              inputThumbs.remove(i);
            }
          }
        }
      }
    }
    return rval;
  }

  private boolean bulkUpdate = false;

  /**
   * Switching bulk mode off sends the single onChange that each addRow skipped.
   */
  private void setBulkUpdate(boolean b) {
    bulkUpdate = b;
    if (!bulkUpdate) {
      onChange(false);
    }
  }

  public List<GenericColumnData> getRowData() {
    return rowData;
  }

  public GenericColumnData getRow() {
    checkBounds();
    return rowData.get(mPos);
  }

  /**
   * Adding ten rows this way yields one change notification instead of ten.
   */
  public void addRowData(ArrayList<GenericColumnData> rows) {
    setBulkUpdate(true);
    for (GenericColumnData row : rows) {
      addRow(row);
    }
    setBulkUpdate(false);
  }

  /**
   * Returns the request URL for up to limit rows starting at absolute index; returning null makes
   * queryFetch skip the network, report status 200 and return no rows.
   */
  public abstract String getDataUrl(int index, int limit);

  /**
   * Fills rowData from the fetched content and returns the number of rows parsed, which
   * QueryWorker adds to lastIndex.
   */
  public abstract int parse(Web2 web, List<GenericColumnData> rowData, int index, int limit);

  public void addCursorListener(DataCursorListener l) {
    if (listeners != null) {
      synchronized (listeners) {
        listeners.add(l);
      }
    }
  }

  /**
   * Repeats remove until it returns false, so every duplicate registration of the listener goes.
   */
  public void removeCursorListener(DataCursorListener l) {
    if (listeners != null) {
      synchronized (listeners) {
        while (listeners.remove(l))
          ;
      }
    }
  }

  public void setStatusHandler(Web2.StatusHandler handler) {
    statusHandler = handler;
  }

  /**
   * Unknown names give -1 instead of the exception getColumnIndexOrThrow raises.
   */
  @Override
  public int getColumnIndex(String columnName) {
    int rval = -1;
    try {
      rval = getColumnIndexOrThrow(columnName);
    } catch (Exception ex) {
      // do nothing
    }
    return rval;
  }

  @Override
  public int getColumnIndexOrThrow(String columnName) {
    // Enum.valueOf throws IllegalArgumentException for any name that is not a ColumnDef constant.
    ColumnDef columnDef = ColumnDef.valueOf(columnName);
    return columnDef.ordinal();
  }

  /**
   * Never reloads data and always reports failure.
   */
  @Override
  public boolean requery() {
    return false;
  }

  @Override
  public String[] getColumnNames() {
    String[] rval = new String[ColumnDef.values().length];
    int i = 0;
    for (ColumnDef def : ColumnDef.values()) {
      rval[i] = def.name();
      ++i;
    }
    return rval;
  }

  @Override
  public int getColumnCount() {
    return ColumnDef.values().length;
  }

  @Override
  public int getCount() {
    return rowData == null ? 0 : rowData.size();
  }

  /**
   * QueryWorker compares getCount with this value; when they are equal and a batch returns no
   * rows, noDataAvailable is set.
   */
  protected int getBaseCount() {
    return 0;
  }

  /**
   * Non-numeric or null values give NaN here and in getFloat, while the int, long and short
   * getters below give -1.
   */
  @Override
  public double getDouble(int column) {
    double rval = Double.NaN;
    Object val = getObject(column);
    if (val instanceof Number) {
      rval = ((Number) val).doubleValue();
    }
    return rval;
  }

  public boolean hasNoDataAvailable() {
    return noDataAvailable.get();
  }

  @Override
  public float getFloat(int column) {
    float rval = Float.NaN;
    Object val = getObject(column);
    if (val instanceof Number) {
      rval = ((Number) val).floatValue();
    }
    return rval;
  }

  @Override
  public int getInt(int column) {
    int rval = -1;
    Object val = getObject(column);
    if (val instanceof Number) {
      rval = ((Number) val).intValue();
    }
    return rval;
  }

  @Override
  public long getLong(int column) {
    long rval = -1;
    Object val = getObject(column);
    if (val instanceof Number) {
      rval = ((Number) val).longValue();
    }
    return rval;
  }

  @Override
  public short getShort(int column) {
    short rval = -1;
    Object val = getObject(column);
    if (val instanceof Number) {
      rval = ((Number) val).shortValue();
    }
    return rval;
  }

  /**
   * Runs once and only when shouldClose agrees. It removes every message from 1000 to 1005,
   * cancels the pool and any in-flight request, drops listeners, stops the thumb thread and
   * empties the rows, all under closeLock so the thumb thread cannot install a drawable midway.
   */
  @Override
  public void close() {
    synchronized (closeLock) {
      if (!isClosed() && shouldClose()) {
        visible = false;
        for (int i = MSG_FIRST; i <= MSG_LAST; ++i) {
          msgHandler.removeMessages(i);
        }
        if (threadPool != null) {
          threadPool.shutdownNow();
          threadPool = null;
        }
        if ( web != null ) {
          web.cancel();
          web = null;
        }
        statusHandler = null;
        listeners = null;
        stopBackgroundThumbWorker();
        rowData.clear();
        super.close();
      }
    }
  }

  protected boolean shouldClose() {
    return true;
  }

  /**
   * The column is validated before the row, so a bad column fails with its own message; values
   * come straight from the row's fields, with data taken from getCoreData.
   */
  public Object getObject(int column) {
    Object rval = null;
    int columnCount = getColumnCount();
    if (column < 0 || column >= columnCount) {
      throw new CursorIndexOutOfBoundsException("Requested column: " + column + ", # of columns: "
          + columnCount);
    }
    checkBounds();
    ColumnDef value = ColumnDef.values()[column];
    GenericColumnData mcd = rowData.get(mPos);
    switch (value) {
      case _id:
        rval = mcd._id;
        break;
      case data:
        rval = mcd.getCoreData();
        break;
      case thumbUrl:
        rval = mcd.thumbUrl;
        break;
      case bitmap:
        rval = mcd.bitmap;
        break;
      case thumb:
        rval = mcd.thumb;
        break;
    }
    return rval;
  }

  /**
   * mPos is AbstractCursor's current position; anything outside 0..count-1 raises
   * CursorIndexOutOfBoundsException.
   */
  private void checkBounds() {
    if (mPos < 0) {
      throw new CursorIndexOutOfBoundsException("Before first row." + mPos);
    }
    if (mPos >= rowData.size()) {
      throw new CursorIndexOutOfBoundsException("After last row." + mPos);
    }
  }

  public Drawable getDrawable(int column) {
    Drawable rval = null;
    Object val = getObject(column);
    if (val instanceof Drawable) {
      rval = (Drawable) val;
    }
    return rval;
  }

  /**
   * Non-string values are converted with toString, so the _id column comes back as decimal text.
   */
  @Override
  public String getString(int column) {
    String rval = null;
    Object val = getObject(column);
    if (val instanceof String) {
      rval = (String) val;
    } else if (val != null) {
      rval = val.toString();
    }
    return rval;
  }

  @Override
  public boolean isNull(int column) {
    Object val = getObject(column);
    return val == null;
  }

  public Parcelable getData() {
    checkBounds();
    GenericColumnData rval = rowData.get(mPos);
    return (rval == null) ? null : rval.getCoreData();
  }

  public String getHeading() {
    checkBounds();
    GenericColumnData rval = rowData.get(mPos);
    return (rval == null) ? null : rval.getHeading();
  }

  public String getThumbUrl() {
    checkBounds();
    GenericColumnData rval = rowData.get(mPos);
    return (rval == null) ? null : rval.thumbUrl;
  }

  /**
   * Looks in the row's drawable, then its bitmap, then the memory cache, and queues a fetch on a
   * miss. A miss still calls setThumbDrawable with a null bitmap, which stores defaultThumb on the
   * row, so later binds reuse the placeholder without queuing again until the thumb thread
   * replaces it.
   */
  private Drawable getThumb() {
    Drawable rval = null;
    checkBounds();
    GenericColumnData mcd = rowData.get(mPos);
    if (mcd != null) {
      rval = mcd.thumb;
      if (rval == null) {
        String thumbUrl = mcd.thumbUrl;
        if (thumbUrl != null) {
          Bitmap bmp = mcd.bitmap;
          if (bmp == null && thumbCache != null) {
            bmp = thumbCache.getFromMemoryCache(thumbUrl);
          }
          if (bmp == null) {
            fetchThumb(mcd);
          }
          rval = setThumbDrawable(bmp, mcd);
        }
      }
    }
    return rval;
  }

  /**
   * Rows without a thumbnail URL give null here and show defaultThumb.
   */
  public void bindThumb(ImageView thumbView) {
    Drawable thumb = getThumb();
    if (thumb == null) {
      thumbView.setImageDrawable(defaultThumb);
    } else {
      thumbView.setImageDrawable(thumb);
    }
  }

  /**
   * Runs on the thumb thread; network results are scaled to thumbSizePixels before they go into
   * the cache.
   */
  private Bitmap getBackgroundThumbBitmap(String thumbUrl) {
    Bitmap rval = null;
    if (thumbUrl != null && thumbUrl.length() > 0) {
      // try the persistent cache first, then the network; on a network
      // failure fall back to a stale cached copy
      if (thumbCache != null) {
        rval = thumbCache.getFromPersistentCache(thumbUrl, false);
      }
      if (rval == null) {
        try {
          rval = AlbumArt.getImageFromNet(Uri.parse("http://" + thumbUrl));
          if (rval != null) {
            rval = MusicUtils.scaleBitmap(rval, thumbSizePixels, false);
          }
          if (thumbCache != null) {
            thumbCache.put(thumbUrl, rval);
          }
        } catch (IOException e) {
          if (thumbCache != null) {
            rval = thumbCache.getFromPersistentCache(thumbUrl, true);
          }
        }
      }
    }
    return rval;
  }

  /**
   * Stores the bitmap on the row even when null and uses defaultThumb when there is no bitmap or
   * it cannot be wrapped; filtering and dithering are turned off on the drawable it returns.
   */
  private Drawable setThumbDrawable(Bitmap bmp, GenericColumnData mcd) {
    Drawable rval = defaultThumb;
    mcd.bitmap = bmp;
    if (bmp != null) {
      rval = AndroidUtil.createBitmapDrawable(res, bmp);
      if (rval == null) {
        rval = defaultThumb;
      }
      if (rval != null) {
        rval.setFilterBitmap(false);
        rval.setDither(false);
      }
    }
    mcd.thumb = rval;
    return rval;
  }

  /**
   * Created while the cursor is constructed, so it handles messages on the looper of the
   * constructing thread; every listener callback and row append happens there, and messages
   * arriving after close are ignored.
   */
  private Handler msgHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (!isClosed()) {
        switch (msg.what) {
          case MSG_THUMB_READY:
            if ( thumbListener != null ) {
              ThumbReadyData thumbReadyData = (ThumbReadyData)msg.obj;
              thumbListener.thumbReady(thumbReadyData.thumbUrl, thumbReadyData.thumb);
            }
            break;
          case MSG_NOTIFY_LISTENER:
            if (!visible) {
              break;
            }
            try {
              if (noDataAvailable.get()) {
                // Iterating a clone lets a listener remove itself during its callback without
                // disturbing the loop.
                for (DataCursorListener listener : (ArrayList<DataCursorListener>) listeners.clone()) {
                  listener.onNoResults(GenericDataCursor.this);
                }
              } else if (responseStatus == 200) {
                for (DataCursorListener listener : (ArrayList<DataCursorListener>) listeners.clone()) {
                  listener.onFetchComplete(GenericDataCursor.this, responseSize);
                }
              } else {
                for (DataCursorListener listener : (ArrayList<DataCursorListener>) listeners.clone()) {
                  listener.onError(GenericDataCursor.this, responseStatus);
                }
              }
            } catch (Exception e) {
              log.error("GenericDataCursor error in listener", e);
            }
            break;
          case MSG_NOTIFY_START_EXTEND:
            if (!visible) {
              break;
            }
            try {
              int num = ((Integer) msg.obj).intValue();
              for (DataCursorListener listener : (ArrayList<DataCursorListener>) listeners.clone()) {
                listener.onStartExtend(GenericDataCursor.this, num);
              }
            } catch (Exception e) {
              log.error("GenericDataCursor error in listener", e);
            }
            break;
          case MSG_NOTIFY_ERROR:
            if (!visible) {
              break;
            }
            try {
              for (DataCursorListener listener : (ArrayList<DataCursorListener>) listeners.clone()) {
                listener.onError(GenericDataCursor.this, responseStatus);
              }
            } catch (Exception e) {
              log.error("GenericDataCursor error in listener", e);
            }
            break;
          // A non-empty batch is posted again as MSG_ROW_DATA, behind messages already queued; an
          // empty or null batch only triggers a notification.
          case MSG_ADD_DATA: {
            ArrayList<GenericColumnData> data = (ArrayList<GenericColumnData>) msg.obj;
            if (!isClosed() && data != null && data.size() > 0) {
              sendMessage(obtainMessage(MSG_ROW_DATA, data));
            } else {
              notifyListener();
            }
            break;
          }
          case MSG_ROW_DATA:
            ArrayList<GenericColumnData> data = (ArrayList<GenericColumnData>) msg.obj;
            if (!isClosed() && data != null && data.size() > 0) {
              // Rows are appended before the notification so listeners see the new count.
              addRowData(data);
              notifyListener();
            }
            break;
        }
      }
    }
  };
  private boolean hasThumbs;

  public boolean extend() {
    return extend(batchSize);
  }

  /**
   * Returns true both when a worker is started and when one is already running. Example: offset 0,
   * maxSize 32 and lastIndex 32 give nextIndex 33, which exceeds the cap, so it returns false and
   * clears isExtending itself; a started worker clears it on exit.
   */
  public boolean extend(int batchSize) {
    if (!isExtending.getAndSet(true)) {
      if (!isClosed() && !noDataAvailable.get()) {
        int nextIndex = lastIndex + 1;
        int tr = totalResults.get();
        if (nextIndex > (offset + tr)) {
          isExtending.set(false);
          return false;
        }
        if (nextIndex > (maxSize + offset)) {
          isExtending.set(false);
          return false;
        }
        if (threadPool == null) {
          threadPool = Executors.newCachedThreadPool();
        }
        threadPool.execute(new QueryWorker(batchSize));
        return true;
      }
      isExtending.set(false);
      return false;
    }
    return true;
  }

  /**
   * Skips posting when a MSG_NOTIFY_LISTENER is already queued, so several batches arriving
   * together produce one callback round.
   */
  public void notifyListener() {
    ArrayList<DataCursorListener> listeners = this.listeners;
    if (listeners == null || listeners.size() == 0 || !visible || msgHandler.hasMessages(MSG_NOTIFY_LISTENER)) {
      return;
    }
    msgHandler.sendEmptyMessage(MSG_NOTIFY_LISTENER);
  }

  /**
   * Called from the worker thread; on status 200 the batch goes to the handler as MSG_ADD_DATA,
   * otherwise a notification is posted that msgHandler turns into onError.
   */
  public void notifyListener(ArrayList<GenericColumnData> data) {
    if (!isClosed()) {
      if (responseStatus == 200) {
        msgHandler.sendMessage(msgHandler.obtainMessage(MSG_ADD_DATA, data));
      } else {
        notifyListener();
      }
    }
  }

  /**
   * Unlike notifyListener, this does not coalesce, so each call posts its own error message.
   */
  protected void notifyError() {
    ArrayList<DataCursorListener> listeners = this.listeners;
    if (listeners == null || listeners.size() == 0 || !visible ) { 
      return;
    }
    msgHandler.sendEmptyMessage(MSG_NOTIFY_ERROR);
  }

  private void notifyStartExtend(int num) {
    ArrayList<DataCursorListener> listeners = this.listeners;
    if (listeners == null || listeners.size() == 0 || isClosed() ) { 
      return;
    }
    msgHandler.sendMessage(msgHandler.obtainMessage(MSG_NOTIFY_START_EXTEND, Integer.valueOf(num)));
  }
  
  /**
   * The request is stored in the web field so close and onStop can cancel it while it blocks.
   */
  protected int queryFetch(int index, int limit, ArrayList<GenericColumnData> data) {
    Web2 web = null;
    int num = 0;
    String query = getDataUrl(index, limit);
    if (query != null) {
      web = new Web2(Uri.parse(query), activity, statusHandler);
      this.web = web;
      responseStatus = web.getContent(WEB_TIMEOUT, 2, false);
    } else {
      responseStatus = 200;
    }
    if (!isClosed() && web != null && responseStatus == 200) {
      // parse receives the current row count as its index rather than the index argument.
      num = parse(web, data, getCount(), limit);
    }
    return num;
  }

  /**
   * Default for non-query cursors yields no rows, so the first extend on an otherwise empty cursor
   * sets noDataAvailable.
   */
  protected int localFetch(int index, int limit, ArrayList<GenericColumnData> data) {
    return 0;
  }

  /**
   * Loads until extendSize more indices are covered, results run out, a request fails or a batch
   * is empty, posting each batch to the handler as it arrives.
   */
  private class QueryWorker implements Runnable {
    private int extendSize = batchSize;

    QueryWorker(int sz) {
      if (sz > 0) {
        extendSize = sz;
      }
    }

    public void run() {
      try {
        // Example: totalResults 50, offset 0, lastIndex 40, extendSize 20 give a target of 60, 10
        // remaining rows and a limit of 10; a full batch raises lastIndex to 50, which reaches
        // totalResults + offset and ends the loop.
        int desiredLastIndex = lastIndex + extendSize;
        while (lastIndex < desiredLastIndex) {
          responseSize = 0;
          ArrayList<GenericColumnData> tempRowData = new ArrayList<GenericColumnData>(maxSize);
          int lastResult = totalResults.get() - (lastIndex - offset);
          int limit = Math.min(lastResult, extendSize);
          // A limit below 1 means no rows remain, and it is reported through onError.
          if (limit < 1) {
            notifyError();
            return;
          }
          notifyStartExtend(limit);
          int index = lastIndex + 1;
          int num = 0;
          if (isQueryCursor()) {
            num = queryFetch(index, limit, tempRowData);
          } else {
            responseStatus = 200;
            num = localFetch(index, limit, tempRowData);
          }
          if (isClosed()) {
            return;
          }
          if (responseStatus == 200) {
            responseSize = num;
            lastIndex += responseSize;
            // Only a successful response updates the counters; a failure leaves lastIndex alone so
            // a later extend retries the same indices.
            if (getCount() == getBaseCount() && responseSize == 0) {
              noDataAvailable.set(true);
            }
          }
          notifyListener(tempRowData);
          // check for next extend only if returned more than 0
          if (lastIndex >= (totalResults.get() + offset) || responseStatus != 200
              || responseSize == 0) {
            return;
          }
        }
      } catch (Exception tr) {
        log.error(tr);
        notifyError();
      } finally {
        // Runs even after exceptions or a close, so a later extend can start a new worker.
        isExtending.set(false);
        web = null;
      }
    }
  }

  /**
   * Equality is by row object, so two rows sharing one URL are separate entries until the thread
   * fills both from one fetch.
   */
  private static class ThumbEntry implements Comparable<ThumbEntry> {
    private final GenericColumnData columnData;
    private final String thumbUrl;
    private int priority;

    public ThumbEntry(GenericColumnData columnData) {
      this.columnData = columnData;
      this.thumbUrl = columnData.thumbUrl;
      priority = 1;
    }

    public String toString() {
      return thumbUrl;
    }

    public int getRow() {
      return columnData._id;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ThumbEntry) {
        ThumbEntry te = (ThumbEntry) o;
        return columnData.equals(te.columnData);
      }
      return false;
    }

    /**
     * Higher priority sorts first; the constructor gives every entry priority 1, so the order
     * falls to row number, lower rows first, with 0 only for the same row.
     */
    public int compareTo(ThumbEntry other) {
      if (equals(other)) {
        return 0;
      }
      if (priority > other.priority) {
        return -1;
      } else if (priority < other.priority) {
        return 1;
      }
      return (getRow() >= other.getRow()) ? 1 : -1;
    }
  }

  /**
   * Requires a running thumb worker, since thumbsToGet is created only by
   * startBackgroundThumbWorker. The same row already queued or in flight is skipped; notify wakes
   * the thread waiting on the queue.
   */
  public void fetchThumb(GenericColumnData mcd) {
    ThumbEntry te = new ThumbEntry(mcd);
    synchronized (thumbsToGet) {
      if (!te.equals(pendingThumbEntry) && !thumbsToGet.contains(te)) {
        thumbsToGet.add(te);
        thumbsToGet.notify();
      }
    }
  }

  /**
   * Checks for close, waits when the queue is empty, fetches one bitmap, installs it under
   * closeLock, posts MSG_THUMB_READY and repeats.
   */
  private LowPriThread getThumbBackgroundThread() {
    return new LowPriThread() {
      public void run() {
        setName("ListImageWorker");
        Handler handler = msgHandler;
        ArrayList<ThumbEntry> queue = thumbsToGet;
        // keep working after unexpected errors; stop when interrupted or closed
        while (true) {
          try {
            while (true) {
              synchronized (closeLock) {
                if (isClosed()) {
                  return;
                }
              }
              ThumbEntry entry = null;
              synchronized (queue) {
                int sz = queue.size();
                if (sz <= 0) {
                  queue.wait();
                  continue;
                }
                // Taking the last entry serves the most recently bound row first.
                pendingThumbEntry = entry = queue.remove(sz - 1);
              }
              String thumbUrl = entry.thumbUrl;
              Bitmap bmp = getBackgroundThumbBitmap(thumbUrl);
              synchronized (closeLock) {
                Drawable thumb;
                // The closed check under closeLock keeps a drawable from landing on rows that
                // close is clearing.
                if (!isClosed() && (thumb = setThumbDrawable(bmp, entry.columnData)) != null) {
                  if (bmp != null) {
                    ThumbReadyData data = new ThumbReadyData(thumbUrl, thumb);
                    handler.sendMessage(Message.obtain(handler, MSG_THUMB_READY, data));
                  }
                  // Any other queued rows with the same URL receive the same bitmap and drawable
                  // and leave the queue without another fetch.
                  synchronized (queue) {
                    for (int i = queue.size() - 1; i >= 0; --i) {
                      ThumbEntry te = queue.get(i);
                      GenericColumnData otherMcd = te.columnData;
                      if (thumbUrl.equals(te.thumbUrl)) {
                        otherMcd.bitmap = bmp;
                        otherMcd.thumb = thumb;
                        queue.remove(i);
                      }
                    }
                  }
                }
                pendingThumbEntry = null;
              }
            }
          } catch (InterruptedException e) {
            // exit;
          } catch (Exception e) {
            // Other failures are logged and the outer loop restarts, so one bad image does not
            // stop the thread; only an interrupt or close ends it.
            log.error(e);
            continue;
          }
          return;
        }
      }
    };
  }

  /**
   * Makes a new listener on each call; the caller must attach it to its list view for
   * scroll-driven extends.
   */
  public final AbsListView.OnScrollListener getListViewScrollListener() {
    scrollListener = new ScrollListener();
    return scrollListener;
  }

  /**
   * Unlike close, this keeps rows, listeners and the thumb thread, so onStart can resume; it only
   * halts loading and drops pending listener messages.
   */
  public void onStop() {
    synchronized (closeLock) {
      visible = false;
      if (threadPool != null) {
        threadPool.shutdownNow();
        threadPool = null;
      }
      if ( web != null ) {
        web.cancel();
        web = null;
      }
      for ( int msg : LISTENER_MESSAGES ) {
        msgHandler.removeMessages(msg);
      }
    }
  }

  public void onStart() {
    visible = true;
  }

  /**
   * Captures the rows, counters and the first visible row with its top pixel offset, so a
   * recreated screen can restore both data and scroll position.
   */
  public RetainedCursorData getRetainedData(ListView list) {
    int retainedListPosition = list.getFirstVisiblePosition();
    View itemView = list.getChildAt(0);
    int retainedTopOffset = itemView != null ? itemView.getTop() : 0;
    return new RetainedCursorData(rowData, totalResults, noDataAvailable, lastIndex,
        retainedListPosition, retainedTopOffset);
  }

  /**
   * Rows are appended with one change notification, and the counters are restored afterwards so
   * the next extend continues after the retained rows.
   */
  public void restoreRetainedData(RetainedCursorData retainedData) {
    ArrayList<GenericColumnData> retainedRowData = retainedData.retainedRowData;
    if (retainedRowData != null) {
      try {
        addRowData(retainedRowData);
      } catch (Exception e) {
        log.error(e);
      }
    }
    totalResults.set(retainedData.retainedTotalResults);
    noDataAvailable.set(retainedData.retainedNoDataAvailable);
    lastIndex = retainedData.retainedLastIndex;
  }

  public boolean hasThumbs() {
    return hasThumbs;
  }
}
