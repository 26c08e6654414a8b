package com.gartefen.Sharma;

/** Closes the "getting track info" dialog and shows the track info dialog with what was learnt. */
class TrackInfoRunnable implements Runnable {

	private final Podcast21042 activity;
	private final AudioItem item;
	private final StreamInfo info;

	TrackInfoRunnable(Podcast21042 activity, AudioItem item, StreamInfo info) {
		this.activity = activity;
		this.item = item;
		this.info = info;
	}

	@Override
	public void run() {
		activity.removeDialog(Podcast21042.DIALOG_GETTING_TRACK_INFO);
		activity.setTrackInfo(item, info);
		activity.showingTrackInfo = true;
		activity.showDialog(Podcast21042.DIALOG_TRACK_INFO);
	}
}
