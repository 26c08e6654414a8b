package com.gartefen.Sharma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's episodes, with the current track, playback state and play modes. Its id is the
 * playlist's asset path; the folder is that path's parent.
 */
class Playlist {

	private final String id;
	private final String name;
	private final String description;
	private final String author;
	private final String link;
	private final List<AudioItem> tracks;
	private int currentIndex;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	/** The pair last compared by matches and its result, until resetComparison. */
	private static Playlist comparedFrom;
	private static Playlist comparedTo;
	private static boolean comparedResult;

	/**
	 * Built by {@link PlaylistExpander}; the first track, if any, is current.
	 */
	Playlist(String id, String name, String description, String author, String link, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.link = link;
		this.tracks = new ArrayList<AudioItem>(tracks);
		this.currentIndex = this.tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * Restores the playlist that the cache loaded; it starts Stopped.
	 */
	Playlist(PlaylistCache cache, Context context) {
		JSONObject json = cache.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		author = json.optString("author", null);
		link = json.optString("link", null);
		tracks = new ArrayList<AudioItem>();
		JSONArray items = json.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			tracks.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
					item.optString("description", null), AudioItem.SourceType.valueOf(item.optString("type")),
					item.optString("date", null), item.optString("album", null), item.optString("artist", null),
					item.optString("year", null), item.optInt("duration")));
		}
		currentIndex = json.optInt("currentIndex", tracks.isEmpty() ? -1 : 0);
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * True when this podcast's playlist is expanded from its episode arrays (R.bool.playlist_expandable).
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getDescription() {
		return description;
	}

	String getAuthor() {
		return author;
	}

	String getLink() {
		return link;
	}

	/** The asset folder of the playlist's path: "Podcast21042" for "Podcast21042/list". */
	String getFolder() {
		int slash = id == null ? -1 : id.lastIndexOf('/');
		return slash > 0 ? id.substring(0, slash) : "";
	}

	List<AudioItem> getTracks() {
		return tracks;
	}

	int size() {
		return tracks.size();
	}

	/** Null when the index is not valid. */
	AudioItem getItemAt(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItemAt(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** Index of this very item, or -1. */
	int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	/** Index of the first item with this uri, or -1. */
	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (uri != null && uri.equals(tracks.get(i).getUri()))
				return i;
		}
		return -1;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * Moves to the next track. An AUTOMATIC advance with ONE_TRACK stays on the track, ALL_TRACKS
	 * wraps to the first; otherwise the end leaves the index alone.
	 * @return true when a current track remains to play
	 */
	boolean moveToNext(AdvanceMode mode) {
		if (tracks.isEmpty())
			return false;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (currentIndex + 1 < tracks.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/**
	 * Moves to the previous track; ALL_TRACKS wraps from the first to the last.
	 * @return true when a current track remains to play
	 */
	boolean moveToPrevious() {
		if (tracks.isEmpty())
			return false;
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = tracks.size() - 1;
		else
			return false;
		return true;
	}

	/** Same playlist: the same id. */
	boolean isSameAs(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Same playlist with the same tracks in the same order and the same current index. The result
	 * is kept for this pair until {@link #resetComparison()}.
	 */
	boolean matches(Playlist other) {
		if (comparedFrom != this || comparedTo != other) {
			boolean same = isSameAs(other) && currentIndex == other.currentIndex && tracks.size() == other.tracks.size();
			for (int i = 0; same && i < tracks.size(); i++)
				same = AudioItem.isSameItem(tracks.get(i), other.tracks.get(i));
			comparedFrom = this;
			comparedTo = other;
			comparedResult = same;
		}
		return comparedResult;
	}

	/** Forgets the last comparison, so the next matches compares afresh. */
	static void resetComparison() {
		comparedFrom = null;
		comparedTo = null;
	}
}
