/*
 * Dialog button handler that only asks the activity's offers page to refresh its data, leaving the
 * downloaded file in place.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class ConfirmDownloadListener implements DialogInterface.OnClickListener
{
	private ExistingFileDialogRunnable runnable;
	ConfirmDownloadListener(ExistingFileDialogRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		runnable.activity.offersPage.notifyDataChanged();
	}
}
