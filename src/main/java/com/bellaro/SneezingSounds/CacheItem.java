/*
 * Holds one cache entry's mutable state; a new entry is READY, not cached, of size 0, with an
 * empty temp path.
 */
package com.bellaro.SneezingSounds;

/**
 * One cached sound: its status, size, whether its file is cached and the temp path of its download.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public int size;
	public boolean cached;
	public String tempPath = "";

	/**
	 * A new entry with no download behind it, handed out for unknown keys.
	 */
	public static CacheItem empty() {
		// A new object per call, so nothing written to it reaches any map.
		return new CacheItem();
	}
}
