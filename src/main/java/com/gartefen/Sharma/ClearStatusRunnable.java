package com.gartefen.Sharma;

/**
 * Clears the episode screen's status line some time after a message was shown there.
 */
class ClearStatusRunnable implements Runnable {
	private final EpisodeAudioCacheServiceReceiver receiver;

	ClearStatusRunnable(EpisodeAudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.episode.setStatusMessage("");
	}
}
