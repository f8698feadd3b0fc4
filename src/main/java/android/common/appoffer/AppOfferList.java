/*
 * Offer list backed by the cached banner ads. initView shows them at once. When the cache is
 * empty, reload refreshes from the server on a worker thread and run redraws on the UI thread,
 * offering a retry dialog if the list is still empty. loading stops loadInstalledApps from
 * redrawing during a refresh. onRefresh updates only the rows whose package is in
 * DownloadManager's task map.
 */
package android.common.appoffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.AppConnect;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Iterator;
import java.util.List;

final class AppOfferList extends AppOfferBase implements Runnable {
	private ListView listView;
	private ProgressBar loadingBar;
	private AdListAdapter adapter;
	/**
	 * true from reload until run executes.
	 */
	private boolean loading;

	AppOfferList(Activity activity) {
		super(activity);
	}

	@Override
	public void initView() {
		setContentLayout(getResourceId("android_ad_appoffer_layout", "layout"));
		findView("btnBack").setOnClickListener(new HostRefreshListener(this));
		findView("txtPoints").setVisibility(View.GONE);
		listView = (ListView) findView("appList");
		loadingBar = (ProgressBar) findView("loadingBar");
		adapter = new AdListAdapter(this, activity);
		listView.setAdapter(adapter);
		// An empty cache triggers a refresh. Otherwise the spinner is hidden over the cached list.
		if (showAds())
			loadingBar.setVisibility(View.GONE);
		else
			reload();
	}

	private boolean showAds() {
		List ads = AppConnect.getInstance(activity).getAdInfos();
		// Change notifications are off during clear, add and sort, so the list redraws once at the
		// end.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (Iterator it = ads.iterator(); it.hasNext();)
			adapter.add(it.next());
		adapter.sort(comparator);
		adapter.notifyDataSetChanged();
		// The caller treats an empty cache as a failed load.
		return !ads.isEmpty();
	}

	final void reload() {
		loading = true;
		loadingBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				AppConnect.getInstance(activity).refresh(activity);
				// Posts run back to the UI thread, because run touches views.
				activity.runOnUiThread(AppOfferList.this);
			}
		}.start();
	}

	public void run() {
		loading = false;
		// The activity may have closed during the refresh. Its views and a dialog are then
		// skipped.
		if (activity.isFinishing())
			return;
		loadingBar.setVisibility(View.GONE);
		if (!showAds()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("提示");
			builder.setMessage("获取推荐列表失败，请重试!");
			builder.setPositiveButton("重试", new RefreshDialogClickListener(this));
			builder.setNegativeButton("取消", new HostExitListener(this));
			builder.show();
		}
	}

	@Override
	public void loadInstalledApps() {
		// During a refresh, run will redraw anyway, so this skips drawing the old cache.
		if (!loading)
			showAds();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void notifyDataChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		for (Iterator it = DownloadManager.getInstanse(activity).getTaskMap().keySet().iterator(); it.hasNext();) {
			// Finds rows tagged with a task-map key, which is a package name. Only rows currently
			// in the list are found, and each one must be an AdItemView.
			View view = listView.findViewWithTag(it.next());
			if (view != null)
				((AdItemView) view).refresh();
		}
	}
}
