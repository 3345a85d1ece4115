/*
 * Gives the whole process one access point to transport.db by building a single DatabaseHelper on
 * first use and forwarding query, insert, update and delete to it unchanged. getInstance is
 * synchronized, so concurrent first calls still create only one instance. AppContext.getInstance
 * must return a usable context by the time of that first call.
 */
package com.zalsatec.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatec.AppContext;

/**
 * 数据库管理类。
 */
public class DatabaseManager {

	private DatabaseHelper helper;
	private static DatabaseManager instance;

	private DatabaseManager() {
		helper = new DatabaseHelper(AppContext.getInstance());
	}

	public synchronized static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return helper.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	public long insert(String table, ContentValues values) {
		return helper.insert(table, values);
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return helper.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return helper.delete(table, whereClause, whereArgs);
	}

	/**
	 * Exposes the helper's readable database for operations the forwarding methods do not cover.
	 */
	public SQLiteDatabase getReadableDb(){
		return  helper.getReadableDatabase();
	}
}
