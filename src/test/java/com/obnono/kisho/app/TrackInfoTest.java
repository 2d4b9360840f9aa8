/*
 * Runs the two track-info AsyncTasks against shadowed metadata and real local HTTP endpoints, and
 * checks what they hand to a Recorder. StreamInfoTask reads a stream's tags through
 * MediaMetadataRetriever, whose shadow is primed per URL with tags or an exception. MetadataTask
 * asks the stream's host for a status page; when that fails, it calls onError and then still
 * delivers a track. finish waits for each task's background part and then idles the main looper,
 * and the Recorder notes whether each callback ran on the main thread.
 */
package com.obnono.kisho.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks read tags and live-stream status and hand them to the screens' callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** Records what the tasks hand over, and whether it arrived on the main thread. */
	static class Recorder implements MetadataCallback, PlaybackCallback {
		/**
		 * One entry per callback, in call order. Tests compare the whole list, so an extra or
		 * missing callback fails.
		 */
		final List<Object> calls = new ArrayList<>();
		TrackDetails details;
		PlaybackTrack track;

		@Override
		public void onMetadataLoaded(TrackDetails loaded) {
			details = loaded;
			calls.add("details on main " + Looper.getMainLooper().isCurrentThread());
		}

		@Override
		public void onTrackLoaded(PlaybackTrack loaded) {
			track = loaded;
			calls.add("track on main " + Looper.getMainLooper().isCurrentThread());
		}

		@Override
		public void onError(String url, int code) {
			// Records the code and URL exactly as the task passed them.
			calls.add("error " + code + " " + url);
		}
	}

	/** Waits for the task's background part, then runs the main looper that gets its result. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background part is finished. The result callbacks are posted to the
		// main looper and run only on the idle that follows.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamTagsReachTheCallback() throws Exception {
		String url = "http://localhost:8765/episodes/episode1.ogg";
		// The tags are keyed by the URL with empty headers, the same source the task opens.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kisho");
		Recorder recorder = new Recorder();
		finish(new StreamInfoTask(recorder).execute(url));
		assertEquals(Arrays.asList("details on main true"), recorder.calls);
		assertEquals("Kisho", recorder.details.getArtist());
	}

	@Test
	public void unreadableStreamGivesNullDetails() throws Exception {
		String url = "http://localhost:8765/episodes/missing.ogg";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("cannot open"));
		Recorder recorder = new Recorder();
		finish(new StreamInfoTask(recorder).execute(url));
		assertEquals(Arrays.asList("details on main true"), recorder.calls);
		// An unreadable stream still calls back once, with null details rather than an error.
		assertNull(recorder.details);
	}

	@Test
	public void unreachableHostGivesErrorThenEmptyTrack() throws Exception {
		int port;
		// Opens and closes a socket on a free port, so nothing is listening there when the task
		// connects.
		try (ServerSocket unused = new ServerSocket(0)) {
			port = unused.getLocalPort();
		}
		String url = "http://localhost:" + port + "/live";
		Recorder recorder = new Recorder();
		finish(new MetadataTask(recorder).execute(url));
		assertEquals(Arrays.asList("error -1 " + url, "track on main true"), recorder.calls);
		// empty() gives the same instance each time, so assertSame holds.
		assertSame(PlaybackTrack.empty(), recorder.track);
	}

	@Test
	public void malformedStatusPageGivesParseError() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only /7.html is served, even though the task is given the /live URL, because the task
		// asks the host for this page. Its body is not in a form the task parses.
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>1,1,peak</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/live";
		try {
			Recorder recorder = new Recorder();
			finish(new MetadataTask(recorder).execute(url));
			assertEquals(Arrays.asList("error -3 " + url, "track on main true"), recorder.calls);
			assertSame(PlaybackTrack.empty(), recorder.track);
		} finally {
			server.stop(0);
		}
	}
}
