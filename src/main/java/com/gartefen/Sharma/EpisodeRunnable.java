package com.gartefen.Sharma;

import android.content.Intent;

/**
 * Opens the episode screen on the list's current track, when the list has one.
 */
class EpisodeRunnable implements Runnable {

	private final Podcast21042 list;

	EpisodeRunnable(Podcast21042 list) {
		this.list = list;
	}

	@Override
	public void run() {
		Playlist playlist = list.playlist;
		if (playlist != null && playlist.getCurrentIndex() != -1) {
			Intent intent = new Intent(list, Podcast21042_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
			Podcast21042_PlaylistManager.setCurrentPlaylist(playlist);
			list.startActivity(intent);
		}
	}
}
