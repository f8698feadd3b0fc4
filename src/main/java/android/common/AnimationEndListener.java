/*
 * Relays the end of a banner animation to its AdBannerView by posting endAction to the view's
 * queue, so the follow-up runs after this callback returns; when endAction is null nothing
 * happens.
 */
package android.common;

import android.view.animation.Animation;

public final class AnimationEndListener implements Animation.AnimationListener {
	private AdBannerView owner;
	EndAction endAction;
	
	public AnimationEndListener(AdBannerView adBannerView) {
		this.owner = adBannerView;
		this.endAction = null;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (this.endAction != null)
			this.owner.post(endAction);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
