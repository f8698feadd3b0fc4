/*
 * Creates and opens the SQLite database that DataBaseAdapter uses. It holds three tables with the
 * same columns, whose names come from DataSet. localId is an INTEGER PRIMARY KEY, so SQLite fills
 * it in when an insert leaves it out, and every other column is TEXT, including size and
 * downloadCount. The tables are created only in onCreate, which runs when the database file does
 * not yet exist. With the version fixed at 1 and an empty onUpgrade, a change to these schema
 * strings reaches only databases created after the change.
 */
package com.evroren.beautifulphotodesigner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evroren.beautifulphotodesigner.util.DataSet;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static String databaseName = "PhotoFrameDataBase";
	private static int version = 1;
	private static final String CREATE_TABLE_LOCAL = "create table " + DataSet.tableNameLocal + "(localId INTEGER PRIMARY KEY," +
			"onlineId TEXT," + "name TEXT," +
			"addTime TEXT," + "size TEXT," +
			"downloadCount TEXT," + "downloadPath TEXT,"+
			"cachePath TEXT," + "localPath TEXT);";
	
	private static final String CREATE_TABLE_HOT = "create table " + DataSet.tableNameHot + "(localId INTEGER PRIMARY KEY," +
			"onlineId TEXT," + "name TEXT," +
			"addTime TEXT," + "size TEXT," +
			"downloadCount TEXT," + "downloadPath TEXT,"+
			"cachePath TEXT," + "localPath TEXT);";
	
	private static final String CREATE_TABLE_NEW = "create table " + DataSet.tableNameNew + "(localId INTEGER PRIMARY KEY," +
			"onlineId TEXT," + "name TEXT," +
			"addTime TEXT," + "size TEXT," + 
			"downloadCount TEXT," + "downloadPath TEXT,"+
			"cachePath TEXT," + "localPath TEXT);";

	/**
	 * Lets the caller choose the database name, cursor factory and version, instead of the fixed
	 * name and version 1 used below.
	 */
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DataBaseHelper(Context context) {
		super(context, databaseName, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LOCAL);
		db.execSQL(CREATE_TABLE_HOT);
		db.execSQL(CREATE_TABLE_NEW);
		Log.i("database", "create table over ...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
