package com.rendador.osspecific;

/**
 * Messaging contract between processes. IPCFactory gets its implementation from
 * RendaDorServiceImpl.getInstance().
 */
public interface RendaDorIPC {
	
	/**
	 * Explicitly send meta data initialization.
	 */
	public void sendInitData(int widht, int height, String more);
	
	public void setHandle(int pid);
	
	public void resetHandle();
	
	public void open(String host);

	public int getBroadcastMessageId();
	
	public void write(String value);

	public void close();

	public String getFileName();
	
	public void publishEvent(RendadorIPCEvent event, Object obj);
	
	/**
	 * Event kinds passed to publishEvent together with an object argument.
	 */
	public enum RendadorIPCEvent {
		ServerInit,
		NewRecos,
		PlaylistDeleted,
		NetworkChange,
	}
	

}
