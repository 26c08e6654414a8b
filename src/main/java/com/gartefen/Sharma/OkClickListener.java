/*
 * Any button press in the track info dialog clears the list screen's showingTrackInfo flag,
 * whatever the value of which.
 */
package com.gartefen.Sharma;

import android.content.DialogInterface;

/** OK closes the track info dialog. */
class OkClickListener implements DialogInterface.OnClickListener {

	private final Podcast21042 activity;

	OkClickListener(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
