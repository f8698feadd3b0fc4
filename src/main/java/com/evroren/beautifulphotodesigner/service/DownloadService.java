/*
 * Downloads photo frame images to external storage and reports progress both to a status-bar
 * notification, keyed by the frame's numeric id, and to an OnDownloadData listener. Each
 * onStartCommand reads the frame, position and location extras, raises a count of running
 * downloads and launches its own DownloadFileAsync, which streams into a .temp file and renames it
 * to .png. Each finished task reports the saved path, or "false", to the listener and lowers the
 * count; the last to finish stops the service. Clients bind through MyBinder and must set the
 * listener before a start, as tasks call it without a null check.
 */
package com.evroren.beautifulphotodesigner.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.common.Tools;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.R;
import com.evroren.beautifulphotodesigner.abstracts.OnDownloadData;
import com.evroren.beautifulphotodesigner.util.DataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class DownloadService extends Service {

	private PhotoFrame photoFrame;
	private int currentProgress = 0;
	/**
	 * Last percentage published by any task, as text, read by bound clients through
	 * MyBinder.getPercent; with several downloads running it holds whichever reported last.
	 */
	private String percent = "0";
	private MyBinder binder = new MyBinder();
	/**
	 * Number of tasks started and not yet finished, kept by changeCount.
	 */
	private int downloadCount = 0;
	private boolean isDownloading = false;
	/**
	 * Taken from the latest start; each task copies them, so a later start doesn't change what an
	 * earlier task reports.
	 */
	private int position;
	private int location;
	private OnDownloadData mOnDownLoadData;

	private NotificationManager mNotificationManager;
	private RefreshHandler refreshHandler ;
	
	/**
	 * Read from DataSet.gameStateSP in onCreate; the preference helpers below take their own
	 * SharedPreferences argument instead.
	 */
	private SharedPreferences sp;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setOnDownLoad(OnDownloadData onDownLoadData) {
		this.mOnDownLoadData = onDownLoadData;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sp = DataSet.gameStateSP;
		refreshHandler = new RefreshHandler();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
	}
	
	@Override
	public void onDestroy() {
		
		// Cancels every notification this service posted, including failure notices, and the null
		// check in showNotification then turns later posts into no-ops.
		if (mNotificationManager != null){
			mNotificationManager.cancelAll();
			mNotificationManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Expects extras holding "photoFrame", "position" and "location". A start without extras fails
	 * here, before any count is taken. The system's restart of the service brings no intent, and
	 * so no download.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		Bundle bundle = intent.getExtras();
		photoFrame = (PhotoFrame) bundle.getSerializable("photoFrame");
		position = bundle.getInt("position");
		location = bundle.getInt("location");
		Log.e("download", "downloadstart");
		// The count rises here, before the task runs, and falls once in this task's onPostExecute.
		changeCount(true);
		setIsDownloading(true);

		new DownloadFileAsync(photoFrame, position, location)
				.execute(photoFrame.getDownloadPath());

		return super.onStartCommand(intent, flags, startId);
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		/**
		 * Task result: "false" is the failure marker onPostExecute tests for, and it is replaced
		 * by the saved path only after the rename.
		 */
		String filePath = "false";
		PhotoFrame photoFrame;
		int position;
		int location;

		public DownloadFileAsync(PhotoFrame photoFrame, int position, int location) {
			this.photoFrame = photoFrame;
			this.position = position;
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reports 0% before connecting. The frame id must parse as an int, as it also serves
			// as the notification id; otherwise parseInt throws here on the main thread.
			mOnDownLoadData.onChanged(photoFrame, "0",position);
			showNotification(android.R.drawable.stat_sys_download, "下载中...",
					photoFrame.getName(), "0%",
					Integer.parseInt(photoFrame.getId()), photoFrame.getSize());

		}

		@Override
		protected String doInBackground(String... urls) {
			Log.e("download", "doinbackgroud");
			try {
				long bytesSinceProgress = 0;

				// A null entity skips everything and the task returns "false".
				HttpEntity entity = Tools.connectToURL(DownloadService.this,
						urls[0]);
				if (entity != null) {
					InputStream input = entity.getContent();
					// The HttpEntity contract gives a negative length when unknown; then num below
					// is never positive, so no progress is published, though the file is still
					// written.
					long lenghtOfFile = entity.getContentLength();

					// If the directory can't be made, opening the output throws and the catch
					// below turns that into "false".
					File f = new File(Environment.getExternalStorageDirectory()
							.getPath() + "/designer/download");
					if (!f.exists()) {
						f.mkdirs();
					}
					// Both names are built as name&id with a .temp or .png suffix, so the same
					// frame always maps to the same pair of files.
					File myTempFile = new File(f.getAbsolutePath(),
							photoFrame.getName() + "&" + photoFrame.getId()
									+ "." + "temp");
					File saveTarget = new File(f.getAbsolutePath(),
							photoFrame.getName() + "&" + photoFrame.getId()
									+ "." + "png");
					// A frame name that resolves outside the download directory, for example
					// through a path separator or "..", ends the task with "false" before anything
					// is written.
					if (!isInsideDir(f, myTempFile)
							|| !isInsideDir(f, saveTarget)) {
						input.close();
						return filePath;
					}
					OutputStream output = new FileOutputStream(myTempFile);

					byte[] data = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						bytesSinceProgress += count;
						// Publishes roughly once per 1% of the length. For example, with a
						// 200000-byte file, bytesSinceProgress reaches 2000 bytes, num becomes 1, and it
						// resets to zero.
						int num = (int) (bytesSinceProgress * 100 / lenghtOfFile);
						if (num >= 1) {
							// The published value is the cumulative share, not the step: with
							// 100000 of 200000 bytes read it is "50".
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
							bytesSinceProgress = 0;
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

					// Only a fully written and closed temp file gets the .png name.
					myTempFile.renameTo(new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/designer/download/", photoFrame.getName()
							+ "&" + photoFrame.getId() + "." + "png"));

					File savedFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/designer/download/", photoFrame.getName()
							+ "&" + photoFrame.getId() + "." + "png");
					filePath = savedFile.getAbsolutePath();
				}

			} catch (Exception e) {
				// Any exception here, including an IOException from isInsideDir, is logged and
				// leaves the result at "false".
				Log.e("exception", e.getMessage() + "ss");
			}

			return filePath;

		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Posting under the frame id replaces that frame's previous notification instead of
			// adding a new one.
			showNotification(android.R.drawable.stat_sys_download, "下载中...",
					photoFrame.getName(), progress[0] + "%",
					Integer.parseInt(photoFrame.getId()), photoFrame.getSize());
			Log.e("progress", "download" + progress[0]);
			percent = progress[0];
			mOnDownLoadData.onChanged(photoFrame,percent,position);

		}

		@Override
		protected void onPostExecute(String result) {
			
			if (!result.equals("false")) {
				showNotification(android.R.drawable.stat_sys_download, "下载中...",
						photoFrame.getName(), "下载完成",
						Integer.parseInt(photoFrame.getId()),
						photoFrame.getSize());
				// The completion notice is posted and at once cancelled; the "100" update reaches
				// the listener only while the manager is set, which is until onDestroy.
				if (mNotificationManager != null) {
					mNotificationManager
							.cancel(Integer.parseInt(photoFrame.getId()));
					mOnDownLoadData.onChanged(photoFrame,"100",position);
				}

			// Success reaches the listener with the saved path and 100.
			mOnDownLoadData.onCompleted(photoFrame, result, 100,position,location);

			} else {

				// The failure notice stays posted until onDestroy cancels all notifications.
				showNotification(android.R.drawable.stat_sys_download, "下载中...",
						photoFrame.getName(), "下载失败",
						Integer.parseInt(photoFrame.getId()),
						photoFrame.getSize());

				mOnDownLoadData.onCompleted(photoFrame, result, -1,position,location);
			}
			// Runs on both outcomes, so a failed download still lowers the count.
			changeCount(false);

		}

	}

	public class MyBinder extends Binder {

		public DownloadService getDownloadService() {
			return DownloadService.this;
		}

		public String getPercent() {
			return percent;
		}

	}

	/**
	 * Lowering from 1 reaches 0 and recurses once into the else branch, which clears the
	 * downloading flag and stops the service; lowering from 2 only leaves 1. A decrease at 0 stops
	 * the service at once.
	 */
	public void changeCount(boolean isPlus) {
		if (isPlus) {
			downloadCount++;
		} else {

			if (downloadCount > 0) {
				downloadCount--;
				if (downloadCount == 0)
					changeCount(false);
			} else {
				setIsDownloading(false);
				this.stopSelf();
			}

		}
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	/**
	 * The trailing separator keeps a sibling path such as /x/download2/a from matching a base of
	 * /x/download; getCanonicalPath resolves ".." first, so such segments are judged by where they
	 * end up.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public void setIsDownloading(boolean downloading) {
		isDownloading = downloading;
	}
	
	/**
	 * commit writes synchronously on the calling thread.
	 */
	public void saveCurrentPosition(SharedPreferences sp,int position) {
		SharedPreferences.Editor e = sp.edit();
		e.putInt("currentPosition", position);
		e.commit();
	}
	
	
	public int getCurrentPosition(SharedPreferences sp) {
		return sp.getInt("currentPosition", 0);
	}
	
	public void savePlayedTime(SharedPreferences sp,int playedTime) {
		SharedPreferences.Editor e = sp.edit();
		e.putInt("playedTimeService", playedTime);
		e.commit();
	}
	
	
	
	public int getPlayedTime(SharedPreferences sp) {
		return sp.getInt("playedTimeService", 0);
	}
	public static void saveOpenedId(SharedPreferences sp, String id,String opened) {
		SharedPreferences.Editor e = sp.edit();
		e.putString(id,opened);
		e.commit();
	}
	
	
	/**
	 * One fixed id always yields "yes"; any other id gives its stored value, or "no" if none was
	 * saved.
	 */
	public static String getOpenedId(SharedPreferences sp,String id) {
		if (id.equals("波涛余声"))
		{
			return "yes";
		}
		return sp.getString(id,"no");
	}

	
	/**
	 * size and content share one text line; each call builds a new Notification with a timestamp
	 * of 0 and an empty content intent, and posting under an existing id replaces that
	 * notification.
	 */
	public void showNotification(int smallIcon, String tickerText,
			String title, String content, int id, String size) {
		Notification mNotification = new Notification(smallIcon, tickerText, 0);
		mNotification.contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		mNotification.contentView.setImageViewResource(
				R.id.img_download_notification, R.drawable.icon);
		mNotification.contentView.setTextViewText(R.id.name_notification, title);
		mNotification.contentView.setTextViewText(R.id.percent_notification,
				"大小为：" + size + "  " + "已下载：" + content);

		Intent intent = new Intent();
		mNotification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		if (mNotificationManager != null)
			mNotificationManager.notify(id, mNotification);
	}
	
	/**
	 * handleMessage has only a default branch, so every message is ignored.
	 */
	class RefreshHandler extends Handler{    

        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            switch(msg.what) {
            
            default:
                break;
            }
        }
               
        /**
         * Clears pending messages whose what is 0, whatever what is passed, then posts one with
         * the given what after delayMillis.
         */
        public void sleep(long delayMillis,int what){
                this.removeMessages(0);
                sendMessageDelayed(obtainMessage(what), delayMillis); 
        }
    };

}
