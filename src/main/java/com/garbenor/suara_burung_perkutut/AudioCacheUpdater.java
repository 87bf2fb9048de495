package com.garbenor.suara_burung_perkutut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item as cached in a cache file other than the current one: in the map
 * registered under that file's name if there is one, otherwise in the file as it is on disk. It is
 * started as a foreground service and holds foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.garbenor.suara_burung_perkutut.extra.";
	/**
	 * Differs from the saver's id 2.
	 */
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		String filename = workIntent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = workIntent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		// Any other action reports ERROR and touches no file or map.
		if ("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.action.SET_DOWNLOADED".equals(workIntent.getAction())) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				// Other read errors skip to ERROR before any change or write.
				if (map == null) {
					// Reading more items than defaultCacheSize evicts the earliest ones and
					// deletes their files.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try {
						map.read(this, filename);
					} catch (FileNotFoundException e) {
						/* the file is written new */
					}
				}
				// Each setter creates the item if it is absent.
				map.setPath(key, workIntent.getStringExtra(EXTRA + "PATH"));
				map.setCached(key, true);
				map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				// When cancelled, a registered map keeps these changes in memory, but the file is
				// not written.
				if (cancelled) {
					result = "CANCELLED";
				}
				else {
					map.write(this, filename);
					result = "SAVED";
				}
			} catch (IOException e) {
				/* reported as ERROR */
			}
		}
		stopForeground(true);
		Intent intent = new Intent("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request travels with the result, including KEY, PATH and the cache
		// filename.
		intent.putExtras(workIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
