/*
 * Process-wide registry of download tasks keyed by package name. download refuses a package with
 * an unfinished task, gives the params a notification id when it has none, registers a
 * DownloadTask, messages RefreshHandler and runs the task on its own thread. Finished tasks stay
 * in the map, so isDownloading checks their finished flag rather than their presence.
 */
package android.common.appoffer;

import android.app.NotificationManager;
import android.common.Logger;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadManager {
	private static DownloadManager instance = null;
	Context context;
	NotificationManager notificationManager;
	RefreshHandler handler;
	/**
	 * A ConcurrentHashMap lets onRefresh iterate the keys while another thread adds a task,
	 * without a ConcurrentModificationException.
	 */
	private Map<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();

	private DownloadManager(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		handler = new RefreshHandler(this);
	}

	public static synchronized DownloadManager getInstanse(Context context) {
		// Keeps the application context, so the singleton never holds the first caller's activity.
		if (instance == null)
			instance = new DownloadManager(context.getApplicationContext());
		return instance;
	}

	public void download(Context context, DownloadParams params, DownloadListener listener) {
		if (isDownloading(params.packageName)) {
			Toast.makeText(context, "正在下载中,请稍候...", Toast.LENGTH_SHORT).show();
			return;
		}
		if (params.getNotificationID() == 0)
			params.setNotificationID((int) SystemClock.elapsedRealtime());
		DownloadTask task = new DownloadTask(this, params, listener);
		// A new task replaces any finished task for the same package.
		taskMap.put(params.packageName, task);
		handler.sendEmptyMessage(0);
		new Thread(task).start();
	}

	void setOnRefreshListener(RefreshHandler.IRefreshListener listener) {
		// Holds a single listener, so setting a new one replaces the previous one.
		handler.listener = listener;
	}

	Map getTaskMap() {
		return taskMap;
	}

	boolean isDownloading(String packageName) {
		DownloadTask task = getDownloadTask(packageName);
		// A missing task and a finished task both count as not downloading.
		return task != null && !task.finished;
	}

	DownloadTask getDownloadTask(String packageName) {
		return taskMap.get(packageName);
	}

	static void chmod(File file, String mode) {
		try {
			// Runs the chmod command with the given mode string, such as 644, waits for it and
			// ignores its exit status.
			Runtime.getRuntime().exec(new String[] { "chmod", mode, file.getAbsolutePath() }).waitFor();
		} catch (IOException e) {
			Logger.e(DownloadManager.class, e.getMessage());
		} catch (InterruptedException e) {
		}
	}
}
