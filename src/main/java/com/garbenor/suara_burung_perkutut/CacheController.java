package com.garbenor.suara_burung_perkutut;

/**
 * What a cache of audio items offers; AudioCacheService implements it.
 */
public interface CacheController {
	/**
	 * AudioCacheMap calls this only when an item's status actually changes, passing the new
	 * status.
	 */
	interface StatusListener {
		void onStatusChanged(String name, CacheItem.ItemStatus status);
	}
}
