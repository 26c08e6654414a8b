package com.gartefen.Sharma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the episode list to AudioCacheService: the list shows the cache status of each episode
 * once the podcast's cache file is asked for.
 */
class CacheConnection implements ServiceConnection {
	private final Podcast21042 activity;

	CacheConnection(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.audioCacheService = service;
		activity.audioCacheBound = true;
		service.setTargetItem("Podcast21042_cache.dat");
		PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.setAudioCacheService(service);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheService = null;
		activity.audioCacheBound = false;
	}
}
