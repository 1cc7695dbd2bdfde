/*
 * An activity that lists downloadable tracks from a DownloadCursor. It plays their preview URLs
 * through MusicUtils with play, next and previous buttons, and queues file downloads on a
 * background thread that is shared across the process. onCreate checks for a library id, creates
 * or rebinds the shared DownloadManager, then loads the cursor on a pool thread and binds it in
 * initList on the UI thread. A receiver, registered in onStart and removed in onStop, turns
 * playback broadcasts into starting playback or moving to the next row. The worker thread
 * downloads one request at a time, runs the media scanner on each saved file, and reports the
 * outcome through a notification and a handler message.
 */
package com.rendador.music;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.RendaDorApp;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.data.DownloadCursor;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.Server;
import com.rendador.util.Web;
import com.rendador.widget.OKPrompt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Downloads extends MediaListActivity implements MusicUtils.Defs
{
    /**
     * Intent extra keys. INTENT_SELECTED_ITEM carries a download id, which is also the id of that
     * download's notification.
     */
    public static final String INTENT_ID = "id";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_SELECTED_ITEM = "selectedItem";

    static final Logger log = Logger.getRootLogger();

    private static final Help.Topic helpTopic = Help.Topic.DOWNLOADS;

    /**
     * Static, so it is shared by every instance; onStop stops playback only while this is true.
     */
    private static boolean isPlaying;
    /**
     * Static and shared across instances, so the "Preview" analytics event fires only when the
     * previewed URL differs from the last one, even after the activity is recreated.
     */
    private static String lastUrl;
    /**
     * -1 means no row was asked for; otherwise it is matched against column 0 in initList.
     */
    private long currentId = -1;
    /**
     * Row index into listCursor; moveTo keeps it, the list selection and the cursor row in step.
     */
    private int currentPos = 0;
    /**
     * True once an async open has completed, so the play button resumes playback instead of
     * reopening the current row; onStop and getListCursor clear it.
     */
    private boolean wasPlaying;
    private ImageButton play;
    private ImageButton next;
    private ImageButton prev;
    /**
     * Set only after the library-id check passes, so initList shows its empty-list prompt only for
     * a started activity.
     */
    private boolean started;
    /**
     * Created once per process and shared by all instances; each new instance hands it its own
     * activity and handler.
     */
    private static DownloadManager downloadMgr;
    /**
     * Guards listCursor against being swapped by changeCursor while bindView reads rows.
     */
    private Object cursorLock = new Object();
    // The list, its cursor and adapter live here: MediaListActivity no longer holds them.
    private final Activity activity = this;
    private Cursor listCursor;
    private DownloadAdapter adapter;
    private ListView list;

    /**
     * The what code DownloadManager uses for its result messages to handler.
     */
    public static final int MSG_DOWNLOAD_DONE = 1;

    /**
     * Playback broadcasts: a nonzero completion result shows an error; a zero result advances with
     * wrap-around via next(). Async open start shows a connecting spinner, and completion hides it
     * and begins playback.
     */
    private BroadcastReceiver statusListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.rendador.music.playbackcomplete")) {
                int result = intent.getIntExtra("result", 0);
                if (0 != result) {
                	OKPrompt.show(activity, -1, R.string.download_error_title, R.string.download_error,
                			true, R.drawable.ic_dialog_alert);
                } else {
                	next();
                }
            } else if (action.equals("com.rendador.music.asyncopenstarted")) {
            	setProgress(true, getString(R.string.connecting));
            } else if (action.equals("com.rendador.music.asyncopencomplete")) {
            	setProgress(false);
            	wasPlaying = true;
                isPlaying = true;
            	MusicUtils.play();
            }
        }
    };
    
    /**
     * Created while the activity is constructed, so it runs on that thread's looper. The worker
     * thread sends its finished requests here, and only a nonzero result, which is a string
     * resource id, raises a dialog.
     */
    private Handler handler = new Handler()
    {
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_DONE:
				DownloadManager.DownloadReq req = (DownloadManager.DownloadReq) msg.obj;
				int res = req.result;
				if (res != 0) {
					// The error format takes the error text first and the track title second.
					String err = String.format(getString(R.string.download_error),
							getString(res), req.title);
	            	OKPrompt.show(activity, -1, R.string.download_error_title, err,
	            			true, R.drawable.ic_dialog_alert);
				} 
				break;
			}
		}
    };
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Saved state wins over the launching intent.
        if (icicle != null) { 
            currentId = icicle.getLong(INTENT_SELECTED_ITEM);
        } else {
        	Intent intent = getIntent();
        	if (intent != null) {
        		currentId = intent.getLongExtra(INTENT_SELECTED_ITEM, -1);
        		// Notifications are posted with the request id as their id, so arriving from one
        		// clears it by that same id.
        		if (currentId != -1) {
                    // Clear the notification we just came from.
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel((int)currentId);
        		}
        		
        	}
        }
        
        // Without a library id the screen closes at once after the startup prompt.
        if (!Server.hasLibId()) {
        	OKPrompt.show(this, -1, R.string.starting_title, R.string.starting_message, true,
        			R.drawable.ic_dialog_info);
        	finish();
        } else {
        	started = true;
        	
	        // The worker thread is started only on this first creation; later instances just
	        // retarget it.
	        if (null == downloadMgr) {
	        	downloadMgr = new DownloadManager("download", this, handler);
	        	downloadMgr.start();
	        } else {
	        	downloadMgr.activity = this;
	        	downloadMgr.handler = handler;
	        }
	        
	    	play = (ImageButton) findViewById(R.id.play_pause);
	    	play.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	                // Three cases: pause if playing; resume if something was opened before;
	                // otherwise open the current row.
	                if (MusicUtils.isPlaying()) {
	                    isPlaying = false;
	                    MusicUtils.pause();
	                    play.setImageResource(R.drawable.ic_media_play);
	                } else if (wasPlaying){
	                    isPlaying = true;
	                    MusicUtils.play();
	                    play.setImageResource(R.drawable.ic_media_pause);
	                } else {
	                    // nothing has been started yet
	                	moveTo(currentPos);
	                	play();
	                }
	            }
	        });
	        next = (ImageButton) findViewById(R.id.next);
	        next.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	next();
	            }
	        });
	        prev = (ImageButton) findViewById(R.id.prev);
	        prev.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	prev();
	            }
	        });
	        
	        // Kept disabled until initList binds a non-empty cursor.
	        play.setEnabled(false);
	        next.setEnabled(false);
	        prev.setEnabled(false);

	        list = (ListView) findViewById(android.R.id.list);
	        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
	            public void onItemClick(android.widget.AdapterView<?> parent, View v, int pos, long id) {
	                onListItemClick(list, v, pos, id);
	            }
	        });
	        // The cursor is fetched off the UI thread and bound on it.
	        setProgress(true);
	        RendaDorActivity.getThreadPool().execute(new Runnable() {
	            public void run() {
	                // getListCursor also resets currentPos and wasPlaying.
	                final Cursor c = getListCursor(null);
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                        setProgress(false);
	                        listCursor = c;
	                        initList();
	                    }
	                });
	            }
	        });
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts reach only a started activity.
        IntentFilter f = new IntentFilter();
        f.addAction("com.rendador.music.playbackcomplete");
        f.addAction("com.rendador.music.asyncopenstarted");
        f.addAction("com.rendador.music.asyncopencomplete");
        registerReceiver(statusListener, new IntentFilter(f));
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
        // Leaving the screen stops any preview. Clearing wasPlaying makes the next play press
        // reopen the current row.
        if (isPlaying) {
            MusicUtils.stop();
            isPlaying = false;
        }
        wasPlaying = false;
        try {
            unregisterReceiver(statusListener);
        } catch(Exception e) {
            // receiver may not be registered
        }
    }
    
    /**
     * Lets other code update the shared playing flag.
     */
    public static void setIsPlaying(boolean val)
    {
    	isPlaying = val;
    }

    /**
     * Runs on the UI thread once the cursor has loaded. A null or empty cursor returns early with
     * the buttons still disabled. Otherwise the adapter is created once and later only handed the
     * new cursor. The rows are then scanned for currentId: with ids 7, 9 and 12 and currentId 12,
     * row 2 is selected and currentPos becomes 2. If no id matches, currentPos keeps its reset
     * value of 0.
     */
    public void initList()
    {
    	synchronized (cursorLock) {
	        if (null == listCursor || 0 == listCursor.getCount()) {
	        	if (started) {
	            	OKPrompt.show(this, -1, R.string.download_error_title,
	            			R.string.download_error_message, true,	R.drawable.ic_dialog_alert);
	        	}
	        	return;
	        }

	        if (adapter == null) {
                adapter = new DownloadAdapter(this, R.layout.track_list_item, listCursor, new String[] {}, new int[] {});
	            list.setAdapter(adapter);
	        } else {
	            adapter.changeCursor(listCursor);
	        }

	        listCursor.moveToFirst();
	        if(currentId != -1) {
	            int position = 0;
	            do {
	                // Column 0 is the download id.
	                long id = listCursor.getLong(0);
	                if (id == currentId) {
	                    list.setSelection(position);
	                    currentPos = position;
	                    break;
	                }
	                listCursor.moveToNext();
	                position++;
	            } while (!listCursor.isAfterLast());
	        }
    	}
        // The preference defaults to true and is cleared at once, so this prompt appears only
        // once; its text depends on whether the cursor reports an unlimited licence.
        if (AndroidUtil.getBooleanPref(null, "downloadsPrompt", true)) {
        	AndroidUtil.setBooleanPref(null, "downloadsPrompt", false);
        	OKPrompt.show(this, -1, R.string.downloads_prompt_title,
        			((DownloadCursor)listCursor).isUnlimited() ? R.string.downloads_licensed_message :
        				R.string.downloads_unlicensed_message, true, R.drawable.ic_dialog_info);
        }

    	play.setEnabled(true);
        next.setEnabled(true);
        prev.setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle)
    {
        // Lets a recreated activity reselect the same download.
        outcicle.putLong(INTENT_SELECTED_ITEM, currentId);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MusicUtils.makeStandardMenu(this, menu, false, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (MusicUtils.handleStandardMenu(item, this, helpTopic)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cursor is moved to the clicked row because play() reads the preview URL from the
     * cursor's current row.
     */
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
    	currentId = id;
    	currentPos = pos;
        listCursor.moveToPosition(pos);
    	play();
    }
    
    /**
     * Reads column 5 of the current row and does nothing if it is null. openAsync only starts
     * loading; playback begins when the asyncopencomplete broadcast arrives. invalidateViews makes
     * bindView recolour rows against the new path.
     */
    private void play()
    {
        if (null != listCursor) {
        	// column 5 holds the preview url
        	String url = listCursor.getString(5);
        	if (null == url) {
        		return;
        	}
            MusicUtils.openAsync(url);
            play.setImageResource(R.drawable.ic_media_pause);
            list.invalidateViews();
            if (!url.equals(lastUrl)) {
            	lastUrl = url;
            	Analytics.event("Preview", "Url", url);
            }
        }
    }

    /**
     * Wraps around: with 5 rows, currentPos 4 moves to 0, and any other position moves to the next
     * one.
     */
    private void next()
    {
        if (null != listCursor) {
        	int off = currentPos < listCursor.getCount()-1 ? currentPos+1 : 0;
        	moveTo(off);
        	play();
        }
    }
    
    /**
     * Wraps backwards: with 5 rows, currentPos 0 moves to 4.
     */
    private void prev()
    {
        if (null != listCursor) {
        	int off = currentPos > 0 ? currentPos-1 : listCursor.getCount()-1;
        	moveTo(off);
        	play();
        }
    }
    
    /**
     * Callers must pass a row in 0..count-1.
     */
    private void moveTo(int i)
    {
    	currentPos = i;
    	list.setSelection(i);
        listCursor.moveToPosition(i);
    }

    /**
     * The filter string is ignored. A fresh cursor restarts at row 0 with nothing opened, and
     * currentId is passed to DownloadCursor.
     */
    protected Cursor getListCursor(String filterstring)
    {
        currentPos = 0;
        wasPlaying = false;
    	return new DownloadCursor(null, currentId);
    }

    /**
     * Empty from/to arrays mean SimpleCursorAdapter binds nothing itself; bindView fills each row
     * through its ViewHolder.
     */
    private class DownloadAdapter extends SimpleCursorAdapter
    {
        /**
         * Reused by bindView and by download clicks to avoid allocations, and cleared before each
         * use.
         */
        private final StringBuilder builder = new StringBuilder();

        DownloadAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
        	super (context, layout, c, from, to);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View v = super.newView(context, cursor, parent);
            // The icon and duration areas are hidden, and the rating button is reused as the
            // download button.
            v.findViewById(R.id.iconArea).setVisibility(View.GONE);
            v.findViewById(R.id.durationPlay).setVisibility(View.GONE);

            ViewHolder vh = new ViewHolder();
            ImageButton rb = (ImageButton) v.findViewById(R.id.rateDislike);
            // Not focusable, so the row itself still receives item clicks.
            rb.setFocusable(false);
            rb.setVisibility(View.VISIBLE);
            rb.setOnClickListener(downloadListener);
            vh.rightButton = rb;
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line2 = (TextView) v.findViewById(R.id.line2);

            // buffer2 starts at 200 chars and bindView enlarges it for longer text.
            vh.buffer1 = new CharArrayBuffer(100);
            vh.buffer2 = new char[200];
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
        	synchronized(cursorLock) {
	            ViewHolder vh = (ViewHolder) view.getTag();
	
	            // columns: 0 id, 1 artist, 2 album, 3 title, 4 download url, 5 preview url
	            CharArrayBuffer buf = vh.buffer1;
	            // Column 3 is the title; the download click later reads it back from buffer1.
	            cursor.copyStringToBuffer(3, buf);
	            vh.line1.setText(buf.data, 0, buf.sizeCopied);
	            StringBuilder builder = this.builder;
	            // line2 becomes "artist\nalbum", built in the shared builder.
	            builder.delete(0, builder.length());
	            vh.artist = cursor.getString(1);
	            builder.append(vh.artist);
	            builder.append('\n');
	            vh.album = cursor.getString(2);
	            builder.append(vh.album);
	            int len = builder.length();
	            // A 250-char artist and album pair, for example, replaces the 200-char array with
	            // a 250-char one.
	            if (vh.buffer2.length < len) {
	                vh.buffer2 = new char[len];
	            }
	            
	            builder.getChars(0, len, vh.buffer2, 0);
	            vh.line2.setText(vh.buffer2, 0, len);
	            vh.id = cursor.getLong(0);
	            
	            ImageButton rb = vh.rightButton;
	            // Column 4 is the download URL; without it the button is disabled and shows the
	            // off icon.
	            String url = cursor.getString(4);
	            if (null != url) {
	            	vh.url = cursor.getString(4);
	            	rb.setEnabled(true);
	            	rb.setImageResource(R.drawable.download_on);
	            } else {
	            	vh.url = null;
	            	rb.setEnabled(false);
	            	rb.setImageResource(R.drawable.download_off);
	            }
	            // The button's tag is the holder, so the click listener can find the row's data.
	            rb.setTag(vh);
	
	            String path = MusicUtils.getPath();
	            String url2 = cursor.getString(5);
            	// Highlights the row whose preview URL equals the path MusicUtils reports.
            	boolean playing = null != url2 ? url2.equals(path) : false;
            	view.setBackgroundResource(playing ? R.drawable.list_item_background_playing : R.drawable.list_item_background);
        	}
        }
        
        /**
         * Builds the file name as "artist-album-title", for example "A-B-C". DownloadManager
         * ignores an id that is already queued, but the toast shows either way.
         */
        private View.OnClickListener downloadListener = new View.OnClickListener()
        {
        	@Override
			public void onClick(View button) {
				ViewHolder vh = (ViewHolder) button.getTag();
				StringBuilder b = builder;
				builder.delete(0, builder.length());
				b.append(vh.artist);
				b.append('-');
				b.append(vh.album);
				b.append('-');
				String title = new String(vh.buffer1.data, 0, vh.buffer1.sizeCopied);
				b.append(title);
				String filename = builder.toString();
				downloadMgr.request(vh.id, vh.url, filename, vh.artist, title, vh.album);
				Toast.makeText(activity, String.format(getString(R.string.download_start), title),
						Toast.LENGTH_LONG).show();
			}
        };

		/**
		 * Keeps listCursor pointing at the adapter's cursor, swapped under the same lock that
		 * bindView holds.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			synchronized(cursorLock) {
				super.changeCursor(cursor);
				listCursor = cursor;
			}
		}
		
		/**
		 * Returns a fresh, unfiltered cursor because getListCursor ignores the constraint.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return getListCursor(constraint.toString());
		}

        /**
         * Caches a row's views and the data the download click needs.
         */
        class ViewHolder
        {
            TextView line1;
            TextView line2;
            char[] buffer2;
            CharArrayBuffer buffer1;
            ImageButton rightButton;
            long id;
            String artist;
            String album;
            String url;
        }
    }
    
    @Override
	public int getContentLayout() {
        return R.layout.downloads;
    }

    /**
     * Checks for a network before opening the screen.
     */
    public static void show(Activity activity)
    {
    	if (!AndroidUtil.hasNetwork()) {
        	OKPrompt.show(activity, -1, R.string.no_network_title, R.string.no_network_message,
        			true, R.drawable.ic_dialog_alert);
    	} else {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClass(activity, Downloads.class);
	        activity.startActivity(intent);
    	}
    }

    /**
     * A low-priority worker that takes queued download requests in FIFO order. It writes each file
     * to destDir, hands successes to the media scanner, and reports results to whichever activity
     * and handler it currently holds. The queue and id map are guarded by downloadLock, and the
     * scan state by the scanner's monitor.
     */
    static class DownloadManager extends Thread
    {
    	private Object downloadLock = new Object();
    	private ArrayList<DownloadReq> downloadQueue;
    	/**
    	 * Holds only queued ids; run removes an entry when it takes the request, so the same id
    	 * can be requested again while it is downloading.
    	 */
    	private HashMap<Long,DownloadReq> downloadReqs;
    	MediaScannerConnection scanner;
    	/**
    	 * Maps a saved file path to its request until the scanner reports completion.
    	 */
    	HashMap<String,DownloadReq> scanning;
    	private Handler handler;
    	private Activity activity;
    	/**
    	 * File names are appended directly to it, so it must end with a separator.
    	 */
    	private String destDir;
    	/**
    	 * Set by exit; run returns only when this is set and the queue is empty.
    	 */
    	private boolean stop;
    	private NotificationManager nm;
    	
    	public DownloadManager(String name, Activity activity, Handler handler)
    	{
    		super(name);
    		setPriority(Thread.MIN_PRIORITY);
    		this.activity = activity;
    		this.handler = handler;
    		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    		this.downloadQueue = new ArrayList<DownloadReq>();
    		this.downloadReqs = new HashMap<Long,DownloadReq>();
    		this.scanning = new HashMap<String,DownloadReq>();
			// The connection completes asynchronously, so scannerConnected and fileToScan cover
			// scans asked for before it connects.
			scanner = new MediaScannerConnection(RendaDorApp.getInstance(), scannerClient);
			scanner.connect();
			String[] dirs = AndroidUtil.getMusicDirsFromPref();
			if (0 != dirs.length) {
				destDir = dirs[0];
			} else {
				destDir = SdCardHandler.getRootDir() + File.separator;
			}
    	}
    	
    	@Override
		public void run() {
    		while (true) {
    			DownloadReq req;
    			synchronized (downloadLock) {
    				int size = downloadQueue.size();
	    			if (size <= 0) {
	    				if (stop) {
	    					return;
	    				}
		    			try {
							// Woken by request or exit; an interrupt simply loops and checks
							// again.
							downloadLock.wait();
						} catch (InterruptedException e) {}
		    			continue;
	    			}
	    			req = downloadQueue.remove(0);
	    			downloadReqs.remove(req.id);
    			}
    			// Posts the ongoing notification before the transfer starts.
    			notify(req, true);
    			String url = req.url;
    			int res = download(url, req);
    			req.result = res;
				// Failures finish here at once; successes finish from onScanCompleted once the
				// file is indexed.
				if (0 != res) {
					finishDownload(req);
				} 
    		}
		}
    	
    	/**
    	 * Called from the worker thread or the scanner callback. It replaces the progress
    	 * notification and posts the request to the current handler.
    	 */
    	final void finishDownload(DownloadReq req)
    	{
    		notify(req, false);
    		Message msg = Message.obtain(handler, MSG_DOWNLOAD_DONE, req);
    		handler.sendMessage(msg);
    	}

    	/**
    	 * Both are guarded by the scanner's monitor.
    	 */
    	boolean scannerConnected;
    	String fileToScan;
    	private MediaScannerConnection.MediaScannerConnectionClient scannerClient =
    		new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					synchronized (scanner) {
						scannerConnected = true;
						if (null != fileToScan) {
							scanner.scanFile(fileToScan, null);
							fileToScan = null;
						}
					}
				}
	
				@Override
				public void onScanCompleted(String path, Uri uri) {
					DownloadReq req;
					synchronized (scanner) {
						// Keyed by the exact path passed to scanFile.
						req = scanning.remove(path);
					}
					if (null != req) {
						finishDownload(req);
					} else {
						log.error("Downloads.DownloadManager.onScanCompleted: null req for " + path);
					}
				}
    	};
    	
    	/**
    	 * The ongoing form shows an indeterminate progress bar and opens this screen when tapped.
    	 * The finished form, under the same id, replaces it. A failure opens Downloads on that
    	 * row. A success opens DownloadLauncher if MusicUtils finds the track, and
    	 * TrackBrowserActivity otherwise.
    	 */
    	private void notify(DownloadReq req, boolean active)
    	{
    		Notification n = new Notification();
    		if (active) {
    			n.icon = android.R.drawable.stat_sys_download;
    			n.flags |= Notification.FLAG_ONGOING_EVENT;
                RemoteViews contentView = new RemoteViews(AndroidUtil.getPackageName(), R.layout.status_bar_ongoing_progress);
                contentView.setTextViewText(R.id.title, req.title);
                // A max of 0 with indeterminate set shows a spinner-style bar.
                contentView.setProgressBar(R.id.progress_bar, 0, 0, true);
                contentView.setImageViewResource(R.id.appIcon, R.drawable.stat_sys_download);
                n.contentView = contentView;
                Intent intent = new Intent(activity, Downloads.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                n.contentIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                nm.notify((int)req.id, n);
    		} else {
    			n.icon = android.R.drawable.stat_sys_download_done;
    			n.when = System.currentTimeMillis();
    			int res = req.result;
    			Intent intent;
    			if (0 == res) {
    				// res is reused from here on as the message string resource.
    				res = R.string.download_success;
    				String title = req.title;
    				int id = MusicUtils.findTrack(req.artist, title, req.album);
    				if (-1 == id) {
        				intent = new Intent(activity, TrackBrowserActivity.class);
    				} else {
            			intent = new Intent(activity, DownloadLauncher.class);
            			intent.putExtra(INTENT_ID, id);
            			intent.putExtra(INTENT_TITLE, title);
                        intent.putExtra(INTENT_SELECTED_ITEM, req.id);
    				}
    			} else {
    				intent = new Intent(activity, Downloads.class);
        			intent.putExtra(INTENT_SELECTED_ITEM, req.id);
    			}
    			intent.setAction(Intent.ACTION_VIEW);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		// The request id as request code, together with FLAG_UPDATE_CURRENT, gives each
        		// download its own PendingIntent and extras instead of one shared one.
        		n.setLatestEventInfo(activity, req.title, activity.getString(res), PendingIntent.getActivity(activity, (int)req.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    			nm.notify((int)req.id, n);
			}
    	}

    	/** Download the URL and add a media entry.
		 * @return 0 = success, or an error string resource id */
    	private int download(String url, DownloadReq req)
		{
			BufferedOutputStream out = null;
			int ret = 0;
			String extension;
			// The extension is everything from the last '.' in the URL's final path segment, e.g.
			// ".../song.mp3" gives ".mp3"; with no dot there, ".mp3" is used.
			int pos = url.lastIndexOf('.');
			if (pos >= 0 && pos > url.lastIndexOf('/')) {
				extension = url.substring(pos);
			} else {
				extension = ".mp3";
			}
			// The name is built from req.filename plus the extension, for example "A-B-C.mp3".
			String filename = destDir + toFileName(req.filename + extension);
			try {
    			out = new BufferedOutputStream(new FileOutputStream(filename), 128 * 1024);
				// 200 means success; 1000 maps to err_no_space; any other code maps to
				// err_io_network.
				ret = Web.getWebContent(Uri.parse(url), out);
				if (200 == ret) {
					Analytics.event("Download", "Url", url);
					ret = 0;
				} else {
					if (1000 == ret) {
						ret = R.string.err_no_space;
					} else {
						ret = R.string.err_io_network;
					}
				}
			} catch (Exception e) {
				// Any exception, including failing to open the file, becomes a write error.
				ret = R.string.err_io_write;
				log.error("Downloads.DownloadManager.download:", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// A failed close can override the earlier result, even a success.
						ret = e instanceof IOException && "No space left on device".equals(e.getMessage()) ?
								R.string.err_no_space : R.string.err_io_write;
						if (R.string.err_io_write == ret) {
							log.error("Downloads.DownloadManager.download:", e);
						}
					}
				}
			}
			// Only successfully written files are scanned.
			if (0 == ret) {
				scan(filename, req);
			}
			return ret;
		}

		/**
		 * For example, "AC/DC-Live-Song.mp3" becomes "AC_DC-Live-Song.mp3".
		 */
		private static String toFileName(String name)
		{
			return name.replace('/', '_').replace(File.separatorChar, '_');
		}

		private void scan(String filename, DownloadReq req)
		{
			synchronized (scanner) {
				// Registered before scanning so that onScanCompleted finds the request.
				scanning.put(filename, req);
				if (!scannerConnected) {
					fileToScan = filename;
				} else {
					scanner.scanFile(filename, null);
				}
			}
		}
		
		/**
		 * Duplicates are checked only against requests still queued; notify wakes the waiting
		 * worker.
		 */
		public void request(long id, String url, String filename, String artist, String title, String album)
		{
			DownloadReq req = new DownloadReq();
			req.id = id;
			req.url = url;
			req.filename = filename;
			req.artist = artist;
			req.title = title;
			req.album = album;
			synchronized (downloadLock) {
				if (null == downloadReqs.get(id)) {
					downloadQueue.add(req);
					downloadReqs.put(id, req);
					downloadLock.notify();
				}
			}
		}
		
		/**
		 * Drops queued requests and undelivered result messages; a download already running
		 * continues.
		 */
		public void clear()
		{
			synchronized (downloadLock) {
				downloadQueue.clear();
				downloadReqs.clear();
				handler.removeMessages(MSG_DOWNLOAD_DONE);
			}
		}
		
		public void exit()
		{
			synchronized (downloadLock) {
				clear();
				// The worker finishes its current download, sees the empty queue and returns.
				stop = true;
				downloadLock.notify();
			}
		}

		/**
		 * result is 0 on success or an error string resource id, set by run.
		 */
		class DownloadReq
		{
			long id;
			String url;
			String filename;
			String artist;
			String title;
			String album;
			int result;
			
			@Override
			public String toString()
			{
				return "id = " + id +
					", url = " + url +
					", filename = " + filename +
					", result = " + result;
			}
		}
    }
}
