/*
 * Thin wrapper over android.util.Log with a fixed "AdSdk" tag. The Class overloads use the class's
 * simple name as the tag. String.valueOf lets a null exception message be logged as the text
 * "null".
 */
package android.common;

import android.util.Log;

public final class Logger {
	private static final String TAG = "AdSdk";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Class cls, String msg) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}

	public static void w(Class cls, String msg) {
		Log.w(cls.getSimpleName(), String.valueOf(msg));
	}
}
