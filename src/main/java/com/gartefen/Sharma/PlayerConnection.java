package com.gartefen.Sharma;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to AudioService: once bound, the service gets the screen's
 * playlist, the list is refreshed and the menu rebuilt.
 */
class PlayerConnection implements ServiceConnection {

	private final Podcast21042 activity;

	PlayerConnection(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		if (activity.playlist != null) {
			activity.syncServicePlaylist(activity.playlist);
			activity.refreshListAdapter(activity.getListView());
		}
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
