/*
 * Clears the list screen's showingTrackInfo flag when the track info dialog is cancelled, as by
 * Back.
 */
package com.gartefen.Sharma;

import android.content.DialogInterface;

/** Back closes the track info dialog. */
class CancelListener implements DialogInterface.OnCancelListener {

	private final Podcast21042 activity;

	CancelListener(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
