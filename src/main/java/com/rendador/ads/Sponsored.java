/*
 * Keeps cached XML lists of sponsored audio and video tracks in private app files and refreshes
 * them from the server. getTracks reads the cache for the chosen kind and deletes it if it is
 * unreadable or empty. When sponsored content is enabled and the file is missing or the refresh
 * interval has passed, it schedules a background fetch that writes the file through save. When
 * sponsored content is disabled, any cached file is deleted.
 */
package com.rendador.ads;

import android.content.Context;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Server;
import com.rendador.util.XMLDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Sponsored {
	private static final Logger log = Logger.getRootLogger();	
	private static final String AUDIO_FILE = "spaudio", VIDEO_FILE = "spvideo";
	/**
	 * Shared by the audio and video paths, so while either fetch is pending no other fetch is
	 * scheduled.
	 */
	private static TimerTask fetchTask;
	
	public static final String GENRE = "Sponsored";
	
	public static TrackList getTracks(boolean ap) {
		return getTracks(ap, false);
	}
	
	public static void checkForContent(boolean ap) {
		getTracks(ap, true);
	}
	
	/**
	 * With file set to true the cache is not read and null is returned, so only the fetch
	 * scheduling runs.
	 */
	public static TrackList getTracks(boolean ap, boolean file) {
		RendaDorApp app = RendaDorApp.getInstance();
		TrackList tl = null;
		String fn = ap ? AUDIO_FILE : VIDEO_FILE;
		File f = app.getFileStreamPath(fn);
		boolean exists = f.exists();
		boolean sp = AndroidUtil.isSponsoredContent(ap);		
		
		if (sp) {			
			if (!file && exists) {				
				// An empty or unparsable list is dropped so that a fresh fetch is scheduled below.
				if ((tl = readTracks(app, fn)) == null || tl.size()==0) {
					try {
						f.delete();
					} catch (Exception e){}
					exists = false;
					tl = null;
				}
			}

			synchronized(Sponsored.class) {
				if (fetchTask == null) {
					long now = System.currentTimeMillis();
					String timePref = ap ? "lastSpAudioCheck" : "lastSpVideoCheck";				
					// A missing preference reads as 0, so the first check always finds delta at or
					// above the interval.
					long last = AndroidUtil.getLongPref(null, timePref, 0);
					long delta = now - last;
					long interval = AndroidUtil.getSponsoredRefreshInterval();
					// For example, with an interval of 3600000 ms and a last check 1000000 ms ago,
					// an existing file is not refetched.
					if (!exists || delta >= interval) {
						// The time is recorded when the fetch is scheduled, not when it succeeds.
						AndroidUtil.setLongPref(null, timePref, now);
						final String s = fn;
						fetchTask = new TimerTask() {
							public void run() {
								Server srv = Server.getInstance();
								String ret;
								// If the server returns null or save fails, the task stays
								// scheduled and tries again on its next run.
								if ((ret = srv.getSponsoredContent(ap)) != null && save(app, ret, s)) {
									fetchTask = null;
									cancel();
								}
							}
						};
						
						try {
							// The first run comes after 10 seconds, and retries follow every 10
							// minutes.
							app.getTimer().schedule(fetchTask, 10000, 600000);
						} catch (Exception e) {}
					}
				}
			}
		}
		
		if (exists && !sp) {
			try {
				f.delete();
			} catch (Exception e) {
				log.error("Sponsored.getTracks:", e);
			}
		}
		
		return tl;
	}
	
	/**
	 * Returns null on any open or parse error; tracks are built from the root's "anon" child
	 * elements.
	 */
	private static TrackList readTracks(Context c, String fn) {
		TrackList tl = null;
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(c.openFileInput(fn), 16*1024);
			Document doc = XMLDocument.getDocument(is);
			Element e = doc.getDocumentElement();
			tl = new TrackList(XMLDocument.getChildElements(e, "anon"));
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
		}
		return tl;
	}

	/**
	 * Returns false on any write or close failure and then deletes the partial file, so getTracks
	 * treats it as missing.
	 */
	private static boolean save(Context c, String xml, String fn) {
		boolean ok = true;
		
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(c.openFileOutput(fn, Context.MODE_PRIVATE), 128*1024);
			os.write(xml.getBytes("UTF-8"));
		} catch(Throwable t) {
			ok = false;
			log.error("Sponsored.save:", t);
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {
				ok = false;
				// A full disk still fails the save but is not logged.
				if (!(e instanceof IOException) || !"No space left on device".equals(e.getMessage())) {
					log.error("Sponsored.save:", e);
				}
			}
		}
		if (!ok) {
			File f = c.getFileStreamPath(fn);
			if (f.exists()) {				
				try {
					f.delete();
				} catch (Exception e) {
					log.error("Sponsored.save:", e);
				}
			}
		}
		return ok;
	}
}
