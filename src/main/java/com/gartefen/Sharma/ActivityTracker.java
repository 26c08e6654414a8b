package com.gartefen.Sharma;

import android.app.Activity;

/**
 * Hears the screens' lifecycle events and starts the next screen for them. No event needs more
 * than the screen's own handling, so the event calls do nothing of their own.
 */
class ActivityTracker {

	private ActivityTracker() {
	}

	static void activityCreated(Activity activity) {
	}

	static void activityStarted(Activity activity) {
	}

	static void activityStopped(Activity activity) {
	}

	static void onRestart() {
	}

	static void activityResumed(Activity activity) {
	}

	static void activityPaused(Activity activity) {
	}

	static void activityDestroyed(Activity activity) {
	}

	static void backPressed(Activity activity) {
	}

	/**
	 * Runs the runnable that starts the next screen from activity, unless activity is closing.
	 */
	static void launch(Activity activity, Runnable runnable) {
		if (!activity.isFinishing()) {
			runnable.run();
		}
	}
}
