/*
 * Keeps a local SQLite cache of banner ads, plus a table of per-package records, in adcache.db.
 * saveAds and clearAds write, and loadAds and loadSigns read; each opens the database, does its
 * work and closes it, and all four are synchronized on the helper so they don't interleave. SQL
 * errors are logged and swallowed, so a failed read returns an empty or partly filled list instead
 * of throwing. Any version change drops both tables and stores -1 as the AdConfig version.
 */
package android.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class AdCacheHelper extends SQLiteOpenHelper {
	/**
	 * Kept so that onUpgrade can reach the AdConfig preferences.
	 */
	private Context context;

	public AdCacheHelper(Context context) {
		// Schema version 253; changing it runs onUpgrade, which discards all cached rows.
		super(context, "adcache.db", null, 253);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column is spelled packagName, and loadAds and saveAds use that same spelling, so
		// renaming it here alone would break both. This class never reads or writes the bmp
		// column.
		db.execSQL("CREATE TABLE " + "adcache" + " ("
				+ "_id INTEGER PRIMARY KEY," + "adId INTEGER," + "logo TEXT,"
				+ "caption TEXT," + "packagName TEXT," + "title TEXT,"
				+ "link TEXT," + "memo TEXT," + "point INTEGER,"
				+ "netType INTEGER," + "bmp BLOB" + ");");
		
		// One row per package, since pkg is the primary key; AppInfo.readFromCursor reads these
		// rows back, so its column expectations must match this layout.
		db.execSQL("CREATE TABLE " + "sign" + " ("
				+ "pkg TEXT PRIMARY KEY," + "logo TEXT,"+ "date INTEGER,"
				+ " date2 INTEGER," + "sign INTEGER" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.w(AdCacheHelper.class,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		try {
			// Drop failures are ignored so that onCreate still runs.
			db.execSQL("DROP TABLE IF EXISTS " + "adcache");
			db.execSQL("DROP TABLE IF EXISTS " + "sign");
		}catch(Exception e){
			
		}
		onCreate(db);
		// Stores -1 under version in the private AdConfig preferences, so anything reading that
		// value sees it reset along with the tables.
		SharedPreferences preferences = context.getSharedPreferences(
				"AdConfig", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("version", -1);
		editor.commit();
	}

	public final synchronized void clearAds() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// A null where clause deletes every row of adcache; the sign table is left untouched.
			db.delete("adcache", null, null);
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
	}
	
	public final synchronized List loadSigns() {
		List list = new ArrayList();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("sign", null, null, null, null, null,
					null);
			if (cursor != null) {
				// On an empty table moveToFirst fails and isAfterLast is already true, so the loop
				// body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					AppInfo appInfo = new AppInfo();
					appInfo.readFromCursor(cursor);
					list.add(appInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
		return list;
	}

	public final synchronized List loadAds() {
		List adInfos = new ArrayList();
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			Cursor cursor = db.query("adcache", null, null, null, null, null,
					null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Column indexes are looked up again for every row, although they stay the
					// same across rows.
					int adId = cursor.getColumnIndex("adId");
					int logo = cursor.getColumnIndex("logo");
					int caption = cursor.getColumnIndex("caption");
					int packagName = cursor.getColumnIndex("packagName");
					int title = cursor.getColumnIndex("title");
					int link = cursor.getColumnIndex("link");
					int memo = cursor.getColumnIndex("memo");
					int point = cursor.getColumnIndex("point");
					int netType = cursor.getColumnIndex("netType");

					AdInfo adInfo = new AdInfo();
					adInfo.adId = cursor.getInt(adId);
					adInfo.logo = cursor.getString(logo);
					adInfo.caption = cursor.getString(caption);
					adInfo.packageName = cursor.getString(packagName);
					adInfo.title = cursor.getString(title);
					adInfo.link = cursor.getString(link);
					adInfo.memo = cursor.getString(memo);
					adInfo.point = cursor.getInt(point);
					adInfo.netType = cursor.getInt(netType);
					adInfos.add(adInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
		return adInfos;
	}

	public final synchronized void saveAds(List adInfos) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// All inserts share one transaction, which is marked successful only after the loop
			// finishes; an exception out of the loop skips that step, so endTransaction rolls
			// every insert back. Earlier rows are never removed here, so saving the same ads twice
			// stores them twice.
			db.beginTransaction();
			try {
				for (Object object : adInfos) {
					// Every element must be an AdInfo; any other type throws ClassCastException,
					// which the SQLException handler does not catch.
					AdInfo info = (AdInfo) object;
					ContentValues contentValues = new ContentValues();
					contentValues.put("adId", info.adId);
					contentValues.put("logo", info.logo);
					contentValues.put("caption", info.caption);
					contentValues.put("packagName", info.packageName);
					contentValues.put("title", info.title);
					contentValues.put("link", info.link);
					contentValues.put("memo", info.memo);
					contentValues.put("point", info.point);
					contentValues.put("netType", info.netType);
					db.insert("adcache", null, contentValues);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
	}

}
