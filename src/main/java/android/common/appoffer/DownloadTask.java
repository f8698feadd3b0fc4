/*
 * Downloads one APK into params.saveDir on the thread that runs it, resuming with an HTTP Range
 * request when a partial file is on disk, and reports through status-bar notifications. Progress,
 * completion and failure each build a Notification, keep it in the notification field and post a
 * NotifyRunnable for this task on the manager's handler. The finally block always marks the task
 * finished and sends handler message 0 carrying the task, which RefreshHandler uses to drop it
 * from the task map after the list refreshes.
 */
package android.common.appoffer;

import android.app.Notification;
import android.app.PendingIntent;
import android.common.Logger;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadTask implements Runnable {
	DownloadParams params;
	Notification notification;
	/**
	 * Last shown percentage, 0 to 100; progress is redrawn only when the integer percentage
	 * changes, so there are at most about a hundred updates.
	 */
	int rate;
	int downloadedBytes;
	int fileSize;
	DownloadManager downloadManager;
	volatile boolean finished;
	private DownloadListener listener;

	DownloadTask(DownloadManager downloadManager, DownloadParams params, DownloadListener listener) {
		this.downloadManager = downloadManager;
		this.params = params;
		this.listener = listener;
	}

	public void run() {
		File file = new File(params.saveDir, params.getFilename() + ".apk");
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		try {
			params.saveDir.mkdirs();
			// Resumes only if the file still exists; otherwise the recorded size is ignored and
			// the download starts over.
			int start = file.exists() ? params.downloadedSize : 0;
			conn = (HttpURLConnection) new URL(params.link).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (start > 0)
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			int code = conn.getResponseCode();
			if (code == 416) {//已下载完整
				done(file);
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("http " + code);
			// A 200 answer to a ranged request carries the whole file, so the offset is reset and
			// the file is overwritten rather than appended to.
			if (code != HttpURLConnection.HTTP_PARTIAL)
				start = 0;
			// Total is offset plus remaining bytes: resuming at 24576 with a content length of
			// 24576 gives 49152.
			fileSize = start + conn.getContentLength();
			if (start == 0 && fileSize > 0 && file.length() == fileSize) {//文件已存在
				finished = true;
				if (listener != null)
					listener.onDownloadFinished(this, file);
				else
					done(file);
				return;
			}
			downloadedBytes = start;
			showProgress();
			InputStream in = conn.getInputStream();
			out = new FileOutputStream(file, start > 0);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				downloadedBytes += n;
				// The 100L keeps the product in long, since in int it would overflow past about 21
				// MB. For example, 24576 * 100 / 49152 = 50.
				if (fileSize > 0 && downloadedBytes * 100L / fileSize != rate) {
					rate = (int) (downloadedBytes * 100L / fileSize);
					showProgress();
				}
			}
			in.close();
			// A short body counts as a failure, so the partial file stays for a ranged resume from
			// the interrupted notification.
			if (fileSize > 0 && downloadedBytes < fileSize)
				throw new IOException("incomplete");
			done(file);
		} catch (IOException e) {
			Logger.e(DownloadTask.class, "download failed: " + e.getMessage());
			params.setRate(rate);
			notifyResult(android.R.drawable.stat_sys_warning, "下载中断,已下载:" + rate + "%...点击续传", "redownload");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
			finished = true;
			downloadManager.handler.obtainMessage(0, this).sendToTarget();
		}
	}

	private String title() {
		return TextUtils.isEmpty(params.title) ? params.getFilename() : params.title;
	}

	private void showProgress() {
		params.setRate(rate);
		Context context = downloadManager.context;
		Notification n = new Notification(android.R.drawable.stat_sys_download, "正在下载...", System.currentTimeMillis());
		n.flags = Notification.FLAG_ONGOING_EVENT;
		n.setLatestEventInfo(context, title(), "已下载:" + rate + "%", PendingIntent.getActivity(context, 0, new Intent(), 0));
		notification = n;
		downloadManager.handler.post(new NotifyRunnable(this));
		downloadManager.handler.sendEmptyMessage(0);
	}

	private void done(File file) {
		rate = 100;
		params.setRate(rate);
		DownloadManager.chmod(file, "644");
		notifyResult(android.R.drawable.stat_sys_download_done, "下载完成,点击安装", "install");
	}

	private void notifyResult(int icon, String text, String mode) {
		Context context = downloadManager.context;
		Intent i = new Intent(context, AppOffersActivity.class);
		i.putExtra("mode", mode);
		i.putExtra(DownloadParams.NAME, params);
		Notification n = new Notification(icon, text, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.defaults = Notification.DEFAULT_SOUND;
		// Using the notification ID as the request code keeps a separate PendingIntent per ID, so
		// each notification reopens with its own params.
		n.setLatestEventInfo(context, title(), text, PendingIntent.getActivity(context, params.getNotificationID(), i, PendingIntent.FLAG_UPDATE_CURRENT));
		notification = n;
		downloadManager.handler.post(new NotifyRunnable(this));
	}
}
