package com.gartefen.Sharma;

import android.view.View;

/**
 * The episode screen's pause button: pauses the shown track when it is the one playing.
 */
class PauseClickListener implements View.OnClickListener {

	private final Podcast21042_Episode episode;

	PauseClickListener(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pauseIfPlaying();
	}
}
