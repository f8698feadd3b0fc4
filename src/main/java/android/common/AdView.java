/*
 * Banner bar whose right-hand button starts the ad-free flow. A click asks PointHelper for the
 * points, and updatePoints offers to spend AD_FREE_POINTS or to earn more. handleAd slides the bar
 * away once AppConnect has stored the ad-free flag.
 */
package android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.appoffer.PointHelper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * 广告条，右侧按钮花积分去广告；去广告后不再显示
 */
public class AdView extends RelativeLayout {

	/** 去广告所需积分 */
	private static final int AD_FREE_POINTS = 100;

	private AdBannerView bannerView;

	public AdView(Activity activity) {
		super(activity);
		bannerView = new AdBannerView(activity, ButtonType.AdFree_Button, true);
		bannerView.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PointHelper.getInstanse(getContext()).getPoints(new UpdatePointsListener(AdView.this));
			}
		});
		// 高度为0，有广告时AdBannerView再撑开
		addView(bannerView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
		// Checked only once, at construction. A purchase made later hides the bar through handleAd
		// instead.
		if (AppConnect.getInstance(activity).isAdFree())
			setVisibility(GONE);
	}

	/** 广告切换间隔（秒） */
	public void setDelayTime(int delay) {
		bannerView.setRefreshInterval(delay);
	}

	public void setBgColor(int color) {
		bannerView.setBannerColor(color);
	}

	void updatePoints(int points) {
		// The dialog appears even when the total is below 100. PointSpendListener gets both the
		// current points and the required 100.
		new AlertDialog.Builder(getContext()).setTitle("去广告")
				.setMessage("只需" + AD_FREE_POINTS + "积分即可永久去除广告，您当前积分为：" + points)
				.setPositiveButton("马上去广告", new PointSpendListener(this, points, AD_FREE_POINTS))
				.setNeutralButton("免费获积分", new ShowOffersListener(this))
				.setNegativeButton("取消", null).show();
	}

	void showMessage(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	void handleAd() {
		// Does nothing unless the ad-free flag is already stored, so this must run after
		// setAdFree(true).
		if (AppConnect.getInstance(getContext()).isAdFree())
			startAnimation(AdAnimations.slideOut(this, new HideAnimationListener(this)));
	}
}
