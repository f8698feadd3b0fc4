package android.common;

import android.view.animation.Animation;

/**
 * Posts the end action to the owner's message queue, so it runs after the animation callback
 * returns rather than inside it. A null action is skipped.
 */
public final class AnimationEndListener implements Animation.AnimationListener {
	private AdBannerView owner;
	EndAction callback;
	
	public AnimationEndListener(AdBannerView adBannerView) {
		this.owner = adBannerView;
		this.callback = null;
	}

	@Override
	public final void onAnimationEnd(Animation paramAnimation) {
		if (this.callback != null)
			this.owner.post(callback);
	}

	@Override
	public final void onAnimationRepeat(Animation paramAnimation) {
	}

	@Override
	public final void onAnimationStart(Animation paramAnimation) {
	}
}
