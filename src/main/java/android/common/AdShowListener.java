/*
 * Runs when the outgoing banner's animation ends. It makes the new ad the banner's current one,
 * fills the title, caption and logo, and then starts the entering animation.
 */
package android.common;

import android.view.animation.Animation;

/** 旧广告移出后换上新广告并播放移入动画 */
final class AdShowListener implements EndAction {
	private AdBannerView bannerView;
	private AdInfo adInfo;
	private Animation inAnimation;

	AdShowListener(AdBannerView bannerView, AdInfo adInfo, Animation inAnimation) {
		this.bannerView = bannerView;
		this.adInfo = adInfo;
		this.inAnimation = inAnimation;
	}

	@Override
	public final void run() {
		bannerView.currentAd = adInfo;
		bannerView.titleView.setText(adInfo.title);
		bannerView.captionView.setText(adInfo.caption);
		// getBitmap reads only the memory cache, so a logo that has not been downloaded yet sets a
		// null bitmap and the image view shows nothing.
		bannerView.imageView.setImageBitmap(AppConnect.getInstance(bannerView.getContext())
				.getImageManager().getBitmap(adInfo.logo));
		bannerView.startAnimation(inAnimation);
	}
}
