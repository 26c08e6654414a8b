package com.gartefen.Sharma;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a map from an item's uri to its cache entry. Where an item's file goes is a pure
 * function of its uri under external storage, so no Context is needed. Every status change is told
 * to the listener. Travels between the services as a Parcelable; the listener does not.
 */
public class AudioCacheMap implements AudioCacheApi, Parcelable {
	/** The shared empty cache. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Entries by uri; concurrent because the saver reads it on its worker thread. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private CacheListener listener;

	@Override
	public void setCacheListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The entry of the uri, created when it is unknown.
	 * @return the entry, or null for an empty uri
	 */
	private CacheItem obtain(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void statusChanged(String uri, CacheStatus status) {
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.gartefen.Sharma/cache/audio").getPath();
	}

	@Override
	public void setItemSize(String uri, int size) {
		CacheItem item = obtain(uri);
		if (item != null) {
			item.size = size;
		}
	}

	@Override
	public void setItemStatusWithSize(String uri, int size, CacheStatus status) {
		CacheItem item = obtain(uri);
		if (item != null) {
			item.size = size;
			item.status = status;
			statusChanged(uri, status);
		}
	}

	@Override
	public void setItemStatus(String uri, CacheStatus status) {
		CacheItem item = obtain(uri);
		if (item != null) {
			item.status = status;
			statusChanged(uri, status);
		}
	}

	@Override
	public void setItemPath(String uri, String path) {
		CacheItem item = obtain(uri);
		if (item != null) {
			item.path = path != null ? path : "";
		}
	}

	@Override
	public void setItemFlag(String uri, boolean cached) {
		CacheItem item = obtain(uri);
		if (item != null) {
			item.cached = cached;
		}
	}

	@Override
	public boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public int getProgress(String uri) {
		return getItem(uri).size;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The file name of the uri in the cache folder: its last path segment, made safe, after the
	 * hash of the whole uri so that equal names from different places do not clash.
	 */
	@Override
	public String getItemName(String uri) {
		if (uri == null || uri.length() == 0) {
			return "";
		}
		String name = uri.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	@Override
	public String getTargetPath(String uri) {
		return new File(getCacheFolder(), getItemName(uri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.size);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = source.readInt(); i > 0; i--) {
				CacheItem item = new CacheItem();
				String uri = source.readString();
				item.path = source.readString();
				item.cached = source.readInt() != 0;
				item.status = CacheStatus.valueOf(source.readString());
				item.size = source.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
