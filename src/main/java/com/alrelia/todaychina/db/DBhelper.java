/*
 * Opens the app's SQLite database and creates the area table the first time it is needed.
 */
package com.alrelia.todaychina.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database; its table area holds the search history (name, date, adminId, time).
 */
public class DBhelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "todaychina.db";
	/**
	 * Raising this number runs onUpgrade, which drops area with all stored history and then
	 * recreates it empty.
	 */
	private static final int DB_VERSION = 1;

	public DBhelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is assigned by SQLite; the other four columns are plain text.
		db.execSQL("create table if not exists area(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date TEXT, adminId TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists area");
		onCreate(db);
	}
}
