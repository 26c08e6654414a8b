/*
 * Reacts to the audio cache's broadcasts for the list screen, reading and changing fields it
 * shares with that screen: playlist, audioService, trackInfoTask and the list adapter. A status
 * change, or a finished load of the screen's own cache file, redraws the list. A finished or
 * already cached download of a playlist track can start playback. The deletion of a playlist track
 * and any error message are shown as toasts. Each action is matched against its full string.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class ListAudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * The screen whose list and playback this receiver updates; it is set once, in the
		 * constructor.
		 */
		final Podcast21042 activity;

		public ListAudioCacheServiceReceiver(Podcast21042 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Redraw cache choices
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				// The screen may have no adapter yet, and then there is nothing to redraw.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The index stays -1 when the screen has no playlist or the uri is not among
					// its tracks, so downloads of other items are ignored.
					int trackIndex = -1;
					if (activity.playlist != null) {
						trackIndex = activity.playlist.indexOfUri(fromUri);
					}
					if (trackIndex != -1) {

						// A missing extra reads as false, so the download plays nothing.
						boolean autoPlay = intent.getBooleanExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
						if (autoPlay) {
							// Autoplay
							if (activity.audioService != null) {
								// The bound service gets the screen's playlist first, so
								// TRACK_INDEX, which was found in that playlist, names the same
								// track.
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.updatePlaylist();
								activity.audioService.setManualControl(true);
							}
							// Playback goes through the PLAY intent even when the service is
							// bound, and the screen binds again afterwards.
							Intent playIntent = new Intent("com.gartefen.Sharma.audio.action.PLAY", null, activity,
									AudioService.class);
							playIntent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
							activity.startService(playIntent);
							activity.bindAudioService();
						}
					}
				}

			} else if ("com.gartefen.Sharma.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache file list finished loading
				String filename = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
				// Only the screen's own cache file counts; loads of other cache files are ignored.
				if (filename != null && filename.equals("Podcast21042_cache.dat")) {
					// Each load of this file replaces the task in the shared field with a new one.
					activity.trackInfoTask = new TrackInfoTask(activity);
					if (activity.trackInfoTask != null) {
						activity.trackInfoTask.execute();
					}
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to update on cancel
			} else if ("com.gartefen.Sharma.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.gartefen.Sharma.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Deletions of items outside this playlist show no toast.
					if (activity.playlist != null &&
							activity.playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}

				}
			} else if ("com.gartefen.Sharma.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
				// An absent or empty message shows nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				}

			}
		}

	}
