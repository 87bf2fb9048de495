/*
 * Exercises the audio cache end to end under Robolectric against a local HTTP server. It checks
 * cache contents, files on disk, foreground state, and the order and extras of the local
 * broadcasts that come out. setUp starts the server and a ServiceHost holding the service. Each
 * test drives the service through the host or by direct calls, then reads back broadcasts by
 * action suffix. The server's request counter lets tests prove that no download happened.
 */
package com.garbenor.suara_burung_perkutut;

import static com.garbenor.suara_burung_perkutut.AudioCacheItemsTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	private static final byte[] AUDIO = "not really an mp3".getBytes();

	/**
	 * Counts every request the server receives, failed ones included.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// Example: bird.mp3 gets 200 as audio/mpeg, missing.mp3 gets 404, and page.html gets
			// 200 as text/html.
			int status = path.endsWith(".mp3") && !path.contains("missing") ? 200 : path.endsWith(".html") ? 200 : 404;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A length of -1 sends no body, which the 404 replies use.
			exchange.sendResponseHeaders(status, status == 200 ? AUDIO.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (status == 200) body.write(AUDIO);
			}
		});
		server.start();
		host = new ServiceHost();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * An explicit intent for AudioCacheService whose action carries the given suffix.
	 */
	private Intent action(String name) {
		return new Intent("com.garbenor.suara_burung_perkutut.AudioCache.action." + name, null,
				host.application, AudioCacheService.class);
	}

	@Test
	public void downloadCachesTheServedFileAndReleasesForeground() throws Exception {
		String name = url("bird.mp3");
		host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", name));

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(name)).toPath()));
		assertTrue(service.isCached(name));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(name).status);
		assertEquals(1, host.broadcasts("AudioCache.broadcast.DOWNLOADING").size());
		assertEquals(name, host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a cached name is expected to be answered from the cache, with one
		// ALREADY_IN_CACHE broadcast and still only one server request.
		host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", name));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").size());
		assertEquals(1, requests.get());
	}

	@Test
	public void downloadOfAMissingNameOrOfAPageEndsInError() throws Exception {
		// missing.mp3 fails on its 404. page.html is served with 200 and differs from bird.mp3
		// only in its path and its text/html type, yet it is still expected to end in ERROR.
		for (String name : new String[] {url("missing.mp3"), url("page.html")}) {
			assertTrue(service.download(name));
			host.runUntilQuiet();
			assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(name).status);
			assertFalse(service.isCached(name));
			// No file may remain at the item's cached path after a failure.
			assertFalse(new File(service.getCachedPath(name)).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
		assertEquals(2, host.broadcasts("AudioCache.broadcast.ERROR").size());
		Intent error = host.broadcasts("AudioCache.broadcast.ERROR").get(0);
		assertEquals(url("missing.mp3"), error.getStringExtra(EXTRA + "FILE"));
		assertEquals("HTTP 404", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(host.broadcasts("AudioCache.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void downloaderKeepsAnExistingFileThatItMayNotOverwrite() throws Exception {
		// createTempFile leaves an empty file, so the length check proves nothing was written, and
		// zero requests prove no connection was made.
		File existing = File.createTempFile("existing", ".mp3");
		host.start(new Intent(host.application, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("bird.mp3"))
				.putExtra(EXTRA + "TO_PATH", existing.getPath()));

		assertEquals(1, host.broadcasts("FileDownloader.broadcast.ERROR").size());
		assertTrue(existing.exists());
		assertEquals(0, existing.length());
		assertEquals(0, requests.get());
	}

	@Test
	public void autoplayIntentIsSentWhenTheDownloadCompletes() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("bird.mp3"))
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		// Exactly one application broadcast, the autoplay one, is expected once the download
		// completes.
		assertEquals(1, shadowOf(host.application).getBroadcastIntents().size());
		assertEquals("test.AUTOPLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void saveCacheWritesTheFileUnlessUnchanged() throws Exception {
		service.setStatus("item", CacheItem.ItemStatus.DOWNLOADED);
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
		assertTrue(host.application.getFileStreamPath("save.cache").exists());
		assertEquals("save.cache", host.broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

		// Nothing changed since the first save, so ONLY_IF_CHANGED is expected to skip writing,
		// and the SAVED count stays at 1.
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.SAVED").size());
	}

	@Test
	public void changesAndLoadsDuringASaveWaitForIt() throws Exception {
		service.setStatus("item", CacheItem.ItemStatus.DOWNLOADED);
		Intent load = action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache");
		// Calling onStartCommand directly queues the save and the load, with start IDs 1 and 2,
		// before either runs. Only one started service is expected while the save is pending.
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"), 0, 1);
		service.onStartCommand(load, 0, 2);
		assertEquals(1, shadowOf(host.application).getAllStartedServices().size());
		Thread.sleep(5);
		// A change made during the save; the later ONLY_IF_CHANGED save is expected to write
		// because of it, which gives 2 SAVED.
		service.setStatus("late", CacheItem.ItemStatus.DOWNLOADED);
		host.runUntilQuiet();
		assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());
		// The load must follow the save: the service's SAVED broadcast comes before the loader's
		// LOADED.
		assertTrue(host.broadcasts.indexOf(host.broadcasts("AudioCache.broadcast.SAVED").get(0))
				< host.broadcasts.indexOf(host.broadcasts("AudioCacheLoader.broadcast.LOADED").get(0)));

		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(2, host.broadcasts("AudioCache.broadcast.SAVED").size());
		host.start(load);
		assertEquals(2, host.broadcasts("AudioCacheLoader.broadcast.LOADED").size());
	}

	@Test
	public void switchCacheLoadsTheItemsSavedInTheFile() throws Exception {
		service.setItemFlag("item", true);
		service.setStatus("item", CacheItem.ItemStatus.DOWNLOADED);
		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "switch.cache"));
		// Replaces whatever map is registered for switch.cache with null before switching to it.
		AudioCacheService.putCache("switch.cache", null);

		// Switching to a file that does not exist is expected to clear the current items and
		// broadcast ERROR. A file holding only "{" fails to parse and gives a second ERROR.
		service.switchCache("absent.cache", false);
		host.runUntilQuiet();
		assertFalse(service.hasItem("item"));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());
		Files.write(host.application.getFileStreamPath("corrupt.cache").toPath(), "{".getBytes());
		service.switchCache("corrupt.cache", false);
		host.runUntilQuiet();
		assertEquals(2, host.broadcasts("AudioCache.broadcast.ERROR").size());

		service.switchCache("switch.cache", false);
		host.runUntilQuiet();
		assertTrue(service.isCached("item"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem("item").status);
		assertEquals("switch.cache", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

		// LOAD_CACHE without FILENAME is expected to broadcast LOADED again and keep the current
		// items.
		host.start(action("LOAD_CACHE"));
		assertEquals(2, host.broadcasts("AudioCache.broadcast.LOADED").size());
		assertTrue(service.isCached("item"));
	}

	@Test
	public void mergeFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
		// Written straight through AudioCacheMap, so the file is the only link between this map
		// and the service.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("theirs", CacheItem.ItemStatus.DOWNLOADED);
		other.write(host.application, "other.cache");
		service.setItemFlag("ours", true);

		// MERGE_AND_DELETE is expected to fold theirs into the current items without losing ours,
		// delete other.cache and record it in the notfound_other.cache preference.
		host.start(new Intent(host.application, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertTrue(service.hasItem("theirs"));
		assertTrue(service.isCached("ours"));
		assertFalse(host.application.getFileStreamPath("other.cache").exists());
		assertTrue(host.application.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		String name = url("bird.mp3");
		File target = File.createTempFile("other", ".mp3");
		// Deleted first so the downloader does not refuse an existing target.
		assertTrue(target.delete());
		String path = target.getPath();
		// AUDIO_CACHE_FILENAME names a file other than the current cache, so the result is
		// expected in elsewhere.cache and not among the service's items.
		host.start(new Intent(host.application, FileDownloader.class).putExtra(EXTRA + "FROM_URI", name)
				.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache"));

		AudioCacheMap written = new AudioCacheMap(10, null);
		written.read(host.application, "elsewhere.cache");
		assertTrue(written.isCached(name));
		assertEquals(path, written.getCachedPath(name));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, written.getItem(name).status);
		assertEquals(path, host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.hasItem(name));
	}
}
