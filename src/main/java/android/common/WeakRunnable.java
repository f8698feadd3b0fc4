/*
 * Advances the banner given as the second constructor argument to its next ad, reaching it through
 * a weak reference and doing nothing once it has been collected.
 */
package android.common;

import java.lang.ref.WeakReference;

final class WeakRunnable implements Runnable {
	private WeakReference<AdBannerView> targetRef;
	private AdBannerView targetView;
	
	public WeakRunnable(AdBannerView target, AdBannerView view) {
		this.targetView = target;
		this.targetRef = new WeakReference<AdBannerView>(view);
	}

	@Override
	public final void run() {
		AdBannerView adBannerView = targetRef.get();
		if (adBannerView != null) {
			adBannerView.showNextAd();
		}
	}
}
