package com.gartefen.Sharma;

/**
 * The attribute sets that this app's own controls read with obtainStyledAttributes.
 */
final class StyleableResources {

	/**
	 * {@link SlidingPanel}: animationDuration at index 0.
	 */
	static final int[] SlidingPanel = R.styleable.SlidingPanel;

	private StyleableResources() {
	}
}
