/*
 * Animation listener that sets the AdView to GONE when the animation ends, so the hidden view
 * stops taking layout space. Its start and repeat callbacks do nothing.
 */
package android.common;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {

	private AdView adView;

	HideAnimationListener(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		adView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
