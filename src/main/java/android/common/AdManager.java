/*
 * Keeps the offer version in the "AdConfig" preferences and the sign rows in the database of
 * AdCacheHelper. AppConnect builds the single instance and hands it its own cacheHelper, so sign
 * writes here and ad writes in AppConnect.refresh lock the same object.
 */
package android.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class AdManager {
	private SharedPreferences prefs;
	private AdCacheHelper cacheHelper;

	AdManager(Context context, AdCacheHelper cacheHelper) {
		this.prefs = context.getSharedPreferences("AdConfig", 0);
		this.cacheHelper = cacheHelper;
	}

	public final int getOfferVersion() {
		return prefs.getInt("offerVersion", 0);
	}

	public final void setOfferVersion(int version) {
		prefs.edit().putInt("offerVersion", version).commit();
	}

	public final List getSignApps() {
		return cacheHelper.loadSigns();
	}

	/** Writes the package's sign row, replacing the one it had. */
	public final void saveSignInfo(AppInfo info) {
		// Locks the helper shared with AppConnect.refresh, so a sign write cannot run between that
		// method clearing the ad table and refilling it.
		synchronized (cacheHelper) {
			try {
				SQLiteDatabase db = cacheHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("pkg", info.packageName);
				values.put("logo", info.logoUrl);
				// startDate and endDate must be non-null: getTime on null throws a
				// NullPointerException, which the SQLException catch does not stop.
				values.put("date", info.startDate.getTime());
				values.put("date2", info.endDate.getTime());
				values.put("sign", info.sign);
				db.replace("sign", null, values);
				db.close();
			} catch (SQLException e) {
				Logger.e(e.getMessage());
			}
		}
	}
}
