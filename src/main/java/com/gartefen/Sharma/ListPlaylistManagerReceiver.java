/*
 * Applies the playlist manager's results to the list screen. A loaded or expanded playlist
 * replaces the screen's playlist and keeps the screen's repeat and shuffle modes. It is then
 * synced, shown, and handed to the service when the service held the old playlist or none; only a
 * loaded playlist is saved. A failed load starts an expansion. An expansion's success, or an
 * ERROR_EXPANDING error, ends the refresh spinner.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ListPlaylistManagerReceiver extends BroadcastReceiver {

		final Podcast21042 activity;

		public ListPlaylistManagerReceiver(Podcast21042 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is decided before the swap. It is true when a bound service has no playlist
				// or has one with the old playlist's id, so a service holding another playlist is
				// left alone.
				boolean activePlaylist = (activity.audioService != null) &&
						(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));

				// The modes are read before the swap and set on the new playlist, so they carry
				// over.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();

				// A null result leaves the screen's playlist and the service as they were.
				Playlist newPlaylist = Podcast21042_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.refreshListAdapter(activity.getListView());
					// Only a load saves; the expanded branch below never calls savePlaylist.
					activity.savePlaylist();
					if (activePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

					activity.invalidateOptionsMenu();

				}

			} else if ("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist was loaded, so one is built by expanding. The spinner is ended by
				// the EXPANDED or ERROR_EXPANDING handling.
				activity.expandPlaylist();
			} else if ("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean activePlaylist = (activity.audioService != null) &&
						(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));

				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();

				Playlist newPlaylist = Podcast21042_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.refreshListAdapter(activity.getListView());
					if (activePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

					activity.invalidateOptionsMenu();

				}

				// This sits outside the null check, so the spinner ends even when no playlist came
				// back.
				activity.hideRefreshProgress();

			} else if ("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Stop indeterminate spinner after a failed expansion
				String status = intent.getStringExtra("com.gartefen.Sharma.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					// Other error statuses leave the spinner running.
					default:
						break;
					}
				}

			}
		}
	}
