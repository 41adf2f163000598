/*
 * Checks RangeBytesFetch against a local HTTP server that serves a 1000-byte array in which byte i
 * holds (byte) i. The /video.mp4 handler records the Range header it receives in rangeSeen and
 * answers 206 with exactly that inclusive slice. The /gone.mp4 handler always answers 404 with no
 * body. start builds a fresh server on a free port before each test, and stop shuts it down after
 * each one.
 */
package app.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RangeBytesFetchTest {

    private final byte[] file = new byte[1000];
    private HttpServer server;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it after
     * invoke returns.
     */
    private volatile String rangeSeen;
    private String base;

    @Before
    public void start() throws Exception {
        // The cast wraps values above 127, so byte 200 holds -56; the tests compare slices of this
        // array, never literal values.
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video.mp4", exchange -> {
            rangeSeen = exchange.getRequestHeaders().getFirst("Range");
            // substring(6) drops the "bytes=" prefix, so "bytes=100-149" splits into 100 and 149.
            String[] span = rangeSeen.substring(6).split("-");
            int from = Integer.parseInt(span[0]);
            int to = Integer.parseInt(span[1]);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            // An inclusive range holds to - from + 1 bytes: 100..149 is 50 bytes.
            exchange.sendResponseHeaders(206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, from, to - from + 1);
            }
        });
        server.createContext("/gone.mp4", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sendsRangeOfLengthFromStartAndReturnsThoseBytes() {
        // Offset 100 with length 50 ends at 100 + 50 - 1 = 149, which is the Range header the
        // first assertion expects.
        byte[] bytes = (byte[]) new RangeBytesFetch(100L, 50L, base + "/video.mp4", Collections.emptyMap()).invoke();

        assertEquals("bytes=100-149", rangeSeen);
        assertArrayEquals(Arrays.copyOfRange(file, 100, 150), bytes);
    }

    @Test
    public void errorStatusThrowsHttpStatusExceptionWithTheCode() {
        try {
            new RangeBytesFetch(0L, 10L, base + "/gone.mp4", Collections.emptyMap()).invoke();
            fail("expected HttpStatusException");
        } catch (Exception e) {
            // Comparing exact classes rather than using instanceof also rejects a subclass or a
            // wrapping exception.
            assertEquals(HttpStatusException.class, e.getClass());
            assertEquals(404, ((HttpStatusException) e).statusCode);
        }
    }
}
