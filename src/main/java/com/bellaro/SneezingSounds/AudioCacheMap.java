/*
 * Keeps the cache entries in an access-ordered LinkedHashMap bounded by capacity, so any insert
 * past the bound drops the least recently used entry and deletes its file. Reads go through get,
 * which also marks an entry as used; setters go through item, which adds a missing entry and may
 * trigger that drop in put. save writes the entries as a JSON array in their current order and
 * read rebuilds a map from it, restoring the order. Every access to items holds the map's lock,
 * while listeners are called and files written outside it.
 */
package com.bellaro.SneezingSounds;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (the sound's URL), least recently used first. Past its capacity the least recently
 * used entry leaves the map and its file is deleted. Saved to and read from a file of the app's private files
 * as JSON. Synchronized: the loader, saver and updater use it on their worker threads.
 */
public class AudioCacheMap {

	/**
	 * Told when an entry past the capacity left the map and its file was deleted, or could not be.
	 */
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	MapListener mapListener;
	AudioCacheApi.StatusListener statusListener;
	private final int capacity;
	/**
	 * The last argument true orders by access: get moves a key to the end and containsKey does
	 * not, so the first key is always the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, MapListener mapListener) {
		this.capacity = capacity;
		this.mapListener = mapListener;
	}

	public synchronized boolean isAvailable(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a new item that is not stored, so the map does not grow and anything
		// written to that item is lost.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	public synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setItemFlag(String key, boolean value) {
		item(key).cached = value;
	}

	public void setItemStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// The listener runs after the lock is released and is read once into a local, so a
		// concurrent change of the field can't make it null between the check and the call.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public void setItemSizeState(String key, int size, CacheItem.Status status) {
		// Two separate locked steps, so another thread may see the new size before the new status.
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	/**
	 * Takes the other map's entries that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> taken;
		synchronized (other) {
			// The other map is copied under its own lock and entries are added under this one, so
			// the two locks are never held together; keys already here keep their items, and taken
			// items are shared, not copied.
			taken = new LinkedHashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> e : taken.entrySet()) {
			synchronized (this) {
				if (!items.containsKey(e.getKey())) put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * The folder of the cached files, named for the app, under the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "SneezingSounds").getAbsolutePath();
	}

	/**
	 * The file of a key: its name is made from the key alone, so it stays the same across runs.
	 */
	public String getFilePath(String key) {
		// nameUUIDFromBytes gives a name-based UUID, so the same URL always maps to the same file
		// name, made only of hex digits and dashes.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
	}

	public String makeTempPath(String key) {
		return getFilePath(key) + ".tmp";
	}

	/**
	 * All setters come through here, so setting anything on an unknown key adds an entry, which
	 * may push the eldest one out.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item) {
		items.put(key, item);
		// With capacity 2 holding A then B, a get of A makes the order B, A; putting C gives B, A,
		// C, size 3 > 2, so B is removed and its file deleted.
		if (items.size() > capacity) {
			Iterator<String> eldest = items.keySet().iterator();
			String oldKey = eldest.next();
			eldest.remove();
			String path = getFilePath(oldKey);
			File file = new File(path);
			// Counts as success when the file is gone either way, also when it never existed.
			boolean success = file.delete() || !file.exists();
			if (mapListener != null) mapListener.onFileDeleted(oldKey, path, success);
		}
	}

	/**
	 * Writes the entries, least recently used first, to the private file fileName.
	 */
	public void save(Context context, String fileName) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Only building the JSON holds the lock; the file is written after it is released.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				array.put(new JSONObject().put("key", e.getKey()).put("status", item.status.name())
						.put("size", item.size).put("cached", item.cached).put("tempPath", item.tempPath));
			}
		}
		// MODE_PRIVATE replaces the file's earlier contents.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by save; a missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		// Entries are put in file order, least recently used first, so the order comes back;
		// having no map listener, any entries past the default capacity leave with their files
		// deleted and nothing told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			// valueOf throws on an unknown status name, and each getter throws JSONException on a
			// missing field, so one bad entry fails the whole read.
			item.status = CacheItem.Status.valueOf(o.getString("status"));
			item.size = o.getInt("size");
			item.cached = o.getBoolean("cached");
			item.tempPath = o.getString("tempPath");
			map.put(o.getString("key"), item);
		}
		return map;
	}
}
