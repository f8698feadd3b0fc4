/*
 * Orders AdInfo items for display. An ad that isAdHidden reports visible comes before a hidden
 * one. Between two hidden ads, uninstalled ones come before installed ones. In every other case
 * the higher point value comes first, e.g. 50 before 20.
 */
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
		Boolean rewarded1 = base.isAdHidden(info1.packageName);
		Boolean rewarded2 = base.isAdHidden(info2.packageName);
		int comparison = 0;
		// Boolean.compareTo orders false before true, which is what pushes hidden and installed
		// entries later.
		if ((rewarded1.booleanValue()) || (rewarded2.booleanValue())) {
			if ((rewarded1.booleanValue()) && (rewarded2.booleanValue())) {
				Boolean installed1 = base.isInstalled(info1.packageName);
				Boolean installed2 = base.isInstalled(info2.packageName);
				if ((installed1.booleanValue()) || (installed2.booleanValue()))
					comparison = installed1.compareTo(installed2);
				else
					comparison = info2.point.compareTo(info1.point);
			} else {
				comparison = rewarded1.compareTo(rewarded2);
			}
		} else {
			comparison = info2.point.compareTo(info1.point);
		}
		return comparison;
	}
}
