/*
 * Plays audio by pulling 16-bit samples from a MusicDecoder and writing them to a streaming
 * AudioTrack on a dedicated thread that runs at urgent-audio priority. setDataSource pauses that
 * thread, closes the old decoder and track, and waits for the thread to give up its track. It then
 * opens the new source and allocates a track sized from a per-device buffer table. start, pause
 * and stop drive both the thread state and the track. playerLock guards the decoder, track, sample
 * buffer and path, which are shared with the thread. The PlaybackThread monitor carries the play,
 * pause and shutdown state and the track-release handshake, and results go to a Handler as
 * messages.
 */
package com.rendador.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.rendador.android.AndroidUtil;
import com.rendador.android.DeviceInfo;
import com.rendador.decoder.MusicDecoder;
import com.rendador.log.Logger;
import com.rendador.playable.MediaFormat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class AudioTrackPlayer implements AudioPlayer
{
	protected static Logger log = Logger.getRootLogger();
	/**
	 * Prefix used by isMediaFormatSupported to refuse a known format when the URI starts with it.
	 */
	private static final String HTTPS = "https://";
	
	private String path;
	private MusicDecoder decoder;
	/**
	 * Incremented under playerLock by every setDataSource; a call installs its decoder only if the
	 * serial is still its own after the file has opened, otherwise it disposes the decoder.
	 */
	private int serial;
	private Object playerLock = new Object();
	private final PowerManager.WakeLock wakeLock;
	private final Handler handler;
	private boolean initialized;
	/**
	 * Sample rate of the current decoder; position() checks for zero before calling
	 * getBufferedMillis, which divides by it.
	 */
	private int rate;
	private short[] samples;
	/**
	 * String forms of tracks made by allocateAudioTrack and not yet released; allocateAudioTrack
	 * only logs an error when this is non-empty.
	 */
	private HashSet<String> unreleasedAudioTracks = new HashSet<String>();
	private static int bufferSizePref;
	/**
	 * Computed by setBufferSize as (bufferSizePref + 1) times the device's table entry; used as
	 * the floor for track buffer size and in getBufferedMillis.
	 */
	private static int trackBufferSize;
	private static final int READ_BUFFER_SIZE = 8192;
	
	private volatile AudioTrack track;

	
	 /**
	  * Indexed by device class, clamped to the last entry, so class 0 gets 98304, class 1 gets
	  * 49152 and every higher class gets 24576.
	  */
	 private static final int[] trackBuffers =
	    	{
	    	    3*32768,
	    	    3*16384,
	    	    3*8192
	    	};
	 private static final String[] extensions = {"mp3", "m4a", "m4b", "aac", "mp4", "ogg", "oga"};
		private static HashSet<String> supportedExtensions = new HashSet<String>(
				Arrays.asList(extensions));
	/**
	 * With update false the "buffer_size" preference is re-read; with true the stored preference
	 * is kept and only the device-class size is re-applied.
	 */
	public static void setBufferSize( boolean update)
	{
		// don't use a track buffer that is too big to be practical
		int deviceClass = DeviceInfo.getDeviceClass();
		if( deviceClass >= trackBuffers.length )
			deviceClass = trackBuffers.length - 1;
		int sz = trackBuffers[deviceClass];
        
		if( update == false )
		{
			try
			{
				String value = AndroidUtil.getStringPref( null, "buffer_size", "0" );
				bufferSizePref = Integer.parseInt( value );
			}
			catch ( Exception e )
			{
				// A non-numeric preference is reset to "0", so the next read parses cleanly.
				log.error( "AudioTrackPlayer.setBufferSize:", e );
				AndroidUtil.setStringPref( null, "buffer_size", "0" );
				bufferSizePref = Integer.parseInt( "0" );
			}
		}
		// Example: device class 2 gives sz 24576; with preference 1 this is (1+1)*24576 = 49152.
		trackBufferSize = (bufferSizePref+1) * sz;
	}

	protected enum PlayBackState { INITIALIZED, PLAYING, STOPPED };
	
	/*
	 * Playback thread. This is a semi-complicated because we have to handle track
	 * allocation and freeing. It is also possible to have two threads doing playback 
	 * at the same time, though not valid. To avoid this, only one thread can be 
	 * in the playback loop at a time, and a monitor is used for control of that. During
	 * the initialization/transition period, no thread is doing any writing to an 
	 * AudioTrack, so that can be allocated or released without contention.
	 */
	protected class PlaybackThread implements Runnable
	{
		 protected PlayBackState state = PlayBackState.INITIALIZED;
		 protected boolean isShuttingDown = false;
		 /**
		  * Track the playback thread is writing to; set under playerLock at the top of each outer
		  * loop and cleared only when the thread releases it, so close() can tell whether the
		  * thread still holds a track.
		  */
		 private AudioTrack curTrack;
		 private boolean isReleaseRequested = false;
		 
		 public void play()
		 {
			 synchronized( this )
			 {
				 state = PlayBackState.PLAYING; //set state, interrupt/notify
				 notifyAll();
			 }
		 }
		 
		 public void pause()
		 {
			 synchronized( this )
			 {
				 state = PlayBackState.STOPPED;
				 notifyAll();
			 }
		 }
		 
		 public void shutdown()
		 {
			 synchronized( this )
			 {
				 state = PlayBackState.STOPPED;
				 isShuttingDown = true;
				 notifyAll();
			 }
		 }
		 
		 public boolean isPlaying()
		 {
			 return state == PlayBackState.PLAYING;
		 }
		 
		 /*
		  * Wait for the playback thread to release its AudioTrack. It will do this
		  * in releaseTrackIfRequested.
		  */
		 public void waitForTrackRelease()
		 {
			// wait() gives up this monitor, so the playback thread can enter
			// releaseTrackIfRequested, release curTrack and notify; the 100 ms timeout rechecks
			// curTrack in case a notify is missed.
			synchronized( this )
			{
				isReleaseRequested = true;
				notifyAll();
				
				while( curTrack != null )
				{
					try { wait( 100); } catch (Exception e) {};
				}
				
				isReleaseRequested = false;
			}
		 }
		 
		 /*
		  * Release track if PlaybackThread has been requested to do so.
		  * 
		  * Returns true if AudioTrack was released.
		  */
		 protected final boolean releaseTrackIfRequested()
		 {
			 // Returns true even when curTrack is already null, and callers read true as "leave
			 // the current loop".
			 boolean ret = false;
			 synchronized( this )
			 {
				 if( isReleaseRequested )
				 {
					 if( curTrack != null )
					 {
						 releaseTrack( curTrack );
						 curTrack = null;
					 }
					 notifyAll(); // let waitForTrackRelease know it can continue
					 isReleaseRequested = false;
					 ret = true;
				 }
			 }
			 return ret;
		 }
		 
		 /**
		  * Wait until the state of this thread is play enabled. If it is not
		  * play enabled, wait.
		  * 
		  * @param sleepPenalty wait briefly before returning if already play enabled
		  * @return if we are safe to continue playback following this operation. 
		  * Operation may fail because of a stop request.
		  */
		protected boolean waitForPlayEnabled( boolean sleepPenalty )
		 {
			synchronized( this )
			 {
				 // Each pass first serves a pending release request, which ends the wait with
				 // false so the caller abandons its track.
				 while ( ! releaseTrackIfRequested() )
				 {
					 if( state == PlayBackState.PLAYING )
					 {
						 // Used after a write that accepted nothing, giving the track 100 ms to
						 // drain before the next attempt.
						 if( sleepPenalty )
							 try { this.wait( 100 ); } catch (InterruptedException e) { }
						 return true; // play enabled
					 }
					 
					 if( isShuttingDown )
						 return false;
					 
					 // Only the first pass gets the penalty; after a real wait the thread returns
					 // at once.
					 sleepPenalty = false;
					 try { this.wait(); } catch (InterruptedException e) {}
				 }
			 	 return false;
			 }
		 }
		
		/*
		 * Block until writing all samples to AudioTrack is complete.
		 */
		protected boolean writeSamples( AudioTrack track, int numSamples, boolean sleepPenalty, short[] samples )
		{
			// track.write may accept fewer samples than offered, so the rest is retried from an
			// advanced offset: 8192 samples with 4096 accepted leaves numSamples 4096 at offset
			// 4096.
			int offset = 0;
			while( !releaseTrackIfRequested() )
			{
				int count = track.write( samples, offset, numSamples );
				// write can block while the track is full, and a release may be requested
				// meanwhile; returning false here skips waitForPlayEnabled.
				if( releaseTrackIfRequested() )
				{
					return false; //avoiding pause before track is released.
				}
				numSamples -= count;
				offset += count;

				boolean safeToContinue;
				// A negative count is an AudioTrack error code, so playback is marked stopped
				// rather than retried.
				if ( count < 0 )
				{
					log.error( "PlaybackThread.writeSamples: write returned " + count );
					safeToContinue = false;
					state = PlayBackState.STOPPED;
				}
				else
				{
					// A zero count means the track took nothing, so the 100 ms penalty applies
					// before retrying.
					safeToContinue = waitForPlayEnabled( count == 0 );
				}

				if ( !safeToContinue || numSamples <= 0 )
				{
					return safeToContinue;
				}
			}
			return false;
		}

		public void run() 
		{					 
			android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
			
			while( !isShuttingDown )
			{
				MusicDecoder d;
				AudioTrack track;
				short[] samples;
				// The decoder, track and buffer are copied together under playerLock, and curTrack
				// is published here so close() and waitForTrackRelease see the track in use.
				synchronized( playerLock )
				{
					samples = AudioTrackPlayer.this.samples;
					d = AudioTrackPlayer.this.decoder;
					track = AudioTrackPlayer.this.track;
					curTrack = track;
				}
				
				if( d != null )
				{
					int numSamples;
					boolean safeToPlay = true;
					
					do
					{
						synchronized( playerLock )
						{
							// Reading under playerLock keeps close() and seek() from changing the
							// decoder during a read.
							numSamples = d.readSamples( samples );
						}
					
						// Only blocks when not playing; samples already read are kept and written
						// once playback resumes.
						if ( state != PlayBackState.PLAYING && !(safeToPlay = waitForPlayEnabled( false )) )
							break;

						if( numSamples > 0 )
						{
							safeToPlay = writeSamples(track, numSamples, safeToPlay, samples);
						}
						else
						{
							// A count of zero or less ends the stream; message 1 is delayed by the
							// buffered time so it arrives about when the queued audio finishes.
							notifyListener( 1, getBufferedMillis() );
							state = PlayBackState.STOPPED;
							safeToPlay = false;
						}
					}
					while ( ! releaseTrackIfRequested() && safeToPlay );
					
					waitForPlayEnabled( false ); // don't continue while for loop on outer while until something interesting happens.
				} // d
				else
				{
					waitForPlayEnabled( false );
				}
			}
			// On shutdown, the thread releases any track it still holds and wakes a
			// waitForTrackRelease caller.
			synchronized( this )
			{
				if( curTrack != null )
				{
					releaseTrack( curTrack );
					curTrack = null;
				}
				notifyAll();
			}
		}
	}
	
	private PlaybackThread playBackThread;
	
	/**
	 * The thread starts INITIALIZED with no decoder, so it blocks in waitForPlayEnabled until
	 * play() or shutdown() notifies it.
	 */
	public AudioTrackPlayer( final PowerManager.WakeLock wakeLock, final Handler handler)
	{
		this.wakeLock = wakeLock;
		this.handler = handler;
		setBufferSize( false );
		// preload decoder
		MusicDecoder.getInstance();
		playBackThread = new PlaybackThread();
		Thread t = new Thread( playBackThread, "Playback" );
		t.start();
	}
	
	private void notifyListener(int msgid, long delay)
	{
		notifyListener(Message.obtain(handler, msgid, path), delay);
	}
	
	private void notifyListener(Message msg, long delay)
	{
		if ( handler != null )
		{
			handler.sendMessageDelayed(msg, delay);
		}
	}
	
	public long getBufferedMillis()
	{
		// Estimates 80% of trackBufferSize as time at the current rate: 49152 at 44100 gives
		// 1000*49152/44100*0.8 ≈ 892 ms.
		return Math.round( 1000f * trackBufferSize / rate * 0.8 );
	}
	
	public void start()
	{
		// The volatile field is read once, so the null check and the calls below act on the same
		// track.
		AudioTrack track = this.track;
		if ( track != null )
		{
			setWakeLock( true );
			playBackThread.play();
			track.play();
		}
	}
	
	public void stop()
	{
		// The thread is paused before close() so it stops writing before the decoder and track are
		// torn down.
		playBackThread.pause();
		synchronized( playerLock )
		{
			close();
		}
		setWakeLock( false );
	}
	
	public void pause()
	{
		AudioTrack track = this.track;
		if ( track != null )
		{
			playBackThread.pause();
			track.pause();
		}
		setWakeLock( false );
	}
	
	public long seek( long whereto )
	{
		synchronized( playerLock )
		{
			if( decoder == null )
				return -1;
			// AudioTrack.flush only discards queued data while paused or stopped, so a playing
			// track is paused around the flush, dropping old audio before the decoder jumps.
			boolean wasPlaying = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
			if ( wasPlaying )
				track.pause();
			track.flush();
			if ( wasPlaying )
				track.play();
			return decoder.seek( whereto );
		}
	}
	
	public long position()
	{
		MusicDecoder d = decoder;
		// Subtracts the estimated audio still queued in the track from the decoder's position,
		// clamped at zero.
		return d == null || rate == 0 ? 0 : Math.max( 0, d.tell() - getBufferedMillis() );
	}

	
	public boolean hasDuration()
	{
		return true;
	}
	
	public long duration()
	{
		MusicDecoder d = decoder;
		return d == null ? 0 : d.getLength() / 1000;
	}

	public boolean isInitialized()
	{
		return initialized;
	}
	
	public boolean isPlaying()
	{
		return playBackThread.isPlaying();
	}
	
	public void setVolume(float vol)
	{
		AudioTrack track = this.track;
		if ( track != null )
		{
			track.setStereoVolume(vol, vol);
		}
	}
	
	/*
	 * Release an audio track and stop tracking it.
	 */
	private void releaseTrack( AudioTrack track )
	{
		// The bookkeeping entry is removed first, so it goes even if release fails; failures are
		// logged and swallowed.
		String what = track.toString();
		unreleasedAudioTracks.remove(what);
		if(track.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			try
			{
				track.flush();
				track.release();
			}
			catch (Throwable t)
			{
				log.error("AudioTrackPlayer.releaseTrack:", t);
			}
		}
	}
	
	/**
	 * Called under playerLock; a track still held by the playback thread is only stopped and
	 * flushed here, and that thread releases it itself.
	 */
	private void close()
	{
		if ( decoder != null )
		{
			decoder.dispose();
			decoder = null;
		}
		
		if ( track != null )
		{
			if ( track != playBackThread.curTrack )
			{
				releaseTrack( track );
			}	
			else
			{
				try { track.stop(); track.flush(); } catch (Throwable t) { }
			}
			track = null;
		}
		path = null;
		initialized = false;
	}
	
	public void release()
	{
		playBackThread.shutdown();
		synchronized( playerLock )
		{
			close();
		}
	}
	
	private void setWakeLock( boolean locked )
	{
		// Errors, such as releasing a wake lock that is not held, are ignored.
		try
		{
			if( locked )
			{
				wakeLock.acquire();
			}
			else
			{
				wakeLock.release();
			}
		}
		catch ( Throwable t )
		{
		}
	}

	private AudioTrack allocateAudioTrack( int stream, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode )
	{
		if ( !unreleasedAudioTracks.isEmpty() )
		{
			log.error( "AudioTrackPlayer.allocateAudioTrack: allocating a new audio track without releasing the previous one" );
		}
		AudioTrack t = new AudioTrack( stream, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, mode );
		unreleasedAudioTracks.add( t.toString() );
		return t;
	}
	
	public boolean setDataSource( String source )
	{
		int serial;
		synchronized( playerLock )
		{
			// Bumping the serial marks any earlier call still opening a file as stale.
			serial = ++this.serial;
			playBackThread.pause();
			close();
		}
		
		// so there is very little contention here because playbackThread is blocked
		// and there is no reference to an AudioTrack outside this thread.
		playBackThread.waitForTrackRelease();
		
		MusicDecoder d;
		boolean ok = false;
		try
		{
			// The file is opened outside playerLock, so another setDataSource may start meanwhile;
			// the serial check below settles which one wins.
			d = MusicDecoder.getInstance();
			try
			{
				d.openMusicFile(source);
			}
			catch ( Throwable t )
			{
				// The previous source is already closed, so a failed open leaves the player with
				// no source.
				return ok;
			}
			synchronized( playerLock )
			{
				/*
				 * engine has already been shut down, so no contention
				 * here because the playback thread is blocked.
				 */
				if ( serial == this.serial )
				{
					this.path = source;
					this.decoder = d;
					int channels = d.getNumChannels();
					// The read buffer is sized from READ_BUFFER_SIZE and the channel count.
					samples = MusicDecoder.allocateShortBuffer( READ_BUFFER_SIZE, channels );
					rate = d.getRate();
					// One channel maps to mono; any other count to stereo.
					int channelMask = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
					
					int minBuf = AudioTrack.getMinBufferSize( rate, channelMask, AudioFormat.ENCODING_PCM_16BIT );
					// The platform minimum is raised to trackBufferSize and then scaled by
					// channels: a minimum below 49152 becomes 49152, or 98304 for stereo.
					if ( minBuf <= trackBufferSize )
					{
						minBuf = trackBufferSize;
					}
					int bufsz = minBuf * channels;

					Throwable err = null;
					try
					{
						track = allocateAudioTrack( AudioManager.STREAM_MUSIC, rate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufsz,
								AudioTrack.MODE_STREAM );
					}
					catch (Throwable t)
					{
						err = t;
					}

					// The constructor can return a track in STATE_UNINITIALIZED instead of
					// throwing, so both outcomes count as failure.
					if ( err == null && track.getState() != AudioTrack.STATE_UNINITIALIZED )
					{
						initialized = true;
						ok = true;
					}

					// On failure, the track is released and close() disposes the decoder and
					// clears path.
					if ( !initialized && track != null )
					{
						unreleasedAudioTracks.remove( track.toString() );
						track.release();
						close();
					}
				}
				else
				{
					// A newer call owns the player now, so this decoder is disposed without
					// touching shared state.
					try
					{
						d.dispose();
					}
					catch ( Exception ignored )
					{
					}
				}
				return ok;
			}
		}
		catch ( Throwable t )
		{
		}

		// Reached only when something above threw.
		synchronized( playerLock )
		{
			if ( track != null && serial == this.serial )
			{
				try 
				{
					unreleasedAudioTracks.remove( track.toString() );
					track.release(); 
				}
				catch (Throwable t) { }
			}
			close();
		}
		return ok;
	}
	
	public boolean hasEQ()
	{
		return true;
	}
	
	public void initEQ(float[] cfs, float q)
	{
		// Every band gets the same q and filter type 1.
		if ( cfs != null && decoder != null )
		{
			int n = cfs.length;
			float[] qs = new float[n];
			int[] types = new int[n];
			for ( int i = 0; i < n; i++ )
			{
				qs[i] = q;
				types[i] = 1;
			}
			decoder.initEQ(cfs, qs, types);
		}
	}
	
	public void setEQ(float[] eq)
	{
		if ( eq != null && decoder != null )
		{
			decoder.setEQ(eq);
		}
	}
	
	public int getClipped()
	{
		return decoder != null ? decoder.getClipped() : 0;
	}
	
	public void resetClipped()
	{
		if ( decoder != null )
		{
			decoder.resetClipped();
		}
	}
	
	public void setGain(float gain)
	{
		if ( decoder != null )
		{
			decoder.setGain(gain);
		}
	}
	
	public void setDataSourceAsync(String path)
	{
		// setDataSource runs on the calling thread, and message 15 then carries the path, with
		// arg1 set to 1 on success and 0 on failure.
		boolean success = setDataSource(path);
		Message msg = Message.obtain( handler, 15, path );
		msg.arg1 = (success ? 1 : 0);
		notifyListener(msg, 0);
	}

	public boolean isMediaFormatSupported(MediaFormat format, String uri)
	{
		boolean supported = false;
		// For a null or UNKNOWN format, support is judged by the text after the last '.', without
		// regard to case: "song.MP3" passes and "song.flac" does not.
		if (format == null || format == MediaFormat.UNKNOWN)
		{
			if ( uri != null )
			{
				int idx = uri.lastIndexOf( '.' );
				if ( idx >= 0 )
				{
					String ext = uri.substring( idx + 1 );
					supported = supportedExtensions.contains( ext.toLowerCase(Locale.US) );
				}
			}
		}
		else
		{
			 supported = ( uri == null || !uri.startsWith(HTTPS) );
		}
		
		return supported;
	}

	public String getDataSource()
	{
		// path is only reported once a track has been set up.
		return initialized ? path : null;
	}

}
