package com.quameren.android.support;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Serves pages and media on 127.0.0.1 for a test: files answer HEAD, Range (206 + Content-Range) and carry an ETag. */
public final class MediaServer implements AutoCloseable {
	public final HttpServer server;
	/** "METHOD path Range" of every request, in order. */
	public final List<String> log = new CopyOnWriteArrayList<>();

	public MediaServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets requests run at the same time, such as parallel range reads, instead
		// of one after another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public MediaServer text(String path, String type, String body) {
		return file(path, type, body.getBytes(StandardCharsets.UTF_8), false);
	}

	public MediaServer file(String path, String type, byte[] data, boolean ranges) {
		server.createContext(path, ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			log.add(ex.getRequestMethod() + " " + path + " " + range);
			// By default the answer covers the whole file, bytes 0 to length - 1.
			long from = 0, to = data.length - 1;
			if (ranges && range != null && range.startsWith("bytes=")) {
				// A limit of -1 keeps the empty end of "bytes=100-" as ["100", ""], so the span
				// runs to the last byte. For a 1000-byte file, "bytes=900-2000" is capped to
				// 900-999 and gives "bytes 900-999/1000".
				String[] span = range.substring(6).split("-", -1);
				from = Long.parseLong(span[0]);
				if (span.length > 1 && !span[1].isEmpty()) to = Math.min(to, Long.parseLong(span[1]));
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			// A 206 is sent whenever ranges are on and any Range header is present; the length
			// sent is to - from + 1.
			send(ex, ranges && range != null ? 206 : 200, type, data, (int) from, (int) (to - from + 1), ranges);
		});
		return this;
	}

	public static void send(HttpExchange ex, int code, String type, byte[] data, int from, int length, boolean ranges) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.getResponseHeaders().add("ETag", "\"v1\"");
		if (ranges) ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		// For HEAD, the length goes in a header by hand and -1 tells HttpServer that no body
		// follows.
		if (head) ex.getResponseHeaders().add("Content-Length", String.valueOf(length));
		ex.sendResponseHeaders(code, head ? -1 : length);
		try (OutputStream out = ex.getResponseBody()) {
			// A client that closes the connection early makes the write fail, and that failure is
			// dropped.
			if (!head) out.write(data, from, length);
		} catch (IOException ignored) {
		}
	}

	public static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// The content is the same on every run, so a test can compare received bytes with
		// bytes(n).
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + (i >> 8));
		return b;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
