/*
 * Dialog button handler that finishes the activity owning the given OffersView when the button is
 * pressed.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener
{
	private OffersView offersView;
	ExitDialogListener(OffersView offersView)
	{
		this.offersView = offersView;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		offersView.activity.finish();
	}
}
