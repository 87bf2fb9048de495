/*
 * Keeps cache items by name in a LinkedHashMap in access order, capped at maxSize. Every insertion
 * goes through removeEldestEntry, which hands the least recently used item to evict, so its file
 * is deleted and deleteListener is told. Setters create an item on first use through obtain, and
 * only real status changes reach statusListener. Public methods lock on the map, while merge,
 * write and read work on copies from snapshot or lock only around each insertion, so parsing and
 * file I/O run unlocked.
 */
package com.garbenor.suara_burung_perkutut;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by name, at most maxSize of them: adding one more evicts the least recently
 * used item and deletes its file. The map reads itself from, and writes itself to, a cache file in
 * JSON.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String name, String path, boolean success);
	}

	/**
	 * With maxSize 0 each insertion makes size 1, above the limit, so the new item is removed at
	 * once: this map stays empty, and setters on it change only a detached item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheController.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// The third argument true selects access order: get and put move an entry to the end, so
		// the eldest entry is the least recently used; containsKey does not count as a use.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with maxSize 2, putting a third distinct name makes size 3, so the
				// eldest is evicted and removed.
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				evict(eldest.getValue());
				return true;
			}
		};
	}

	private void evict(CacheItem item) {
		if (item.path.length() > 0) {
			File file = new File(item.path);
			// Counts as success when the file is already gone; items with an empty path have no
			// file and are not reported.
			boolean success = file.delete() || !file.exists();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleted(item.name, item.path, success);
			}
		}
	}

	/**
	 * Creating the item may evict another one when the map is full.
	 */
	private CacheItem obtain(String name) {
		CacheItem item = items.get(name);
		if (item == null) {
			item = new CacheItem(name);
			items.put(name, item);
		}
		return item;
	}

	private void changeStatus(CacheItem item, CacheItem.ItemStatus status) {
		if (item.status != status) {
			item.status = status;
			CacheController.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(item.name, status);
			}
		}
	}

	public synchronized void setStatus(String name, CacheItem.ItemStatus status) {
		changeStatus(obtain(name), status);
	}

	public synchronized void setCached(String name, boolean cached) {
		obtain(name).cached = cached;
	}

	public synchronized void setPath(String name, String path) {
		obtain(name).path = path;
	}

	public synchronized void setProgress(String name, int progress) {
		obtain(name).progress = progress;
	}

	public synchronized void setProgressAndStatus(String name, int progress, CacheItem.ItemStatus status) {
		CacheItem item = obtain(name);
		item.progress = progress;
		changeStatus(item, status);
	}

	public synchronized boolean hasItem(String name) {
		return items.containsKey(name);
	}

	public synchronized CacheItem getItem(String name) {
		CacheItem item = items.get(name);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String name) {
		CacheItem item = items.get(name);
		return item != null && item.cached;
	}

	public synchronized String getCachedPath(String name) {
		CacheItem item = items.get(name);
		return item != null ? item.path : "";
	}

	/**
	 * The cached file when the item is cached; otherwise the name itself, to stream from.
	 */
	public synchronized String getItemPath(String name) {
		CacheItem item = items.get(name);
		return item != null && item.cached ? item.path : name;
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A file in the cache folder, named after the last part of name, that does not exist yet and
	 * that no other item's path uses.
	 */
	public synchronized String generatePath(String name) {
		String base = name.substring(name.lastIndexOf('/') + 1);
		if (base.length() == 0) {
			base = "audio";
		}
		File file = new File(getDirectory(), base);
		for (int i = 1; file.exists() || isPathUsed(name, file.getPath()); i++) {
			file = new File(getDirectory(), i + "_" + base);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String name, String path) {
		for (CacheItem item : items.values()) {
			// The item's own path does not count as used, so it may be handed back to that item.
			if (!item.name.equals(name) && item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	public void merge(AudioCacheMap other) {
		// Takes other's snapshot under other's lock, then locks only this map for each item, so
		// the two locks are never held together. Inserted copies share no CacheItem with other and
		// may evict this map's items.
		for (CacheItem item : other.snapshot()) {
			synchronized (this) {
				if (!items.containsKey(item.name)) {
					items.put(item.name, copy(item));
				}
			}
		}
	}

	private synchronized ArrayList<CacheItem> snapshot() {
		ArrayList<CacheItem> list = new ArrayList<>();
		for (CacheItem item : items.values()) {
			list.add(copy(item));
		}
		return list;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem result = new CacheItem(item.name);
		result.path = item.path;
		result.cached = item.cached;
		result.status = item.status;
		result.progress = item.progress;
		return result;
	}

	/**
	 * Writes the items, least recently used first, as a JSON array to the app's file filename.
	 */
	public void write(Context context, String filename) throws IOException {
		// Snapshot order is access order, so a later read, which inserts in file order, restores
		// the same recency.
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : snapshot()) {
				array.put(new JSONObject()
						.put("name", item.name)
						.put("path", item.path)
						.put("cached", item.cached)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the items that write put in the app's file filename into this map.
	 */
	public void read(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// A missing name throws JSONException, and a status that is not an ItemStatus
				// constant throws IllegalArgumentException; both are wrapped in IOException, and
				// items put before the failing entry stay in the map. A repeated name replaces the
				// earlier item, and a file longer than maxSize evicts its earliest items as it
				// goes.
				CacheItem item = new CacheItem(object.getString("name"));
				item.path = object.optString("path", "");
				item.cached = object.optBoolean("cached");
				item.status = CacheItem.ItemStatus.valueOf(object.optString("status", "READY"));
				item.progress = object.optInt("progress");
				synchronized (this) {
					items.put(item.name, item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
