package com.garbenor.suara_burung_perkutut;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. It is started as a
 * foreground service and holds foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.garbenor.suara_burung_perkutut.extra.";
	/**
	 * Differs from the updater's id 3, so the two notifications stay separate.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * The notification that the saver and the updater show while they hold foreground.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground starts on every start command, before the work is queued.
		startForeground(NOTIFICATION_ID, notification(this));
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
		String filename = workIntent.getStringExtra(EXTRA + "FILENAME");
		// Null when no map is registered under filename; the result then stays ERROR.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// A cancelled saver writes nothing.
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				/* reported as ERROR */
			}
		}
		// Foreground and its notification are released before the result is broadcast, whatever
		// the result.
		stopForeground(true);
		Intent intent = new Intent("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
