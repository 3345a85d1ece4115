/*
 * greenDAO data access object that maps AnalysisRecord to the "Analysis" table, keyed by the text
 * recordId. Four places must agree on column order: the Properties ordinals, the createTable
 * column list, the 0-based cursor offsets in readEntity and the 1-based bind positions in
 * bindValues. Reading turns each NULL column into a null field. Writing clears all bindings and
 * then binds only the non-null fields, so null fields are stored as NULL. The key always comes
 * from the entity and never from the SQLite row id. As a result, insertOrReplace with an existing
 * recordId overwrites that row.
 */
package com.lenovo.lps.reaper.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PageTable extends AbstractDao<AnalysisRecord, String> {

	/** The table and the properties, which greenDAO's DaoConfig looks up by these names. */
	public static final String TABLENAME = "Analysis";

	/**
	 * Each ordinal is the column's 0-based position, and each last argument is the column name
	 * used in createTable. Adding a column means updating this class, createTable, readEntity and
	 * bindValues together.
	 */
	public static class Properties {
		public final static Property RecordId = new Property(0, String.class, "recordId", true, "ID");
		public final static Property StartTime = new Property(1, Long.class, "startTime", false, "START_TIME");
		public final static Property EndTime = new Property(2, Long.class, "endTime", false, "END_TIME");
		public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
		public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
		public final static Property NetworkType = new Property(5, Integer.class, "networkType", false, "NETWORK_TYPE");
		public final static Property Bytes = new Property(6, Long.class, "bytes", false, "BYTES");
		public final static Property Rssi = new Property(7, String.class, "rssi", false, "RSSI");
	}

	public PageTable(DaoConfig config, DaoSession session) {
		super(config, session);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Only when ifNotExists is true is this call harmless if the table already exists;
		// otherwise SQLite raises an error.
		db.execSQL("CREATE TABLE " + constraint + "'Analysis' (" +
				"'ID' TEXT PRIMARY KEY," + // 0: recordId
				"'START_TIME' INTEGER," + // 1: startTime
				"'END_TIME' INTEGER," + // 2: endTime
				"'COUNT' INTEGER," + // 3: count
				"'STATUS' INTEGER," + // 4: status
				"'NETWORK_TYPE' INTEGER," + // 5: networkType
				"'BYTES' INTEGER," + // 6: bytes
				"'RSSI' TEXT);"); // 7: rssi
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'Analysis'";
		db.execSQL(sql);
	}

	public AnalysisRecord readEntity(Cursor cursor, int offset) {
		// Columns are read at offset+0 through offset+7. For example, with offset 2 the record id
		// comes from cursor column 2 and rssi from column 9.
		AnalysisRecord entity = new AnalysisRecord( //
				cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // recordId
				cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // startTime
				cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // endTime
				cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // count
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // networkType
				cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // bytes
				cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)); // rssi
		return entity;
	}

	protected void bindValues(SQLiteStatement stmt, AnalysisRecord entity) {
		// The statement is reused across entities, so without this clear a null field would keep
		// the value bound for the previous entity.
		stmt.clearBindings();

		String recordId = entity.getRecordId();
		if (recordId != null) {
			// Bind positions are 1-based, one more than the matching cursor offset in readEntity.
			stmt.bindString(1, recordId);
		}

		Long startTime = entity.getStartTime();
		if (startTime != null) {
			stmt.bindLong(2, startTime);
		}

		Long endTime = entity.getEndTime();
		if (endTime != null) {
			stmt.bindLong(3, endTime);
		}

		Integer count = entity.getCount();
		if (count != null) {
			// Integer values are widened to long, since SQLiteStatement binds all integers as
			// long.
			stmt.bindLong(4, count);
		}

		Integer status = entity.getStatus();
		if (status != null) {
			stmt.bindLong(5, status);
		}

		Integer networkType = entity.getNetworkType();
		if (networkType != null) {
			stmt.bindLong(6, networkType);
		}

		Long bytes = entity.getBytes();
		if (bytes != null) {
			stmt.bindLong(7, bytes);
		}

		String rssi = entity.getRssi();
		if (rssi != null) {
			stmt.bindString(8, rssi);
		}
	}

	public String getKey(AnalysisRecord entity) {
		// A null entity yields a null key instead of throwing.
		if (entity != null) {
			return entity.getRecordId();
		} else {
			return null;
		}
	}

	public String readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
	}

	protected String keyOf(AnalysisRecord entity, long rowId) {
		// rowId is ignored because the table's key is the text ID the caller put in the entity.
		return entity.getRecordId();
	}

	@Override
	protected String updateKeyAfterInsert(AnalysisRecord entity, long rowId) {
		// After an insert the entity keeps its own recordId, so nothing from SQLite is written
		// back into it.
		return keyOf(entity, rowId);
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets greenDAO update and refresh existing AnalysisRecord instances.
		return true;
	}

	/** Refreshes an entity in place from the row at offset; the key column stays as it is. */
	protected void readEntity(Cursor cursor, AnalysisRecord entity, int offset) {
		// A temporary record is read and its non-key fields are copied over, so the entity's
		// recordId is never changed.
		AnalysisRecord row = readEntity(cursor, offset);
		entity.setStartTime(row.getStartTime());
		entity.setEndTime(row.getEndTime());
		entity.setCount(row.getCount());
		entity.setStatus(row.getStatus());
		entity.setNetworkType(row.getNetworkType());
		entity.setBytes(row.getBytes());
		entity.setRssi(row.getRssi());
	}
}
