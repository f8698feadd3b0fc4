/*
 * Record for one app entry. readFromCursor fills it from a database row, and loadPackageInfo adds
 * the label and icon of the installed package.
 */
package android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.sql.Date;

public final class AppInfo {

	public String packageName;
	
	public String label;

	public String logoUrl;

	public Drawable icon;

	public Date startDate;

	public Date endDate;
	
	public int sign;

	/**
	 * Load package info.
	 * 
	 * @param context
	 *            the context
	 * @return true, if successful
	 */
	public final boolean loadPackageInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// Throws when the package is not installed; the catch turns that, and any other
			// failure, into false.
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			this.label = pm
					.getApplicationLabel(packageInfo.applicationInfo).toString();
			icon = packageInfo.applicationInfo.loadIcon(context
					.getPackageManager());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public final boolean readFromCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				this.packageName = cursor.getString(cursor.getColumnIndex("pkg"));
				this.logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
				// The "date" and "date2" columns hold millisecond longs, which are wrapped as
				// java.sql.Date.
				this.startDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
				this.endDate = new Date(cursor.getLong(cursor.getColumnIndex("date2")));
				this.sign = cursor.getInt(cursor.getColumnIndex("sign"));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(e.getMessage());
				return false;
			}
		}
		// A null cursor gives false and changes nothing. After an exception, fields read before
		// the failing column keep their new values.
		return cursor != null;
	}
}
