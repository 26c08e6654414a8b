package com.gartefen.Sharma;

/**
 * Carries the progress of one download to FileDownloader's PROGRESS broadcast, and the request to
 * stop it.
 */
class ProgressListener {
	/** Set to stop the transfer; read by the downloading thread. */
	volatile boolean cancelled;
	private final FileDownloader downloader;
	private final String uri;

	/**
	 * @param downloader the service that broadcasts the progress
	 * @param uri the address being downloaded
	 */
	ProgressListener(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	/**
	 * @param progress bytes received so far
	 * @param total bytes expected, 0 when unknown
	 */
	void onProgress(long progress, long total) {
		downloader.broadcastProgress(uri, progress, total);
	}
}
