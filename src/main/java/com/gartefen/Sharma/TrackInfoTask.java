package com.gartefen.Sharma;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Run when the podcast's cache file has loaded: looks off the main thread for the playlist's
 * items whose cached file is gone, or is there though the item is not marked cached, then marks
 * them so on the main thread and redraws the list.
 */
class TrackInfoTask extends AsyncTask<Void, Void, List<String>> {
	private final Podcast21042 activity;
	private final AudioCacheService service;
	private final Playlist playlist;

	TrackInfoTask(Podcast21042 activity) {
		this.activity = activity;
		this.service = activity.audioCacheService;
		this.playlist = activity.playlist;
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		List<String> changed = new ArrayList<String>();
		if (service == null || playlist == null) {
			return changed;
		}
		for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
			AudioItem item = playlist.getItemAt(i);
			String uri = item != null ? item.getUri() : null;
			if (uri == null || !service.hasItem(uri)) {
				continue;
			}
			CacheStatus status = service.getStatus(uri);
			// A file being downloaded is there before it is complete.
			if (service.isCached(uri) != activity.isCachedFileAvailable(uri)
					&& status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING) {
				changed.add(uri);
			}
		}
		return changed;
	}

	@Override
	protected void onPostExecute(List<String> changed) {
		for (String uri : changed) {
			if (service.isCached(uri)) {
				service.setItemFlag(uri, false);
				service.setItemStatus(uri, CacheStatus.READY);
			} else {
				service.setItemFlag(uri, true);
				service.setItemStatus(uri, CacheStatus.DOWNLOADED);
			}
		}
		if (activity.trackInfoTask == this) {
			activity.trackInfoTask = null;
		}
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
