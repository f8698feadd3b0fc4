/*
 * View click handler that calls finishActivity on the given AppOfferList.
 */
package android.common.appoffer;

import android.view.View;

final class HostRefreshListener implements View.OnClickListener 
{
	private AppOfferList list;
	HostRefreshListener(AppOfferList list)
	{
		this.list = list;
	}

	public void onClick(View v) 
	{
		list.finishActivity();
	}
}
