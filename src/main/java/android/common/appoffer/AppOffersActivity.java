/*
 * This activity has two roles, chosen by the intent's mode extra. With mode redownload, install or
 * download it acts as a brief trampoline and finishes without a UI: it resumes a download or posts
 * an interrupted-download notification, launches the package installer after recording the
 * download with PointHelper, or starts a new download. Otherwise it builds either OffersView or
 * AppOfferList according to the showPoints flag taken from saved state or extras, and forwards
 * lifecycle and DownloadListener callbacks to that page. While resumed it is DownloadManager's
 * refresh listener; onPause clears that registration.
 */
package android.common.appoffer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.common.AppConnect;
import android.common.Logger;
import android.common.Tools;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class AppOffersActivity extends Activity implements DownloadListener, Runnable
{
	protected AppOfferBase offersPage;
	/**
	 * isInstalled2 scans this list when it is present and falls back to AppConnect when it is
	 * null.
	 */
	private List installedApps = null;
	/**
	 * Static, so the value is shared across instances; -1 means the icon dimension has not been
	 * read yet.
	 */
	private static int iconSize = -1;
	/**
	 * 0 means the display density has not been read yet; a non-positive reading is later forced to
	 * 1.
	 */
	private static float density = 0;
	/**
	 * restoreState overwrites this flag and sets it to false when the bundle lacks the showPoints
	 * key.
	 */
	private boolean showPoints = true;	//true显示积分板,false显示应用列表
	
	protected void onCreate(Bundle savedInstanceState)
	{
		this.setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);
		// prefs must be set before the mode branches, because install mode reads it to decide
		// whether the package was seen before.
		prefs = getSharedPreferences("applist_" + getPackageName(), Context.MODE_PRIVATE);
		String mode = this.getIntent().getStringExtra("mode");
		if(!TextUtils.isEmpty(mode)){
			Logger.d("AppOffersActivity:"+mode);
			if (mode.equals("redownload")) {
				DownloadParams params = (DownloadParams) this.getIntent().getSerializableExtra(DownloadParams.NAME);
				// The partial file is getFilename() plus .apk, and its length becomes the resume
				// offset: a 300000-byte file resumes at 300000, a missing file at 0.
				File file = new File(params.saveDir, params.getFilename() + ".apk");
				params.downloadedSize = file.exists() ? (int)file.length() : 0;
				// With no connection, a notification is posted whose intent relaunches this
				// activity in redownload mode with the same params, so tapping it retries the
				// resume.
				if(!Tools.isConnect(this)){
					Notification n = new Notification(android.R.drawable.stat_sys_download, "正在下载...", 0);
					// Elapsed real time truncated to int gives a fresh id, which also serves as
					// the PendingIntent request code so each interrupted download gets its own
					// entry.
					params.setNotificationID((int) SystemClock.elapsedRealtime());
					n.flags = Notification.FLAG_AUTO_CANCEL;
					n.defaults = Notification.DEFAULT_SOUND;
					n.icon = android.R.drawable.stat_sys_download_done;
					Intent i = new Intent(this, AppOffersActivity.class);
					i.putExtra("mode", "redownload");
					i.putExtra(DownloadParams.NAME, params);
					String tickerText = "下载中断,已下载:" + params.getRate() + "%...点击续传";
					n.tickerText = tickerText;
					PendingIntent contentIntent = PendingIntent.getActivity(this, params.getNotificationID(), i, PendingIntent.FLAG_UPDATE_CURRENT);
					n.setLatestEventInfo(this, params.getFilename(), tickerText, contentIntent);
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(params.getNotificationID(), n);
					Toast.makeText(this, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
				}else
					DownloadManager.getInstanse(this).download(this, params, null);
				// Each mode branch finishes and returns, so no offers page is created in that
				// case.
				this.finish();
				return;
			}
			if (mode.equals("install")) {
				DownloadParams params = (DownloadParams) this.getIntent().getSerializableExtra(DownloadParams.NAME);
				File file = new File(params.saveDir, params.getFilename() + ".apk");
				
				// This starts as true and becomes false only when prefs hold no true flag for the
				// package and isInstalled2 also reports it missing.
				boolean isInstalled = true;
				String pkg = params.packageName;
				if(!prefs.getBoolean(pkg, false) && !isInstalled2(params.packageName)){
					isInstalled = false;
				}
				if(isInstalled)//有记录表示安装过，不能有积分
					params.point=0;
				// The download is recorded per package before the installer opens, with point
				// already zeroed for packages treated as installed.
				PointHelper.getInstanse(this).recordDownload(params.adId, params.type, System.currentTimeMillis(), params.packageName, params.point, params.getNotificationID(), params.getFilename(), params.message);
				Uri uri = Uri.fromFile(file);
				Intent localIntent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the APK MIME type hands the file to the system package
				// installer.
				localIntent.setDataAndType(uri,"application/vnd.android.package-archive");
				this.startActivity(localIntent);
				this.finish();
				return;
			}
			if (mode.equals("download")) {
				DownloadParams params = (DownloadParams) this.getIntent().getSerializableExtra(DownloadParams.NAME);
				
				// 判断sdcard是否存在  
				boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   
				if(sdCardExist)//如果SD卡存在  
				{  
					// Whatever save directory arrived in the params is replaced here by the
					// external download folder or the cache directory.
					params.saveDir = new File(Environment.getExternalStorageDirectory(), "download"); 
				}else{
					params.saveDir = this.getCacheDir();
				}
				
				DownloadManager.getInstanse(this).download(this, params, null);
				this.finish();
				return;
			}
		}
		if (iconSize == -1)	{
			iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
		}
		if(density == 0){
			DisplayMetrics metrics = new DisplayMetrics();  
			getWindowManager().getDefaultDisplay().getMetrics(metrics); 
			density = metrics.density;
		}
		
		if(density<=0) density = 1;
        
        // Saved state takes priority over intent extras, so a recreated activity keeps the page it
        // had.
        if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			restoreState(getIntent().getExtras());
		}
        
        if(showPoints){
        	offersPage = new OffersView(this);
        }else{
        	offersPage = new AppOfferList(this);
        }
        
        // initView runs only after the page matching showPoints has been constructed.
        offersPage.initView();
		
		prefs = getSharedPreferences("applist_" + getPackageName(), Context.MODE_PRIVATE);
		if(showPoints)
			Toast.makeText(this, "首次免费[下载]并[安装]推荐软件即可获取积分!", Toast.LENGTH_LONG).show();
	}
	

	private void restoreState(Bundle bundle) {
		showPoints = bundle.getBoolean("showPoints");
	}
	
	protected void onDestroy()
	{
		// The shared image manager held by AppConnect is released before the page's own teardown.
		AppConnect.getInstance(this.getApplicationContext()).getImageManager().release();
		if(offersPage!=null)
			offersPage.onDestroy();
		super.onDestroy();
	}

	public void run()
	{
	}
	
	protected void onPause()
	{
		super.onPause();
		// Clearing the listener stops DownloadManager from calling onRefresh while the activity is
		// paused; onResume registers it again.
		DownloadManager.getInstanse(this).setOnRefreshListener(null);
	}
	
	@Override
	public void onRefresh()
	{
		if(offersPage!=null)
			offersPage.onRefresh();
	}
	
	@Override  
	public void onDownloadFinished(DownloadTask task, File savedFile) {
		// runOnUiThread posts the dialog runnable to the UI thread when called from another
		// thread, or runs it at once when already there.
		runOnUiThread(new ExistingFileDialogRunnable(this, task, savedFile));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	protected void onResume() 
	{
		super.onResume();
		// Installed packages are reloaded on each resume, so the page reflects installs made while
		// the activity was away.
		if(offersPage!=null)
			offersPage.loadInstalledApps();
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
	}
	
	private SharedPreferences prefs;
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showPoints", showPoints);
	}
	
	/**
	 * Does a linear scan of the cached ApplicationInfo list when present; otherwise it delegates
	 * to AppConnect.isInstalled.
	 */
	private boolean isInstalled2(String packageName) {
		if (installedApps != null) {
			for (Iterator iterator = installedApps.iterator(); iterator.hasNext();) {
				ApplicationInfo info = (ApplicationInfo) iterator.next();
				if (info.packageName.equals(packageName))
					return true;
			}
			return false;
		}else
			return AppConnect.getInstance(this).isInstalled(this, packageName);
    }
}
