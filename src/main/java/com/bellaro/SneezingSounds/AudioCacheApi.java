/*
 * Declares what a bound client may ask of the sound cache, each call naming an entry by its key:
 * its state, cached flag and file or temp path, changes to its size, status and flag, queueing,
 * cancelling or deleting its download, saving or loading the cache, and the directory.
 */
package com.bellaro.SneezingSounds;

/**
 * What AudioCacheService offers to a bound client: the sounds it caches by URL (the key).
 */
public interface AudioCacheApi {

	/**
	 * Told of every status change of a cache entry.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void saveCache(String key);

	void loadAndMerge(String key);

	boolean queueDownload(String key);

	void cancelDownload(String key);

	boolean deleteCache(String key);

	CacheItem getCacheItem(String key);

	boolean isAvailable(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getTempPath(String key);

	void setItemSize(String key, int size);

	void setItemSizeState(String key, int size, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemFlag(String key, boolean value);

	String getCacheDirectory();
}
