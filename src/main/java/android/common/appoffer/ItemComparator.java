/*
 * Sorts OffersListItem entries by ascending type, e.g. type 1 before type 3; when both entries are
 * type 3 it uses the OffersView comparator on their AdInfo content.
 */
package android.common.appoffer;

import android.common.AdInfo;

import java.util.Comparator;

final class ItemComparator implements Comparator
{
	private OffersView offersView;
	ItemComparator(OffersView offersView)
	{
		this.offersView = offersView;
	}

	public int compare(Object arg0, Object arg1)
	{
		int ret = 0;
		OffersListItem item0 = OffersListItem.class.cast(arg0);
		OffersListItem item1 = OffersListItem.class.cast(arg1);
		if ((item0.type == 3) && (item1.type == 3))
			ret = offersView.comparator.compare((AdInfo) item0.content, (AdInfo) item1.content);
		else {
			ret = item0.type < item1.type ? -1 : item0.type == item1.type ? 0 : 1;
		}
		return ret;
	}
}
