package com.gartefen.Sharma;

import android.view.View;

/**
 * The episode screen's play button: plays the shown track in the preferred play mode.
 */
class PlayClickListener implements View.OnClickListener {

	private final Podcast21042_Episode episode;

	PlayClickListener(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.startPlayback(episode.playMode);
	}
}
