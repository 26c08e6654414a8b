package com.gartefen.Sharma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the episode screen to AudioCacheService and shows the shown track's cache state again.
 */
class CacheServiceConnection implements ServiceConnection {
	private final Podcast21042_Episode episode;

	CacheServiceConnection(Podcast21042_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).getService();
		episode.audioCache = service;
		episode.cacheBound = true;
		service.setTargetItem("Podcast21042_cache.dat");
		// Does nothing while no track is shown.
		episode.showTrack(episode.currentTrack);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioCache = null;
		episode.cacheBound = false;
		episode.updateMenuItems();
	}
}
