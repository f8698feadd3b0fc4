/*
 * Shows an update prompt on the given activity, titled with updateInfo.softVer and showing
 * updateInfo.memo, with a cancel button wired to DismissListener and an update button wired to
 * UpdateDownloadListener. Any exception from show is logged instead of thrown.
 */
package android.common;

import android.app.Activity;
import android.app.AlertDialog;

final class UpdateDialogRunnable implements Runnable {
	final AppConnect connect;
	final Activity activity;

	UpdateDialogRunnable(AppConnect connect, Activity activity) {
		this.connect = connect;
		this.activity = activity;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle("更新提示:" + connect.updateInfo.softVer);
		builder.setMessage(connect.updateInfo.memo);
		builder.setNegativeButton("取消", new DismissListener(this));
		builder.setPositiveButton("更新", new UpdateDownloadListener(this));
		try {
			builder.show();
		} catch (Exception e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		}
	}
}
