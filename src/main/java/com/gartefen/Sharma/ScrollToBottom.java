package com.gartefen.Sharma;

import android.widget.ScrollView;

/**
 * Scrolls the track info down to where it stood before the screen was made anew (trackInfoScrollY);
 * the next track's info starts at the top.
 */
class ScrollToBottom implements Runnable {

	private final Podcast21042 activity;
	private final ScrollView scrollView;

	ScrollToBottom(Podcast21042 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
		activity.trackInfoScrollY = 0;
	}
}
