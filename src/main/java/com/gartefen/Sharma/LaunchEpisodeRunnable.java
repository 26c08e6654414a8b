package com.gartefen.Sharma;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the episode screen with its intent; handed to ActivityTracker.launch by the list screen.
 */
class LaunchEpisodeRunnable implements Runnable {

	private final Activity activity;
	private final Intent episodeIntent;

	LaunchEpisodeRunnable(Activity activity, Intent episodeIntent) {
		this.activity = activity;
		this.episodeIntent = episodeIntent;
	}

	@Override
	public void run() {
		activity.startActivity(episodeIntent);
	}
}
