/*
 * Handles a package-added broadcast only for packages with a <pkg>_id record in the AdConfig
 * preferences. A flag in the applist_<own package> preferences makes that path run at most once
 * per package. The record's _p, _n, _type and _id entries give the points, the notification to
 * cancel and the activation address.
 */
package android.common.appoffer;

import android.app.NotificationManager;
import android.common.AdUrls;
import android.common.AppConnect;
import android.common.AppInfo;
import android.common.Logger;
import android.common.Tools;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.sql.Date;

//安装了下载记录中的应用:发放积分一次,加入签到任务,上报激活
public final class InstallReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null)
			return;
		final Context ctx = context.getApplicationContext();
		String pkg = intent.getData().getSchemeSpecificPart();
		SharedPreferences records = ctx.getSharedPreferences("AdConfig", Context.MODE_PRIVATE);
		SharedPreferences rewarded = ctx.getSharedPreferences("applist_" + ctx.getPackageName(), Context.MODE_PRIVATE);
		if (!records.contains(pkg + "_id") || rewarded.getBoolean(pkg, false))
			return;
		// The flag is committed before any reward, so a reinstall or a repeated broadcast returns
		// early above.
		rewarded.edit().putBoolean(pkg, true).commit();
		int point = records.getInt(pkg + "_p", 0);
		Logger.d("installed " + pkg + " point:" + point);
		if (point > 0)
			PointHelper.getInstanse(ctx).awardPoints(pkg, point, null);
		AppInfo info = new AppInfo();
		info.packageName = pkg;
		info.startDate = new Date(System.currentTimeMillis());
		info.endDate = info.startDate;
		AppConnect.getInstance(ctx).getAdManager(ctx).saveSignInfo(info);
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(records.getInt(pkg + "_n", 0));
		AdUrls urls = AdUrls.getInstance(ctx);
		final String url = (records.getInt(pkg + "_type", 0) == DownloadType.Push.getValue() ? urls.pushActivateUrl : urls.adActivateUrl)
				+ records.getInt(pkg + "_id", 0);
		// The activation request runs off the main thread, where onReceive is called, and it holds
		// the application context rather than the receiver's.
		new Thread() {
			public void run() {
				Tools.connectToURL(ctx, url);
			}
		}.start();
	}
}
