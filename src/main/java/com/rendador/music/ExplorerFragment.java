/*
 * Browses the device file system as a list of folders and audio or video files, and starts
 * playback, queueing, playlist additions, tag edits, identification or deletion from it. loadList
 * scans the current folder through ExplorerFilter into the directories and files lists, sort
 * orders them, and getListCursor wraps the result in an ExplorerCursor that ExplorerListAdapter
 * binds. While binding, rows that still lack folder counts or audio metadata are queued to two
 * low-priority worker threads; these fill the shared ExplorerRow in place and post message 1 to
 * the handler so the list redraws, but only while the cursor id they captured is still the one
 * shown. cursorLock guards listCursor between the UI thread and the workers, and activeFileList
 * lets interrupt() stop listings in progress. A history of visited folders feeds the action bar
 * spinner and the back, up and forward controls, and PerformTask threads walk folders to enqueue
 * audio in growing batches.
 */
package com.rendador.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.data.ExplorerCursor;
import com.rendador.data.ExplorerRow;
import com.rendador.data.RendaDorFile;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.util.LowPriThread;
import com.rendador.widget.PromptDialog;
import com.rendador.widget.TagEditor;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExplorerFragment extends MediaListFragment implements View.OnCreateContextMenuListener, MusicUtils.Defs {
    private static final Logger log                   = Logger.getRootLogger();
    /**
     * Static, so every instance of the fragment shares it; createTask adds each new PerformTask,
     * interruptBatchProc shuts down and clears them all, and batch tasks remove themselves through
     * removeTask when run ends.
     */
    private static List<PerformTask> activeTask = new ArrayList<PerformTask>();
    /**
     * Monitor for the play-all and shuffle-all callback in onListItemClick, so one batch is
     * enqueued at a time and the stopped check and enqueue happen together.
     */
    private Object playShuffle = new Object();
    
    /**
     * Folder names from the system_dir resource; ExplorerFilter hides them only while the current
     * folder is the root.
     */
    private static final HashSet<String> systemFolders;
    /**
     * Maps a lowercase extension to its type. It is synchronized because ValidFileFilter adds
     * entries while the UI thread and the worker and task threads all read it.
     */
    private static Map<String, ExtnType> extnHashMap;
    /**
     * Substrings matched against a MIME type by ValidFileFilter.checkMimeType to decide whether an
     * extension missing from the resources is media.
     */
    private static String[] mimeTypes;
    /**
     * Sort labels in menu order; addSubMenu makes each item id equal to its index here, and that
     * index is used directly as curSortOrder.
     */
    private static final String[] sortOpts;
   
    static {
        // Runs once per class load and needs the application instance to exist already. The video
        // loop runs after the audio loop, so an extension in both resource arrays ends up as
        // VIDEO_EXTN.
        Resources res = RendaDorApp.getInstance().getResources();
        String systemDir[] = res.getStringArray(R.array.system_dir); 
        systemFolders = new HashSet<String>(systemDir.length);
        for (String folder : systemDir) {
            systemFolders.add(folder);
        }
        

        String audioExtns[] = res.getStringArray(R.array.audio_extensions);
        String videoExtns[] = res.getStringArray(R.array.video_extensions);
        extnHashMap         = Collections.synchronizedMap(new HashMap<String, ExtnType>(audioExtns.length + videoExtns.length));
        for (String extn : audioExtns) {
            extnHashMap.put(extn, ExtnType.AUDIO_EXTN);
        }
        for (String extn : videoExtns) {
            extnHashMap.put(extn, ExtnType.VIDEO_EXTN);
        }
        mimeTypes           = res.getStringArray(R.array.mime_types);
        sortOpts            = res.getStringArray(R.array.sort_name);
    }

    /**
     * cursorLock covers listCursor and reads that depend on its position; the workers take it only
     * to compare cursor ids before asking for a redraw. lock covers the files list between a
     * rescan in loadList and the clone made by the art thread.
     */
    private Object cursorLock = new Object();
    private Object lock       = new Object();    

    private static final int      STATE_PROCESS_NONE      = 0;
    private static final int      STATE_PROCESS_SONG      = 1;
    /**
     * STATE_PROCESS_SONG while a play, queue or playlist task runs; onKeyDown then cancels the
     * task on back instead of navigating, and the handler's result messages set it back to
     * STATE_PROCESS_NONE.
     */
    private        int            state                   = STATE_PROCESS_NONE;
    private        PerformTask    curTask;
    
    private         ExpArtCntWorker expArtCntWorker;    
    private         ExpMetadataWorker expMetaDatWorker;
    
    /**
     * Each worker has a list of pending requests plus a map keyed by row id; the map rejects a
     * second request for a row already waiting. Both are read and changed only under the matching
     * lock object.
     */
    private         ArrayList<ExpReq> expArtCntQueue;
    private         ArrayList<ExpReq> expMetaDatQueue;
    private         HashMap<Integer, Object> expArtCntReqs;
    private         HashMap<Integer, Object> expMetaDatReqs;
    
    private         Object expArtCntLock     = new Object();
    private         Object expMetaDatLock    = new Object();

    private String           unknownAlbum;
    private String           unknownArtist;

    private static final String itemSep                = "  ";
    private              String lineSep;

    /**
     * Stays -1 until newView measures the first row icon; the value is then applied to every icon
     * and passed to AlbumArt.getExpThumb as the thumbnail size.
     */
    private int artSize = -1;

    private Drawable folderIcon;
    private Drawable audioIcon;    
    private Drawable videoIcon;
    
    private boolean portrait;


    /**
     * Cursor column indexes, written by ExplorerListAdapter.getColumnIndices each time a cursor is
     * installed and read by the fragment's click and menu code as well.
     */
    private int        fileNameIdx, filePathIdx, fileSizeIdx, fileTypeIdx, fileExtIdx, fileTimeIdx, 
                        fileAlbumIdx, fileArtistIdx, fileTitleIdx, fileDurationIdx, itemIdx, fileTrackNumberIdx;
    private int        audioFilesIdx, videoFilesIdx, foldersIdx;
    private View       sortBtn, backBtn, upBtn, fwdBtn;
    private ImageView  albumArtView;
    /**
     * Art shown in albumArtView for the current folder; selectFolder seeds it from the folder's
     * thumbnail, and loadList searches the folder's files for one when it is still null.
     */
    private Drawable   albumArt;
    private ActionBar  bar;
    private MenuItem[] sortItems;
    private MenuItem   backMenu, upMenu, fwdMenu;
    private Resources  res;
    private View       playAll, shuffleAll;
    /**
     * Row chosen by the last context menu; onContextItemSelected, addToPlaylist and the tag and
     * identify results in onActivityResult all act on it.
     */
    private ExplorerRow curRow;

    private String  curDirPath;
    private int     curSortOrder;
    private ArrayList<ExplorerRow> directories;
    private ArrayList<ExplorerRow> files;
    /**
     * Root path; at the root the system folders are hidden, the up action is disabled, and no art
     * search is made.
     */
    private String  root = File.separator;

    /**
     * Every RendaDorFile whose listing is in progress is registered here, so interrupt() can stop
     * it from another thread.
     */
    private List<RendaDorFile> activeFileList = new ArrayList<RendaDorFile>();
    
    /**
     * List position to restore in initList; set from history, from saved state or from the first
     * visible row before a delete.
     */
    private          int				selectedPosition;
    private          boolean		    musicWasPlaying;
    /**
     * Number of header rows (play all, shuffle all) above the cursor rows; list positions are
     * shifted by it to reach cursor positions.
     */
    private          int			    numHeaders;
    private          boolean		    showMeta;

    private History  hist = new History();
    /**
     * Index into both history lists; it selects the spinner item and the entry whose scroll
     * position gets saved.
     */
    private int      curHistoryPosition = 0;

    private static final String STATE_CUR_SELECTION = "postion";
    private static final String STATE_HIST_LIST     = "histList";
    private static final String STATE_HIST_POSITION = "histPostion";
    private static final String STATE_HIST_POS_LIST = "histPosList";
    private static final String INTENT_WAS_PLAYING  = "wasPlaying";

    /**
     * false makes the next loadList rescan the folder; while true, loadList only re-sorts the rows
     * already held, which is how a sort change avoids a rescan.
     */
    public              boolean validList;
    /**
     * Running counters handed to each ExplorerRow during one scan; loadList resets both to 0
     * before listing.
     */
    public              int     dirIndex            = 0,
                                fileIndex           = 0;
    /**
     * Set by onSaveInstanceState so that an onDestroy during recreation keeps the thumbnail cache
     * and albumArt; onDestroy resets it afterwards.
     */
    private             boolean configurationChanged;

    private static final int    EXPLORER                = 1;
    private static final int    NAME_ASCENDING          = 1;
    private static final int    SIZE_ASCENDING          = 2;
    /**
     * Sort orders 0 to 7 match the positions in sortOpts; TYPE_ASCENDING, value 0, is the default
     * when nothing was saved.
     */
    private static final int    TYPE_ASCENDING          = 0;
    private static final int    DATE_ASCENDING          = 3;

    /**
     * Handler message codes: 1 redraws the list, 2 shows albumArt, 3 to 6 end a playlist, queue,
     * play or empty-folder operation. Values only need to be unique among messages, so sharing
     * numbers with the sort constants does not matter.
     */
    private static final int    PLAYLIST_UPDATED        = 3;
    private static final int    TITLE_ART_UPDATE        = 2;
    private static final int    AUDIO_QUEUED            = 4;
    private static final int    AUDIO_PLAYED            = 5;
    private static final int    NAME_DESCENDING         = 5;
    private static final int    TYPE_DESCENDING         = 4;
    private static final int    SIZE_DESCENDING         = 6;
   
    private static final int    DATE_DESCENDING         = 7;
    private static final int    NO_AUDIO_FILES          = 6;
    /**
     * Written into all three folder counts when a folder has more entries than FILE_COUNTER_LIMIT
     * allows; bindView then shows the limit message instead of counts.
     */
    private static final int    FILE_LIMIT_EXCEEDED     = -2;

    /**
     * Batches start at 100 paths and double each time, so large folders begin playing after the
     * first 100 files are found.
     */
    private static final int    START_BATCH_SIZE        = 100;
    private static final int    FILE_COUNTER_LIMIT      = 1000;
    private static final int    MAX_HISTORY_LIST_SIZE   = 50;

    /**
     * Put into a row's audio count when its count request is queued; bindView requests only when
     * the count is -1, so this stops repeat requests, and as a negative value it is drawn as a
     * blank.
     */
    private static final int    DEFAULT_COUNT           = -3;
    private static final int    MENU_SHOW_HIDE_META     = 101;
    
    /**
     * Back-key settings read in onStart: keyBackNormal true keeps the platform back behaviour,
     * false makes back step through folder history; keyBackPrompt true shows the one-time choice
     * dialog.
     */
    private boolean             keyBackNormal;
    private boolean             keyBackPrompt;

    private Help.Topic          helpTopic = Help.Topic.EXPLORER;

    private enum ExtnType  {
        AUDIO_EXTN, 
        VIDEO_EXTN, 
        UNKNOWN_EXTN
    };
    
    
    
    /**
     * Accepts a visible name whose last extension maps to AUDIO_EXTN, ignoring case: "Song.MP3"
     * gives "mp3". Calling validFileFilter first also caches an extension that was unknown before
     * the lookup below.
     */
    class AudioFilter {
        public boolean accept(String name) {
            boolean     accepted = false;
            if (!name.startsWith(".") && validFileFilter.accept(null, name)) {
                int nIndex    = name.lastIndexOf('.');            
                String szExtn = name.substring(nIndex + 1).toLowerCase(Locale.US); 
                ExtnType extn = extnHashMap.get(szExtn);
                if (extn == ExtnType.AUDIO_EXTN) {
                    accepted = true;
                }
            }
            return accepted;
        }
    }

    private final AudioFilter audioFilter = new AudioFilter();

    /*
     * All the reqest received from list will get queued and processed one by
     * one. To avoid duplicates two data structures are used. 1. Queue, for storing valid
     * requests from list. 2. Hash, for rejecting duplicate request based on view position
     * sent by list.
     */

    private class ExpMetadataWorker extends Thread {
        /**
         * Marker value stored in expMetaDatReqs; only the presence of a key matters.
         */
        private Object present = new Object();
        private boolean stop;

        /**
         * Runs at minimum priority so metadata reads compete little with the UI.
         */
        public ExpMetadataWorker(String name) {
            super(name);
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Loop: take the newest request, read the file's metadata outside the lock, write album,
         * artist, title, duration and track number into the shared ExplorerRow, then ask for a
         * redraw if that row's cursor is still shown. An empty queue clears the duplicate map so
         * the same rows can be asked for again, then waits; after any wake-up a set stop flag ends
         * the thread.
         */
        @Override
        public void run() {
            while (true) {
                int cursorId;                
                ExpReq req;

                synchronized (expMetaDatLock) {
                    int size = expMetaDatQueue.size();
                    if (size <= 0) {
                        try {

                            if (expMetaDatQueue.size() == 0) {
                                expMetaDatReqs.clear();
                            }

                            expMetaDatLock.wait();
                        }
                        catch (InterruptedException e) {}
                        if (stop) {
                            return;
                        } else {
                            continue;
                        }
                    }

                    // Removes from the end, so the most recently bound rows are served first: if
                    // rows 10, 11 and 12 were queued in that order, 12 is read first.
                    req             = expMetaDatQueue.remove(size - 1);
                    Object existing = expMetaDatReqs.get(req.pos);
                    if (existing == null) {
                        log.error(getClass(), "run: no mapping for pos " + req.pos);
                    }
                }
                String path = req.path;                
                cursorId    = req.cursorId;
                // Read outside expMetaDatLock so request() on the UI thread never waits for file
                // I/O.
                CoreMetaData metaDataArr[] = MusicUtils.getMeta(new String [] {path});
                if (metaDataArr != null) {
                    CoreMetaData metaData = metaDataArr[0];
                    if (metaData != null) {
                        req.er.duration     = metaData.getDuration();
                        req.er.trackNumber  = metaData.getTrackNum();
                        // Keeps the value below 1000 for display, e.g. 2005 becomes 5.
                        if (req.er.trackNumber >= 1000) {
                            req.er.trackNumber  = req.er.trackNumber % 1000;
                        }
                        req.er.album        = MusicUtils.checkUnknown(metaData.getAlbum(), 2);
                        req.er.artist       = MusicUtils.checkUnknown(metaData.getArtist(), 1);
                        String title   = metaData.getTitle();
                        if (title != null) {
                            req.er.title        = title;
                        } else {
                            // Without a title tag the row shows its file name in the title slot.
                            req.er.title        = req.er.name;
                        }
                    } else {
                        // With no metadata, album and artist get the unknown strings rather than
                        // null, so bindView does not see both null and does not queue the file
                        // again.
                        req.er.album    = unknownAlbum;
                        req.er.artist   = unknownArtist;
                    }
                } else {
                    req.er.album        = unknownAlbum;
                    req.er.artist       = unknownArtist;
                }
                boolean validCursor = false;
                // Rows from a cursor that has since been replaced are still filled in, but no
                // redraw is posted for them.
                synchronized (cursorLock) {

                    ExplorerCursor cursor = (ExplorerCursor) listCursor;
                    if (cursor != null && cursor.getId() == cursorId) { 
                        validCursor = true;
                    }
                }
                
                if (validCursor) {                    
                    // Removing first collapses many finished requests into one pending redraw.
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                }
                if (stop) {
                    break;
                }
            }
        }

        // Called from UI thread.
        public void request(int pos, int cursorId, String path, ExplorerRow er, String artistDefault) {
            // Called from bindView on the UI thread. The given default string goes into er.album
            // before queueing, so later binds of this row find album non-null and skip the
            // request, while the row keeps showing file data until the worker finishes. A row id
            // already queued is dropped; only the marker is set.
            ExpReq req = new ExpReq();

            req.pos         = pos;
            req.path        = path;
            req.cursorId    = cursorId;
            er.album        = artistDefault;
            req.er          = er;
            synchronized (expMetaDatLock) {
                Object existing = expMetaDatReqs.get(pos);
                if (existing == null) {

                    expMetaDatQueue.add(req);
                    expMetaDatReqs.put(pos, present);
                    expMetaDatLock.notify();

                }
            }
        }

        /**
         * Drops all waiting requests and the pending redraw and playlist messages; a request
         * already taken by run still completes and writes its row.
         */
        public void clear() {
            synchronized (expMetaDatLock) {
                expMetaDatQueue.clear();
                expMetaDatReqs.clear();
                handler.removeMessages(1);
                handler.removeMessages(PLAYLIST_UPDATED);
            }
        }

        /**
         * Wakes a waiting thread so it sees stop and returns; a thread busy with a request ends
         * after finishing it.
         */
        public void exit() {
            stop = true;
            synchronized (expMetaDatLock) {
                expMetaDatLock.notify();
            }
        }
    }

    /*
     * 1. All the reqest received from list will get queued and processed one by one.
     * To avoid duplicates two data structures are used.
     * a. Queue, for storing valid requests from list.
     * b. Hash, for rejecting duplicate request based on view position sent by list.
     */

    private class ExpArtCntWorker extends Thread {
        /**
         * Marker value stored in expArtCntReqs; only the presence of a key matters.
         */
        private Object present = new Object();
        private boolean stop;

        public ExpArtCntWorker(String name) {
            super(name);
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Same queue discipline as ExpMetadataWorker, but each request lists one folder with
         * fileCountFilter to count its subfolders, audio and video files and pick art, then stores
         * the results in the row and redraws if its cursor is current.
         */
        @Override
        public void run() {
            while (true) {
                int cursorId;
                String path;
                ExpReq req;

                synchronized (expArtCntLock) {
                    int size = expArtCntQueue.size();
                    if (size <= 0) {
                        try {

                            if (expArtCntQueue.size() == 0) {
                                expArtCntReqs.clear();
                            }

                            expArtCntLock.wait();
                        }
                        catch (InterruptedException e) {}
                        if (stop) {
                            return;
                        } else {
                            continue;
                        }
                    }

                    req             = expArtCntQueue.remove(size - 1);
                    Object existing = expArtCntReqs.get(req.pos);
                    if (existing == null) {
                        log.error(getClass(), "run: no mapping for pos " + req.pos);
                    }
                }
                path    = req.path;
                cursorId = req.cursorId;

                // Registered in activeFileList while listing so interrupt() on the UI thread can
                // stop a slow folder; the counts then cover only what was seen before the stop.
                RendaDorFile dir = new RendaDorFile(path);                

                synchronized (activeFileList) {
                    activeFileList.add(dir);
                }
                // fileCountFilter is a single instance used only by this thread; its counters
                // accumulate, so reset must come before each folder.
                fileCountFilter.reset();
                fileCountFilter.setActiveRendadorFile(dir);               
                dir.listFiles(fileCountFilter);                
                synchronized (activeFileList) {
                    activeFileList.remove(dir);
                }
                
                // Counts replace the DEFAULT_COUNT placeholder; when the limit was passed all
                // three are FILE_LIMIT_EXCEEDED.
                req.er.folders      = fileCountFilter.dirCounter;
                req.er.audioFiles   = fileCountFilter.audioCounter;                
                req.er.videoFiles   = fileCountFilter.videoCounter;
                // The folder keeps the generic folder icon when none of its files yields art.
                req.er.thumb        = fileCountFilter.art == null ? folderIcon : fileCountFilter.art;                
                boolean validCursor = false;
                synchronized (cursorLock) {
                    ExplorerCursor cursor = (ExplorerCursor) listCursor;
                    if (cursor != null && cursor.getId() == cursorId) { 
                        validCursor = true;
                    }
                }
                if (validCursor) {                    
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                }
                if (stop) {
                    break;
                }
            }
        }

        // Called from UI thread.
        public void request(int pos, int cursorId, String path, ExplorerRow er, int audioPendingCount) {
            // Called from bindView on the UI thread. The pending count (DEFAULT_COUNT) goes into
            // er.audioFiles at once so later binds of this row no longer see -1 and do not queue
            // it again; a row id already queued is dropped.
            ExpReq req = new ExpReq();

            req.pos         = pos;
            req.path        = path;
            req.cursorId    = cursorId;
            er.audioFiles   = audioPendingCount;
            req.er          = er;
            synchronized (expArtCntLock) {
                Object existing = expArtCntReqs.get(pos);
                if (existing == null) {

                    expArtCntQueue.add(req);
                    expArtCntReqs.put(pos, present);
                    expArtCntLock.notify();

                }
            }
        }

        /**
         * Also drops a pending TITLE_ART_UPDATE, unlike the metadata worker's clear.
         */
        public void clear() {
            synchronized (expArtCntLock) {
                expArtCntQueue.clear();
                expArtCntReqs.clear();
                handler.removeMessages(1);
                handler.removeMessages(PLAYLIST_UPDATED);
                handler.removeMessages(TITLE_ART_UPDATE);
            }
        }

        public void exit() {
            stop = true;
            synchronized (expArtCntLock) {
                expArtCntLock.notify();
            }
        }
    }
    
    /**
     * One queued row: pos is the cursor row id used as the duplicate key, cursorId ties the work
     * to the cursor that asked, er is the row written in place and path is the file or folder to
     * read.
     */
    private class ExpReq {
        String path;
        int pos, cursorId;
        ExplorerRow er;
    }

    private final FileCountFilter fileCountFilter   = new FileCountFilter();
    private final ValidFileFilter validFileFilter   = new ValidFileFilter();
    private final ExplorerFilter  expFilter         = new ExplorerFilter();

    /**
     * Accepts a name with a real extension, meaning a dot that is neither first nor last, whose
     * type is audio or video. ".mp3" fails at the first dot and "song." at the last. An extension
     * missing from extnHashMap is classified once through checkMimeType and the result,
     * UNKNOWN_EXTN included, is cached so later names skip MimeTypeMap.
     */
    public class ValidFileFilter {
        public boolean accept(File dir, String name) {
            boolean bFlag  = false;

            int nIndex = name.lastIndexOf('.');
            if ((nIndex != -1) && nIndex != 0 && nIndex < name.length() - 1) {
                String szExtn = name.substring(nIndex + 1).toLowerCase(Locale.US);                
                ExtnType extn = extnHashMap.get(szExtn);               
                if (extn == null) {                    
                    extn = checkMimeType(szExtn);                    
                    extnHashMap.put(szExtn, extn);
                }
                if ((extn == ExtnType.VIDEO_EXTN) || (extn == ExtnType.AUDIO_EXTN)) {
                    bFlag = true;
                }
            }
            return (bFlag);
        }

        /**
         * Asks the platform MimeTypeMap for the extension's MIME type; if that type contains any
         * configured entry, it becomes AUDIO_EXTN when it also contains "audio" or VIDEO_EXTN when
         * it contains "video". A type that matches an entry but neither word lets the loop try
         * later entries; with no MIME type or no match the result is UNKNOWN_EXTN.
         */
        protected ExtnType checkMimeType(String szExtn) {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String szMimeType = mimeMap.getMimeTypeFromExtension(szExtn);
            int     nLen        = mimeTypes.length;        
            ExtnType extn       = ExtnType.UNKNOWN_EXTN;
            
            if (szMimeType != null) {
                for (int i = 0; i < nLen; i++) {
                    if (szMimeType.contains(mimeTypes[i])) {
                        if (szMimeType.contains("audio")) {
                            extn = ExtnType.AUDIO_EXTN;
                            break;
                        } else if (szMimeType.contains("video")) {
                            extn = ExtnType.VIDEO_EXTN;
                            break;
                        }
                    }
                }
            }
            return extn;
        }
    };

    /**
     * Passed to RendaDorFile.listFiles and used only for its side effects: each visible entry
     * becomes an ExplorerRow appended to directories (type 1, size 0) or, if it is media, to files
     * (type 2). It always returns false, so the listing's own result holds nothing; the rows are
     * the output.
     */
    class ExplorerFilter implements FileFilter {

        public boolean accept(File dir) {
            String path = dir.getAbsolutePath();
            String name = dir.getName();
            if (!name.startsWith(".")) {
                if (dir.isDirectory()) {
                    // At the root, folders whose names are in systemFolders are left out; in every
                    // other folder all visible subfolders are listed.
                    if (!curDirPath.equals(root) || !systemFolders.contains(name)){
                       ExplorerRow row = new ExplorerRow(path, name,
                                                         0, dir.lastModified(), dirIndex++, (short) 1, 0);
                       directories.add(row);
                    }
                } else if (validFileFilter.accept(null, name)) {
                    files.add(new ExplorerRow(path, name,
                                   dir.length(), dir.lastModified(), fileIndex++, (short) 2, 0));
                    
                }
            }
            return false;
        }
    }

    /**
     * Counts one folder's entries for ExpArtCntWorker and picks its art. After 1001 entries have
     * been counted, the next call sets all three counts to FILE_LIMIT_EXCEEDED and stops the
     * listing. Art is requested from each valid media file in turn until one gives a result; only
     * the first request passes true to getArtFromFile.
     */
    class FileCountFilter implements FileFilter {
        public Drawable     art         = null;
        public int          audioCounter= 0;
        public int          videoCounter= 0;
        public int          dirCounter  = 0;

        public int          iterations  = 0;    
        private boolean     checkFolder = true;
        private RendaDorFile rendaDorFile; 
        
        public boolean accept(File dir) {           
            if (iterations > FILE_COUNTER_LIMIT) {
                // Every call after the limit repeats this, so the sentinel survives any entries
                // the listing still reports after stop().
                audioCounter = dirCounter = videoCounter = FILE_LIMIT_EXCEEDED;
                if (rendaDorFile != null) {
                    rendaDorFile.stop();                 
                }
            } else {
                iterations++;

                String name = dir.getName();
                if (!name.startsWith(".")) {
                    if (dir.isDirectory()) {
                        dirCounter++;
                    } else if (validFileFilter.accept(null, name)) {
                        int nIndex = name.lastIndexOf('.');                      
                        String szExtn = name.substring(nIndex + 1).toLowerCase(Locale.US);
                        ExtnType extn = extnHashMap.get(szExtn);
                        if (extn == ExtnType.VIDEO_EXTN) {
                            videoCounter++;
                        } else { 
                            audioCounter++;
                        }
                        if (art == null) {
                            String path = dir.getAbsolutePath();
                            art        = getArtFromFile(path, checkFolder);
                            checkFolder = false;
                        }
                    }
                }
            }
            return false;
        }
        
        public void setActiveRendadorFile(RendaDorFile rendaDorFile) {
        	this.rendaDorFile = rendaDorFile;
        }
        
        /**
         * Must run before each folder; it also forgets the listing to stop.
         */
        public void reset() {
            audioCounter = dirCounter = videoCounter = 0;
            art = null;
            checkFolder = true;
            rendaDorFile = null;
            iterations = 0;
        }
    }
    /**
     * Binds ExplorerCursor rows to track_list_item views. Files show either file data or, for
     * audio with metadata shown, track, title, duration, artist and album; folders show counts and
     * their modification date. It asks the two workers for missing data and provides fast-scroll
     * sections only for the name sorts.
     */
    private class ExplorerListAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private final StringBuilder builder   = new StringBuilder();
        private       FileIndexer   indexer;
        /**
         * Sort order the current indexer was built for; setIndexer compares it with curSortOrder
         * to decide whether to rebuild.
         */
        private       int           indexerSortOrder = curSortOrder;
        private       DateFormat    df        = null,
                                    tf        = null;
        private       Object[]      emptySections = new Object[] {};
        private final String        allFolders, audioFiles, videoFiles, defaultValue, unknown, fileCounterLimit;

        private class ViewHolder {
            TextView    line1;
            TextView    line2;
            TextView    duration;
            ImageView   icon;
            ImageView   play_indicator;
            View        rightArea;
        }

        private final View.OnClickListener menuListener     = new View.OnClickListener() {
            public void onClick(View view) {
                view.showContextMenu();
            }
        };
        private final Context context;

        /**
         * Clears pending folder-count requests from the previous cursor, then reads the column
         * indexes and builds the indexer before any row is bound. The limit text is formatted with
         * FILE_COUNTER_LIMIT.
         */
        private ExplorerListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            this.context = context;
            expArtCntWorker.clear();

            getColumnIndices(cursor);
            setIndexer(cursor);

            df            = android.text.format.DateFormat.getDateFormat(context);
            tf            = android.text.format.DateFormat.getTimeFormat(context);
            allFolders    = getString(R.string.all_folders);
            audioFiles    = getString(R.string.audio_file);
            videoFiles    = getString(R.string.video_file);
            defaultValue  = "default";
            unknown       = getString(R.string.unknown);
            fileCounterLimit = getString(R.string.file_counter_limit, FILE_COUNTER_LIMIT);
        }
        
        /**
         * Writes the fragment's index fields; getColumnIndexOrThrow throws if the cursor lacks any
         * named column.
         */
        private void getColumnIndices(Cursor cursor) {
            itemIdx        = cursor.getColumnIndexOrThrow("_id");
            fileNameIdx    = cursor.getColumnIndexOrThrow("name");
            filePathIdx    = cursor.getColumnIndexOrThrow("path");
            fileSizeIdx    = cursor.getColumnIndexOrThrow("size");
            fileTypeIdx    = cursor.getColumnIndexOrThrow("dir");
            fileExtIdx     = cursor.getColumnIndexOrThrow("extn");
            fileTimeIdx    = cursor.getColumnIndexOrThrow("time");
            fileAlbumIdx   = cursor.getColumnIndexOrThrow("album");
            fileArtistIdx  = cursor.getColumnIndexOrThrow("artist");
            fileDurationIdx= cursor.getColumnIndexOrThrow("duration");
            audioFilesIdx  = cursor.getColumnIndexOrThrow("audioFiles");
            videoFilesIdx  = cursor.getColumnIndexOrThrow("videoFiles");
            foldersIdx     = cursor.getColumnIndexOrThrow("folders");
            fileTitleIdx   = cursor.getColumnIndexOrThrow("title");
            
            fileTrackNumberIdx = cursor.getColumnIndexOrThrow("trackNumber");
        }

        /**
         * Creates a row view with a ViewHolder in its tag so bindView avoids findViewById. The
         * first icon sets artSize to the smaller side of its layout, e.g. 48 by 56 gives 48, and
         * every icon is then made artSize square.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();

            holder.line1    = (TextView) view.findViewById(R.id.line1);
            holder.line2    = (TextView) view.findViewById(R.id.line2);
            holder.rightArea= view.findViewById(R.id.rightArea);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.icon     = (ImageView) view.findViewById(R.id.icon);

            ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
            if (artSize == -1) {
                artSize = Math.min(params.width, params.height);
            }
            params.height = params.width = artSize; 

            View menu = view.findViewById(R.id.menuButton);
            if (menu != null) {
                menu.setVisibility(View.VISIBLE);
                menu.setOnClickListener(menuListener);
            }
            view.setTag(holder);
            return view;
        }

        /**
         * Chooses the text by row type: type 2 is a file and anything else a folder. Every branch
         * fills line1, line2 and the icon, and resets rightArea, because recycled views keep what
         * the last row set.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {            
            ViewHolder holder       = (ViewHolder) view.getTag();            
            Drawable thumb = null;    
            
            int fileType   = cursor.getShort(fileTypeIdx);
            String path    = cursor.getString(filePathIdx);
            int  id        = cursor.getInt(itemIdx);
            holder.line1.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);
            TextView line1 = holder.line1;
            String name = cursor.getString(fileNameIdx);
            
            
            if (null != holder.rightArea) {
                holder.rightArea.setVisibility(View.GONE);
            }
            if (fileType == 2) {            
                String album  = cursor.getString(fileAlbumIdx);
                String artist = cursor.getString(fileArtistIdx);
                // Divided by 1000 before formatting, e.g. 125000 becomes 125.
                long duration = cursor.getLong(fileDurationIdx) / 1000;
                String fileExtn   = cursor.getString(fileExtIdx);
                
                
                line1.setText(name);
                ExtnType extn = extnHashMap.get(fileExtn);
                if (extn == ExtnType.AUDIO_EXTN) {
                    thumb = audioIcon;                    
                    
                    // File data is shown when metadata is hidden or not yet loaded, that is album
                    // null or the worker's default marker, with artist null. A request is queued
                    // only when both are null; after request() album holds the marker, so binds
                    // until the worker finishes show file data without asking again.
                    if (!showMeta || ((album == null || album == defaultValue) && artist == null)) {
                        if (showMeta && album == null && artist == null) {
                            expMetaDatWorker.request(id, ((ExplorerCursor) cursor).getId(),
                                                     path, ((ExplorerCursor) cursor).getCurRow(), defaultValue);
                        }
                        holder.line2.setText(getFileData(cursor, builder, fileExtn));
                    } else {
                        // With a track number the first line reads "number. title", e.g. 7 and
                        // "Intro" give "7. Intro"; without one it shows the title, and with
                        // neither it keeps the file name.
                        int trackNumber   = cursor.getInt(fileTrackNumberIdx); 
                        String title      = cursor.getString(fileTitleIdx);
                        
                        if (trackNumber > 0) {
                            holder.line1.setText(trackNumber + ". " + cursor.getString(fileTitleIdx));
                        }                        
                        else if (title != null) {
                            holder.line1.setText(cursor.getString(fileTitleIdx));    
                        }
                       
                        if (duration == 0) {
                            holder.duration.setText("");
                        }
                        else {
                            holder.duration.setText(MusicUtils.makeTimeString(duration));
                        }

                        if (null != holder.rightArea) {
                            holder.rightArea.setVisibility(View.VISIBLE);
                        }
                        builder.delete(0, builder.length());
                        builder.append(artist);
                        builder.append(lineSep);
                        builder.append(album);
                        holder.line2.setText(builder.toString());
                    }
                }
                else {
                    if (extn == ExtnType.VIDEO_EXTN) {
                        thumb = videoIcon;
                    }
                    holder.line2.setText(getFileData(cursor, builder, fileExtn));
                }            
            } else {                                
                // A count of -1 means the folder was never requested; DEFAULT_COUNT means it is
                // queued, FILE_LIMIT_EXCEEDED means too many entries, and 0 or more is a real
                // count.
                int audiofilesCnt = cursor.getInt(audioFilesIdx);
                int videofilesCnt = cursor.getInt(videoFilesIdx);
                int foldersCnt    = cursor.getInt(foldersIdx);
                
                line1.setText(name);
                line1.setVisibility(View.VISIBLE);
                // The cursor's thumbnail for this row, or the generic folder icon when it has none
                // yet.
                thumb = ((ExplorerCursor) cursor).getThumb();
                if (thumb == null) {
                    thumb = folderIcon;
                }
                // counts not yet requested for this folder
                if (audiofilesCnt == -1 && path != null) {                    
                   // Queues the folder; the worker then replaces DEFAULT_COUNT with real counts
                   // and posts a redraw.
                   expArtCntWorker.request(id, ((ExplorerCursor) cursor).getId(), path,
                                            ((ExplorerCursor) cursor).getCurRow(), DEFAULT_COUNT);
                }
                              
                builder.delete(0, builder.length());
                
                // Otherwise the text is three label and count pairs separated by two spaces; a
                // negative count is drawn as a single space.
                if (audiofilesCnt == FILE_LIMIT_EXCEEDED) {
                    builder.append(fileCounterLimit);                    
                } else {
                    builder.append(audioFiles);    
                    builder.append((audiofilesCnt >= 0 ?  audiofilesCnt : " "));
                    builder.append(itemSep);
                    builder.append(videoFiles);
                    builder.append((videofilesCnt >= 0 ? videofilesCnt : " "));
                    builder.append(itemSep);
                    builder.append(allFolders);
                    builder.append((foldersCnt >= 0 ? foldersCnt : " "));
                }
                // lineSep is a newline in portrait, so the date goes on its own line, and two
                // spaces in landscape.
                builder.append(lineSep);
                buildDate(cursor, builder);
                holder.line2.setText(builder.toString());
            }
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(thumb);                                 
        }
        
        /**
         * Appends the modification time as date then time in the device's format settings.
         */
        private void buildDate(Cursor cursor, StringBuilder builder) {
            Date modifiedTime     = new Date(cursor.getLong(fileTimeIdx));
            builder.append(df.format(modifiedTime));                        
            builder.append(" ");
            builder.append(tf.format(modifiedTime));
        }

        /**
         * Clears the shared builder, then appends date and time, lineSep, the formatted size, two
         * spaces and the extension, or the unknown string when the extension is null.
         */
        private StringBuilder getFileData(Cursor cursor, StringBuilder builder, String fileExtn) {
            
            builder.delete(0, builder.length());                                  
            
            buildDate(cursor, builder);
            
            builder.append(lineSep);
            builder.append(MusicUtils.getSize(cursor.getLong(fileSizeIdx)));
            builder.append(itemSep);
            builder.append((fileExtn == null ? unknown : fileExtn));
            return builder;
        }

        /**
         * Under cursorLock so a worker comparing cursor ids, or a click reading listCursor, never
         * sees the adapter and listCursor disagree. Pending folder-count requests are dropped
         * because their rows belong to the old cursor.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            synchronized (cursorLock) {
                expArtCntWorker.clear();
                super.changeCursor(cursor);
                listCursor = (ExplorerCursor) cursor;
                getColumnIndices(cursor);
                setIndexer(cursor);
            }
        }

        /**
         * Reuses the indexer with the new cursor when the sort order is unchanged. Otherwise it
         * builds one only for NAME_ASCENDING with the forward alphabet or NAME_DESCENDING with the
         * reversed one; every other order leaves indexer null, which getSections answers with an
         * empty array.
         */
        private void setIndexer(Cursor cursor) { // setting custom scrollbar
            if ( indexer != null && indexerSortOrder == curSortOrder) {
                indexer.setCursor(cursor);
            } else if (indexerSortOrder != curSortOrder || indexer == null) {
                int type = fileNameIdx;
                String alpha = context.getString(R.string.fast_scroll_alphabet);
                indexer = null;

                if (curSortOrder == NAME_ASCENDING) {
                    int columnIdx = fileNameIdx;
                    CharSequence alphabet = context.getString(R.string.fast_scroll_alphabet);
                    indexer = new FileIndexer(cursor, columnIdx, alphabet, 0);
                } else if (curSortOrder == NAME_DESCENDING) {
                    int columnIdx = fileNameIdx;
                    CharSequence alphabet = context.getString(R.string.fast_scroll_alphabet_reverse);
                    indexer = new FileIndexer(cursor, columnIdx, alphabet, 1);
                }

            }
            indexerSortOrder = curSortOrder;
        }

        public Object[] getSections() {
            return (indexer != null) ? indexer.getSections() : emptySections;
        }

        public int getPositionForSection(int sectionIndex) {
            return (indexer != null) ? indexer.getPositionForSection(sectionIndex) : 0;
        }

        public int getSectionForPosition(int position) {
            return (indexer != null) ? indexer.getSectionForPosition(position) : 0;
        }

        /**
         * A filter request rescans through getListCursor with the constraint text.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return getListCursor(constraint.toString());
        }
    }

    /**
     * Two parallel lists that always grow and shrink together: histList holds folder paths and
     * histPosList the first visible row saved for each. Both come back from saved state when there
     * is one.
     */
    public final class History {
        private ArrayList<String>     histList;
        private ArrayList<Integer>    histPosList;

    }

    /**
     * Runs when a spinner item is selected. selectFolder and move only update state and select an
     * item; this is where getCursor runs to load the chosen folder. A folder that no longer exists
     * shows a toast and puts the spinner back on the current entry; choosing the folder already
     * shown just clears the progress indicator.
     */
    private final ActionBar.OnNavigationListener historyListener = new ActionBar.OnNavigationListener() {
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            String newPath = hist.histList.get(itemPosition);
            if (listCursor == null || !newPath.equals(((ExplorerCursor) listCursor).getDir())) {
                if (new File(newPath).exists()) {
                    curHistoryPosition = itemPosition;
                    curDirPath         = newPath;
                    validList          = false;
                    getCursor();
                } else {
                    Toast.makeText(activity, R.string.nonexistent_folder, Toast.LENGTH_LONG).show();
                    bar.setSelectedNavigationItem(curHistoryPosition);
                }
            } else {
                setProgress(false);
            }
            return true;
        }
    };
    
    

    // ///////////////////////////////////////////////////////////////////////////////
    // Fragment
    // ///////////////////////////////////////////////////////////////////////////////
    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {        

        // Restores folder, scroll position, sort order and history from saved state; a missing
        // history position falls back to the history size.
        if (savedInstanceState != null) {
            curDirPath          = savedInstanceState.getString("foldersCurDir");
            selectedPosition    = savedInstanceState.getInt(STATE_CUR_SELECTION, 0);
            curSortOrder        = savedInstanceState.getInt("foldersSortOrder", TYPE_ASCENDING);
            hist.histList       = savedInstanceState.getStringArrayList(STATE_HIST_LIST);
            hist.histPosList    = savedInstanceState.getIntegerArrayList(STATE_HIST_POS_LIST);
            curHistoryPosition  = savedInstanceState.getInt(STATE_HIST_POSITION,-1);
            if (curHistoryPosition == -1) {
                curHistoryPosition = hist.histList.size();
            }

            musicWasPlaying  = savedInstanceState.getBoolean(INTENT_WAS_PLAYING, false);
            
        } else {
            // Fresh start: last folder from preferences, or the root when that path is missing or
            // no longer a directory.
            curDirPath = AndroidUtil.getStringPref(activity, "foldersCurDir", root);
            File dir = new File(curDirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                curDirPath = root;
            }
            curSortOrder    = AndroidUtil.getIntPref(activity, "foldersSortOrder", TYPE_ASCENDING);
        }

        // Without saved history the current folder becomes the only entry, at position 0 with
        // scroll position 0.
        if (hist.histList == null) {
            hist.histList         = new ArrayList<String>();
            hist.histPosList      = new ArrayList<Integer>();
            hist.histList.add(curDirPath);
            hist.histPosList.add(Integer.valueOf(0));
            curHistoryPosition = 0;
        }
        
        res = getResources();
        super.onCreate(savedInstanceState);
        
        // Each worker's queue and map are created before its thread starts, because run reads them
        // as soon as it begins.
        expArtCntQueue      = new ArrayList<ExpReq>();
        expArtCntReqs       = new HashMap<Integer, Object>();
        expArtCntWorker     = new ExpArtCntWorker("TotalFilesWorker");
        
        expArtCntWorker.start();
        
        expMetaDatQueue     = new ArrayList<ExpReq>();
        expMetaDatReqs      = new HashMap<Integer, Object>();
        expMetaDatWorker    = new ExpMetadataWorker("MetaDataWorker");

        expMetaDatWorker.start();

        unknownAlbum    = MusicUtils.getUnknownAlbum();
        unknownArtist   = MusicUtils.getUnknownArtist();
        directories     = new ArrayList<ExplorerRow>();
        files           = new ArrayList<ExplorerRow>();
        
        // Metadata display defaults to on.
        showMeta        = AndroidUtil.getBooleanPref(null, "showMeta", true);
    }

    /**
     * Portrait wires the on-screen sort, back, up and forward buttons, each tagged with its
     * Direction for clickListener; landscape hides the button bar and uses action bar items from
     * onCreateOptionsMenu. The spinner adapter wraps hist.histList itself, so history entries
     * appear there without copying.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View mainView = super.onCreateView(inflater, parent, bundle);

        albumArtView = (ImageView) activity.findViewById(R.id.albumArt); 
        albumArtView.setImageDrawable(albumArt);

        folderIcon = res.getDrawable(RendaDorR.drawable.home_folders);
        audioIcon = res.getDrawable(RendaDorR.drawable.home_music);
        videoIcon = res.getDrawable(RendaDorR.drawable.home_videos);
        
        portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        
        if (portrait) {
            sortBtn = activity.findViewById(R.id.sort);
            sortBtn.setOnClickListener(clickListener);
            registerForContextMenu(sortBtn);

            backBtn = activity.findViewById(R.id.back);
            backBtn.setOnClickListener(clickListener);
            backBtn.setTag(Direction.BACK);

            upBtn = activity.findViewById(R.id.up);
            upBtn.setOnClickListener(clickListener);
            upBtn.setTag(Direction.UP);

            fwdBtn = activity.findViewById(R.id.forward);
            fwdBtn.setOnClickListener(clickListener);
            fwdBtn.setTag(Direction.FORWARD);

            lineSep = "\n";
        } else {
            activity.findViewById(R.id.buttons).setVisibility(View.GONE);
            lineSep = itemSep;
        }
        bar = activity.getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setDisplayShowTitleEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(bar.getThemedContext(), RendaDorR.layout.action_spinner_item_end,
                                                                hist.histList);
        adapter.setDropDownViewResource(RendaDorR.layout.spinner_dropdown_item);
        bar.setListNavigationCallbacks(adapter, historyListener);
        return mainView;
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Selecting the saved history entry fires historyListener, which starts the first load.
        bar.setSelectedNavigationItem(curHistoryPosition);
    }

    @Override
    protected void parseArguments(Bundle bundle) {

    }

    @Override
    protected boolean shouldCheckMedia(){
        return false;
    }

    /**
     * Installs a fresh adapter for listCursor. The play all and shuffle all headers are added once
     * when the folder has rows and removed, with a toast, when it is empty. The saved position is
     * applied only if it lies inside the cursor, and the options menu is rebuilt so the navigation
     * controls match the new folder.
     */
    public void initList(Cursor cursor) {

        albumArtView.setImageDrawable(albumArt);
        setListAdapter(null);
        ListView list = this.list;
        synchronized (cursorLock ) {

            numHeaders      = list.getHeaderViewsCount();
            int cursorCount = listCursor.getCount();

            if (cursorCount != 0) {
                if (numHeaders == 0) {

                    LayoutInflater factory  = activity.getLayoutInflater();
                    playAll                 = getHeading(factory, list, R.string.play_all_songs);
                    list.addHeaderView(playAll, null, true);
                    shuffleAll              = getHeading(factory, list, R.string.shuffle_all_songs);
                    list.addHeaderView(shuffleAll, null, true);
                    numHeaders              = 2;                    
                }
            } else {
                list.removeHeaderView(playAll);
                list.removeHeaderView(shuffleAll);
                Toast.makeText(activity, R.string.no_files, Toast.LENGTH_SHORT).show();
            }
            list.setHeaderDividersEnabled(true);
            setListAdapter(new ExplorerListAdapter(activity, RendaDorR.layout.track_list_item, listCursor, new String[] {},
                                                   new int[] {}));
            if (selectedPosition >= 0 && selectedPosition < cursorCount) {
                list.setSelection(selectedPosition);
            }
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Rescans only when validList is false or a list is missing; otherwise it returns a new sort
     * of the rows already held. After a rescan a folder other than the root without art starts a
     * low-priority search for it, while the root, or a folder whose art is known, posts
     * TITLE_ART_UPDATE at once.
     */
    private ArrayList<ExplorerRow> loadList(String dirPath) {
        curDirPath = dirPath;

        if (validList == false || directories == null || files == null) {

            if (directories != null) {
                directories.clear();
            }

            // Files are cleared and refilled under lock so the art thread never clones a
            // half-built list.
            synchronized (lock) {
                if (files != null) {
                    files.clear();
                }
                dirIndex    = 0;
                fileIndex   = 0;

                // Registered in activeFileList so interrupt() can stop a long listing;
                // ExplorerFilter fills directories and files as entries arrive.
                RendaDorFile dir = new RendaDorFile(curDirPath);
                synchronized (activeFileList) {

                    activeFileList.add(dir);
                }
                dir.listFiles(expFilter);

                synchronized (activeFileList) {
                    activeFileList.remove(dir);
                }

                validList = true;
            }

            if (albumArt == null && !dirPath.equals(root)) {
                new LowPriThread() {
                    @Override
                    public void run() {
                        ArrayList<ExplorerRow> fileList;
                        synchronized (lock) {
                            // Works on a clone so the UI thread can clear or rescan files while
                            // the search runs.
                            fileList = (ArrayList<ExplorerRow>) files.clone();
                        }
                        albumArt    = null;
                        int size    = fileList.size();
                        for (int i = 0; i < size; i++) {
                            ExplorerRow er = fileList.get(i);
                            // Tries each file in listing order and stops at the first art found;
                            // only the first file passes true as the second argument.
                            albumArt = getArtFromFile(er.path, i == 0 ? true : false);
                            if (albumArt != null) {

                                handler.removeMessages(TITLE_ART_UPDATE);
                                Message msg = handler.obtainMessage(TITLE_ART_UPDATE, null);
                                handler.sendMessage(msg);
                                break;
                            }
                        }
                    }
                }.start();
            } else {
                handler.removeMessages(TITLE_ART_UPDATE);
                Message msg = handler.obtainMessage(TITLE_ART_UPDATE, null);
                handler.sendMessage(msg);
            }
        }
        return sort(directories, files);
    }

    /**
     * Sorts copies so the cached lists keep scan order, and always places folders before files.
     * Folders sort by name except for the name-descending and both date orders, where they use the
     * same order as the files. Type and size orders apply to files only.
     */
    private ArrayList<ExplorerRow> sort(ArrayList<ExplorerRow> dirsList, ArrayList<ExplorerRow> filesList) {
        ArrayList<ExplorerRow> list = new ArrayList<ExplorerRow>();
        ArrayList<ExplorerRow> dirs = new ArrayList<ExplorerRow>(dirsList);
        ArrayList<ExplorerRow> fs   = new ArrayList<ExplorerRow>(filesList);

        if (curSortOrder == TYPE_DESCENDING) {
            Collections.sort(dirs, ExplorerRow.NAME_ORDER);
            Collections.sort(fs, ExplorerRow.REVERSE_TYPE_ORDER);
            
            list.addAll(dirs);
            list.addAll(fs);
            
        } 
        else if (curSortOrder == TYPE_ASCENDING) {
            Collections.sort(dirs, ExplorerRow.NAME_ORDER);
            Collections.sort(fs, ExplorerRow.TYPE_ORDER);
                        
            list.addAll(dirs);
            list.addAll(fs);
            
        } 
        else if (curSortOrder == NAME_ASCENDING) {
            Collections.sort(dirs, ExplorerRow.NAME_ORDER);
            Collections.sort(fs, ExplorerRow.NAME_ORDER);
            
            list.addAll(dirs);            
            list.addAll(fs);
                        
        } 
        else if (curSortOrder == NAME_DESCENDING) {
            Collections.sort(dirs, ExplorerRow.REVERSE_NAME_ORDER);
            Collections.sort(fs, ExplorerRow.REVERSE_NAME_ORDER);
            
            list.addAll(dirs);            
            list.addAll(fs);
            
        }
        else if (curSortOrder == SIZE_ASCENDING) {
            Collections.sort(dirs, ExplorerRow.NAME_ORDER);
            Collections.sort(fs, ExplorerRow.SIZE_ORDER);
                       
            list.addAll(dirs);
            list.addAll(fs);
            
        } 
        else if (curSortOrder == SIZE_DESCENDING) {
            Collections.sort(dirs, ExplorerRow.NAME_ORDER);
            Collections.sort(fs, ExplorerRow.REVERSE_SIZE_ORDER);
            
            list.addAll(dirs);
            list.addAll(fs);
            
        }
        else if (curSortOrder == DATE_ASCENDING) {
            Collections.sort(dirs, ExplorerRow.DATE_ORDER);
            Collections.sort(fs, ExplorerRow.DATE_ORDER);
                        
            list.addAll(dirs);
            list.addAll(fs);
            
        } 
        else if (curSortOrder == DATE_DESCENDING) {
            Collections.sort(dirs, ExplorerRow.REVERSE_DATE_ORDER);
            Collections.sort(fs, ExplorerRow.REVERSE_DATE_ORDER);
            
            list.addAll(dirs);
            list.addAll(fs);
            
        }
        return list;
    }

    /**
     * Saves folder, first visible row, sort order and history. configurationChanged tells the
     * onDestroy that follows to keep the thumbnail cache.
     */
    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        outcicle.putString("foldersCurDir", curDirPath);
        selectedPosition = list.getFirstVisiblePosition();
        outcicle.putInt(STATE_CUR_SELECTION, selectedPosition);
        outcicle.putInt("foldersSortOrder", curSortOrder);
        outcicle.putStringArrayList(STATE_HIST_LIST, hist.histList);
        outcicle.putIntegerArrayList(STATE_HIST_POS_LIST, hist.histPosList);

        outcicle.putInt(STATE_HIST_POSITION, curHistoryPosition);
        outcicle.putBoolean(INTENT_WAS_PLAYING, musicWasPlaying);

        configurationChanged = true;
        super.onSaveInstanceState(outcicle);
    }

    /**
     * Resumes music that playVideo paused before opening the video.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (musicWasPlaying) {
            musicWasPlaying = false;
            MusicUtils.play();
        }
        keyBackNormal = AndroidUtil.getBooleanPref(activity, "explorer_back", true);
        keyBackPrompt = AndroidUtil.getBooleanPref(activity, "expBackPrompt", true);
    }
    
    /**
     * Persists folder and sort order so a fresh onCreate, with no saved state, reopens the same
     * view.
     */
    @Override
    public void onStop() {
        super.onStop();
        AndroidUtil.setStringPref(activity, "foldersCurDir", curDirPath);
        AndroidUtil.setIntPref(activity, "foldersSortOrder", curSortOrder);
    }

    /**
     * Stops listings and the active task, then ends both workers; each finishes a request in
     * progress before exiting. The shared thumbnail cache and albumArt are released only when the
     * fragment is not being recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        interrupt();

        expArtCntWorker.exit();
        expMetaDatWorker.exit();

        if (directories != null) {
            directories.clear();
        }
        
        if (files != null) {
            files.clear();
        }
        if (!configurationChanged) {
            AlbumArt.clearExpThumbCache();
            albumArt = null;
        }
        configurationChanged = false;
    }

    /**
     * Request codes match those passed to startActivityForResult from the context menu: 4 new
     * playlist, 10 delete, 21 tag editor, 30 track identification.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

        case 4: // playlist created
            if (resultCode == Activity.RESULT_OK) {
                // The new playlist's id is the last segment of the URI held in the result intent's
                // action string.
                Uri uri = Uri.parse(intent.getAction());
                if (uri != null) {
                    addToPlaylist(Integer.valueOf(uri.getLastPathSegment()));
                }
            }
            break;

        case 10: // items deleted
            if (resultCode == Activity.RESULT_OK) {
                // Keeps the view one row above the first visible one after a delete, e.g. first
                // visible 5 gives 4, when that row is still inside the cursor; the folder is then
                // rescanned.
                int position = list.getFirstVisiblePosition() - 1;
                if (position >= 0 && position < listCursor.getCount() - 1) { 
                    selectedPosition = position;
                }
                validList = false;
                getCursor();
            }
            break;

        case 21: // tags edited
            if (resultCode == Activity.RESULT_OK) {
                if (curRow != null) {
                    // Clearing album and artist makes the next bind find both null and ask the
                    // metadata worker to reread the edited file.
                    curRow.album = curRow.artist = null;
                    ((CursorAdapter) getListAdapter()).notifyDataSetChanged();
                } else {
                    activity.setProgress(true);
                    validList = false;
                    getCursor();
                }
            }
            break;
        case 30: // track identified
            if (resultCode == Activity.RESULT_OK) {
                if (curRow != null) {                    
                    curRow.album = curRow.artist = null;
                    ((CursorAdapter) getListAdapter()).notifyDataSetChanged();
                } else {
                    activity.setProgress(true);
                    validList = false;
                    getCursor();
                }
            }            
            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
        }
    }

    /**
     * Landscape only: the dummy menu's extra items are removed, the sort submenu is added in group
     * 12 and back, up and forward in group 35 with ids equal to their Direction ordinals, which
     * onOptionsItemSelected maps back through Direction.values(). Both orientations then refresh
     * the enabled state of the navigation controls.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {       

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inflater.inflate(R.menu.dummy_menu, menu);
            menu.removeItem(R.id.menu_item2);
            menu.removeItem(R.id.menu_item3);
            menu.removeItem(R.id.menu_item4);
            menu.removeItem(R.id.menu_item5);
            sortItems   = addSubMenu(menu, Menu.NONE, R.string.menu_sort, RendaDorR.drawable.ic_action_sort, 12, sortOpts, curSortOrder);
           
            int pos     = 10;
            backMenu    = menu.add(35, Direction.BACK.ordinal(), pos++, R.string.back_btn);
           
            backMenu.setIcon(RendaDorR.drawable.ic_action_prev).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            upMenu      = menu.add(35, Direction.UP.ordinal(), pos++, R.string.up_btn);
           
            upMenu.setIcon(RendaDorR.drawable.ic_action_up).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            fwdMenu     = menu.add(35, Direction.FORWARD.ordinal(), pos++, R.string.fwd_btn);
            
            fwdMenu.setIcon(RendaDorR.drawable.ic_action_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        setNavigationBtnState();
        super.onCreateOptionsMenu(menu, inflater);
        MusicUtils.makeStandardMenu(activity, menu, false, true, true);        
    }

    /**
     * Removing before adding keeps exactly one show or hide item whose label matches the current
     * showMeta.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        menu.removeItem(MENU_SHOW_HIDE_META);
        menu.add(1, MENU_SHOW_HIDE_META, 200, (showMeta ? R.string.hide_meta : R.string.show_meta)).setIcon(R.drawable.ic_menu_show_meta);
    }
    
    /**
     * Group 12 ids are sort indexes; a new order re-sorts through getCursor without a rescan
     * because validList stays true. Toggling metadata is saved and redraws visible rows, so
     * bindView applies the new mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemUnderstood  = true;
        int group               = item.getGroupId();
        if (group == 12) {
            int val = item.getItemId();
            if (curSortOrder != val) {
                curSortOrder = val;                
                setCurMenuItem(sortItems, val);
                getCursor();
            }
        } else if (group == 35) {        	
            move(Direction.values()[item.getItemId()]);            
        } else if ((item.getItemId() == MENU_SHOW_HIDE_META)) {
            showMeta = !showMeta;
            AndroidUtil.setBooleanPref(null, "showMeta", showMeta);
            list.invalidateViews();
        } else {
            itemUnderstood = MusicUtils.handleStandardMenu(item, activity, helpTopic);
            if (!itemUnderstood) {
                itemUnderstood = super.onOptionsItemSelected(item);
            }
        }
        return itemUnderstood;
    }

    /**
     * Row menus depend on row type and extension; ids 5 play, 13 queue, 1 playlist submenu, 29
     * watch, 30 identify, 21 edit tags, 2 ringtone and 10 delete are handled in
     * onContextItemSelected. The row id check skips the headers, whose adapter ids are negative.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        if (v == sortBtn) {
            addSubMenu(menu, R.string.menu_sort, 12, sortOpts, curSortOrder);
        } else {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) info;
            if (mi != null && mi.id >= 0) {                
                synchronized (cursorLock) {                   
                    // Subtracting the header count turns the list position into a cursor position;
                    // curRow then stays set for the chosen action and for onActivityResult.
                    listCursor.moveToPosition(mi.position - numHeaders);
                    curRow = ((ExplorerCursor) listCursor).getCurRow();
                }

                if (curRow.type == 1) {
                    menu.add(0, 5, 0, R.string.play_from_folder);
                    menu.add(0, 13, 0, R.string.queue);
                    SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
                    MusicUtils.makePlaylistMenu(activity, sub);
                } else {
                    ExtnType extn = extnHashMap.get(curRow.extension);
                    if (extn == ExtnType.VIDEO_EXTN) {
                        menu.add(0, 29, 0, R.string.watch_video);
                    } else if (extn == ExtnType.AUDIO_EXTN) {
                        menu.add(0, 5, 0, R.string.play_song);                        
                        menu.add(0, 13, 0, R.string.queue);                        
                        menu.add(0, 30, 0, R.string.identify_context);
                        menu.add(0, 21, 0, R.string.edit_tags);
                        menu.add(0, 2, 0, R.string.ringtone_menu);
                        SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
                        MusicUtils.makePlaylistMenu(activity, sub);
                    }
                }

                // Delete is offered only when the file or folder can be written.
                if (new File(curRow.path).canWrite()) {
                    menu.add(0, 10, 0, R.string.delete_item);
                }

                menu.setHeaderTitle(curRow.name);
            }
        }
    }

    /**
     * Item ids and orders run from 0 to n-1, so an item's id is its index in opts and thus a sort
     * constant; the group is exclusive-checkable with the current order checked.
     */
    private void addSubMenu(ContextMenu menu, int title, int id, String opts[], int cur) {
        menu.setHeaderTitle(title);
        menu.setGroupCheckable(id, true, true);
        int len = opts.length;
        for (int i = 0; i < len; i++) {
            android.view.MenuItem item = menu.add(id, i, i, opts[i]);
            item.setCheckable(true);
            if (i == cur) {
                item.setChecked(true);
            }
        }
    }

    /**
     * Sort choices re-sort the list. Play (5) and queue (13) fall through to the enqueue code
     * below; every other action completes inside the switch and returns.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled   = true;
        int id          = item.getItemId();
        if (item.getGroupId() == 12) {
            if (curSortOrder != id) {
                curSortOrder = id;               
                getCursor();
            }
            
        } else {
            int type                = 3;
            boolean launch          = false;
            boolean batchProcess    = false;
            switch (id) {
                case 5: { // play
                    // Play on a video opens the player at once; play of audio first shuts down
                    // every running batch task.
                    if (curRow.type == 2 && extnHashMap.get(curRow.extension) == ExtnType.VIDEO_EXTN) {
                        playVideo(curRow.path);
                        return true;
                    }
                    interruptBatchProc();
                    launch          = true;
                    batchProcess    = true;
                    type            = 1;
                } break;

                case 13: // queue
                    break;

                case 2: {
                    MusicUtils.setRingtone(curRow.path);
                } return true;

                case 3: {                    
                    int playListId = item.getIntent().getIntExtra("playlist", 0);
                    addToPlaylist(playListId);
                } return true;

                case 21: {
                    Intent intent = new Intent();
                    intent.setClass(activity, TagEditor.class);
                    intent.putExtra("fname", curRow.path);
                    startActivityForResult(intent, 21);
                } return true;
                
                case 30: {
                    ExplorerRow curExprow = curRow;
                    CoreMetaData metaData = new CoreMetaData(curExprow.artist, curExprow.album, curExprow.title, null,
                        curExprow.duration, 0, curExprow.trackNumber, null);
                    MusicUtils.identify(curExprow.path, metaData, activity, 30);
                } return true;

                case 4: {
                    Intent intent = new Intent();
                    intent.setClass(activity, CreatePlaylist.class);
                    startActivityForResult(intent, 4);
                } return true;

                case 29: {
                    playVideo(curRow.path);
                } return true;

                case 10: {
                    // delete file or directory
                    Intent deleteIntent = new Intent(activity, DeleteItems.class);
                    int sourceType      = curRow.type;
                    deleteIntent.putExtra("description",
                                            getString((sourceType == 2) ? R.string.delete_file_desc
                                                                        : R.string.delete_folder_desc,
                                                     curRow.name));
                    deleteIntent.putExtra("type", 1);
                    String[] paths = new String[] { curRow.path };
                    deleteIntent.putExtra("paths", paths);
                    startActivityForResult(deleteIntent, 10);
                } return true;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Type 1 with launch starts playback, type 3 without launch only appends. Folders go
            // to a PerformTask that walks them recursively: the first batch uses the chosen type
            // and launch, later batches always append. A single file is enqueued on a plain
            // thread, and for play its path is also passed as the selection with key 3.
            final int     selectType = type;
            final boolean launchFlag = launch;
            if (curRow.type == 1) {
                List<String> paths = new ArrayList<String>(1);
                paths.add(curRow.path);
                state   = STATE_PROCESS_SONG;

                PlayOrShuffle play = new PlayOrShuffle() {
                    @Override
                    public void playShuffle(String[] filePaths) { 
                        if (!stopped) {
                            if (firstIteration) {
                                MusicUtils.enqueueFiles(activity, filePaths, selectType, false, launchFlag, handler,
                                        launchFlag ? AUDIO_PLAYED : AUDIO_QUEUED, -1, 0, null);
                                firstIteration = false;
                            } else {
                                MusicUtils.enqueueFiles(activity, filePaths, 3, false, false, handler, AUDIO_PLAYED, -1, 0, null);
                            }
                        }
                    }
                };

                curTask = createTask(batchProcess, null, paths, play, null);
                activity.setProgress(true);
                curTask.start();
            } else {
                final String path = curRow.path;
                activity.setProgress(true);
                new Thread() {
                    @Override
                    public void run() {
                        int    selectionKey;
                        String selection;
                        if (selectType == 1) {
                            selectionKey = 3;
                            selection    = path;
                        } else {
                            selectionKey = 0;
                            selection    = null;
                        }
                        MusicUtils.enqueueFiles(activity, new String[] { path }, selectType, false, launchFlag, handler,
                                launchFlag ? AUDIO_PLAYED : AUDIO_QUEUED, -1, selectionKey, selection);
                    }
                }.start();
            }
        }
        return handled;
    }
    
    /**
     * Fetches a thumbnail of size artSize through AlbumArt.getExpThumb; artSize is -1 until the
     * first row view has been measured.
     */
    private Drawable getArtFromFile(String dirPath, boolean addLowPriRequest) {
        return AlbumArt.getExpThumb(dirPath, artSize, addLowPriRequest);
    }

    /**
     * Empties the shown cursor and redraws so the old folder's rows disappear while the next one
     * loads, and resets the scroll target to the top.
     */
    private void clearExpCursor() {
        selectedPosition = 0;
        activity.setProgress(true);
        clearSearchFilter();
        synchronized (cursorLock) {
            if (listCursor != null) {
                ((ExplorerCursor) listCursor).clear();
            }
            CursorAdapter adapter = (CursorAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }        
        }
    }

    /**
     * A file is added on a background thread. A folder becomes a non-batch PerformTask that
     * collects its audio files recursively and adds them all in one call, with the handler's
     * PLAYLIST_UPDATED ending the progress state.
     */
    private void addToPlaylist(final int playlistId) {
        if (curRow.type == 2) {
            activity.setProgress(true);
            new Thread() {
                @Override
                public void run() {
                    MusicUtils.addToPlaylist(new String[] { curRow.path }, playlistId, handler, PLAYLIST_UPDATED);
                }
            }.start();
        }

        else {
            String path = curRow.path;
            PlayOrShuffle play = new PlayOrShuffle() {
                @Override
                public void playShuffle(String[] filePaths) {
                    // Arrays.asList writes through to the array, so this sorts filePaths itself
                    // before the add.
                    Collections.sort(Arrays.asList(filePaths));                   
                    MusicUtils.addToPlaylist(filePaths, playlistId, handler, PLAYLIST_UPDATED);
                }
            };

            List<String> dir = new ArrayList<String>();
            dir.add(path);
            curTask = createTask(false, null, dir, play, null);
            state   = STATE_PROCESS_SONG;
            activity.setProgress(true);
            curTask.start();
        }        
    }
        
    /**
     * Drops every pending worker request before the base class reloads, so no work is spent on
     * rows that are about to be replaced.
     */
    @Override
    public void getCursor() {
        expArtCntWorker.clear();
        expMetaDatWorker.clear();
        super.getCursor();
    }

    /**
     * Builds the cursor under cursorLock so list reads on the UI thread cannot interleave with the
     * swap; loadList rescans only when validList is false.
     */
    @Override
    public Cursor getListCursor(String constraint) {
        synchronized (cursorLock) {

            ExplorerCursor cursor = new ExplorerCursor(constraint, loadList(curDirPath), curDirPath);
            return cursor;
        }
    }

    /**
     * Header clicks collect every audio file in the folder plus every subfolder path, then start a
     * batch task whose first callback launches playback, shuffled for shuffle all, and whose later
     * callbacks append. A folder row opens the folder. An audio row collects the folder's audio
     * files and passes the clicked path as playFile, so it plays first and the rest are queued
     * around it; a video row opens the player.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        synchronized (cursorLock) {
            int len = listCursor.getCount();
        
            if (v == playAll || v == shuffleAll) {                                
                state                       = STATE_PROCESS_SONG;
                List<String> paths          = new ArrayList<String>(len);
                List<String> dir            = new ArrayList<String>(len);
                getFilePathsFromCursor(ExtnType.AUDIO_EXTN, (short) 3, null, paths, dir);

                PlayOrShuffle play = new PlayOrShuffle() {
                    @Override
                    public void playShuffle(String[] filePaths) {
                        synchronized (playShuffle) {
                            if (!stopped) {                            
                                boolean launch = false;
                                boolean shuffle = false;
                                int selectedType = 3;
                                if (firstIteration) {
                                    launch      = true;
                                    selectedType= 1;
                                    
                                    if (v == shuffleAll) {
                                        shuffle = true;
                                    }
                                    
                                    firstIteration  = false;
                                }                                

                                MusicUtils.enqueueFiles(activity, filePaths, selectedType, shuffle, launch, handler, AUDIO_PLAYED, -1, 0, null);
                            }
                        }
                    }
                };
                interruptBatchProc();
                curTask = createTask(true, paths, dir, play, null);
                activity.setProgress(true);
                curTask.start();

            } else {
                position -= numHeaders;
                listCursor.moveToPosition(position);
                short fileType = listCursor.getShort(fileTypeIdx);

                if (fileType == 1) {
                    selectFolder();
                } else {                    
                    ExtnType extnType = extnHashMap.get(listCursor.getString(fileExtIdx));
                    if (extnType == ExtnType.AUDIO_EXTN) {
                        String path = listCursor.getString(filePathIdx);

                        state = STATE_PROCESS_SONG;
                        List<String> paths = new ArrayList<String>(len);
                        getFilePathsFromCursor(ExtnType.AUDIO_EXTN, (short) 2, null, paths, null);

                        PlayOrShuffle play = new PlayOrShuffle() {
                            @Override
                            public void playShuffle(String[] filePaths) {
                                MusicUtils.enqueueFiles(activity, filePaths, 3, 
                                        false, false, handler, AUDIO_PLAYED, -1, 0, null);                                
                            }
                        };

                        interruptBatchProc();
                        curTask = createTask(true, paths, null, play, path);                        
                        activity.setProgress(true);
                        curTask.start();
                    } else if (extnType == ExtnType.VIDEO_EXTN) {
                        playVideo(listCursor.getString(filePathIdx));
                    }
                }
            }
        }    
    }

    /**
     * Back cancels a running task first. Otherwise, while both settings are true, it shows the
     * one-time dialog and consumes the key; either button turns the prompt off and the positive
     * one switches back to history navigation. After that, when the base class does not use back
     * and keyBackNormal is false, back steps through history, and the base class is asked again
     * only when no earlier folder exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean success = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            if (state == STATE_PROCESS_SONG) {
                if (curTask != null) {
                    curTask.shutdown();
                }
                state = STATE_PROCESS_NONE;
                activity.setProgress(false);
            } else if (keyBackPrompt && keyBackNormal) {                
                PromptDialog pd = new PromptDialog(activity);
                pd.setTitle(R.string.exp_back_change_title);
                pd.setMessage(activity.getString(R.string.exp_back_change_message));
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        keyBackPrompt = false;
                        AndroidUtil.setBooleanPref(null, "expBackPrompt", false);
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            keyBackNormal = false;
                            AndroidUtil.setBooleanPref(null, "explorer_back", false);
                        }
                    }
                };
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.keep), listener);
                pd.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.change), listener);
                pd.show();
            } else if (! super.onKeyDown(keyCode, event)) {
                if ((!keyBackNormal && move(Direction.BACK))) {                    
                } else {
                    success = super.onKeyDown(keyCode, event);
                }
            }
        }
        else {
            success = super.onKeyDown(keyCode, event);
        }
        return success;
    }
        


    /**
     * Reads the path and thumbnail at the cursor's current position, so the caller must have moved
     * the cursor to the clicked row. The generic folder icon is not kept as art so loadList
     * searches the folder's files.
     */
    private void selectFolder() {
        int prevPos     = list.getFirstVisiblePosition();
        curDirPath      = listCursor.getString(filePathIdx);        
        albumArt        = ((ExplorerCursor) listCursor).getThumb();        
        interrupt();
        clearExpCursor();

        if (albumArt == folderIcon) { 
            albumArt = null;
        }

        // Saves the scroll position of the entry being left; the new folder is appended at the
        // end, after any entries beyond the current one.
        hist.histPosList.set(curHistoryPosition, prevPos);

        // Trims from the oldest end until one slot is free: 50 entries at position 49 drop to 49
        // at 48, and the append brings them back to 50 at 49.
        while (hist.histList.size() >= MAX_HISTORY_LIST_SIZE) {
            hist.histList.remove(0);
            hist.histPosList.remove(0);
            curHistoryPosition--;

        }
        hist.histList.add(curDirPath);
        hist.histPosList.add(Integer.valueOf(0));
        curHistoryPosition  = hist.histList.size() - 1;
        validList           = false;
        // Selecting the new item fires historyListener, which loads the folder.
        bar.setSelectedNavigationItem(curHistoryPosition);
    }

    /**
     * Music playing at this point is paused and resumed in onStart on return.
     */
    private void playVideo(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, MovieView.class);
        Uri uri = Uri.parse(filePath);
        intent.setData(uri);
        musicWasPlaying = MusicUtils.isPlaying();
        if (musicWasPlaying) {
            MusicUtils.pause();
        }
        startActivity(intent);
    }

    private enum Direction { BACK, UP, FORWARD };

    /**
     * Up goes to the parent of the current folder, reusing the last history entry when it already
     * holds that parent and appending one otherwise. Back and forward step from the current entry
     * toward either end, skipping folders that no longer exist: history /a, /b, /c at 2 with /b
     * deleted goes back to /a at 0. Returns false when nothing qualifies, leaving the folder
     * unchanged.
     */
    public boolean move(Direction dir) {

        boolean moved   = false;
        interrupt();
        synchronized (cursorLock) { 

            hist.histPosList.set(curHistoryPosition, list.getFirstVisiblePosition());
            String dirPath  = null;
            int gotoPos     = 0;
            if (dir == Direction.UP) {
                if (!curDirPath.equals(root)) {
                    dirPath = new File(curDirPath).getParent();
                    int last = hist.histList.size() - 1;
                    if (dirPath.equals(hist.histList.get(last))) {
                        gotoPos = last;
                    } else {
                        hist.histList.add(dirPath);
                        hist.histPosList.add(Integer.valueOf(0));
                        gotoPos = last + 1;
                    }
                    moved = true;
                }
            } else { 
                int last, idx, inc; 
                if (dir == Direction.BACK) {
                    inc = -1;
                    idx = 0;
                } else {// FORWARD
                    inc = 1;
                    idx = hist.histList.size() - 1;
                }       
                last = curHistoryPosition; 
                while (last != idx && moved == false) {
                    dirPath = hist.histList.get(last += inc);
                    moved = new File(dirPath).exists();

                }
                if (moved) {
                    gotoPos = last;
                }
            }

            if (moved) {
                curHistoryPosition  = gotoPos;
                selectedPosition    = hist.histPosList.get(gotoPos);

                // Only a different folder is reloaded, through the spinner selection; a move to an
                // entry with the same path just updates the history position and the scroll
                // target.
                if (!dirPath.equals(curDirPath)) {
                    clearExpCursor();
                    curDirPath = dirPath;
                    validList  = false;
                    albumArt   = null;
                    bar.setSelectedNavigationItem(gotoPos);
                }
            }
        }
        return moved;
    }

    /**
     * Back is enabled unless at the first entry, forward unless at the last, up unless at the
     * root. Only onCreateOptionsMenu calls this, which initList triggers after each load.
     */
    private void setNavigationBtnState() {
        int size = hist.histList.size();
        boolean backEnable = size != 0 && curHistoryPosition != 0,
                fwdEnable  = size != 0 && curHistoryPosition != (size - 1),
                upEnable   = !curDirPath.equals(root);

        if (backMenu != null) {
            enableItem(backMenu, backEnable);
            enableItem(fwdMenu, fwdEnable);
            enableItem(upMenu, upEnable);
        }

        if (backBtn != null) {
            backBtn.setEnabled(backEnable);
            fwdBtn.setEnabled(fwdEnable);
            upBtn.setEnabled(upEnable);
        }
    }

    /**
     * Disabled items stay visible but dimmed, their icon alpha at 96 of 255.
     */
    private void enableItem(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        item.getIcon().setAlpha(enabled ? 255 : 96);
    }

    /**
     * Shuts down the current task only while state shows one is running, then stops and forgets
     * every registered listing, including those of the count worker.
     */
    private void interrupt() {
        if (state == STATE_PROCESS_SONG && curTask != null) {
            curTask.shutdown();
        }
        synchronized (activeFileList) {

            for (RendaDorFile rendaDorFile : activeFileList) {
                rendaDorFile.stop();
            }
            activeFileList.clear();
        }
    } 

    /**
     * Stops every registered task, batch or not, and empties the shared list.
     */
    private void interruptBatchProc() {
        if (activeTask != null) {
            synchronized (activeTask) {
                for (PerformTask process : activeTask) {
                    process.shutdown();
                }
                activeTask.clear();
            }
        }
    }

    /**
     * Every new task is registered, but only batch tasks remove themselves when run ends.
     */
    private PerformTask createTask(boolean batchProcess, List<String> fileList,
            List<String> directory, PlayOrShuffle play, String playFile) {

        PerformTask batch = new PerformTask(fileList, directory, play, playFile, batchProcess);
        if (activeTask == null) {
            activeTask = new ArrayList<PerformTask>();
        }
        synchronized (activeTask) {
            activeTask.add(batch);
        }
        return batch;
    }

    /**
     * Called by a batch task at the end of its run.
     */
    private void removeTask(PerformTask process) {
        if (activeTask != null) {

            synchronized (activeTask) {
                activeTask.remove(process);
            }
        }
    }

    /**
     * fileType is a bit mask tested against each row's type: 2 matches files and 1 folders. Mask 3
     * collects matching media file paths into fileList and folder paths into dirList; mask 2
     * collects files only, so dirList may be null then. Only files whose extension type equals
     * extnType are added.
     */
    private void getFilePathsFromCursor(ExtnType extnType, short fileType, String playFile, List<String> fileList,
            List<String> dirList) {

        synchronized (cursorLock) {
            int position = -1;
            Cursor cursor = listCursor;
            int len = cursor.getCount();
            if (len > 0) {
                if (playFile == null) {
                    position = 0;
                }
                Map<String, ExtnType> extHashMap = extnHashMap;
                int count = 0;
                int type;
                ExtnType extn;
                cursor.moveToFirst();
                String path;
                do {
                    type = cursor.getShort(fileTypeIdx);
                    if ((type & fileType) == 2) {

                        extn = extHashMap.get(cursor.getString(fileExtIdx));
                        if (extn == extnType) {
                            path = cursor.getString(filePathIdx);
                            fileList.add(path);
                            if (position == -1 && playFile.equals(path)) {
                                position = count;
                            }
                            count++;
                        }
                    } else if ((type & fileType) == 1) {
                        path = cursor.getString(filePathIdx);
                        if (path != null) {
                            dirList.add(path);
                        }
                    }

                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Receives each batch of paths from a PerformTask. stop() sets stopped when the task shuts
     * down, and implementations that check it ignore later batches; firstIteration lets the first
     * batch start playback and later ones append.
     */
    public abstract class PlayOrShuffle {
        protected boolean stopped           = false;
        protected boolean firstIteration    = true;        
        public abstract void playShuffle(String[] filePaths);
        public void stop() {
            stopped = true;
        }
    }

    /**
     * The sort button opens its context menu; back, up and forward carry their Direction in the
     * view tag.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.sort) {
                sortBtn.showContextMenu();
            } else {// back, forward, up 
                move((Direction) v.getTag());
            }
        }
    };
    
    /**
     * Bound to the looper of the thread that constructs the fragment, so messages posted by
     * workers and tasks run there. Message 1 redraws the list and TITLE_ART_UPDATE shows albumArt;
     * the remaining codes end a task by clearing state and progress and may show a toast, which
     * for AUDIO_PLAYED needs a nonzero arg1 too.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // refresh list
                    ((CursorAdapter) getListAdapter()).notifyDataSetChanged();
                    break;

                case TITLE_ART_UPDATE:
                    albumArtView.setImageDrawable(albumArt);
                    break;

                case PLAYLIST_UPDATED:
                    state = STATE_PROCESS_NONE;
                    activity.setProgress(false);
                    if (msg.obj != null) {
                        Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;

                case AUDIO_QUEUED:
                    state = STATE_PROCESS_NONE;
                    activity.setProgress(false);
                    if (msg.obj != null) {
                        Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;

                case AUDIO_PLAYED:
                    state = STATE_PROCESS_NONE;
                    activity.setProgress(false);
                    if (msg.obj != null && msg.arg1 != 0) {
                        Toast.makeText(activity, (String) msg.obj , Toast.LENGTH_LONG).show();
                    }
                    break;

                case NO_AUDIO_FILES:
                    state = STATE_PROCESS_NONE;
                    activity.setProgress(false);
                    Toast.makeText(activity, R.string.no_songs_in_folder, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    @Override
	protected int getDefaultTitle() {
		return R.string.explorer_title;
	}

    /**
     * One play, queue or playlist job on its own thread. Batch mode enqueues fileList in growing
     * batches, then walks dirList recursively and enqueues audio as it is found. Otherwise it
     * walks the first folder of dirList, hands every audio path to the callback at once, and
     * reports an empty result.
     */
    private class PerformTask extends Thread {

        private boolean         stopped                 = false;
        private RendaDorFile     rendaDorFile             = null;
        private final PlayOrShuffle  play;
        private final List<String>   fileList;
        private final List<String>   dirList;
        private final String    playFile;
        private int             batchSize;
        private final boolean   isBatchProcess;

        /**
         * Any of fileList, dir and playFilePath may be null: non-batch tasks need only dir, and
         * batch tasks need at least one of fileList or dir.
         */
        public PerformTask(List<String> fileList, List<String> dir, PlayOrShuffle play, String playFilePath, boolean batchProcess) {
            this.play   = play;
            this.fileList   = fileList;
            dirList     = dir;
            playFile    = playFilePath;
            isBatchProcess = batchProcess;
        }

        @Override
        public void run() {
            if (!stopped) {
                if (isBatchProcess) {
                    batchProcessSongs();
                } else {                    
                    FileFilter filter = new FileFilter() {                    
                        public boolean accept(File file) {
                            return !stopped && (file.isDirectory() || audioFilter.accept(file.getName()));
                        }
                    };                  
                    ArrayList<String> paths = new ArrayList<String>();
                    // Collects every audio file below the folder before calling back, so the
                    // playlist add sees the whole tree in one list.
                    getFilePaths(new RendaDorFile(dirList.get(0)), paths, filter);                    
                    if (!stopped) {
                    	int size = paths.size();
                        if (size > 0) {
                            play.playShuffle(paths.toArray(new String[size]));                            
                        } else {
                            handler.removeMessages(NO_AUDIO_FILES);
                            Message msg = handler.obtainMessage(NO_AUDIO_FILES, null);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
            if (isBatchProcess) {
                removeTask(this);
            }
        }

        /**
         * stopped is checked at each step of the walk and the filters; stopping the current
         * listing and the callback ends the work early.
         */
        public void shutdown() {
            stopped = true;
            play.stop();
            if (rendaDorFile != null) {
                rendaDorFile.stop();
            }
        }

        /**
         * A clicked file is enqueued and played first and removed from fileList so it is not
         * queued twice. The rest go in batches of 100, 200, 400 and so on: 750 files give 0-100,
         * 100-300, 300-700 and 700-750.
         */
        private void batchProcessSongs() {
            int start = 0,
                index   = -1;
            boolean played = false;            
            if (playFile != null) {                
                MusicUtils.enqueueFiles(activity, new String[] {playFile}, 1, false, true, handler, AUDIO_PLAYED, -1, 3, playFile);
                index = fileList.indexOf(playFile);                             
                played          = true;
                fileList.remove(index);
            }

            if (fileList != null) {
                int size = fileList.size();
                if (size > 0) {         
                    played          = true;                
                    batchSize       = START_BATCH_SIZE;
                    int end;

                    do {
                        end = start + batchSize > size ? size : start + batchSize;
                        play.playShuffle(fileList.subList(start, end).toArray(new String[end - start]));
                        start = end;
                        batchSize *= 2;
                        // Once the batches reach the clicked file's original index,
                        // MusicUtils.moveQueueItem(0, index) repositions the queue. Index 0 needs
                        // no move; index -1 means no clicked file.
                        if (index > 0 && end >= index) {
                            MusicUtils.moveQueueItem(0, index);
                            index = 0;
                        }
                    } while (end < size);
                }
            }

            // Folder paths found are shared across all of dirList and flushed as the buffer fills;
            // a flush happens before adding the next file, so the batches hold exactly 100, 200,
            // 400 and so on. With 350 files the batches are 100, 200 and a final 50.
            if (dirList != null && dirList.size() > 0) {
                batchSize      = START_BATCH_SIZE;                
                final ArrayList<String> pathList = new ArrayList<String>(START_BATCH_SIZE);                
                FileFilter filter = new FileFilter() {                    
                    public boolean accept(File file) {
                        if (! stopped) {
                            boolean isDir = file.isDirectory(); 
                            if (isDir || audioFilter.accept(file.getName())) {                    
                                int size;
                                if (!isDir && ((size = pathList.size()) >= batchSize)) {
                                    play.playShuffle(pathList.toArray(new String[size]));
                                    pathList.clear();                                    
                                    batchSize *= 2;
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                };
                for (String path : dirList) {
                    if (stopped) {
                       return;
                    }
                    getFilePaths(new RendaDorFile(path), pathList, filter);
                }   

                int pathSize      = pathList.size();
                if (pathSize > 0 && ! stopped) {
                    played      = true;
                    play.playShuffle(pathList.toArray(new String[pathSize]));
                } else {
                    // batchSize above 100 means at least one batch was already sent, which counts
                    // as played even when nothing is left over.
                    played |= batchSize > 100;
                }
            }
            // Reports an empty folder only when nothing was enqueued and the task was not
            // cancelled.
            if (!played && ! stopped) {
                handler.removeMessages(NO_AUDIO_FILES);
                Message msg = handler.obtainMessage(NO_AUDIO_FILES, null);
                handler.sendMessage(msg);
            }
        }

        /**
         * The walk is depth-first in listing order. The filter is applied to files only, and
         * rendaDorFile tracks the folder being listed so shutdown can stop it.
         */
        void getFilePaths(RendaDorFile dir, List<String> list, FileFilter filter) {
            if (! stopped) {
                if (dir.isFile()) {
                    if (filter.accept(dir)) {
                        list.add(dir.getAbsolutePath());
                    }
                } else {
                    // Set before listing so shutdown stops the folder currently being read.
                    rendaDorFile = dir;
                    RendaDorFile[] files = dir.listFiles();
                    // A null listing is skipped, leaving the walk to continue with the next entry.
                    if (files != null) {
                        for (RendaDorFile f : files) {
                            getFilePaths(f, list, filter);
                        }
                    }
                }
            }
        }
    }
}
