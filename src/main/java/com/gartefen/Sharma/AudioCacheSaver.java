/*
 * Saves the map in the binary layout AudioCacheLoader reads back: an entry count, then for each
 * entry its uri, path, cached flag, size and status name. Missing parameters are thrown as an
 * IOException so they take the ERROR path. The reply carries the file name on ERROR too.
 */
package com.gartefen.Sharma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the audio cache map in AUDIO_CACHE to the app file named in FILENAME and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.gartefen.Sharma.extra.AUDIO_CACHE");
		Intent result = new Intent("com.gartefen.Sharma.AudioCacheSaver.broadcast.SAVED");
		try {
			if (map == null || file == null || file.length() == 0) {
				throw new IOException(getString(R.string.error_invalid_parameters));
			}
			// Copied first so the count written equals the entries written, even if the concurrent
			// map changes meanwhile.
			List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(map.items.entrySet());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)));
			try {
				out.writeInt(entries.size());
				for (Map.Entry<String, CacheItem> entry : entries) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.path);
					out.writeBoolean(item.cached);
					out.writeInt(item.size);
					// Size comes before status here, unlike in the Parcel layout; the loader reads
					// them in this order.
					out.writeUTF(item.status.name());
				}
			} finally {
				// Closing flushes the buffer, and an IOException from it also ends in ERROR.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.gartefen.Sharma.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.gartefen.Sharma.extra.FILENAME", file);
		sendBroadcast(result);
	}
}
