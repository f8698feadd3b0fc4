/*
 * Dialog button handler that finishes the activity belonging to the given AppOfferList.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class HostExitListener implements DialogInterface.OnClickListener
{
	private AppOfferList list;
	HostExitListener(AppOfferList list)
	{
		this.list = list;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		list.activity.finish();
	}
}
