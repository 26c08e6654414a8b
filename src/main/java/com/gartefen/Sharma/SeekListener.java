package com.gartefen.Sharma;

import android.widget.SeekBar;

/**
 * The episode screen's seek bar: a user's seek goes to the service when the shown track is the
 * one it plays, else it becomes the position stored in the cache for the shown track.
 */
class SeekListener implements SeekBar.OnSeekBarChangeListener {

	private final Podcast21042_Episode episode;

	SeekListener(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			AudioService service = episode.audioService;
			if (service != null && episode.playlist != null
					&& episode.playlist.isSameAs(service.getPlaylist())
					&& service.getTrackIndex() == episode.currentTrack)
				service.seekTo(progress);
			else if (episode.audioCache != null)
				episode.audioCache.setItemSize(episode.getCurrentUri(), progress);
			episode.setCurrentTime(TimeFormat.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
