/*
 * Dialog button handler that calls loadOffers on the given OffersView when the button is pressed.
 */
package android.common.appoffer;

import android.content.DialogInterface;

final class HostRetryListener implements DialogInterface.OnClickListener
{
	private OffersView offersView;
	HostRetryListener(OffersView offersView)
	{
		this.offersView = offersView;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		offersView.loadOffers();
	}
}
