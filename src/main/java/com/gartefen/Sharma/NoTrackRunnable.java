package com.gartefen.Sharma;

import android.widget.Toast;

/** Closes the "getting track info" dialog when there is no track to ask about. */
class NoTrackRunnable implements Runnable {

	private final Podcast21042 activity;

	NoTrackRunnable(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast21042.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.track_info_no_track, Toast.LENGTH_LONG).show();
	}
}
