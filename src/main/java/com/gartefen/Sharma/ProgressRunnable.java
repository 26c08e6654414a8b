package com.gartefen.Sharma;

/**
 * Refreshes the episode screen's seek bar and times; refreshPlaybackUi posts it again a second
 * later while the service plays.
 */
class ProgressRunnable implements Runnable {

	private final Podcast21042_Episode episode;

	ProgressRunnable(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		// Drops copies posted by other refreshes, so one update a second remains.
		if (episode.seekBar != null)
			episode.seekBar.removeCallbacks(this);
		episode.refreshPlaybackUi();
	}
}
