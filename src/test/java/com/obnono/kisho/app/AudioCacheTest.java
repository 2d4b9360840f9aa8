/*
 * Exercises the audio cache service end to end. Each test sends a start intent through send, which
 * delivers it straight to the service's onStartCommand. runStartedServices then runs whatever
 * worker services that start queued, and idles the main looper so their broadcasts reach the
 * receiver registered in setUp. The receiver records each broadcast as "ACTION STATUS" text, which
 * the tests compare with the service's own isCached, getStatus and getFilePath answers. One stub
 * HTTP server, shared by the whole class, serves the episode files, a refused page and an endless
 * live stream.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService through its intents, with FileDownloader, AudioCacheSaver and AudioCacheLoader run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action, broadcast and extra name the service uses; the receiver strips the
	 * broadcast part of it so only the action name is recorded.
	 */
	private static final String P = "com.example.kisho.app.";
	/**
	 * Served from stubs/server/episodes/episode1.ogg, the file whose length downloadCachesTheFile
	 * compares with the cached copy.
	 */
	private static final String EPISODE = "http://localhost:8765/episodes/episode1.ogg";
	/**
	 * Static because it is started once before all tests and stopped after the last one.
	 */
	private static StubServer server;
	private Application app;
	/**
	 * Created anew in setUp for each test. Tests call its methods and read its cache field
	 * directly instead of binding to it.
	 */
	private AudioCacheService service;
	/** "ACTION STATUS" of each AudioCache broadcast, in order. */
	private final List<String> broadcasts = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter();
		// One action per kind of broadcast the tests expect; a broadcast with any other action
		// never reaches the list.
		for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// A broadcast that carries the default category matches only a filter that lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(P + "extra.STATUS");
				// Example: action P + "AudioCache.broadcast.STATUS_CHANGE" with STATUS "QUEUED" is
				// recorded as "STATUS_CHANGE QUEUED"; a broadcast with no STATUS extra is recorded
				// as just "DOWNLOADED".
				broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	/** A caller's start intent, handed to the service as the host does. */
	private void send(String action, String extra, String value) {
		// startService only records the intent in the shadow. The next line takes it back out and
		// delivers it, so the service sees the same intent, component included, that a caller
		// would send.
		app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value));
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	/** Runs the services the cache service started, delivering the broadcasts after each. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Idles first so that work the service posted to the main looper runs before started
		// workers are looked for.
		shadowOf(Looper.getMainLooper()).idle();
		// A worker may start further services; the loop picks those up too, until none remain.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			// Every started service is taken to be an IntentService subclass, named by the
			// intent's component.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
			// handleIntent runs onHandleIntent on the test thread, so the worker's work is
			// finished when the call returns.
			Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String download(String uri) throws Exception {
		send("DOWNLOAD", "FROM_URI", uri);
		runStartedServices();
		// The path is asked for after the workers ran, whether or not the download succeeded.
		return service.getFilePath(uri);
	}

	@Test
	public void downloadCachesTheFile() throws Exception {
		String path = download(EPISODE);
		// The queueing has only a status change; the downloading and downloaded steps each send a
		// status change followed by their own action broadcast.
		assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]", broadcasts.toString());
		assertTrue(service.isCached(EPISODE));
		assertEquals(new File("stubs/server/episodes/episode1.ogg").length(), new File(path).length());
	}

	@Test
	public void downloadAgainIsAlreadyInCache() throws Exception {
		String path = download(EPISODE);
		// Cleared so that only the second download's broadcasts are checked.
		broadcasts.clear();
		assertEquals(path, download(EPISODE));
		// A cached URI keeps its path and is answered with READY and ALREADY_IN_CACHE, with no
		// DOWNLOADING broadcast.
		assertEquals("[STATUS_CHANGE READY, ALREADY_IN_CACHE]", broadcasts.toString());
	}

	@Test
	public void refusedMimeTypeIsAnError() throws Exception {
		String path = download("http://localhost:8765/7.html");
		// The whole list is the failure message, so a failing run shows what was broadcast.
		assertTrue(broadcasts.toString(), broadcasts.contains("ERROR"));
		assertEquals(CacheState.ERROR, service.getStatus("http://localhost:8765/7.html"));
		// Neither the final file nor its ".tmp" partial copy may be left behind.
		assertFalse(new File(path).exists() || new File(path + ".tmp").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		PausedExecutorService executor = new PausedExecutorService();
		// Deletion runs in an AsyncTask; with this executor its background part waits until
		// runAll, after the DELETE intent has been delivered.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		String path = download(EPISODE);
		send("DELETE", "FROM_URI", EPISODE);
		executor.runAll();
		// Runs what the task posted back to the main thread, which includes the DELETED broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(EPISODE));
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void savedCacheComesBackThroughLoad() throws Exception {
		String path = download(EPISODE);
		// Kept so the test can show that loading replaces the store with a new object.
		AudioCacheStore before = service.cache;
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		runStartedServices();
		// Calls the service directly; the loader service it starts is run by the next line.
		service.requestLoad("test_cache.dat");
		runStartedServices();
		assertTrue(broadcasts.contains("SAVED") && broadcasts.contains("LOADED"));
		assertNotSame(before, service.cache);
		assertTrue(service.isCached(EPISODE));
		assertEquals(path, service.getFilePath(EPISODE));
	}

	@Test
	public void neverSavedFileLoadsEmptyAndIsSavedOnDestroy() throws Exception {
		// A file name that was never saved still loads, with a LOADED broadcast.
		service.requestLoad("new_cache.dat");
		runStartedServices();
		assertTrue(broadcasts.contains("LOADED"));
		// Destroying the service starts a saver, run by the next line, which writes the file to
		// the app's files directory.
		service.onDestroy();
		runStartedServices();
		assertTrue(app.getFileStreamPath("new_cache.dat").exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String live = "http://localhost:8765/live";
		send("DOWNLOAD", "FROM_URI", live);
		// The endless live stream runs on the downloader's own queue thread, as on a device
		Intent download = shadowOf(app).getNextStartedService();
		// Built from the DOWNLOAD intent the cache service started. onStartCommand queues it on
		// the downloader's worker thread, so it returns while the download keeps running.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		awaitStatus(live, CacheState.DOWNLOADING);
		// Cancelling starts the downloader again; the next line delivers that intent to the same
		// running instance, with start id 2.
		service.cancelDownload(live);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		awaitStatus(live, CacheState.CANCELLED);
		assertFalse(service.isCached(live));
		// Cancelling also removes the partial ".tmp" file.
		assertFalse(new File(service.getFilePath(live) + ".tmp").exists());
	}

	/**
	 * Polls every 50 ms for at most 200 rounds, about ten seconds, idling the main looper each
	 * round so status broadcasts posted from the worker thread are delivered. The final assert
	 * reports whatever status it ended on.
	 */
	private void awaitStatus(String uri, CacheState state) throws InterruptedException {
		for (int i = 0; i < 200 && service.getStatus(uri) != state; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(state, service.getStatus(uri));
	}
}
