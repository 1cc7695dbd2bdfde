/*
 * Queues metadata lookups onto a worker thread's looper: requestMeta posts a MetaRequest as a
 * GET_META message, and handleMessage receives it there on the worker thread. MetaRequest carries
 * an id with artist, album and title, and MetaResponse holds its originating request plus album
 * art.
 */
package com.rendador.music;

import android.os.Handler;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.util.Worker;

public class MetaHandler extends Handler {
	private static final Logger log = Logger.getRootLogger();
	private static final int GET_META = 1;
	private Handler handler;
	private int msgnum;
	
	/**
	 * Binding to the worker's looper makes handleMessage run on that worker thread, not on the
	 * caller's thread.
	 */
	public MetaHandler(Worker worker,Handler handler,int msgnum) {
		super(worker.getLooper());
		this.handler = handler;
		this.msgnum = msgnum;
	}
	
	public void requestMeta(MetaRequest req) {
		// Any exception while queuing is logged here rather than thrown back to the caller.
		try {
			Handler h = this;
			// Dropping pending GET_META messages first keeps only the newest request waiting; a
			// request already being handled is not affected.
			h.removeMessages(GET_META);
			Message msg = h.obtainMessage(GET_META,req);
			h.sendMessage(msg);
		} catch(Exception e) {
			log.error("MetaHandler.requestMeta:",e);
		}
	}
	public void handleMessage(Message msg) {
		if (msg.what == GET_META) {
			MetaRequest req = (MetaRequest) msg.obj;
		}
	}
	public static class MetaRequest {
		private int id;
		private String artist;
		private String album;
		private String title;
		public MetaRequest(int id,String artist,String album,String title) {
			this.id = id;
			this.artist = artist;
			this.album = album;
			this.title = title;
		}
        /**
         * The output is the default Object string, then id, artist, title and album, in that
         * order.
         */
        public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(": ").append(this.id);
			sb.append(": ").append(this.artist);
			sb.append(" | ").append(this.title);
			sb.append(" | ").append(this.album);
			return sb.toString();
        }

	}
	public static class MetaResponse {
		private MetaRequest req;
		private int id;
		private String artist;
		private String album;
		private String title;
		private String albumart;
		private MetaResponse(MetaRequest req,String artist,String album,String title,String albumart) {
			this.req = req;
			this.artist = artist;
			this.album = album;
			this.title = title;
			this.albumart = albumart;
		}
        public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(": ").append(this.id);
			sb.append(": ").append(this.artist);
			sb.append(" | ").append(this.title);
			sb.append(" | ").append(this.album);
			return sb.toString();
	    }

	}
}
