/*
 * Declares the operations of a playback engine: equalizer setup, volume and gain, loading a source
 * synchronously or asynchronously, start, stop, pause, seek and release, position and duration
 * queries, and a clipping count that can be read and reset.
 */
package com.rendador.music;

import com.rendador.playable.MediaFormat;

public interface AudioPlayer {

	public void initEQ(float[] bands,float preamp);

	public void setEQ(float[] bands);
	
	public boolean isMediaFormatSupported(MediaFormat mf,String params);

	public void setVolume(float vol);
	
	public void setGain(float gain);
	
	public void setDataSourceAsync(String path);
	
	public boolean setDataSource(String path);
	
	public void start();
	
	public void stop();
	
	public void pause();
	
	public void release();
	
	public long position();

	public long duration();
	
	public long seek(long whereto);
	
	public boolean isInitialized();
	
	public boolean isPlaying();
	
	public int getClipped();
	
	public void resetClipped();
	
	public boolean hasEQ();
	
	public String getDataSource();
	
	public boolean hasDuration();
}
