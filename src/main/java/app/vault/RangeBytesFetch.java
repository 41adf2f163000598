/*
 * Fetches a URL's body as bytes, optionally limited to a range, packaged as a Function0 so it can
 * run as a no-argument action.
 */
package app.vault;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches [url]'s whole body as bytes, throwing on a non-2xx status. With both
 * range values set it requests [rangeEnd] bytes starting at [rangeStart].
 */
public final class RangeBytesFetch implements Function0 {

	public final Long rangeStart;

	public final Long rangeEnd;

	public final java.lang.String url;

	public final java.util.Map headers;

	public RangeBytesFetch(Long rangeStart, Long rangeEnd, java.lang.String url, java.util.Map headers) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.url = url;
		this.headers = headers;
	}

	@Override
	public final java.lang.Object invoke() {
		try {
			java.lang.String range;
			if (rangeStart != null && rangeEnd != null) {
				long start = rangeStart;
				long end = rangeEnd;
				// rangeEnd is a length, not a position: start 100 with 50 gives bytes=100-149.
				range = "bytes=" + start + "-" + (start + end - 1);
			} else {
				range = null;
			}
			java.lang.String u = url;
			// Mask 8 leaves bit 4 clear, so buildRequest keeps the range; a null range sends no
			// Range header.
			Request request = HttpClient.buildRequest(HttpClient.INSTANCE, u, this.headers, range, 8);
			Response response = HttpClient.client.newCall(request).execute();
			byte[] bytes;
			try {
				if (!(response.isSuccessful())) {
					throw new HttpStatusException(u, response.code());
				}
				ResponseBody body = response.body();
				c1.e_2.b(body);
				bytes = body.bytes();
			} catch (Throwable error) {
				// Failures, including the non-2xx throw, close the response before propagating;
				// success closes it after the body is read.
				try {
					throw error;
				} finally {
					CloseableKt.closeFinally(response, error);
				}
			}
			response.close();
			return bytes;
		} catch (Throwable thrown) {
			// Rethrows checked exceptions unchanged, so an HttpStatusException keeps its
			// statusCode for a retry loop such as retryWithBackoff to inspect.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows [thrown] unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
