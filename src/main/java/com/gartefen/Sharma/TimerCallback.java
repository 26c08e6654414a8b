package com.gartefen.Sharma;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the episode screen's current time while playback is paused.
 */
class TimerCallback {

	private final Podcast21042_Episode episode;

	TimerCallback(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	void onTimer() {
		TextView time = episode.currentTimeText;
		if (time != null)
			time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
