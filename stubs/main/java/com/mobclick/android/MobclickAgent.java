package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK that the app reports its screens to. The real SDK sends usage
 * statistics to its maker's server, which can't be had here; this one only logs the calls.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
		android.util.Log.d("MobclickAgent", "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		android.util.Log.d("MobclickAgent", "onPause " + context.getClass().getName());
	}
}
