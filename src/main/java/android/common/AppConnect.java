/*
 * Process-wide entry point of the ad SDK. getInstance builds the singleton on the application
 * context and starts one ConnectTask thread. start reads the server config, refreshes the banner
 * ads into the AdCacheHelper database and prefetches offers. The "AdConfig" preferences hold the
 * ad version, config flags, ad-free flag, last push time and per-package pushed flags that the
 * other methods read and write. update checks for a newer app version off the UI thread. getPushAd
 * schedules a thread that fetches push ads and notifies the first one not yet pushed.
 */
package android.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.common.appoffer.AppOfferActivity;
import android.common.appoffer.AppOffersActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConnect {
	/**
	 * Created lazily by getInstance and never reset, so one instance serves the whole process.
	 */
	private static AppConnect instance = null;

	/**
	 * Always the application context, so the singleton never holds an Activity.
	 */
	Context context;
	/**
	 * Filled by checkUpdate only when the server reports a higher versionCode. It keeps the
	 * previous value when the check returns 1 or -1.
	 */
	public UpdateInfo updateInfo;
	/** The whole answer of the last push request. */
	public List<PushAdInfo> pushAds;
	/**
	 * Same "AdConfig" file that AdManager opens, so each sees the keys the other writes.
	 */
	private SharedPreferences prefs;
	/**
	 * Also the lock object for writes to the ad and sign tables.
	 */
	private AdCacheHelper cacheHelper;
	private AdManager adManager;
	private ImageManager imageManager;

	public static final class UpdateInfo {
		public String softVer;
		public String memo;
		public String softUrl;
	}

	private AppConnect(Context context) {
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences("AdConfig", 0);
		this.cacheHelper = new AdCacheHelper(this.context);
		this.adManager = new AdManager(this.context, cacheHelper);
	}

	/**
	 * Synchronized, so two threads cannot each build an instance and start two ConnectTask
	 * threads.
	 */
	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect(context);
			new Thread(new ConnectTask(instance, instance.context, (byte) 0)).start();
		}
		return instance;
	}

	/**
	 * Returns null when there is no answer, a non-200 status or a read error. A caller that passes
	 * null to new JSONObject gets an exception, which its catch logs.
	 */
	private static String fetch(Context context, String url) {
		Logger.d("request:" + url);
		HttpEntity entity = Tools.connectToURL(context, url);
		try {
			return entity == null ? null : Tools.toString(entity.getContent());
		} catch (Exception e) {
			Logger.e(AppConnect.class, e.getMessage());
			return null;
		}
	}

	/** Reads the config (u5), fetches the banner ads (u1) and prefetches the offers (u2). */
	final void start(Context context) {
		// getADS_ID returns an empty string when the meta-data is missing, so this check covers
		// both a missing key and an empty value.
		if (TextUtils.isEmpty(Tools.getADS_ID(context))) {
			Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_ID\"></meta-data> in AndroidManifest.xml");
			return;
		}
		// When offline, nothing is fetched and the stored config and ads stay as they are.
		if (!Tools.isConnect(context))
			return;
		// A failed or malformed config keeps the previous showAd and openType, and the ad refresh
		// below still runs.
		try {
			JSONObject json = new JSONObject(fetch(context, String.format(
					AdUrls.getInstance(context).serverUrl5, Tools.getADS_ID(context),
					Tools.getAPP_ID(context))));
			prefs.edit().putBoolean("showAd", json.getBoolean("showAd"))
					.putInt("openType", json.getInt("openType")).commit();
		} catch (Exception e) {
			Logger.e(AppConnect.class, "config: " + e.getMessage());
		}
		refresh(context);
		new OfferDownloadTask(this).execute();
	}

	/** Fetches the banner ads (u1) into the ad cache. */
	public final void refresh(Context context) {
		// Sends the stored ad version, which is 0 until the first successful refresh.
		String text = fetch(context, String.format(AdUrls.getInstance(context).serverUrl1,
				Tools.getADS_ID(context), Integer.valueOf(prefs.getInt("version", 0)),
				Tools.getAPP_ID(context)));
		if (text == null)
			return;
		AdResponse response = new AdResponse();
		response.parseJson(text);
		// Only a response marked loaded replaces the cache. Otherwise the old ads remain.
		if (response.loaded) {
			synchronized (cacheHelper) {
				cacheHelper.clearAds();
				cacheHelper.saveAds(response.ads);
			}
			// The version is stored after the cache write. If the process dies in between, the old
			// version is kept and the next request fetches the ads again.
			prefs.edit().putInt("version", response.adVersion).commit();
			Logger.d("banner ad updated adVer:" + response.adVersion + " size:" + response.ads.size());
		}
	}

	public final List getAdInfos() {
		return cacheHelper.loadAds();
	}

	public final boolean isShowAd() {
		// Defaults to true until a config has been stored.
		return prefs.getBoolean("showAd", true);
	}

	public final int getOpenType() {
		return prefs.getInt("openType", 0);
	}

	public final void setAdFree(boolean adFree) {
		prefs.edit().putBoolean("adFree", adFree).commit();
	}

	public final boolean isAdFree() {
		return prefs.getBoolean("adFree", false);
	}

	public final ImageManager getImageManager() {
		// ImageManager's handler takes the looper of the thread that builds it, so the first call
		// here must come from the UI thread.
		if (imageManager == null)
			imageManager = new ImageManager(context);
		return imageManager;
	}

	public final AdManager getAdManager(Context context) {
		// The context argument is ignored. The call returns the manager built in the constructor.
		return adManager;
	}

	public final boolean isInstalled(Context context, String pkg) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that becomes false.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Asks u3 for a newer version; the listener gets 0 (updateInfo filled), 1 or -1 on the UI thread. */
	public final void update(final Activity activity, final IUpdateListener listener) {
		new Thread() {
			@Override
			public void run() {
				final int status = checkUpdate(activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onUpdateReturned(status);
					}
				});
			}
		}.start();
	}

	private int checkUpdate(Context context) {
		try {
			int versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			JSONObject json = new JSONObject(fetch(context, String.format(
					AdUrls.getInstance(context).serverUrl3, Tools.getADS_ID(context),
					Tools.getAPP_ID(context), Integer.valueOf(versionCode))));
			// Example: installed versionCode 5 with server versionCode 5 gives 1. Server
			// versionCode 6 fills updateInfo and gives 0. A failed fetch or a missing key gives
			// -1.
			if (json.getInt("versionCode") <= versionCode)
				return 1;
			UpdateInfo info = new UpdateInfo();
			info.softVer = json.getString("softVer");
			info.memo = json.getString("memo");
			info.softUrl = json.getString("softUrl");
			updateInfo = info;
			return 0;
		} catch (Exception e) {
			Logger.e(AppConnect.class, "update: " + e.getMessage());
			return -1;
		}
	}

	public final void showUpdateDialog(Activity activity) {
		activity.runOnUiThread(new UpdateDialogRunnable(this, activity));
	}

	public final void showAppOffers(Context context, boolean showPoints) {
		Intent intent = new Intent(context, AppOffersActivity.class);
		intent.putExtra("showPoints", showPoints);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** When interval ms have passed since the last push, pushes the next ad after delay ms. */
	public final void getPushAd(final long interval, long delay) {
		// Checked here to skip scheduling. pushNext checks again, because another push may happen
		// during the delay.
		if (!pushDue(interval))
			return;
		// The main looper only times the delay. The network work runs on a new thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						pushNext(interval);
					}
				}.start();
			}
		}, delay);
	}

	/**
	 * Example: with an interval of 3600000 and the last push 4000000 ms ago, 4000000 >= 3600000
	 * gives true. The very first push is always due because pushTime is absent.
	 */
	private boolean pushDue(long interval) {
		return !prefs.contains("pushTime")
				|| System.currentTimeMillis() - prefs.getLong("pushTime", 0) >= interval;
	}

	/**
	 * Synchronized, so two delayed threads cannot both pass the due check. pushTime is written
	 * inside notifyPushAd before the lock is released.
	 */
	private synchronized void pushNext(long interval) {
		if (!pushDue(interval))
			return;
		try {
			JSONArray array = new JSONObject(fetch(context, String.format(
					AdUrls.getInstance(context).serverUrl4, Tools.getADS_ID(context),
					Tools.getAPP_ID(context)))).getJSONArray("pushAds");
			List<PushAdInfo> ads = new ArrayList<PushAdInfo>();
			// Entries for which fromJson returns null are dropped.
			for (int i = 0; i < array.length(); i++) {
				PushAdInfo ad = PushAdInfo.fromJson(array.getJSONObject(i));
				if (ad != null)
					ads.add(ad);
			}
			// Stored before notifying, so AppOfferActivity can list the other ads of this answer
			// as recommendations.
			pushAds = ads;
			// Only the first package not yet flagged is notified. When every package is flagged,
			// nothing is shown and pushTime stays unchanged, so the next call fetches again.
			for (PushAdInfo ad : ads) {
				if (!prefs.getBoolean("pushed_" + ad.packageName, false)) {
					notifyPushAd(ad);
					return;
				}
			}
		} catch (Exception e) {
			Logger.e(AppConnect.class, "push: " + e.getMessage());
		}
	}

	private void notifyPushAd(PushAdInfo ad) {
		// adId % 4 picks among drawables named android_ad_push0 to android_ad_push3. getIdentifier
		// returns 0 when no such drawable exists.
		int iconId = context.getResources().getIdentifier("android_ad_push" + ad.adId % 4,
				"drawable", context.getPackageName());
		Notification notification = new Notification(iconId, ad.title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (ad.voice)
			notification.defaults = Notification.DEFAULT_SOUND;
		Intent intent = new Intent(context, AppOfferActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The ad travels as a Serializable extra. AppOfferActivity reads it back together with
		// iconId.
		intent.putExtra("data", ad);
		intent.putExtra("iconId", iconId);
		// adId as the request code keeps each ad's PendingIntent distinct. notify with the same
		// adId replaces an earlier notification for that id.
		notification.setLatestEventInfo(context, ad.title, ad.memo,
				PendingIntent.getActivity(context, ad.adId, intent, 0));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(ad.adId, notification);
		// Flagging the package and stamping pushTime make later calls skip this ad and wait a full
		// interval.
		setPushed(ad.packageName);
		prefs.edit().putLong("pushTime", System.currentTimeMillis()).commit();
		Logger.d("push ad:" + ad.title);
	}

	/**
	 * A flagged package is never notified again by pushNext.
	 */
	public final void setPushed(String pkg) {
		prefs.edit().putBoolean("pushed_" + pkg, true).commit();
	}
}
