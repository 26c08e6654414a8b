package com.gartefen.Sharma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist saved to an app file as JSON text, with the time it was saved. The playlist manager
 * sets and reads {@link #state}, and may set it to CANCELLED from another thread.
 */
class PlaylistCache {

	volatile CacheState state = CacheState.PENDING;
	/** Milliseconds since the epoch at the last write, or as read by load. */
	long savedTime;
	/** The playlist to write. */
	private Playlist playlist;
	/** The playlist object that load read; {@link Playlist#Playlist(PlaylistCache, Context)} restores it. */
	JSONObject json;

	PlaylistCache() {
	}

	PlaylistCache(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the named app file. A missing file throws FileNotFoundException; unreadable text sets
	 * ERROR and throws IOException. A cancelled cache reads nothing.
	 */
	void load(Context context, String filename) throws IOException {
		if (isCancelled())
			return;
		state = CacheState.RUNNING;
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			savedTime = root.getLong("savedTime");
			json = root.getJSONObject("playlist");
			if (state == CacheState.RUNNING)
				state = CacheState.DONE;
		}
		catch (JSONException ex) {
			state = CacheState.ERROR;
			throw new IOException(ex);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Writes the playlist, stamped with the current time.
	 */
	void write(DataOutputStream out) throws IOException {
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getSourceType().name())
						.put("date", item.getDate()).put("album", item.getAlbum()).put("artist", item.getArtist())
						.put("year", item.getYear()).put("duration", item.getDuration()));
			}
			JSONObject fields = new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
					.put("description", playlist.getDescription()).put("author", playlist.getAuthor())
					.put("link", playlist.getLink()).put("currentIndex", playlist.getCurrentIndex())
					.put("repeatMode", playlist.getRepeatMode().name()).put("shuffleMode", playlist.getShuffleMode().name())
					.put("items", items);
			savedTime = System.currentTimeMillis();
			out.write(new JSONObject().put("savedTime", savedTime).put("playlist", fields).toString()
					.getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	boolean isCancelled() {
		return state == CacheState.CANCELLED;
	}
}
