package com.gartefen.Sharma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Learns a track's info in the background and hands it to its callback: the info on success,
 * a failure when doInBackground returns null. A cancelled task reports nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

	private final TrackCallback callback;

	MetadataTask(TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info != null) {
			callback.onLoaded(info);
		} else {
			callback.onFailed();
		}
	}

	/**
	 * The file's own title and bitrate (kbit/s) from a retriever whose data source is set, or the
	 * empty info when it has neither.
	 */
	static StreamInfo decode(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && bitrate == null) {
			return StreamInfo.empty();
		}
		int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
		return new StreamInfo(title, 1, 0, 0, 0, 0, kbps);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
