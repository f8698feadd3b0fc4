/*
 * Bound to the main looper, so the refresh listener runs on the UI thread; every message refreshes
 * first.
 */
package android.common.appoffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RefreshHandler extends Handler {

	interface IRefreshListener {
		void onRefresh();
	}

	IRefreshListener listener;
	private DownloadManager manager;

	RefreshHandler(DownloadManager manager) {
		super(Looper.getMainLooper());
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (listener != null)
			listener.onRefresh();
		if (msg.obj != null) {//下载结束,列表刷新后再移除任务
			DownloadTask task = (DownloadTask) msg.obj;
			// The two-argument remove drops the entry only while it still maps to this task.
			manager.getTaskMap().remove(task.params.packageName, task);
		}
	}
}
