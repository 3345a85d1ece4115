/*
 * Keeps one-time-password accounts in a local SQLite table, one row per user id holding a key and
 * descriptive fields. Each public method opens the database through the shared helper, runs one
 * insert, query or update, and closes it before returning. saveKey builds on findUserId and
 * insertAccount to insert or update the key column. getAccount returns the whole matching row as a
 * map.
 */
package cn.pridarix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.LinkedList;

public class AccountStore {

	/**
	 * Shared by all methods; each call gets its own database handle from it and closes that handle
	 * before returning.
	 */
	DbHelper helper;

	public AccountStore(Context context) {
		this.helper = new DbHelper(context);
	}
	
	public long insertAccount(String appName, String key, String appId,
			String userId, String userName, String displayName, String otpType,
			String icType, String icName, String desc) {
		SQLiteDatabase database = this.helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("appid", appId);
		contentValues.put("appname", appName);
		contentValues.put("desc", desc);
		contentValues.put("displayname", displayName);
		contentValues.put("key", key);
		contentValues.put("otptype", otpType);
		contentValues.put("userid", userId);
		contentValues.put("username", userName);
		contentValues.put("ictype", icType);
		contentValues.put("icname", icName);
		// Returns the new row id, or -1 when SQLite rejects the insert.
		long rowId = database.insert("lenovoTable", null, contentValues);
		database.close();
		return rowId; 
		
	}
	
	
	public String findUserId(String userId){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		// An empty column array selects every column.
		Cursor cursor =database.query("lenovoTable", new String[0], "userid =?", new  String[]{ userId },null,null,null,null);
		StringBuffer buffer = new StringBuffer();
		// Zero matches and duplicate matches both give the empty string, so callers cannot tell
		// them apart.
		if (cursor.getCount() != 1) {
			cursor.close();
			database.close();
			return "";
		}
		cursor.moveToFirst();
		String result = cursor.getString(cursor.getColumnIndex("userid"));
		cursor.close();
		database.close();
		return result;
	}
	
	public HashMap<String, String> getAccount(String userId){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		LinkedList<HashMap<String, String>> accountList = new LinkedList<HashMap<String, String>>();
		Cursor cursor = database.query("lenovoTable", new String[0], "userid =?", new  String[]{ userId },null,null,null,null);
		StringBuffer buffer = new StringBuffer();
		// Same single-row rule as findUserId, but signalled with null instead of the empty string.
		if (cursor.getCount() != 1) {
			cursor.close();
			database.close();
			return null;
		}
		cursor.moveToFirst();
		HashMap<String, String> hash = new HashMap<String, String>();
		// column 0 is _id and is left out
		for (int j = 1; j < cursor.getColumnCount(); j++)  
			hash.put(cursor.getColumnName(j), 
					cursor.getString(j));
		cursor.close();
		database.close();
		return hash;
	}
	
	public long saveKey(String key, String userId){
		
		try {
			String userIdDb = findUserId(userId);
			// When not exactly one row has this user id, a fresh row is inserted holding only the
			// user id and key, with every other column null.
			if(userIdDb.equals("")){
				insertAccount(null, key, null,
							userId,null, null, null,
							null, null, null);
				return 1L;
			}
			SQLiteDatabase database = this.helper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("key", key);
			String strArr[]={userId};
			// Rewrites only the key column, on every row with this user id.
			database.update("lenovoTable", contentValues, "userid= ?", strArr);
			database.close();
		} catch (Exception e) {
			return 1L;
		}
		return 1L;
	}

	static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			// Database file name and schema version 2; a stored older version triggers onUpgrade.
			super(context, "otpdb", null, 2);
		}

		public void onCreate(SQLiteDatabase database) {
			database
					.execSQL("CREATE TABLE lenovoTable (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,displayname VARCHAR(255) ,appname VARCHAR(255) ,otptype VARCHAR(128) ,ictype VARCHAR(128) ,icname VARCHAR(256) ,appid VARCHAR(255) ,username VARCHAR(255) ,userid  VARCHAR(255), desc VARCHAR(255) ,key VARCHAR(255) )");
		}

		public void onUpgrade(SQLiteDatabase database,
				int oldVersion, int newVersion) {
			// Upgrading drops the table and rebuilds it empty, so stored accounts and keys are not
			// carried over.
			database.execSQL("drop table lenovoTable");
			onCreate(database);
		}
	}
}
