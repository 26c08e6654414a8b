package com.gartefen.Sharma;

/**
 * What is known of a track: the song title with a live stream's status line (online, listeners,
 * bitrate in kbit/s), or a file's own title and bitrate.
 */
class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	StreamInfo(String songTitle, int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle != null ? songTitle : "";
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/** The one instance that stands for "nothing known". */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/** 1 when the stream is up, 0 when it is down. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
