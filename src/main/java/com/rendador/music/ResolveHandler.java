/*
 * Resolves a URL on a worker thread. request wraps the arguments in a ResolveRequest and queues
 * it; handleMessage runs on the worker looper and calls Web.resolve with the site's stop and error
 * URL lists. It then stores the result in the request and sends the request to the supplied
 * handler under msgnum.
 */
package com.rendador.music;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.streaming.StreamProxy;
import com.rendador.util.Web;
import com.rendador.util.Worker;

public class ResolveHandler extends Handler {
	private static final Logger log = Logger.getRootLogger();
	public static final int RESOLVE_MSG = 101;
	private Handler handler;
	private int msgnum;
	
	/**
	 * An inner class, so each instance keeps a reference to its ResolveHandler.
	 */
	public class ResolveRequest {
		public long gsid;
		public String org;
		public String url;
		public IResolverSite site;
		public StreamProxy proxy;
		public ResolveRequest(String org,long gsid,IResolverSite site,StreamProxy proxy) {
			this.org = org;
			this.gsid = gsid;
			this.site = site;
			this.proxy = proxy;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(": site = ").append(site);
			sb.append(", org = ").append(org);
			sb.append(", url = ").append(url);
			return sb.toString();
		}
	}
	
	public ResolveHandler(Worker worker,Handler handler,int msgnum) {
		super(worker.getLooper());
		this.handler = handler;
		this.msgnum = msgnum;
	}
	
	public void handleMessage(Message msg) {
		if (msg.what == RESOLVE_MSG) {
			ResolveRequest req = (ResolveRequest) msg.obj;
			String org = req.org;
			IResolverSite site = req.site;
			String stopUrls[] = site.getStopUrls();
			String errorUrls[] = site.getErrorUrls();
			// The result is written into the same request object, so the receiver sees the
			// original fields alongside url.
			req.url = Web.resolve(Uri.parse(org),stopUrls,errorUrls);
			handler.sendMessage(handler.obtainMessage(msgnum,req));
		}
	}
		
	public void request(String org,long gsid,IResolverSite site,boolean replace,StreamProxy proxy) {
		// With replace set, queued resolves that have not started are dropped before the new one
		// is added.
		if (replace) {
			removeMessages(RESOLVE_MSG);
		}
		sendMessage(obtainMessage(RESOLVE_MSG,new ResolveRequest(org,gsid,site,proxy)));
	}

}
