/*
 * Makes the panel invisible only once its animation ends, and ignores the start and repeat events.
 */
package com.gartefen.Sharma;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a {@link SlidingPanel} when its animation ends.
 */
final class SlidingPanelAnimationListener implements Animation.AnimationListener {

	private final SlidingPanel panel;

	SlidingPanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// INVISIBLE, unlike GONE, keeps the panel's layout space.
		panel.setVisibility(View.INVISIBLE);
	}
}
