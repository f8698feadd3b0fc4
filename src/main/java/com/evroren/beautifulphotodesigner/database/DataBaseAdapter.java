/*
 * Wraps a writable SQLite database holding PhotoFrame rows in the tables created by
 * DataBaseHelper, where each row is keyed by the frame's onlineId. openDB must be called before
 * any other method, because the database field is null until then, and closeDB releases it.
 * Insert, update and delete all find rows by matching onlineId against PhotoFrame.getId, and
 * insertOrUpdateFrame hands an id that is already stored on to updateSingleData. deleteLastData
 * keeps a table at ten rows or fewer by removing one row per call.
 */
package com.evroren.beautifulphotodesigner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.evroren.artphotodesigner.domain.PhotoFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DataBaseAdapter {
	private DataBaseHelper helper = null;
	private SQLiteDatabase sqLiteDatabase = null;
	private Context context;
	private static final String localId = "localId";
	private static final String onlineId = "onlineId";
	private static final String name = "name"; 
	private static final String addTime = "addTime"; 
	private static final String size = "size";
	private static final String downloadCount = "downloadCount";
	private static final String downloadPath = "downloadPath"; 
	private static final String cachePath = "cachePath";
	private static final String localPath = "localPath"; 
	
	/**
	 * Columns read by getAllDatas; localId is included so deleteLastData can read the row key.
	 */
	private String[] frameColumns = { localId, onlineId, name, addTime,size,downloadCount,downloadPath,cachePath,localPath };

	public DataBaseAdapter(Context context) {
		this.context = context;
	}

	public void openDB() {
		helper = new DataBaseHelper(context);
		sqLiteDatabase = helper.getWritableDatabase();
	}

	public void closeDB() {
		// Closes the helper first and then the database handle that the helper returned.
		helper.close();
		sqLiteDatabase.close();
	}

	/**
	 * Runs a raw SQL statement with bound arguments and returns no result.
	 */
	public void updateSyncData(String sql, Object[] bindArgs) {
		sqLiteDatabase.execSQL(sql, bindArgs);
	}

	public Cursor getCursorBySql(String sql, String[] selectionArgs) {
		return sqLiteDatabase.rawQuery(sql, selectionArgs);
	}

	public long insertOrUpdateFrame(String tableName, PhotoFrame pf) {
		ContentValues cv = new ContentValues();
		long row = -1;
		if (pf != null) {
			Cursor cursor = getSingleDataFromDatabase(tableName, pf.getId());
			// An existing onlineId turns this call into an update, and the row count from update
			// is returned. Otherwise the row is inserted and SQLite assigns localId, and the new
			// row id is returned, or -1 if the insert fails. A null frame also returns -1.
			if (cursor != null && cursor.moveToNext()) {
				cursor.close();
				row = updateSingleData(tableName, pf);
			} else {
				cv.put(onlineId, pf.getId());
				cv.put(name, pf.getName());
				cv.put(size, pf.getSize());
				cv.put(addTime, pf.getAddTime());
				cv.put(downloadCount, pf.getDownloadCount());
				cv.put(downloadPath, pf.getDownloadPath());
				cv.put(cachePath, pf.getCachePath());
				cv.put(localPath, pf.getLocalPath());
				cursor.close();
				row = sqLiteDatabase.insert(tableName, null, cv);
			}
		}
		return row;
	}

	public Cursor getSingleDataFromDatabase(String tableName, String id) {
		String sql = "select * from " + tableName + " where onlineId=?";
		return sqLiteDatabase.rawQuery(sql, new String[] { id });
	}

	public long deleteSingleData(String tableName, PhotoFrame pf) {
		String whereClause = "onlineId=?";
		String[] whereArgs = {pf.getId()};  
		return sqLiteDatabase.delete(tableName, whereClause, whereArgs);
	}
	
	public long deleteLastData(String tableName){
		Cursor cursor = getAllDatas(tableName);
		long row = -1;
		if(cursor != null){
			// At ten or fewer rows nothing is deleted, and the row count is returned instead: with
			// 7 rows it returns 7.
			if(cursor.getCount() <= 10){
				row = cursor.getCount();
				cursor.close();
				return row;
			}
		}
		// With more than ten rows, the first row the unordered query returns is removed, and the
		// number of deleted rows is returned (1 for a unique localId).
		cursor.moveToNext();  
		int id = cursor.getInt(cursor.getColumnIndex(localId));  
		cursor.close();
		String whereClause = "localId=?";  
		String[] whereArgs = {String.valueOf(id)};  
		return sqLiteDatabase.delete(tableName, whereClause, whereArgs);
	}

	public long updateSingleData(String tableName, PhotoFrame pf) {
		ContentValues cv = new ContentValues();
		long row = -1;
		if (pf != null) {
			Cursor cursor = getSingleDataFromDatabase(tableName, pf.getId());
			// Returns -2 when no row has this onlineId and -1 for a null frame; otherwise it
			// returns the number of rows updated.
			if (cursor != null && cursor.moveToNext()) {
				cv.put(onlineId, pf.getId());
				cv.put(name, pf.getName());
				cv.put(size, pf.getSize());
				cv.put(addTime, pf.getAddTime());
				cv.put(downloadCount, pf.getDownloadCount());
				cv.put(downloadPath, pf.getDownloadPath());
				cv.put(cachePath, pf.getCachePath());
				cv.put(localPath, pf.getLocalPath());
				cursor.close();
				row = sqLiteDatabase.update(tableName, cv, "onlineId=?", new String[] { pf.getId()});
			} else {
				if (cursor != null) {
					cursor.close();
				}
				row = -2;
			}
		}
		return row;
	}

	public int deleteAllRows(String tableName) {
		return sqLiteDatabase.delete(tableName, null, null);
	}
	
	//查询表中全部数据
	public Cursor getAllDatas(String tableName) {
		return sqLiteDatabase.query(tableName, frameColumns, null, null, null,
				null, null);
	}

	private byte[] getImageBytes(Bitmap bmp) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] bs = null;
		if (bmp != null) {
			// PNG is lossless, so the quality value of 100 has no effect. A null bitmap gives
			// null.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			bs = os.toByteArray();
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		return bs;
	}
}
