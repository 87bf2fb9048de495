/*
 * Tests the audio cache service's item bookkeeping: deleting by intent and by direct call, a bound
 * client's getters and setters, least-recently-used eviction when the cache fills, and the cache
 * map's merge and path generation. Each test gets a fresh ServiceHost, which clears the static
 * caches and records local broadcasts, plus one service instance from it. Commands sent with
 * host.start run until the app is quiet. Direct method calls need runUntilQuiet before broadcasts
 * are checked. cachedFile is the shared setup that backs an item with a real temporary file.
 */
package com.garbenor.suara_burung_perkutut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheItemsTest {
	/**
	 * Prefix of the extra keys; the tests append FROM_URI, TO_PATH, STATUS or FILE.
	 */
	static final String EXTRA = "com.garbenor.suara_burung_perkutut.extra.";
	/**
	 * URL-shaped item name that the tests use only as a cache key.
	 */
	private static final String NAME = "http://127.0.0.1/bird.mp3";

	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new ServiceHost();
		// host.service creates the instance once, and host.start later delivers intents to this
		// same object, so state set directly here is what started commands see.
		service = host.service(AudioCacheService.class);
	}

	/**
	 * Creates a real file so that deletion can be checked with exists(), stores its path under the
	 * name, then sets the item flag to true.
	 */
	private File cachedFile(String name) throws Exception {
		File file = File.createTempFile("item", ".mp3");
		service.cache.setPath(name, file.getPath());
		service.setItemFlag(name, true);
		return file;
	}

	@Test
	public void deleteActionDeletesTheFileAndBroadcastsDeleted() throws Exception {
		File file = cachedFile(NAME);
		host.start(new Intent("com.garbenor.suara_burung_perkutut.AudioCache.action.DELETE", null,
				host.application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", NAME));

		assertFalse(file.exists());
		assertFalse(service.isCached(NAME));
		// broadcasts matches on the action's suffix, so the sender prefix is not needed.
		List<Intent> deleted = host.broadcasts("AudioCache.broadcast.DELETED");
		assertEquals(1, deleted.size());
		assertEquals(NAME, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
		// TO_PATH carries the path of the file that was removed.
		assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void deleteResetsAnItemWhoseFileIsGoneAndRefusesAnUnknownName() throws Exception {
		File file = cachedFile(NAME);
		service.setStatus(NAME, CacheItem.ItemStatus.DOWNLOADED);
		// Removes the file without telling the service, leaving a DOWNLOADED item with no file
		// behind it.
		assertTrue(file.delete());

		// The call is still expected to succeed, leaving the item in READY status rather than
		// cached.
		assertTrue(service.deleteItem(NAME));
		assertFalse(service.isCached(NAME));
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(NAME).status);
		assertFalse(service.deleteItem("http://127.0.0.1/unknown.mp3"));
		// Direct calls bypass host.start; without running until quiet, a late DELETED broadcast
		// would go unrecorded and the emptiness check below would prove nothing.
		host.runUntilQuiet();
		assertTrue(host.broadcasts("AudioCache.broadcast.DELETED").isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientReadsAndSetsItems() throws Exception {
		// onBind returns a ServiceBinder whose getService hands the client the service itself; the
		// cast is unchecked, hence the suppression.
		AudioCacheService client = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();

		client.setProgressWithStatus(NAME, 40, CacheItem.ItemStatus.DOWNLOADING);
		client.setProgress(NAME, 50);
		assertTrue(client.hasItem(NAME));
		assertEquals(50, client.getItem(NAME).progress);
		assertFalse(client.isCached(NAME));
		// With no path stored yet, getItemPath falls back to the name itself.
		assertEquals(NAME, client.getItemPath(NAME));

		// Adding a path and the flag, then DOWNLOADED status, is what makes isCached true here;
		// progress alone did not.
		File file = cachedFile(NAME);
		client.setStatus(NAME, CacheItem.ItemStatus.DOWNLOADED);
		assertTrue(client.isCached(NAME));
		assertEquals(file.getPath(), client.getCachedPath(NAME));
		assertEquals(file.getPath(), client.getItemPath(NAME));
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath(), client.getCacheDirPath());
		assertFalse(client.hasItem("other"));
		// An unknown name yields an item with an empty name rather than null.
		assertEquals("", client.getItem("other").name);

		host.runUntilQuiet();
		List<Intent> changes = host.broadcasts("AudioCache.broadcast.STATUS_CHANGE");
		// Only the two status setters broadcast; setProgress and cachedFile add none, so the count
		// is 2.
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(NAME, changes.get(1).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void fullCacheEvictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
		File first = cachedFile("first");
		File second = cachedFile("second");
		// Touching first leaves second as the least recently used item.
		service.getItem("first");
		// Fills the cache exactly: with a default size of 10, i runs from 2 to 9, adding 8 items
		// to the 2 cached ones.
		for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemFlag("item" + i, false);
		}
		assertTrue(service.hasItem("second"));

		// The item one past capacity evicts second, deletes its file and sends one DELETED
		// broadcast, while first survives.
		service.setItemFlag("one more", false);
		assertFalse(service.hasItem("second"));
		assertFalse(second.exists());
		assertTrue(service.hasItem("first"));
		assertTrue(first.exists());
		host.runUntilQuiet();
		List<Intent> deleted = host.broadcasts("AudioCache.broadcast.DELETED");
		assertEquals(1, deleted.size());
		assertEquals("second", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void mergeKeepsOwnItemsAndGeneratedPathsAvoidTakenFiles() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("shared", CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("shared", CacheItem.ItemStatus.ERROR);
		other.setStatus("theirs", CacheItem.ItemStatus.QUEUED);
		// On a shared name the map keeps its own DOWNLOADED over the other's ERROR; names only the
		// other map has are copied in.
		map.merge(other);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem("shared").status);
		assertEquals(CacheItem.ItemStatus.QUEUED, map.getItem("theirs").status);

		// The directory must exist for createNewFile below to succeed.
		new File(map.getDirectory()).mkdirs();
		// The generated name is the URL's last segment when nothing claims it yet.
		File taken = new File(map.generatePath("http://127.0.0.1/taken.mp3"));
		assertEquals("taken.mp3", taken.getName());
		assertTrue(taken.createNewFile());
		// Claims 1_taken.mp3 through another item's path only; no file is created.
		map.setPath("other", new File(map.getDirectory(), "1_taken.mp3").getPath());
		// The generator skips both the existing file and the path held by an item, so the counter
		// reaches 2.
		assertEquals("2_taken.mp3", new File(map.generatePath("http://127.0.0.1/taken.mp3")).getName());
		assertTrue(taken.delete());
	}
}
