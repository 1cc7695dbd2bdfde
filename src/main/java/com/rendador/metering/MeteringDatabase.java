/*
 * Stores meter rows in one SQLite table and tags each row with an integer owner, so several agents
 * can share it. MeteringWorker calls insertData, updateData, getData and delete, passing the agent
 * type's ordinal as the owner. A static SQLiteOpenHelper creates the table and an owner index on
 * first open. Rows come back as MeterData through a fixed projection whose positions match the
 * index constants below. Every public operation catches exceptions, logs them and returns 0 or
 * null instead of throwing.
 */
package com.rendador.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pelmevan.util.StackTrace;
import com.rendador.RendaDorApp;
import com.rendador.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MeteringDatabase {

	private static final Logger log = Logger.getRootLogger();
	
	private static final String DB_NAME = "metering.db";
	private static final int DB_VERSION = 1;
	
	private static final String TABLE_METERING = "metering";
	
	/**
	 * Positions within METER_DATA_COLS, and therefore the cursor column indexes used in
	 * getData(Cursor); changing one means changing the static block to match.
	 */
	private static final int ROW_ID = 0;
	private static final int TRACK_ID = 1;
	private static final int USER_ID = 2;
	private static final int ACCOUNT_TYPE = 3;
	private static final int CLIENT_TYPE = 4;
	private static final int SOURCE_TYPE = 5;
	private static final int SOURCE_ID = 6;
	private static final int FORMAT = 7;
	private static final int BITRATE = 8;
	private static final int OFFLINE = 9;
	private static final int STARTED = 10;
	private static final int STOPPED = 11;
	private static final int DURATION = 12;
	
	/**
	 * Count of projected columns. The owner column is not among them, so rows read back carry no
	 * owner. Also the capacity hint for insertData's 13 values, which are owner plus twelve
	 * fields.
	 */
	private static final int NUM_COLUMNS = 13;
	private static final String[] METER_DATA_COLS = new String[NUM_COLUMNS];
	
	private static final String COLUMN_DURATION = "duration";
	private static final String COLUMN_STOPPED = "stopped";
	private static final String COLUMN_STARTED = "started";
	private static final String COLUMN_OFFLINE = "offline";
	private static final String COLUMN_BITRATE = "bitrate";
	private static final String COLUMN_FORMAT = "format";
	private static final String COLUMN_SOURCE_ID = "sourceId";
	private static final String COLUMN_SOURCE_TYPE = "sourceType";
	private static final String COLUMN_CLIENT_TYPE = "clientType";
	private static final String COLUMN_ACCOUNT_TYPE = "accountType";
	private static final String COLUMN_USER_ID = "userId";
	private static final String COLUMN_TRACK_ID = "trackId";
	private static final String COLUMN_OWNER = "owner";
	
	/**
	 * Selection on the row id, bound through a string argument.
	 */
	private static final String ID_WHERE = BaseColumns._ID + "=?";
	
	static {
		// Fills the projection in index order; for example, slot 1 (TRACK_ID) holds "trackId", so
		// c.getString(1) reads the track id.
		METER_DATA_COLS[ROW_ID] = BaseColumns._ID;
		METER_DATA_COLS[TRACK_ID] = COLUMN_TRACK_ID;
		METER_DATA_COLS[USER_ID] = COLUMN_USER_ID;
		METER_DATA_COLS[ACCOUNT_TYPE] = COLUMN_ACCOUNT_TYPE;
		METER_DATA_COLS[CLIENT_TYPE] = COLUMN_CLIENT_TYPE;
		METER_DATA_COLS[SOURCE_TYPE] = COLUMN_SOURCE_TYPE;
		METER_DATA_COLS[SOURCE_ID] = COLUMN_SOURCE_ID;
		METER_DATA_COLS[FORMAT] = COLUMN_FORMAT;
		METER_DATA_COLS[BITRATE] = COLUMN_BITRATE;
		METER_DATA_COLS[OFFLINE] = COLUMN_OFFLINE;
		METER_DATA_COLS[STARTED] = COLUMN_STARTED;
		METER_DATA_COLS[STOPPED] = COLUMN_STOPPED;
		METER_DATA_COLS[DURATION] = COLUMN_DURATION;
	}
	
	/**
	 * The offline column is declared TEXT, and a boolean put through ContentValues is read back as
	 * "1" or "0", which getData(Cursor) accepts.
	 */
	private static final String CREATE_TABLE_METERING = "CREATE TABLE " + TABLE_METERING + "(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_OWNER + " INTEGER," +
			COLUMN_TRACK_ID + " TEXT," +
			COLUMN_USER_ID + " TEXT," +
			COLUMN_ACCOUNT_TYPE + " TEXT," +
			COLUMN_CLIENT_TYPE + " TEXT," +
			COLUMN_SOURCE_TYPE + " TEXT," +
			COLUMN_SOURCE_ID + " TEXT," +
			COLUMN_FORMAT + " TEXT," +
			COLUMN_BITRATE + " TEXT," +
			COLUMN_OFFLINE + " TEXT," +
			COLUMN_STARTED + " INTEGER," +
			COLUMN_STOPPED + " INTEGER," +
			COLUMN_DURATION + " INTEGER" +
		")";
	
	/**
	 * The index on owner backs the owner=? lookup in getData(int).
	 */
	private static final String INDEX_OWNER_METERING = "CREATE INDEX owner_index ON " + TABLE_METERING + "(" + COLUMN_OWNER + ")";
	private static final String OWNER_WHERE = COLUMN_OWNER + "=?";

	private static class Helper extends SQLiteOpenHelper {

		private Helper(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(CREATE_TABLE_METERING);
				db.execSQL(INDEX_OWNER_METERING);
			} catch (Exception e) {
				// Errors from either statement are only logged; onCreate still returns normally,
				// so the helper records the database as created at this version.
				log.error(getClass(), "onCreate: ", e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		}
		
	}

	/**
	 * Built when the class loads, so RendaDorApp.getInstance() must already return the app by then.
	 */
	private static final Helper helper = new Helper(RendaDorApp.getInstance(), DB_NAME, null, DB_VERSION);
	
	public long insert(ContentValues values) {
		// Returns 0 when an exception is caught. SQLiteDatabase.insert itself returns -1 when the
		// row cannot be inserted, so callers may see either value on failure.
		long ret = 0;
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ret = db.insert(TABLE_METERING, null, values);
		} catch (Exception e) {
			log.error(getClass(), "insert: ", e);
		}
		
		return ret;
	}
	
	public int update(long id, ContentValues values) {
		int ret = 0;
		
		// Row id 0 marks a MeterData that was never stored, since AUTOINCREMENT ids start at 1.
		// Such a call is logged with the caller's stack and nothing is written.
		if (id != 0) {
			String[] whereArgs = new String[] { Long.toString(id) };
			
			try {
				SQLiteDatabase db = helper.getWritableDatabase();
				ret = db.update(TABLE_METERING, values, ID_WHERE, whereArgs);
			} catch (Exception e) {
				log.error(getClass(), "update: ", e);
			}
		} else {
			log.error(getClass(), "update: invalid row id:", StackTrace.getStackTrace(false));
		}
		
		return ret;
	}
	
	public int delete(long id) {
		int ret = 0;
		
		// Same 0 check as update; returns the number of rows removed, which is 1 when the id
		// exists and 0 otherwise.
		if (id != 0) {
			String[] whereArgs = new String[] { Long.toString(id) };
			
			try {
				SQLiteDatabase db = helper.getWritableDatabase();
				ret = db.delete(TABLE_METERING, ID_WHERE, whereArgs);
			} catch (Exception e) {
				log.error(getClass(), "delete: ", e);
			}
		} else {
			log.error(getClass(), "delete: invalid row id:", StackTrace.getStackTrace(false));
		}
		
		return ret;
	}
	
	/**
	 * Wraps SQLiteDatabase.query and returns null instead of throwing; callers must close the
	 * cursor.
	 */
	private Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor ret = null;
		
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ret = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (Exception e) {
			log.error(getClass(), "query: ", e);
		}
		
		return ret;
	}
	
	/**
	 * Writes owner plus every field except rowId, which the table assigns, then stores the new id
	 * in data so later update and delete can find the row.
	 */
	public long insertData(int owner, MeterData data) {
		ContentValues values = new ContentValues(NUM_COLUMNS);

		values.put(COLUMN_OWNER, owner);
		values.put(COLUMN_USER_ID, data.getUserId());
		values.put(COLUMN_ACCOUNT_TYPE, data.getAccountType());
		values.put(COLUMN_CLIENT_TYPE, data.getClientType());
		values.put(COLUMN_SOURCE_TYPE, data.getSourceType());
		values.put(COLUMN_SOURCE_ID, data.getSourceId());
		values.put(COLUMN_FORMAT, data.getFormat());
		values.put(COLUMN_TRACK_ID, data.getTrackId());
		values.put(COLUMN_BITRATE, data.getBitrate());
		values.put(COLUMN_OFFLINE, data.isOffline());
		values.put(COLUMN_STARTED, data.getStarted());
		values.put(COLUMN_STOPPED, data.getStopped());
		values.put(COLUMN_DURATION, data.getDuration());
		
		long rid = insert(values);
		data.setRowId(rid);
		
		return rid;
	}
	
	public int updateData(MeterData data) {
		// Only duration and stopped are rewritten; the other columns keep their inserted values.
		ContentValues values = new ContentValues(2);
		values.put(COLUMN_DURATION, data.getDuration());
		values.put(COLUMN_STOPPED, data.getStopped());
		int ret = update(data.getRowId(), values);
		return ret;
	}
	
	/**
	 * Returns the owner's rows ordered by _ID, oldest first. The list is empty when there are none
	 * and null when the query fails; the cursor is closed here.
	 */
	public List<MeterData> getData(int owner) {
		List<MeterData> dataList = null;
		
		String[] whereArgs = new String[] { Integer.toString(owner) };
		
		Cursor c = query(false, TABLE_METERING, METER_DATA_COLS, OWNER_WHERE, whereArgs, null, null, BaseColumns._ID, null);
		if (c != null) {
			dataList = getData(c);
			c.close();
		}
		
		return dataList;
	}
	
	/**
	 * Reads by column index from the cursor's current position onward, so the cursor must use the
	 * METER_DATA_COLS projection; the caller closes it.
	 */
	public List<MeterData> getData(Cursor c) {
		List<MeterData> list = new ArrayList<MeterData>(c.getCount());
		
		while (c.moveToNext()) {
			// offline is true for "1" or any case of "true"; "0", null or other text give false.
			// Null numeric columns read as 0.
			MeterData data = new MeterData(
				c.getLong(ROW_ID),
				c.getString(USER_ID),
				c.getString(ACCOUNT_TYPE),
				c.getString(CLIENT_TYPE),
				c.getString(SOURCE_TYPE),
				c.getString(SOURCE_ID),
				c.getString(TRACK_ID),
				c.getString(FORMAT),
				c.getString(BITRATE),
				"1".equals(c.getString(OFFLINE)) || Boolean.parseBoolean(c.getString(OFFLINE)),
				c.getLong(STARTED),
				c.getLong(STOPPED),
				c.getInt(DURATION)
			);
			
			list.add(data);
		}
		
		return list;
	}
	
	public void close() {
		// Closes the shared static helper, which affects every MeteringDatabase instance; a later
		// operation opens the database again.
		helper.close();
	}

}
