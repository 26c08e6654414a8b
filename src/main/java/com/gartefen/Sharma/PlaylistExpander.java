package com.gartefen.Sharma;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}: the screen gives its asset path and modes, the playlist manager its
 * fields and the tracks of the episode arrays. Building can be cancelled from another thread.
 */
class PlaylistExpander {

	private Context context;
	private String id;
	private String name;
	private String description;
	private String author;
	private String link;
	private ExpandMode expandMode = ExpandMode.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String episodeActivity;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private volatile CacheState state = CacheState.PENDING;

	/** The screen's builder; setPath gives the id. */
	PlaylistExpander(Context context) {
		this.context = context;
	}

	/** The playlist manager's builder, for the playlist with this id and name. */
	PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The asset path is the id; its last part is the name. */
	PlaylistExpander setPath(String path) {
		id = path;
		name = path.substring(path.lastIndexOf('/') + 1);
		return this;
	}

	PlaylistExpander setContext(Context context) {
		this.context = context;
		return this;
	}

	/** MANUAL: the tracks are the ones set and added here, nothing is read from the path. */
	PlaylistExpander setExpandMode(ExpandMode mode) {
		expandMode = mode;
		return this;
	}

	PlaylistExpander setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	/** Class name of the screen that shows one episode. */
	PlaylistExpander setEpisodeActivity(String className) {
		episodeActivity = className;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	PlaylistExpander setLink(String link) {
		this.link = link;
		return this;
	}

	/** Starts the track list over with these tracks. */
	PlaylistExpander setTracks(List<AudioItem> items) {
		tracks.clear();
		tracks.addAll(items);
		return this;
	}

	/**
	 * Appends one track per file; titles, descriptions and types (AudioItem.SourceType names) go
	 * by the same index.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.valueOf(types[i])));
		}
		return this;
	}

	/**
	 * @return the playlist, or null when building was cancelled
	 */
	Playlist build() {
		if (isCancelled())
			return null;
		state = CacheState.RUNNING;
		Playlist playlist = new Playlist(id, name, description, author, link, tracks);
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		if (isCancelled())
			return null;
		state = CacheState.DONE;
		return playlist;
	}

	boolean isPending() {
		return state == CacheState.PENDING;
	}

	boolean isRunning() {
		return state == CacheState.RUNNING;
	}

	void cancel() {
		state = CacheState.CANCELLED;
	}

	boolean isCancelled() {
		return state == CacheState.CANCELLED;
	}
}
