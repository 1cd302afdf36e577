package com.norlavan.chineselovesong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the song server that the app's remote tracks point at, for the tests and the start:
 * a small HTTP server in the SHOUTcast style on 127.0.0.1:18080. From a folder of WAV files it
 * serves each file, a live stream that loops love_song_radio.wav at the file's own byte rate, the
 * stream's statistics as SHOUTcast's 7.html line (current listeners, status, peak, max, unique
 * listeners, bitrate in kbit/s, song title), counted from its own connections, an M3U list of the
 * stream and the files, and an HTML index at "/".
 */
public final class StubServer {
	static final int PORT = 18080;
	static final int MAX_LISTENERS = 32;
	private static final String STREAM_FILE = "love_song_radio.wav";

	private final HttpServer server;
	private final File folder;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

	private StubServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "StubServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
	}

	static StubServer start(File folder) throws IOException {
		StubServer stub = new StubServer(folder);
		stub.server.start();
		return stub;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path.substring(1));
		try {
			if (path.equals("/7.html")) {
				// The status field is always 1 here, while a SHOUTcast server writes 0 there when
				// no source is connected.
				send(exchange, "text/html", String.format(Locale.US, "<html><body>%d,1,%d,%d,%d,%d,%s</body></html>",
						listeners.get(), peakListeners.get(), MAX_LISTENERS, uniqueListeners.size(),
						new Wav(new File(folder, STREAM_FILE)).byteRate * 8 / 1000, title(STREAM_FILE)));
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/playlist.m3u")) {
				send(exchange, "audio/x-mpegurl", playlist("http://" + exchange.getRequestHeaders().getFirst("Host")));
			} else if (path.equals("/")) {
				send(exchange, "text/html", "<html><body><a href=\"playlist.m3u\">Love songs</a></body></html>");
			} else if (path.endsWith(".wav") && file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
	}

	/**
	 * The stream's file's header, then its samples again and again, until the listener leaves.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		Wav wav = new Wav(new File(folder, STREAM_FILE));
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The stream gets a plain HTTP 200 with only a Content-Type, while a SHOUTcast server
			// answers with ICY headers such as icy-name and icy-br.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wav.data, 0, wav.dataStart);
			int chunk = Math.max(wav.byteRate / 10, 1);
			for (int position = wav.dataStart; ; position += chunk) {
				if (position >= wav.data.length) {
					position = wav.dataStart;
				}
				out.write(wav.data, position, Math.min(chunk, wav.data.length - position));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			listeners.decrementAndGet();
		}
	}

	/**
	 * "#EXTINF:seconds,title" then the address, for the stream (-1 seconds) and each other file.
	 */
	private String playlist(String base) throws IOException {
		StringBuilder list = new StringBuilder("#EXTM3U\n#EXTINF:-1," + title(STREAM_FILE) + "\n" + base + "/stream\n");
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			if (name.endsWith(".wav") && !name.equals(STREAM_FILE)) {
				Wav wav = new Wav(new File(folder, name));
				list.append("#EXTINF:").append((wav.data.length - wav.dataStart) / wav.byteRate).append(',')
						.append(title(name)).append('\n').append(base).append('/').append(name).append('\n');
			}
		}
		return list.toString();
	}

	/**
	 * "love_song_radio.wav" is "Love Song Radio".
	 */
	private static String title(String fileName) {
		StringBuilder title = new StringBuilder();
		for (String word : fileName.substring(0, fileName.lastIndexOf('.')).split("_")) {
			title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return title.toString();
	}

	/**
	 * A WAV file's bytes, where its samples start and how many bytes a second of them takes.
	 */
	private static final class Wav {
		final byte[] data;
		final int byteRate;
		final int dataStart;

		Wav(File file) throws IOException {
			data = Files.readAllBytes(file.toPath());
			ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			byteRate = header.getInt(28);
			int chunk = 12;
			while (!new String(data, chunk, 4, StandardCharsets.US_ASCII).equals("data")) {
				chunk += 8 + header.getInt(chunk + 4);
			}
			dataStart = chunk + 8;
		}
	}
}
