package android.common.appoffer;

import android.common.AdInfo;

import java.util.Comparator;

final class InstalledFirstComparator implements Comparator
{
	private AppOfferBase base;
	InstalledFirstComparator(AppOfferBase base)
	{
		this.base = base;
	}

	public int compare(Object o1, Object o2)
	{
		AdInfo info1 = AdInfo.class.cast(o1);
		AdInfo info2 = AdInfo.class.cast(o2);
		Boolean temp1 = base.isAdHidden(info1.packageName);
		Boolean temp2 = base.isAdHidden(info2.packageName);
		int comparison = 0;
		if ((temp1.booleanValue()) || (temp2.booleanValue())) {
			if ((temp1.booleanValue()) && (temp2.booleanValue())) {
				Boolean v1 = base.isInstalled(info1.packageName);
				Boolean v2 = base.isInstalled(info2.packageName);
				if ((v1.booleanValue()) || (v2.booleanValue()))
					comparison = v1.compareTo(v2);
				else
					comparison = info2.point.compareTo(info1.point);
			} else {
				comparison = temp1.compareTo(temp2);
			}
		} else {
			comparison = info2.point.compareTo(info1.point);
		}
		return comparison;
	}
}
