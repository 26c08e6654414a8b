package com.gartefen.Sharma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's connection to AudioService: once bound, the screen shows the service's
 * playback of the shown track.
 */
class AudioServiceConnection implements ServiceConnection {

	private final Podcast21042_Episode episode;

	AudioServiceConnection(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		episode.serviceBound = true;
		episode.refreshPlaybackUi();
		episode.updateGotoTrackMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioService = null;
		episode.serviceBound = false;
	}
}
