/*
 * Updates the list screen from the audio service's broadcasts, but only while isPlayingOurPlaylist
 * holds, and that is checked anew for each broadcast. A state change redraws the list. A position
 * change moves the seek bar and the elapsed time. An error becomes the status text. Text changes
 * and track changes are received but change nothing.
 */
package com.gartefen.Sharma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListAudioServiceReceiver extends BroadcastReceiver {
		final Podcast21042 activity;

		public ListAudioServiceReceiver(Podcast21042 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (activity.isPlayingOurPlaylist()) {
				if ("com.gartefen.Sharma.broadcast.STATE_CHANGED".equals(action)) {
					// Update the list since the playing song may have
					// changed
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.gartefen.Sharma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.gartefen.Sharma.broadcast.POSITION_CHANGED".equals(action)) {


					// Without a seek bar the position is dropped. The time view is looked up once
					// and kept in the shared field.
					if (activity.seekBar != null) {
						// A missing extra gives 0, which moves the bar back to the start.
						int seekPosition = intent.getIntExtra("com.gartefen.Sharma.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						String timeText = TimeFormat.formatMillis(seekPosition);
						if (activity.currentTimeView == null) {
							activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}
						if (activity.currentTimeView != null) {
							activity.currentTimeView.setText(timeText);
						}
					}
				} else if ("com.gartefen.Sharma.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.gartefen.Sharma.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.gartefen.Sharma.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setStatusText(errorMessage);
					}
				}

			}
		}
	}
