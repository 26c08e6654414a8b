package com.gartefen.Sharma;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The episode list: one row per playlist item with its title and a status line: the playback
 * state for the current item of the playlist the service plays, else the item's cache status.
 */
class PlaylistAdapter extends BaseAdapter {

	private final Podcast21042 activity;
	private Playlist playlist;
	private AudioCacheApi cache;

	PlaylistAdapter(Podcast21042 activity, Playlist playlist, AudioCacheApi cache) {
		this.activity = activity;
		this.playlist = playlist;
		this.cache = cache;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Null while the cache service is not bound. */
	void setAudioCacheService(AudioCacheApi cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item == null ? "" : item.getTitle());
		((TextView) row.findViewById(android.R.id.text2)).setText(getStatusLine(position, item));
		return row;
	}

	private String getStatusLine(int position, AudioItem item) {
		if (activity.isPlayingOurPlaylist() && playlist.isCurrentIndex(position)
				&& activity.audioService.getPlaybackState() != PlaybackState.Stopped)
			return activity.audioService.getPlaybackState().name();
		if (cache != null && item != null) {
			CacheStatus status = cache.getStatus(item.getUri());
			return (status != null ? status : CacheStatus.NONE).getLabel(activity);
		}
		return "";
	}
}
