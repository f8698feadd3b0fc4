/*
 * A process-wide singleton that keeps the user's point balance in the AdConfig preferences as an
 * AesCipher-encrypted string, along with per-package download records. getPoints, spendPoints and
 * awardPoints each read the balance, change it, write it back and report through an optional
 * UpdatePointsLinstener. On first creation, any balance left in the plain points key is moved into
 * the encrypted value and that key is zeroed.
 */
package android.common.appoffer;

import android.common.Logger;
import android.common.UpdatePointsLinstener;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

final public class PointHelper {
	/**
	 * Created lazily by the synchronized getInstanse.
	 */
	private static PointHelper instance = null;
	private SharedPreferences prefs;

	private PointHelper(Context context) {
		prefs = context.getSharedPreferences("AdConfig", Context.MODE_PRIVATE);
		int pointOld = prefs.getInt("points", 0);
		if (pointOld > 0) {//迁移旧版本保存的积分
			awardPoints("points_ver_old", pointOld, null);
			SharedPreferences.Editor editor = prefs.edit();
			// Zeroing the old key keeps the migration from adding the same balance again on a
			// later process start.
			editor.putInt("points", 0);
			editor.commit();
		}
	}

	/**
	 * A missing value, a decryption failure or non-numeric text all yield 0 points.
	 */
	private int readPoints() {
		int points = 0;
		String encrypted = prefs.getString("5c4c87021772015e", "");
		if (!TextUtils.isEmpty(encrypted)) {
			try {
				String key = "aksljdfl";
				Logger.d("getInt encrypted:" + encrypted);
				String cleartext = AesCipher.decrypt(key, encrypted);
				Logger.d("getInt cleartext:" + cleartext);
				Integer v = Integer.valueOf(cleartext);
				points = v != null ? v : 0;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Logger.e(PointHelper.class, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(PointHelper.class, e.getMessage());
			}
		}
		return points;
	}

	/**
	 * If encryption throws, an empty string is stored, and readPoints later reads that as 0.
	 */
	private void savePoints(int points) {
		int pointsNew = points;
		String key = "aksljdfl";
		String encrypted = "";
		try {
			encrypted = AesCipher.encrypt(key, String.valueOf(pointsNew));
			Logger.d("putInt:" + pointsNew + " encrypted:" + encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(PointHelper.class, e.getMessage());
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("5c4c87021772015e", encrypted);
		editor.commit();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the application context is
	 * kept rather than the caller's.
	 */
	public static synchronized PointHelper getInstanse(Context context) {
		if (instance == null)
			instance = new PointHelper(context.getApplicationContext());
		return instance;
	}

	public void getPoints(UpdatePointsLinstener updateNotifier) {
		int points = readPoints();
		if (updateNotifier != null)
			updateNotifier.getUpdatePoints("积分", points);
	}

	/**
	 * A spend that would take the balance below zero saves nothing and reports failure: a balance
	 * of 10 minus 15 gives -5, so only getUpdatePointsFailed is called.
	 */
	public void spendPoints(String str, int point, UpdatePointsLinstener updateNotifier) {
		int points = readPoints();
		points -= point;
		if (points >= 0) {
			savePoints(points);
			if (updateNotifier != null)
				updateNotifier.getUpdatePoints("积分", points);
		}else
			if (updateNotifier != null)
				updateNotifier.getUpdatePointsFailed("积分");
	}

	/**
	 * Adds point to the stored balance and always saves the result, so a balance of 10 plus 5
	 * stores 15.
	 */
	public void awardPoints(String str, int point, UpdatePointsLinstener updateNotifier) {
		int points = readPoints();
		points += point;
		savePoints(points);
		if(updateNotifier != null)
			updateNotifier.getUpdatePoints("积分", points);
	}
	
	/**
	 * Each value is stored under the package name plus a suffix, so a later download of the same
	 * package overwrites the earlier record.
	 */
	final void recordDownload(int adId, DownloadType type, long downloadTime, String packageName, int point, int notificationId, String filename, String message) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(packageName + "_id", adId);
		editor.putInt(packageName + "_type", type.getValue());
		editor.putLong(packageName + "_t", downloadTime);
		editor.putInt(packageName + "_p", point);
		editor.putInt(packageName + "_n", notificationId);
		editor.putString(packageName + "_f", filename);
		editor.putString(packageName + "_m", message);
		editor.commit();
	}
}
