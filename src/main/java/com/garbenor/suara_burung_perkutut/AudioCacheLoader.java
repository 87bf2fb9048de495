/*
 * Reads a cache file into a fresh AudioCacheMap on the service's worker thread and reports the
 * outcome as a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * The map is registered with AudioCacheService.putCache only after a full read while the service
 * is still alive. The broadcast echoes FILENAME and the request's MERGE_AND_DELETE flag, false
 * when absent.
 */
package com.garbenor.suara_burung_perkutut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.garbenor.suara_burung_perkutut.extra.";

	/**
	 * Set by onDestroy and read on the worker thread; it is checked only once the read has
	 * finished.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		String filename = workIntent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.read(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", workIntent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
