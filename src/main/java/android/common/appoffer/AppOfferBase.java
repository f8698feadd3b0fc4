/*
 * Base for the offer-list screens hosted by an Activity. Subclasses build the view in initView and
 * handle refresh, install and destroy events. This class supplies resource and view lookup by name
 * or tag, installed and hidden checks, and download start through DownloadManager.
 */
package android.common.appoffer;

import android.app.Activity;
import android.common.AdInfo;
import android.common.AppConnect;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.Comparator;

public abstract class AppOfferBase {
	protected Activity activity;
	protected Comparator comparator;

	public AppOfferBase(Activity activity) {
		this.activity = activity;
		this.comparator = new InstalledFirstComparator(this);
	}

	public int getResourceId(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	protected void setContentLayout(int layoutId) {
		activity.setContentView(layoutId);
	}

	protected View findView(String tag) {
		// Searches the whole window for a view by its tag, not by id.
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	Context getAppContext() {
		return activity.getApplicationContext();
	}

	boolean isInstalled(String packageName) {
		return AppConnect.getInstance(activity).isInstalled(activity, packageName);
	}

	//安装积分已发放(InstallReceiver记录)
	boolean isAdHidden(String packageName) {
		// Reads a preferences file named after the host package. A package never written there
		// counts as not hidden.
		return activity.getSharedPreferences("applist_" + activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(packageName, false);
	}

	boolean shouldShowAd(AdInfo info) {
		return !isAdHidden(info.packageName);
	}

	void startDownload(DownloadParams params) {
		// The cast requires the hosting Activity to implement DownloadListener, or a
		// ClassCastException is thrown.
		DownloadManager.getInstanse(activity).download(activity, params, (DownloadListener) activity);
		// Redraws the list right after download has registered the task in DownloadManager.
		notifyDataChanged();
	}

	void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	void finishActivity() {
		activity.finish();
	}

	public abstract void initView();

	public abstract void loadInstalledApps();

	public abstract void onDestroy();

	public abstract void onRefresh();

	public abstract void notifyDataChanged();
}
