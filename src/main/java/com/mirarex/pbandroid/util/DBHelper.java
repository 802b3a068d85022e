/*
 * Creates and upgrades the app's SQLite database, which holds a single thumbnails table keyed by
 * image path. DATABASE_VERSION is a resource id, not the version itself; the constructor resolves
 * it to the integer that SQLiteOpenHelper compares against the stored version. On any version
 * change, onUpgrade drops the table and recreates it, so every cached row is discarded.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirarex.pbandroid.R;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "pbandroid.db";
	private static final int DATABASE_VERSION = R.integer.database_version;	//升级数据库时改变此项，onUpgrade方法里面也相应的改变

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, context.getResources().getInteger(DATABASE_VERSION));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS thumbnails(_data TEXT PRIMARY KEY, " +
				"date_modified INTEGER," +
				"bucket_display_name TEXT," +
				"orientation INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//将旧表删除后创建一个新表
		db.execSQL("DROP TABLE IF EXISTS thumbnails");
		db.execSQL("CREATE TABLE thumbnails(_data TEXT PRIMARY KEY, " +
				"date_modified INTEGER," +
				"bucket_display_name TEXT," +
				"orientation INTEGER)");
	}
}
