// Stand-in for the licence server (https://quillbox.example: POST /api/claim and /api/recover), test class path only.
// It always refuses: a claim gets 410 (ProRemoteTask shows it as "code expired or invalid"; a test may ask for 429 or
// a 5xx instead, refuseClaimsWith) and a recovery request
// gets 404 (shown as "not sent"). It makes no key, token or trial, and nothing it answers passes the licence check.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
	private LicenceServer() {
	}

	/** The status a claim is refused with: 410 unless a test asks for 429 or a 5xx (refusals only). */
	static volatile int claimRefusal = 410;

	public static void refuseClaimsWith(int status) {
		if (status != 410 && status != 429 && (status < 500 || status > 599)) throw new IllegalArgumentException("refusals only");
		claimRefusal = status;
	}

	/** Adds /api/claim and /api/recover to a running server (for example the one StubHttps.start() returns). */
	public static void install(HttpServer server) {
		claimRefusal = 410;
		server.createContext("/api/claim", exchange -> refuse(exchange, claimRefusal, "{\"error\":\"code_invalid\"}"));
		server.createContext("/api/recover", exchange -> refuse(exchange, 404, "{\"error\":\"not_found\"}"));
	}

	private static void refuse(HttpExchange exchange, int status, String json) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
