/*
 * Holds one play record as stored in the metering table and passed between an agent,
 * MeteringWorker and MeteringDatabase. Fields are fixed once built, except rowId, stopped and
 * duration, which the database layer sets or rewrites.
 */
package com.rendador.metering;

public class MeterData {

	/**
	 * Zero until MeteringDatabase.insertData stores the row and writes back its id; update and
	 * delete refuse an id of 0.
	 */
	private long rowId;
	private String userId;
	private String accountType;
	private String clientType;
	private String sourceType;
	private String sourceId;
	private String trackId;
	private String format;
	private String bitrate;
	private boolean offline;
	/**
	 * RendaDorMeteringAgent fills this with the event time from System.currentTimeMillis, so it
	 * holds milliseconds.
	 */
	private long started;
	private long stopped;
	private int duration;
	
	/**
	 * For a record not yet stored: rowId and stopped both start at 0.
	 */
	public MeterData(String userId, String accountType, String clientType, String sourceType, String sourceId, String trackId, String format, String bitrate, boolean offline, long started, int duration) {
		this(0, userId, accountType, clientType, sourceType, sourceId, trackId, format, bitrate, offline, started, 0, duration);
	}
	
	/**
	 * Used when a record is rebuilt from a database row, with its stored id.
	 */
	public MeterData(long rowId, String userId, String accountType, String clientType, String sourceType, String sourceId, String trackId, String format, String bitrate, boolean offline, long started, long stopped, int duration) {
		this.rowId = rowId;
		this.userId = userId;
		this.accountType = accountType;
		this.clientType = clientType;
		this.sourceType = sourceType;
		this.sourceId = sourceId;
		this.trackId = trackId;
		this.format = format;
		this.bitrate = bitrate;
		this.offline = offline;
		this.started = started;
		this.stopped = stopped;
		this.duration = duration;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccountType() {
		return accountType;
	}

	public String getClientType() {
		return clientType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getFormat() {
		return format;
	}

	public String getTrackId() {
		return trackId;
	}

	public String getBitrate() {
		return bitrate;
	}

	public boolean isOffline() {
		return offline;
	}
	
	public long getStarted() {
		return started;
	}

	public void setStopped(long stopped) {
		this.stopped = stopped;
	}

	public long getStopped() {
		return stopped;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		// Starts with Object's class-and-hash text, so two records with equal fields still print
		// differently.
		return super.toString() +
			": rowId = " + rowId +
			", userId = " + userId +
			", accountType = " + accountType +
			", clientType = " + clientType +
			", sourceType = " + sourceType + 
			", sourceId = " + sourceId +
			", trackId = " + trackId +
			", format = " + format +
			", bitrate = " + bitrate +
			", offline = " + offline +
			", started = " + started +
			", stopped = " + stopped +
			", duration = " + duration;
	}
	
}
