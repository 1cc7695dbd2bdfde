/*
 * Finds the song now playing in one of three known music playback services and reports it to a
 * Handler as message msgid. getCurrentSongData walks the service list in order and binds to the
 * first one found running. A Connection then reads the song through that service's binder
 * interface and unbinds. When that service is not playing, the search resumes at the next list
 * index. When no later service is running or can be bound, the message is sent with a null obj
 * instead of a SongData.
 */
package com.rendador.music;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.android.music.IMediaPlaybackService;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.util.List;

public class MusicData {
	private static Logger log = Logger.getRootLogger();
	
	private Context context;
	private Handler handler;
	private int msgid;
	private ActivityManager actmgr;
	
	/**
	 * The array order sets the search priority; the holder class builds the array on first use of
	 * SERVICES.
	 */
	private static class SERVICES {
		static final MusicService [] svcs = { 
			new RendaDorMusicService(),			new AndroidMusicService(),
			new HTCMusicService()
		};
	}
	
	public MusicData(Context context, Handler handler, int msgid) {
		this.context = context;
		this.handler = handler;
		this.msgid = msgid;
		actmgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	public void getCurrentSongData() {
		getCurrentSongData(0);
	}
	
	/**
	 * start is the list index to resume from; a Connection passes its own index plus one. A failed
	 * bindService leaves found false, so the outer loop moves on to the next service.
	 */
	private void getCurrentSongData(int start) {
    	// Asks for at most 500 running services.
    	List<RunningServiceInfo> svcs = actmgr.getRunningServices(500);
		boolean found = false;
    	for (int sx = start, sxmax = SERVICES.svcs.length; sx < sxmax; ++sx) {
    		MusicService svc = SERVICES.svcs[sx];
    		String service = svc.getClassName();
			for (RunningServiceInfo si : svcs) {
				if (service.equals(si.service.getClassName())) {
					found = true;
					Connection conn = new Connection(svc, sx);
					Intent intent = new Intent();
					intent.setClassName(svc.getPkgName(), service);
					found = context.bindService(intent, conn, 0);
					break;
				}
			}
			if (found) {
				break;
			}
    	}
    	if (!found) {
    		handler.sendMessage(handler.obtainMessage(msgid, null));
    	}
	}
	
	private static abstract class MusicService {
		protected String pkgName;
		protected String className;
		
		public String getPkgName() { return pkgName; }
		public String getClassName() { return className; }
		
		/**
		 * Implementations return null when the service is not playing or a call to it throws.
		 */
		public abstract SongData getSongData(IBinder binder);
	}
	
	private static class RendaDorMusicService extends MusicService {
		public RendaDorMusicService() {
			pkgName = AndroidUtil.getPackageName();
			className = "com.rendador.music.MediaPlaybackService";
		}
		public SongData getSongData(IBinder binder) {
			SongData data = null;
			IRendadorPlaybackService svc = IRendadorPlaybackService.Stub.asInterface(binder);
			try {
				if (svc.isPlaying()) {
					data = new SongData(svc.getAudioId(), svc.getArtistName(), svc.getAlbumName(), svc.getTrackName());
				}
			} catch (Exception ex) {
				log.error("MusicData.RendaDorMusicService.getSongData:", ex);
			}
			return data;
		}
	}
	
	private static class AndroidMusicService extends MusicService {
		public AndroidMusicService() {
			pkgName = "com.android.music";
			className = "com.android.music.MediaPlaybackService";
		}
		public SongData getSongData(IBinder binder) {
			SongData data = null;
			IMediaPlaybackService svc = IMediaPlaybackService.Stub.asInterface(binder);
			try {
				if (svc.isPlaying()) {
					data = new SongData(svc.getAudioId(), svc.getArtistName(), svc.getAlbumName(), svc.getTrackName());
				}
			} catch (Exception ex) {
				log.error("MusicData.AndroidMusicService.getSongData:", ex);
			}
			return data;
		}
	}
	
	private static class HTCMusicService extends MusicService {
		public HTCMusicService() {
			pkgName = "com.htc.music";
			className = "com.htc.music.MediaPlaybackService";
		}
		public SongData getSongData(IBinder binder) {
			SongData data = null;
			com.htc.music.IMediaPlaybackService svc = com.htc.music.IMediaPlaybackService.Stub.asInterface(binder);
			try {
				if (svc.isPlaying()) {
					data = new SongData(svc.getAudioId(), svc.getArtistName(), svc.getAlbumName(), svc.getTrackName());
				}
			} catch (Exception ex) {
				log.error("MusicData.HTCMusicService.getSongData:", ex);
			}
			return data;
		}
	}
	
	private class Connection implements ServiceConnection {
		private MusicService svc;
		private int svcid;
		
		public Connection(MusicService svc, int svcid) {
			this.svc = svc;
			this.svcid = svcid;
		}
		
		public void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				SongData data = svc.getSongData(binder);
				// The binding is dropped as soon as the song is read, before the message is sent
				// or the search goes on.
				context.unbindService(this);
				if (data != null) {
					handler.sendMessage(handler.obtainMessage(msgid, data));
				} else {
					getCurrentSongData(svcid + 1);
				}
			} catch (Exception ex) {
				log.error("MusicData.onServiceConnected:", ex);
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
