/*
 * Dialog button handler that deletes the runnable's downloaded file, ignoring the result, then has
 * the offers page refresh its data.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class DeleteFileListener implements DialogInterface.OnClickListener
{
	private ExistingFileDialogRunnable runnable;
	DeleteFileListener(ExistingFileDialogRunnable runnable)
	{
		this.runnable = runnable;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		this.runnable.file.delete();
		this.runnable.activity.offersPage.notifyDataChanged();
	}
}
