/*
 * Confirm handler for spending points to remove ads. For example, with minPoints 50 and pointCost
 * 100, the offer wall opens and a "not enough points" message is shown. With minPoints 100 or
 * more, the cost is spent under "adfree", ad-free mode is set, and handleAd runs.
 */
package android.common;

import android.common.appoffer.PointHelper;
import android.content.DialogInterface;

final class PointSpendListener implements DialogInterface.OnClickListener {

	private AdView adView;

	private int minPoints;

	private int pointCost;

	PointSpendListener(AdView adView, int minPoints, int pointCost) {
		this.adView = adView;
		this.minPoints = minPoints;
		this.pointCost = pointCost;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		if (minPoints < pointCost) {
			AppConnect.getInstance(adView.getContext()).showAppOffers(
					adView.getContext(), true);
			adView.showMessage("积分不足,请下载应用免费获取积分");
		} else {
			PointHelper.getInstanse(adView.getContext()).spendPoints("adfree",
					pointCost, null);
			AppConnect.getInstance(adView.getContext()).setAdFree(true);
			adView.showMessage("去广告成功！");
			adView.handleAd();
		}
	}
}
