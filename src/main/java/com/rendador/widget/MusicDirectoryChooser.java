package com.rendador.widget;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.music.MusicUtils;
import com.rendador.util.LowPriThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Offers the music directories found in the media store for checking and saves the chosen ones to
 * a per-card preference.
 */
public class MusicDirectoryChooser extends Chooser {
    
    /**
     * Paths under this prefix are listed without it and get it back when saved.
     */
    private static final String MNT = File.separator + "mnt";
    
    private HashSet<String> mntStripped;
    
    @Override
    protected void init() {
	
	mntStripped = new HashSet<String>();
	
	// show that we're thinking
	showProgress(R.string.checking_music_dirs);
	
	// run it in a thread to avoid lockup
	new LowPriThread() {
	    @Override
            public void run() {
		
		// do it
		String[] musdirs = null;
		// The message code and the string id in arg1 go to the base handler; data is set only when
		// directories were found.
		int msg, resid;
		if ( !SdCardHandler.isMounted() ) {
		    msg = 3;
		    resid = R.string.music_dir_no_data;
		} else {
	        	musdirs = getMusicDirs();
	        	if ( musdirs == null || musdirs.length == 0 ) {
	        	    msg = 3;
	        	    resid = musdirs == null ?
	        		    R.string.music_dir_no_data : R.string.music_dir_no_dirs;
	        	} else {
	        	    msg = 2;
	        	    data = musdirs;
	        	    resid = R.string.music_dir_header;
	        	}
		}
		
		// use standard message to show data
		Message hmsg = handler.obtainMessage(msg);
		hmsg.arg1 = resid;
		handler.sendMessage(hmsg);
	    }
	}.start();
    }
    
    @Override
    protected void initViewState() {  // at startup
	
	// check the stored dirs, or all if none stored
	String prestored = AndroidUtil.getMusicDirs();
	if ( prestored != null )
	    checkItems(AndroidUtil.musicDirsFromPref(prestored, true, false));
	else
	    checkAllItems(true);
    }

    private String[] getMusicDirs() {
	
	String[] musdirs = null;
	
	String vol = SdCardHandler.getVolume();
	Uri u = MediaStore.Audio.Media.getContentUri(vol);
	
	Cursor c = MusicUtils.query(
                        u, new String[] {"_data"},
                        "is_music=1", null, "_data");
	if ( c != null ) {
	    
	    HashSet<String> dirs = new HashSet<String>();
	    HashSet<String> subdirs = new HashSet<String>();
	    Character c1 = File.separatorChar;
	    String mnt = MNT+File.separator;
	    // a stripped path keeps its leading separator
	    int start, start2, firstchar = MNT.length();
	    String dir, ldir = null;
	    boolean is_mnt;
	    if ( c.moveToFirst()) {
		do {
		    String f = c.getString(0);
		    // E.g. "/mnt/sdcard/Music/a.mp3" gives start 4 and start2 17, so dir is
		    // "/sdcard/Music" and counts as a subdirectory; "/sdcard/a.mp3" gives dir "/sdcard", a
		    // top-level dir.
		    is_mnt = f.startsWith(mnt);
		    start = is_mnt ? firstchar : 0;
		    boolean substring = false;
		    
		    // use up to two levels of the path
		    start2 = f.indexOf(c1, start+1);
		    if ( start2 >= 0 ) {
			int next = f.indexOf(c1, start2+1);
			if ( next >= 0 ) {
			    start2 = next;
			    substring = true;
			}
		    }
		    
		    dir = start2 >= 0 ?  f.substring(start, start2) :
			(start > 0 ? f.substring(start) : f);
		    // Rows come sorted by _data, so files in one directory arrive together and the
		    // previous-dir check skips most set inserts.
		    if ( !dir.equals(ldir) ) {
			if ( !substring )
			    dirs.add(dir);
			else
			    subdirs.add(dir);
			ldir = dir;
			
			if ( is_mnt )
			    mntStripped.add(dir);
		    }
		} while (c.moveToNext());
	    }
	    c.close();
	    
	    // if no sub dirs, the listed dirs are the music dirs asked for.
	    if ( subdirs.size() == 0 )
		subdirs = dirs;
	    
	    // bootstrap the array
	    ArrayList<String> sdirs = new ArrayList<String>(subdirs);
	    // Sorted so the list shows in path order.
	    Collections.sort(sdirs);
	    musdirs = sdirs.toArray(new String[sdirs.size()]);
	}
	
	return musdirs;
    }
    
    protected void onOKClick(View v) {
	setMusicDirs(getCheckedItems());
	// -1 is Activity.RESULT_OK.
	setResult(-1);
	finish();
    }
    
    public void setMusicDirs(List<String> items) {
	
	// adjust pathes for vol/card mounts
	String[] musdirs = items.toArray(new String[items.size()]);
	int i, len = musdirs.length;
	String dir;
	for ( i=0; i<len; i++ ) {
	    dir = musdirs[i];
	    // Restore the prefix stripped when the list was built.
	    if ( mntStripped.contains(dir) )
		musdirs[i] = MNT+dir;
	}
	
	// total number of dirs offered
	int count = data.length;

	String newval = AndroidUtil.musicDirsToPref(musdirs, count);
	boolean notify = false;

	// get current setting to see if worth notifying about change
	String prefname = AndroidUtil.getCardSpecificPrefKey("music_dirs");
	// Broadcast when the preference was never stored or the value differs; both null counts as
	// unchanged.
	boolean unset = !AndroidUtil.prefsContain(null, prefname);
	if ( unset ) {
	    notify = true;
	} else {
	    String oldval = AndroidUtil.getStringPref(null, prefname, null);
	    if ( oldval == null && newval == null )
	        notify = false;
	    else {
	        notify = ( oldval != null && !oldval.equals(newval) ) || 
	            ( newval != null && !newval.equals(oldval) );
	    }
	}
	
	if ( notify ) {
	    // save to pref
	    AndroidUtil.setStringPref(null, prefname, newval);
	    
	    // need to reset the cache as well!!
	    AndroidUtil.clearMusicDirsCache();
	    
	    // and notify
	    Intent intnt = new Intent("com.rendador.android.MusicDirs");
	    intnt.putExtra("value", newval);
	    this.sendBroadcast(intnt);
	}

    }

}
