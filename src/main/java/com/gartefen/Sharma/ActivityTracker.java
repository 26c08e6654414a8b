package com.gartefen.Sharma;

import android.app.Activity;

/**
 * Follows the screens' lifecycles and keeps the screen that is in front (null when none is).
 */
class ActivityTracker {

	private static Activity current;

	private ActivityTracker() {
	}

	/**
	 * Created, started, stopped and restarted screens change nothing: only the one in front is kept.
	 */
	static void activityCreated(Activity activity) {
	}

	static void activityStarted(Activity activity) {
	}

	static void activityStopped(Activity activity) {
	}

	static void onRestart() {
	}

	static void activityResumed(Activity activity) {
		current = activity;
	}

	static void activityPaused(Activity activity) {
		leave(activity);
	}

	static void activityDestroyed(Activity activity) {
		leave(activity);
	}

	static void backPressed(Activity activity) {
		leave(activity);
	}

	private static void leave(Activity activity) {
		if (current == activity) {
			current = null;
		}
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
