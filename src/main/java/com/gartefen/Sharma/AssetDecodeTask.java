/*
 * Uses only the first descriptor given. It points a MediaMetadataRetriever at that asset's offset
 * and length, and returns what decode reads, or null when a RuntimeException is thrown.
 */
package com.gartefen.Sharma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's own title and bitrate; the descriptor is closed when done. */
class AssetDecodeTask extends MetadataTask<AssetFileDescriptor> {

	AssetDecodeTask(TrackCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return decode(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
