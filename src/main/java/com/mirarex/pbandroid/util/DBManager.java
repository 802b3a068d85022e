/*
 * Wraps the thumbnails table with insert, update, delete and query operations on AndroidImageFile
 * records. The constructor opens a writable database through DBHelper, which may create or upgrade
 * the schema, and every later method uses that one handle until closeDB is called. Rows are
 * identified by the image path stored in _data. A bulk insert runs in one transaction, so either
 * all records are written or none are. Queries return rows newest first by date_modified.
 */
package com.mirarex.pbandroid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**数据库管理类*/
public class DBManager {

	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		// Opening the writable database here runs DBHelper's onCreate or onUpgrade when needed,
		// before any other method touches the table.
		db = helper.getWritableDatabase();
	}

	/**
	 * add thumbnails
	 * @param androidImageFiles
	 */
	public void addThumbnails(List<AndroidImageFile> androidImageFiles) {
		//Begins a transaction in EXCLUSIVE mode.
		db.beginTransaction();	//开始事务 	
		try {
			for (AndroidImageFile androidImageFile : androidImageFiles) {
				ContentValues cv = new ContentValues();
				cv.put("_data", androidImageFile.getPath());
				cv.put("date_modified", androidImageFile.getModifiedDate());
				cv.put("orientation", androidImageFile.getOrientation());
				cv.put("bucket_display_name", androidImageFile.getFolderName());
				//CONFLICT_REPLACE replace可以去除重复的项
				db.insertWithOnConflict("thumbnails", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Without this call, endTransaction rolls back every insert made in the loop.
			db.setTransactionSuccessful();	//设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction();		//结束事务
		}
	}

	/**
	 * update thumbnails
	 */
	public void updateThumbnails(AndroidImageFile androidImageFile) {
		//使用ContentValues对象修改行
		ContentValues cv = new ContentValues();
		cv.put("orientation", androidImageFile.getOrientation());
		cv.put("date_modified", androidImageFile.getModifiedDate());
		// Only orientation and date_modified change; the folder name stays as it was. A path with
		// no row updates nothing.
		db.update("thumbnails", cv, "_data = ?", new String[] { androidImageFile.getPath() });
	}


	/**
	 * 删除旧表中的数据
	 * @param androidImageFile
	 */
	public void deleteOldThumbnails(AndroidImageFile androidImageFile) {
		db.delete("thumbnails", "_data = ?", new String[]{String.valueOf(androidImageFile.getPath())});
	}

	/**
	 * 查询所有的数据
	 * @return
	 */
	public List<AndroidImageFile> queryAllThumbnails() {
		ArrayList<AndroidImageFile> androidImageFiles = new ArrayList<AndroidImageFile>();
		// The cursor is ordered by date_modified descending, so the returned list is newest first.
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			AndroidImageFile androidImageFile = new AndroidImageFile();
			androidImageFile.setPath(c.getString(c.getColumnIndex("_data")));
			androidImageFile.setModifiedDate(c.getInt(c.getColumnIndex("date_modified")));
			androidImageFile.setFolderName(c.getString(c.getColumnIndex("bucket_display_name")));
			androidImageFile.setOrientation(c.getInt(c.getColumnIndex("orientation")));
			androidImageFiles.add(androidImageFile);
		}
		// The cursor is closed after the loop; callers of queryTheCursor must close their own
		// cursor.
		c.close();
		return androidImageFiles;
	}



	/**
	 * query all thumbnails, return cursor
	 * 要加上order by，否则就得不到Modified Date顺序的图片
	 * @return	Cursor
	 * */
	public Cursor queryTheCursor() {
		Cursor c = db.rawQuery("SELECT * FROM thumbnails ORDER BY date_modified DESC", null);
		return c;
	}




	/**
	 * close database
	 */
	public void closeDB() {
		// After this, the shared db handle is closed and the other methods can no longer use it.
		db.close();
	}
}
