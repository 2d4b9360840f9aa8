package com.obnono.kisho.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the internet hosts the sample content points at, on localhost:8765: the
 * podcast feed {@code /podcast.xml} and its episode audio {@code /episodes/<file>} served as the files
 * in stubs/server/, and a Shoutcast v1 style live stream {@code /live} (live.ogg looped at the
 * configured bitrate until the listener leaves) with its status page {@code /7.html} computed from the
 * server's own state. A test source, never part of the app. Start it from the project root with
 * {@code mvn -q test-compile && java -cp target/test-classes com.obnono.kisho.app.StubServer}.
 */
public class StubServer {
	public static final int PORT = 8765;
	public static final int MAX_LISTENERS = 32;
	/** kbit/s the live stream is sent at. */
	public static final int BITRATE = 32;
	/** The TITLE tag of live.ogg, the song the live stream plays. */
	public static final String SONG = "Kisho Live Tone";
	private static final File DIR = new File("stubs/server");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean streaming = true;

	private StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/podcast.xml", exchange -> sendFile(exchange, "application/rss+xml"));
		server.createContext("/episodes/", exchange -> sendFile(exchange, "audio/ogg"));
		server.createContext("/live", this::stream);
		server.createContext("/7.html", this::sendStatus);
		server.setExecutor(executor);
		server.start();
	}

	/** Binds localhost:8765 and returns the running server. */
	public static StubServer start() throws IOException {
		return new StubServer();
	}

	public void stop() {
		streaming = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server on http://localhost:" + PORT + "/ (podcast.xml, live, 7.html)");
	}

	private void sendFile(HttpExchange exchange, String type) throws IOException {
		File file = new File(DIR, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, type, Files.readAllBytes(file.toPath()));
	}

	private void sendStatus(HttpExchange exchange) throws IOException {
		String status;
		synchronized (this) {
			status = currentListeners + "," + (streaming ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + BITRATE + "," + SONG;
		}
		send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Sends live.ogg over and over (a chained Ogg stream), counting the client as a listener while it stays. */
	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(DIR, "live.ogg").toPath());
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.getResponseHeaders().set("icy-name", "Kisho Live");
			exchange.sendResponseHeaders(200, 0);
			int chunk = BITRATE * 1000 / 8 / 10;
			for (int offset = 0; streaming; Thread.sleep(100)) {
				int length = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, length);
				out.flush();
				offset = (offset + length) % audio.length;
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stops
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			exchange.close();
		}
	}
}
