/*
 * Runs on the banner's scheduler thread. If the banner is not visible, it ends the refresh chain
 * by clearing refreshScheduled. Otherwise it posts a WeakRunnable to the banner's handler.
 */
package android.common;

import java.lang.ref.WeakReference;

final class AdRefreshTask implements Runnable {

	AdRefreshTask(AdBannerView adView, AdBannerView bannerView) {
		this.adView = adView;
		this.adViewRef = new WeakReference<AdBannerView>(bannerView);
	}

	private AdBannerView adView;
	private WeakReference<AdBannerView> adViewRef;

	@Override
	public final void run() {
		AdBannerView adBannerView = adViewRef.get();
		if(adBannerView!=null){
			if(!adBannerView.visible){
				adBannerView.refreshScheduled = false;
			}else{
				adBannerView.handler.post(new WeakRunnable(adBannerView, adBannerView));
			}
		}
	}
}
