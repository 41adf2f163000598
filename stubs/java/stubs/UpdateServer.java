// Stand-in for the app-update server (https://reelport.example/android/latest.json and the APK it names) and the
// releases API that the engine update reads (https://api.github.com/repos/.../releases/latest, its checksum file and
// archive), test class path only: it serves the real files of a folder that the test fills, by request path.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
	/** The paths asked for, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	private UpdateServer() {
	}

	/** Serves folder/<path> for every request path under "/" of a running server (StubHttps.start()); 404 when missing. */
	public static void install(HttpServer server, File folder) {
		requests.clear();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File(folder, path);
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") || path.endsWith("/latest") ? "application/json" : "application/octet-stream");
			// A missing path gets 404 with an empty body here, while the GitHub API answers 404
			// with a JSON message.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
