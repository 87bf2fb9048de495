/*
 * Keeps an in-memory map of audio downloads for the current cache file and coordinates the helper
 * services that download, save, load and update it, talking to them only through local broadcasts.
 * Requests come in through onStartCommand or the bound CacheController methods. startDownload
 * starts FileDownloader and raises a foreground notification, and FileDownloaderReceiver turns the
 * downloader's broadcasts into status changes on the map, which it re-broadcasts under this
 * service's own actions. activeDownloads and pendingDownloads pair each started download with one
 * finishDownload call; the last of these saves the map if it changed and drops the foreground
 * state. savingFile, loadingFile and pendingLoadFile serialise saves and loads, and maps are
 * shared between instances through a static registry keyed by cache file name.
 */
package com.garbenor.suara_burung_perkutut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the current map through the CacheController methods below; each one passes
 * through to the map and returns an empty default when the map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service
		implements CacheController {
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Reports deletions made by the map itself: success goes out as DELETED, failure as ERROR with
	 * a localized message naming the path. switchCache and mergeCache attach it to every map that
	 * becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String name, String path, boolean success) {
			if (success) {
				broadcastDeleted(name, path);
			}
			else {
				broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created by the field initializer before onCreate runs; onCreate replaces it only if it is
	 * null or AudioCacheMap.EMPTY, and then attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose save or load is in flight, or empty. The receivers ignore results for
	 * any other name, and startSaver and loadFile refuse a second request for the same name while
	 * it is set.
	 */
	private String savingFile, loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file the current map belongs to, empty until switchCache sets it;
	 * downloads are tagged with it so their results can be routed back.
	 */
	String currentFile = "";
	/**
	 * A load requested while that same file was being saved; the saver receiver starts it once the
	 * save ends, whatever the outcome.
	 */
	private String pendingLoadFile = "";
	/**
	 * Static, so registered maps outlive any one service instance in the process; putCache creates
	 * it lazily as a ConcurrentHashMap.
	 */
	static private Map<String, AudioCacheMap> caches;
	/**
	 * hasChangedSinceSave compares lastChangedTime with lastSavedTime; savingStartedTime holds the
	 * moment the running save began, until SAVED copies it into lastSavedTime.
	 */
	private long lastChangedTime, lastSavedTime, savingStartedTime;
	private CacheController.StatusListener listener;
	/**
	 * Every item status change stamps lastChangedTime, so the next save check sees unsaved work,
	 * then broadcasts STATUS_CHANGE and forwards the change to listener if one is set.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String name, CacheItem.ItemStatus status) {
			lastChangedTime = System.currentTimeMillis();
			broadcastStatusChange(name, status);
			if (listener != null) {
				listener.onStatusChanged(name, status);
			}
		}
	};

	/**
	 * Size argument handed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Access names whose download was started or reported and not yet finished; null rather than
	 * empty once the last one is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts showForegroundNotification calls not yet matched by finishDownload.
	 */
	private int activeDownloads;

	/**
	 * Built once and reused, so every progress update edits the same notification on the
	 * "audio_cache" channel created in onCreate; callers set the content text and progress each
	 * time.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(Notification notification) {
		// Each call must be balanced by one finishDownload; repeated calls post under the same id,
		// so concurrent downloads share one foreground notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void addPendingDownload(String accessName) {
		// Created lazily; removePendingDownload sets it back to null when it empties, so isPending
		// can stop at the null check.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(accessName);
	}

	private void removePendingDownload(String accessName) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(accessName);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Ends one download's hold on the foreground notification. Example: two downloads start and
	 * the count is 2; the first finish leaves 1 and the notification stays, the second reaches 0,
	 * saves the map if it changed and removes the notification. The clamp keeps an unmatched extra
	 * call from driving the count below zero.
	 */
	private void finishDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	/**
	 * Hands a finished download that belongs to another cache file to AudioCacheUpdater, which
	 * records it in that file. Nothing starts unless all three strings are non-empty.
	 */
	private void startUpdater(String filename, String accessName, String path, Intent intent) {
		if (filename != null && !filename.isEmpty() && accessName != null && !accessName.isEmpty()
				&& path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				// The original download extras, such as autoplay, are copied first, so the three
				// explicit extras below override any of the same name.
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.AUDIO_CACHE_FILENAME", filename);
			updaterIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.KEY", accessName);
			updaterIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast counts when its download was tagged with
	 * currentFile, or otherwise when the current map already has the access name.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean applicable;
			String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.AUDIO_CACHE_FILENAME");
			// Example: a download is started while currentFile is "a" and the service then
			// switches to "b"; the result arrives tagged "a", so applicable is false and only
			// hasItem can admit it.
			applicable = filename != null && filename.equals(currentFile);
			if ("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
				if (accessName != null && accessName.length() > 0) {
					if (applicable || cache.hasItem(accessName)) {
						String path = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH");
						cache.setStatus(accessName, CacheItem.ItemStatus.DOWNLOADING);
						addPendingDownload(accessName);
						broadcastDownloading(accessName, path);
					}
				}
			}
			// The item is marked cached and DOWNLOADED before the autoplay intent fires, so
			// whatever it starts finds the item ready.
			if ("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
				String path = "";
				if (accessName != null && accessName.length() > 0) {
					if (applicable || cache.hasItem(accessName)) {
						path = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH");
						cache.setCached(accessName, true);
						cache.setStatus(accessName, CacheItem.ItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									/* NO-OP */
								}
							}
						}
						// Read before removePendingDownload, which would clear it; downloads
						// tagged with currentFile also count, because they hold a notification
						// slot.
						boolean pending = isPending(accessName) || applicable;
						removePendingDownload(accessName);
						broadcastDownloaded(accessName, path);
						if (pending) {
							finishDownload();
						}
					}
					if (!applicable) {
						// the download belongs to another cache file, so update that file instead
						path = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH");
						startUpdater(filename, accessName, path, intent);
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
				if (accessName != null && accessName.length() > 0) {
					if (applicable || cache.hasItem(accessName)) {
						long receivedBytes = intent.getLongExtra("com.garbenor.suara_burung_perkutut.extra.PROGRESS_BYTES",
								0L);
						long totalBytes = intent.getLongExtra("com.garbenor.suara_burung_perkutut.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH");
						String title = (path != null) ? AudioCacheService.getFileName(path) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress(
										(int)totalBytes,
										(int)receivedBytes,
										false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
				if (accessName != null && accessName.length() > 0) {
					if (applicable || cache.hasItem(accessName)) {
						// finishDownload runs only when this download held a slot (tagged with
						// currentFile or still pending), so cancels for untracked items leave the
						// counter alone.
						cache.setStatus(accessName, CacheItem.ItemStatus.CANCELLED);
						if (applicable || isPending(accessName)) {
							removePendingDownload(accessName);
							finishDownload();
						}
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.ERROR".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
				if (accessName != null && accessName.length() > 0) {
					if (applicable || cache.hasItem(accessName)) {
						cache.setStatus(accessName, CacheItem.ItemStatus.ERROR);
						// The downloader's own message is preferred; without one, a generic ERROR
						// goes out with an empty FILE extra.
						String errorMessage = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(accessName, errorMessage);
						}
						else {
							broadcastError();
						}
						if (applicable || isPending(accessName)) {
							removePendingDownload(accessName);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results; each outcome is matched against the merge flag,
	 * currentFile or loadingFile, and anything else is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeCache = intent.getBooleanExtra(
						"com.garbenor.suara_burung_perkutut.extra.MERGE_AND_DELETE",
						false
					);
					// With the merge flag the loaded file is an older cache to fold into the
					// current map; LOADED is broadcast only if mergeCache found a registered map
					// for it.
					if (mergeCache) {
						boolean merged = mergeCache(filename);
						if (merged) {
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile)) {
						// Passing true folds the map in use during the load into the loaded one,
						// so items added in the meantime are kept.
						switchCache(filename, true);
						if (filename.equals(pendingLoadFile)) {
							pendingLoadFile = "";
						}
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile)) {
						// another file's map stays registered for a later switchCache
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				boolean mergeCache = intent.getBooleanExtra(
					"com.garbenor.suara_burung_perkutut.extra.MERGE_AND_DELETE",
					false
				);
				if (mergeCache) {
					// A merge source that does not exist is flagged in preferences through
					// markNotFound, and no error is broadcast.
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				boolean mergeCache = intent.getBooleanExtra(
					"com.garbenor.suara_burung_perkutut.extra.MERGE_AND_DELETE",
					false
				);
				// Errors while loading a merge source are ignored; only the tracked load reports
				// an ERROR.
				if (!mergeCache && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * All three saver outcomes clear savingFile and start a deferred load; only SAVED moves
	 * lastSavedTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Stamped with the time the save started, so a change made while it ran still
					// counts as unsaved.
					lastSavedTime = savingStartedTime;
					broadcastSaved(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.KEY");
				if (accessName != null && accessName.length() > 0) {
					String path = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.PATH");
					if (intent.getBooleanExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								/* NO-OP */
							}
						}
					}
					// SAVED is reported to clients as DOWNLOADED in both cases; only a download
					// this service still tracks also releases its notification slot.
					if (isPending(accessName)) {
						removePendingDownload(accessName);
						broadcastDownloaded(accessName, path);
						finishDownload();
					}
					else {
						broadcastDownloaded(accessName, path);
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.KEY");
				if (accessName != null && accessName.length() > 0) {
					if (isPending(accessName)) {
						removePendingDownload(accessName);
						finishDownload();
					}
				}
			}
			else if ("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.KEY");
				if (accessName != null && accessName.length() > 0) {
					if (isPending(accessName)) {
						removePendingDownload(accessName);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Saves the current map under the given name, even if that is not currentFile; startSaver also
	 * registers the map under that name.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater, so a change stamped in the same millisecond as the save start counts
		// as saved.
		return lastChangedTime > lastSavedTime;
	}

	/**
	 * Runs when the last download finishes and in onDestroy; it skips the save when nothing
	 * changed since the last successful one.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Makes the map registered under filename current. With none registered, a fresh empty map
	 * becomes current at once, is registered and a load starts; the loader's LOADED then calls
	 * here again and picks up the registered map.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			loadFile(filename);
		}
		else {
			// A registered map may have come from another instance or a merge, so this service's
			// listeners are attached before it becomes current.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// The identity check keeps a map from merging into itself when it is already current.
			if (merge && cache != null && newCache != cache) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFile = filename;
	}

	/**
	 * Shared shape for file-level events: the action plus a FILENAME extra, with the default
	 * category that onCreate's filters also use.
	 */
	private void broadcastForFile(String action, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		broadcastForFile("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.LOADED", filename);
	}

	final void broadcastCancelled(String filename) {
		broadcastForFile("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.CANCELLED", filename);
	}

	final void broadcastSaved(String filename) {
		broadcastForFile("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.SAVED", filename);
	}

	final void broadcastError() {
		// Sends an ERROR with an empty FILE extra, for failures not tied to one item.
		broadcastError("");
	}

	final void broadcastError(String accessName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILE", accessName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String accessName, String message) {
		// Same action as broadcastError, with an ERROR_MESSAGE extra added for display.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILE", accessName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastStatusChange(String accessName, CacheItem.ItemStatus status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name.
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILE", accessName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Item-level events carry the access name as FROM_URI and the local file as TO_PATH.
	 */
	final void broadcastDownloading(String accessName, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI", accessName);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String accessName, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI", accessName);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent instead of DOWNLOADED when startDownload finds the item cached and its file on disk.
	 */
	final void broadcastAlreadyInCache(String accessName, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI", accessName);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String accessName, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garbenor.suara_burung_perkutut.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI", accessName);
		broadcastIntent.putExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void loadFile(String filename) {
		// A load of the file being saved waits for the save to end; a second request for the file
		// already loading is ignored, so at most one load per name is in flight.
		if (filename != null && filename.length() > 0 && filename.equals(savingFile)) {
			pendingLoadFile = filename;
		}
		else if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME", filename);
			// Set before startService so the loader's result, and any repeat request for the same
			// name, are matched against it.
			loadingFile = filename;
			startService(intent);
			// A deferred load that is now actually starting is no longer pending.
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Starts AudioCacheSaver for one file. The map is registered under filename first so it can be
	 * found by that name. A save of a different name replaces savingFile, after which results for
	 * the earlier save are ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null &&
				!filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME", filename);
			savingFile = filename;
			// Stamped now and copied into lastSavedTime only when SAVED arrives.
			savingStartedTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Writes "notfound_" plus the name as true into this service's private preferences; apply
	 * commits in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				if (sharedPrefsEditor != null) {
					sharedPrefsEditor.putBoolean("notfound_" + filename, true);
					sharedPrefsEditor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any putCache, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && caches != null) {
			cache = caches.get(filename);
		}
		return cache;
	}

	/**
	 * Registers a map under a non-empty name; a null map removes the entry instead.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Folds the map registered under an older file into the current one and retires that file.
	 * Example: currentFile "b", map B current, "a" registered as A: A absorbs B, A becomes current
	 * and is registered as "b", the file "a" is deleted in the background, flagged not found, and
	 * "a" leaves the registry. Returns false for an empty name, for currentFile itself, or when no
	 * map is registered.
	 */
	private boolean mergeCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap oldCache = getCache(filename);
			if (oldCache != null) {
				if (oldCache != null) {
					oldCache.deleteListener = deleteListener;
					oldCache.statusListener = statusListener;
					if (oldCache != cache && cache != null) {
						oldCache.merge(cache);
					}
					cache = oldCache;
					putCache(currentFile, cache);
				}
				// getFileStreamPath resolves the name inside the app's private files directory.
				final File oldFile = getFileStreamPath(filename);
				final String oldFilePath = oldFile.getAbsolutePath();
				if (oldFile.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
						@Override
						public void onResult(boolean result) {
							// the outcome of deleting the merged file is not used
						}
					});
					deleter.execute(oldFilePath);
				}
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && caches != null) {
					caches.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound clients a binder wrapping this instance, through which they call the
		// CacheController methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
				// Low importance with lights, vibration, badge and lock-screen display off keeps
				// the download progress unobtrusive.
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloadIntentFilter = new IntentFilter("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.DOWNLOADING");
			downloadIntentFilter.addAction("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.garbenor.suara_burung_perkutut.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// A receiver registered from scratch starts with no save in flight; the loader
				// block below does the same for loadingFile.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.garbenor.suara_burung_perkutut.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver  != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}


		if (saverReceiver  != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver  != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver  != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCache();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to currentFile when
		// no name is given.
		String action = intent.getAction();
		if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.START")) {
			// nothing to do, the service is running
		}
		else if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null &&
					currentFile.length() > 0) {
				filename = currentFile;
			}
			// Without ONLY_IF_CHANGED the save always runs; with it, a map unchanged since the
			// last SAVED is skipped.
			if (!intent.getBooleanExtra("com.garbenor.suara_burung_perkutut.extra.ONLY_IF_CHANGED", false) ||
					hasChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFile != null &&
					currentFile.length() > 0) {
				filename = currentFile;
			}

			loadFile(filename);
		}
		else if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.DOWNLOAD")) {
			String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.garbenor.suara_burung_perkutut.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY_INTENT");
			startDownload(accessName, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.garbenor.suara_burung_perkutut.AudioCache.action.DELETE")) {
			String accessName = intent.getStringExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI");
			deleteItem(accessName);
		}

		// Not restarted by the system after being killed unless new start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * These pass-throughs act on the current map and do nothing when it is null.
	 */
	public final void setProgress(String accessName, int progress) {
		if (cache != null) {
			cache.setProgress(accessName, progress);
		}
	}

	public final void setProgressWithStatus(String accessName, int progress, CacheItem.ItemStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(accessName, progress, status);
		}
	}

	public final void setStatus(String accessName, CacheItem.ItemStatus status) {
		if (cache != null) {
			cache.setStatus(accessName, status);
		}
	}

	final boolean isPending(String accessName) {
		// False for a null name or when nothing is pending.
		return pendingDownloads != null && accessName != null && pendingDownloads.contains(accessName);
	}

	/**
	 * Returns true if the download is already pending, if the file is already cached, or once a
	 * download starts; false when there is no map, the name is empty, or no network is available.
	 * Every path after the early return calls finishDownload exactly once unless a download was
	 * actually started.
	 */
	public final boolean startDownload(final String accessName, boolean overwrite,
									   final boolean autoplay, final PendingIntent pendingIntent) {
		boolean result = false;
		// Returns before the notification is raised, so a repeated request does not add to
		// activeDownloads.
		if (isPending(accessName)) {
			return true;
		}

		final NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
		Notification notification = notificationBuilder
			.setContentText("")
			.build();
		showForegroundNotification(notification);

		if (cache != null) {
			if (accessName != null && accessName.length() > 0) {
				// Downloads when overwrite is asked, when the item is not marked cached, or when
				// its file has gone from disk.
				if (overwrite || !cache.isCached(accessName) || !(new File(cache.getCachedPath(accessName)).exists())) {
					if (NetworkChecker.isAvailable()) {
						cache.setStatus(accessName, CacheItem.ItemStatus.QUEUED);
						new File(cache.getDirectory()).mkdirs();
						// The path is stored on the item before the intent reads it back through
						// getCachedPath.
						String path = cache.generatePath(accessName);
						cache.setPath(accessName, path);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.FROM_URI", accessName);
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.TO_PATH", cache.getCachedPath(accessName));
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY", autoplay);
						// This tag is what FileDownloaderReceiver compares with currentFile to
						// decide whether the result is applicable.
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.AUDIO_CACHE_FILENAME", currentFile);
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.TIMESTAMP", System.currentTimeMillis());
						if (pendingIntent != null) {
							intent.putExtra("com.garbenor.suara_burung_perkutut.extra.AUTOPLAY_INTENT", pendingIntent);
						}
						intent.putExtra("com.garbenor.suara_burung_perkutut.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.garbenor.suara_burung_perkutut.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableMimeTypes);
						startService(intent);
						addPendingDownload(accessName);
						result = true;
					}
				}
				else {
					String path = cache.getCachedPath(accessName);
					cache.setStatus(accessName, CacheItem.ItemStatus.READY);
					broadcastAlreadyInCache(accessName, path);
					// no download was started, so release the notification again
					finishDownload();
					return true;
				}
			}
		}

		if (!result) {
			// no download was started, so release the notification again
			finishDownload();
		}
		return result;
	}

	public final boolean download(String accessName) {
		// Plain download with no overwrite and no autoplay.
		return startDownload(accessName, false, false, null);
	}

	/**
	 * Returns true once a cached item with a path has been handled, even though a file deletion
	 * finishes later in the FileDeleter callback; nothing happens without network. An empty path
	 * still returns true with no change.
	 */
	public final boolean deleteItem(final String name) {
		boolean isItemDeleted = false;
		if (cache != null && name != null && name.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (cache.isCached(name)) {
					final String path = cache.getCachedPath(name);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
								@Override
								public void onResult(boolean result) {
									// On success the item stays in the map, marked uncached and
									// READY, and DELETED is broadcast with the path.
									if (result) {
										cache.setCached(name, false);
										cache.setStatus(name, CacheItem.ItemStatus.READY);
										broadcastDeleted(name, path);
									}
									else {
										broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleter.execute(path);
						}
						else {
							// A file already gone from disk is marked uncached without
							// broadcasting DELETED.
							cache.setCached(name, false);
							cache.setStatus(name, CacheItem.ItemStatus.READY);
						}
					}
					isItemDeleted = true;
				}
			}
		}
		return isItemDeleted;
	}

	public final CacheItem getItem(String accessName) {
		CacheItem cacheItem;
		if (cache != null) {
			cacheItem = cache.getItem(accessName);
		}
		else {
			// An empty item, not null, when there is no map.
			cacheItem = CacheItem.empty();
		}
		return cacheItem;
	}

	public final boolean hasItem(String accessName) {
		boolean result = false;
		if (cache != null) {
			result = cache.hasItem(accessName);
		}
		return result;
	}

	public final boolean isCached(String accessName) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(accessName);
		}
		return result;
	}

	public final String getCachedPath(String accessName) {
		String path = "";
		if (cache != null) {
			path = cache.getCachedPath(accessName);
		}
		return path;
	}

	public final String getCacheDirPath() {
		String path = "";
		if (cache != null) {
			path = cache.getDirectory();
		}
		return path;
	}

	public final String getItemPath(String accessName) {
		String path = "";
		if (cache != null) {
			path = cache.getItemPath(accessName);
		}
		return path;
	}

	public final void setItemFlag(String accessName, boolean flag) {
		// Sets the item's cached flag directly, with no check of the file on disk.
		if (cache != null) {
			cache.setCached(accessName, flag);
		}
	}

	// returns the part after the last '/' or '\' separator
	private static String getFileName(String path) {
		String name = path;
		if (name == null) {
			name = "";
		}
		else {
			// Example: "C:\music\song.mp3" has no '/', so the backslash search gives "song.mp3"; a
			// path with no separator is returned whole, and null becomes "".
			int index = name.lastIndexOf('/');
			if (index < 0) {
				index = name.lastIndexOf('\\');
			}
			if (index >= 0) {
				name = name.substring(index + 1);
			}
		}
		return name;
	}
}
