/*
 * Fetches one byte range of a URL with a blocking OkHttp call and streams the body into a file
 * through ChunkStore, returning the byte count as a Long. Failures escape invoke unchanged even
 * though Function0 declares no checked exceptions. The response, the body stream and the file
 * stream are each closed on success and on failure.
 */
package app.vault;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Download a byte-range response straight to a file: status check happens BEFORE
 * any file write (an error page never overwrites a good file), and the stream is
 * copied in 64 KiB chunks so memory stays flat. Returns the bytes copied.
 */
public final class RangeFileFetch implements Function0 {

	public final Long rangeStart;

	public final Long rangeEnd;

	public final java.lang.String url;

	public final java.util.Map headers;

	public final ChunkStore opener;

	public final File target;

	public RangeFileFetch(Long rangeStart, Long rangeEnd, java.lang.String url, java.util.Map headers, ChunkStore opener, File target) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.url = url;
		this.headers = headers;
		this.opener = opener;
		this.target = target;
	}

	@Override
	public final java.lang.Object invoke() {
		try {
			ChunkStore o = opener;
			File t = target;
			// With both values set, the range covers rangeEnd bytes from rangeStart.
			java.lang.String range;
			// A Range header is sent only when both bounds are set: start 1000 with rangeEnd 500
			// gives bytes=1000-1499, while either one null fetches the whole resource.
			if (rangeStart != null && rangeEnd != null) {
				long start = rangeStart;
				long end = rangeEnd;
				// For example, start 0 with rangeEnd 1024 gives bytes=0-1023.
				range = "bytes=" + start + "-" + (start + end - 1);
			} else {
				range = null;
			}
			java.lang.String u = url;
			// Mask 8 leaves the range in place, because only bit 4 drops it.
			Request request = HttpClient.buildRequest(HttpClient.INSTANCE, u, this.headers, range, 8);
			// execute blocks the calling thread until the response headers arrive.
			Response response = HttpClient.client.newCall(request).execute();
			// Set only after the copy finishes. Any failure leaves through the catch blocks
			// instead.
			long result;
			try {
				if (!(response.isSuccessful())) {
					throw new HttpStatusException(u, response.code());
				}
				ResponseBody body = response.body();
				c1.e_2.b(body);
				InputStream input = body.byteStream();
				try {
					// The file is opened only after the status check, with append false.
					OutputStream out = o.openForWrite(t, false);
					try {
						// copyTo returns the number of bytes copied, and that count becomes the
						// result.
						result = ByteStreamsKt.copyTo(input, out, 65536);
					} catch (Throwable error) {
						// Rethrowing inside try, with closeFinally in finally, closes out and
						// attaches any close failure to the original error as a suppressed
						// exception.
						try {
							throw error;
						} finally {
							CloseableKt.closeFinally(out, error);
						}
					}
					// Resources close innermost first: output, then input, then the response.
					out.close();
				} catch (Throwable error) {
					try {
						throw error;
					} finally {
						CloseableKt.closeFinally(input, error);
					}
				}
				input.close();
			} catch (Throwable error) {
				try {
					throw error;
				} finally {
					CloseableKt.closeFinally(response, error);
				}
			}
			response.close();
			return result;
		} catch (Throwable thrown) {
			// HttpStatusException leaves unchanged, so retry logic can still read its status code.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows [thrown] unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so it never throws ClassCastException and
		// checked exceptions such as IOException pass through as they are.
		throw (T) thrown;
	}
}
