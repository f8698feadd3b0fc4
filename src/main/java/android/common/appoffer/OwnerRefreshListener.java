/*
 * View click handler that calls finishActivity on the given OffersView.
 */
package android.common.appoffer;

import android.view.View;

final class OwnerRefreshListener implements View.OnClickListener 
{
	private OffersView offersView;
	OwnerRefreshListener(OffersView offersView)
	{
		this.offersView = offersView;
	}

	public void onClick(View v) 
	{
		offersView.finishActivity();
	}
}
