/*
 * Points a MediaMetadataRetriever at the first uri, reads it with the inherited decode, and
 * releases the retriever whatever happens.
 */
package com.gartefen.Sharma;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the own title and bitrate of a remote or local file, given its uri. */
class StreamDecodeTask extends MetadataTask<String> {

	StreamDecodeTask(TrackCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		final String uri = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network URLs are opened with an empty header map, and other uris as the parsed uri's
			// path.
			if (URLUtil.isNetworkUrl(uri)) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(Uri.parse(uri).getPath());
			}
			return decode(retriever);
		} catch (RuntimeException e) {
			// Runtime failures, such as an unreadable source, end in null.
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}
}
