/*
 * Dialog button handler that downloads the update package. It shows a toast first, then builds
 * DownloadParams of type Normal from updateInfo.softUrl and the host package name. The target is
 * the "download" folder on external storage when it is mounted, and the app cache directory
 * otherwise. The download is then handed to DownloadManager.
 */
package android.common;

import android.common.appoffer.DownloadManager;
import android.common.appoffer.DownloadParams;
import android.common.appoffer.DownloadType;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

final class UpdateDownloadListener implements DialogInterface.OnClickListener {
	private UpdateDialogRunnable updateDialog;

	UpdateDownloadListener(UpdateDialogRunnable updateDialog) {
		this.updateDialog = updateDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		Toast.makeText(updateDialog.activity.getApplicationContext(), "下载更新包...",
				Toast.LENGTH_SHORT).show();
		final String sdcardState = Environment.getExternalStorageState();
		final DownloadParams downloadParams;
		// getExternalStorageState is compared with MEDIA_MOUNTED; any other state, such as removed
		// or read-only, uses the cache directory.
		if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
			downloadParams = new DownloadParams(
					0,
					DownloadType.Normal,
					0,
					updateDialog.connect.updateInfo.softUrl,
					"",
					updateDialog.activity.getPackageName(),
					new File(Environment.getExternalStorageDirectory(),
							"download"), 0, null);
		} else {
			downloadParams = new DownloadParams(0, DownloadType.Normal, 0,
					updateDialog.connect.updateInfo.softUrl, "",
					updateDialog.activity.getPackageName(),
					updateDialog.activity.getCacheDir(), 0, null);
		}
		DownloadManager.getInstanse(updateDialog.activity).download(
				updateDialog.activity, downloadParams, null);
	}
}
