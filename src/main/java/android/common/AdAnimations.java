/*
 * Builds pairs of view animations for swapping one banner ad for the next: index 0 animates the
 * current content out and carries the caller's listener, and index 1 animates the new content in
 * with no listener. randomTransition picks one of five effects per call from a shared, lazily
 * seeded Random, and slideOut gives a single downward exit. Every animation lasts 500 ms and does
 * not keep its end state, so the view snaps back once it finishes. Offsets and pivots come from
 * the view's current size, so a view that is not yet laid out (0 by 0) gets slide animations that
 * move nothing.
 */
package android.common;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

final class AdAnimations {
	/**
	 * Created on the first randomTransition call and seeded from the clock; because it is static,
	 * all callers draw from one sequence.
	 */
	private static Random random = null;

	/**
	 * Entry half of the fade effect, going from transparent to opaque and decelerating so it
	 * settles gently; it has no listener because only the exit half reports completion.
	 */
	private static Animation fadeIn() {
		Animation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillEnabled(false);
		animation.setFillAfter(false);
		animation.setDuration(500L);
		animation.setAnimationListener(null);
		return animation;
	}

	/**
	 * Turns the view between the two angles about its centre, accelerating; case 4 runs 0 to 90
	 * and then 90 to 0, so the view is edge-on at the moment the content switches.
	 */
	private static Animation rotateFlip(View view, Animation.AnimationListener listener,
			float fromDegrees, float toDegrees) {
		Animation animation = new FlipAnimation(fromDegrees, toDegrees,
				view.getWidth() / 2.0f, view.getHeight() / 2.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(false);
		animation.setDuration(500L);
		animation.setAnimationListener(listener);
		return animation;
	}

	private static Animation fadeOut(Animation.AnimationListener listener) {
		Animation animation = new AlphaAnimation(1.0F, 0.0F);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillEnabled(false);
		animation.setFillAfter(false);
		animation.setDuration(500L);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * nextInt(5) yields 0 to 4, so default can only repeat case 0. Case 1 slides up by the view
	 * height while the new content rises from below, case 2 slides left by the width while the new
	 * content enters from the right, and case 3 shrinks to 10% around the centre and then grows
	 * back.
	 */
	public static Animation[] randomTransition(View view, Animation.AnimationListener listener) {
		Animation[] animations = new Animation[2];
		if (random == null)
			random = new Random(System.currentTimeMillis());
		switch (random.nextInt(5)) {
		case 0:
			animations[0] = fadeOut(listener);
			animations[1] = fadeIn();
			break;
		case 1:
			// Moves from y 0 to minus the height; for example, a 50 px banner ends 50 px above its
			// slot.
			Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F,
					-view.getHeight());
			animation.setDuration(500L);
			animation.setFillAfter(false);
			animation.setFillEnabled(false);
			animation.setAnimationListener(listener);
			animations[0] = animation;
			// Starts one view height below the slot and ends at the normal position.
			animation = new TranslateAnimation(0.0F, 0.0F, view.getHeight(),
					0.0F);
			animation.setDuration(500L);
			animation.setFillAfter(false);
			animation.setFillEnabled(false);
			animation.setAnimationListener(null);
			animations[1] = animation;
			break;
		case 2:
			animation = new TranslateAnimation(0.0F, -view.getWidth(), 0.0F,
					0.0F);
			animation.setDuration(500L);
			animation.setFillAfter(false);
			animation.setFillEnabled(false);
			animation.setAnimationListener(listener);
			animations[0] = animation;
			animation = new TranslateAnimation(view.getWidth(), 0.0F, 0.0F,
					0.0F);
			animation.setDuration(500L);
			animation.setFillAfter(false);
			animation.setFillEnabled(false);
			animation.setAnimationListener(null);
			animations[1] = animation;
			break;
		case 3:
			animation = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F,
					view.getWidth() / 2.0f, view.getHeight() / 2.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setFillEnabled(false);
			animation.setFillAfter(false);
			animation.setDuration(500L);
			animation.setAnimationListener(listener);
			animations[0] = animation;
			animation = new ScaleAnimation(0.1F, 1.0F, 0.1F, 1.0F,
					view.getWidth() / 2.0f, view.getHeight() / 2.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setFillEnabled(false);
			animation.setFillAfter(false);
			animation.setDuration(500L);
			animation.setAnimationListener(null);
			animations[1] = animation;
			break;
		case 4:
			animations[0] = rotateFlip(view, listener, 0.0F, 90.0F);
			animations[1] = rotateFlip(view, null, 90.0F, 0.0F);
			break;
		default:
			animations[0] = fadeOut(listener);
			animations[1] = fadeIn();
			break;
		}

		return animations;
	}

	/**
	 * Returns one animation rather than a pair; it moves the view down by its own height and has
	 * the listener attached.
	 */
	static Animation slideOut(View view, Animation.AnimationListener listener) {
		Animation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F,
				view.getHeight());
		animation.setDuration(500L);
		animation.setFillAfter(false);
		animation.setFillEnabled(false);
		animation.setAnimationListener(listener);
		return animation;
	}
}
