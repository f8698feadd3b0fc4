/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package android.common;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

	private UpdateDialogRunnable dialog;

	DismissListener(UpdateDialogRunnable dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
	}
}
