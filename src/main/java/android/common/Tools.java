/*
 * Static helpers for the SDK: an HTTP GET that returns an HttpEntity, manifest meta-data lookup
 * for the ad and app ids, a connectivity check, stream copying, file move and download, local
 * calendar-day counting, and launching an installed app.
 */
package android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public final class Tools {

	/** A plain GET; null unless the server answers 200. */
	public static HttpEntity connectToURL(Context context, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each wait up to 20 seconds, so a stalled server blocks the calling
			// thread that long for each phase.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// getResponseCode is what sends the request. openConnection alone does not contact the
			// server.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				return new InputStreamEntity(conn.getInputStream(), conn.getContentLength());
			conn.disconnect();
		} catch (IOException e) {
			Logger.e(Tools.class, url + " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Behaves exactly like connectToURL.
	 */
	public static HttpEntity connectToURLRandom(Context context, String url) {
		return connectToURL(context, url);
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// toString returns numeric manifest values as text too. A missing key falls through to
			// the empty string.
			if (info.metaData != null && info.metaData.get(name) != null)
				return info.metaData.get(name).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(Tools.class, e.getMessage());
		}
		return "";
	}

	public static String getADS_ID(Context context) {
		return getMetaData(context, "WABAO_ADS_ID");
	}

	public static String getAPP_ID(Context context) {
		return getMetaData(context, "WABAO_APP_ID");
	}

	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when no network is active.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String toString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(is, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			Logger.e(Tools.class, e.getMessage());
			return null;
		}
	}

	private static void copy(InputStream is, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		// read returns -1 only at the end of the stream, which ends the loop.
		while ((n = is.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/** Renames source to target, copying when the two lie on different file systems. */
	public static boolean moveTo(File target, File source) {
		// Removing the target first lets renameTo succeed on systems where it will not overwrite
		// an existing file.
		if (target.exists())
			target.delete();
		// renameTo fails across file systems, which leads to the copy below.
		if (source.renameTo(target))
			return true;
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			copy(in, out);
			in.close();
			out.close();
			// true only if the source could also be deleted after the copy.
			return source.delete();
		} catch (IOException e) {
			Logger.e(Tools.class, e.getMessage());
			return false;
		}
	}

	public static boolean downloadFile(Context context, String url, File dir, String name) {
		HttpEntity entity = connectToURL(context, url);
		// A failed or non-200 request returns before dir is created.
		if (entity == null)
			return false;
		dir.mkdirs();
		try {
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(new File(dir, name));
			copy(in, out);
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			Logger.e(Tools.class, e.getMessage());
			// The partial file is deleted on failure, so no broken file is left under the final
			// name.
			new File(dir, name).delete();
			return false;
		}
	}

	/** Calendar days from end to now in local time; 0 on the same day. */
	public static int getDates(Date now, Date end) {
		return (int) (localDay(now) - localDay(end));
	}

	private static long localDay(Date date) {
		long t = date.getTime();
		// Adding the zone offset before dividing by 86400000 ms (one day) counts days from local
		// midnight. Example in UTC+8: 00:30 on day 2 and 23:30 on day 1 are only an hour apart,
		// yet they give a result of 1.
		return (t + TimeZone.getDefault().getOffset(t)) / 86400000L;
	}

	public static boolean startActivitySafe(Context context, String pkg) {
		// null when the package is not installed or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null)
			return false;
		// Needed because context may be a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Logger.e(Tools.class, e.getMessage());
			return false;
		}
	}
}
