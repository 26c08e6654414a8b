package com.gartefen.Sharma;

import android.content.DialogInterface;

/** Cancelling the "getting track info" dialog stops the task that was asking. */
class ProgressCancelListener implements DialogInterface.OnCancelListener {

	private final Podcast21042 activity;

	ProgressCancelListener(Podcast21042 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			activity.loadTask = null;
		}
		activity.trackInfoItem = null;
	}
}
