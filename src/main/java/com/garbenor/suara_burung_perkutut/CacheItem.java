package com.garbenor.suara_burung_perkutut;

/**
 * One audio item of the cache, named by the URI that it is downloaded from.
 */
public class CacheItem {
	public enum ItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String name;
	/**
	 * An empty path means the item has no file, so eviction deletes nothing.
	 */
	public String path = "";
	public boolean cached;
	public ItemStatus status = ItemStatus.READY;
	public int progress;

	public CacheItem(String name) {
		this.name = name;
	}

	/**
	 * The item for a name that the cache does not hold.
	 */
	public static CacheItem empty() {
		// A new object on each call, so changing it affects no map.
		return new CacheItem("");
	}
}
