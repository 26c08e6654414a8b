package com.gartefen.Sharma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. Travels in intents and bundles, so it is {@link Parcelable}; public
 * so that Parcel can reach its CREATOR.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where an item's uri points. The track type arrays hold these constant names.
	 */
	enum SourceType {
		ASSET, RESOURCE, FILE, REMOTE, LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private final String uri;
	private final String title;
	private final String description;
	private final SourceType sourceType;
	private final String date;
	private final String album;
	private final String artist;
	private final String year;
	/** Seconds; 0 when unknown. */
	private final int duration;

	AudioItem(String uri, String title, String description, SourceType type) {
		this(uri, title, description, type, null, null, null, null, 0);
	}

	AudioItem(String uri, String title, String description, SourceType type,
			String date, String album, String artist, String year, int duration) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.sourceType = type;
		this.date = date;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.duration = duration;
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getDate() {
		return date;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	int getDuration() {
		return duration;
	}

	SourceType getSourceType() {
		return sourceType;
	}

	/** Remote episodes and live streams are fetched over the network. */
	boolean isRemote() {
		return sourceType == SourceType.REMOTE || sourceType == SourceType.LIVE_STREAM;
	}

	boolean isLocalFile() {
		return sourceType == SourceType.FILE;
	}

	boolean isResource() {
		return sourceType == SourceType.RESOURCE;
	}

	boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	boolean isLiveStream() {
		return sourceType == SourceType.LIVE_STREAM;
	}

	/**
	 * Two items are the same when both exist and have the same uri.
	 */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(sourceType.name());
		out.writeString(date);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					SourceType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readInt());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
