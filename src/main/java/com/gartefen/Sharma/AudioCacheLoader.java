package com.gartefen.Sharma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from the app file named in FILENAME, as AudioCacheSaver wrote it, and
 * answers with LOADED (the map in AUDIO_CACHE) or ERROR. A missing file loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.gartefen.Sharma.extra.FILENAME");
		Intent result = new Intent("com.gartefen.Sharma.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map = new AudioCacheMap();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)));
			try {
				for (int i = in.readInt(); i > 0; i--) {
					String uri = in.readUTF();
					map.setItemPath(uri, in.readUTF());
					map.setItemFlag(uri, in.readBoolean());
					map.setItemStatusWithSize(uri, in.readInt(), CacheStatus.valueOf(in.readUTF()));
				}
			} finally {
				in.close();
			}
			result.putExtra("com.gartefen.Sharma.extra.AUDIO_CACHE", map);
		} catch (FileNotFoundException e) {
			// Nothing was saved yet: the cache starts empty.
			result.putExtra("com.gartefen.Sharma.extra.AUDIO_CACHE", map);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result.setAction("com.gartefen.Sharma.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.gartefen.Sharma.extra.FILENAME", file);
		sendBroadcast(result);
	}
}
