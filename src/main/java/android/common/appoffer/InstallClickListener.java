/*
 * Dialog button handler that relaunches AppOffersActivity in install mode with the finished task's
 * params; that mode records the download and opens the package installer.
 */
package android.common.appoffer;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

final class InstallClickListener implements DialogInterface.OnClickListener
{
	private ExistingFileDialogRunnable runnable;
	InstallClickListener(ExistingFileDialogRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AppOffersActivity activity = runnable.activity;
		DownloadTask task = runnable.task;
		File file = runnable.file;
		// The file is given mode 644 before the install intent is sent, and NEW_TASK is set on
		// that intent.
		DownloadManager.chmod(file, "644");
		Intent intent = new Intent(activity, AppOffersActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mode", "install");
		intent.putExtra(DownloadParams.NAME, task.params);
		activity.startActivity(intent);
	}
}
