package app.vault;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import app.core.DeferredAction;
import app.core.VaultKey;
import app.refs.Intrinsics;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static HTTP helpers for request building, ranged opens, probing, playlist parsing and retry with
 * backoff. INSTANCE is passed as the receiver to buildRequest.
 */
public final class HttpClient {

	public static final HttpClient INSTANCE = new HttpClient();

	// The one shared client used for every request.
	public static final OkHttpClient client = buildClient();

	/** Supplies the Cookie header value for a URL, or null for none. */
	public static Function1 cookieProvider = NoCookies.INSTANCE;

	private static OkHttpClient buildClient() {
		OkHttpClient.Builder b = new OkHttpClient.Builder();
		c1.e_2.e("unit", TimeUnit.SECONDS);
		b.connectTimeout(20L, TimeUnit.SECONDS);
		b.readTimeout(30L, TimeUnit.SECONDS);
		b.followRedirects(true);
		b.followSslRedirects(true);
		b.retryOnConnectionFailure(true);
		return b.build();
	}

	// Captured headers that are never forwarded; the client sets these itself.
	public static final Set restrictedHeaders = SetsKt.setOf(new String[]{"host", "connection", "content-length", "cookie", "cookie2", "accept-encoding", "range", "if-range", "te", "trailer", "transfer-encoding", "upgrade", "expect", "keep-alive"});

	// HTTP statuses that fail at once instead of being retried.
	public static final Set nonRetryableCodes = SetsKt.setOf(new Integer[]{400, 401, 403, 404, 410, 416});

	/**
	 * Opens a GET for bytes [start] to [end] (to the end when [end] is null) and
	 * returns the live response for the caller to stream; throws on a non-2xx status.
	 */
	public final Response openRangeFrom(java.lang.String url, Map headers, long start, Long end) throws IOException {
		c1.e_2.e("url", url);
		c1.e_2.e("headers", headers);
		java.lang.String endStr;
		// end is inclusive: start 0 with end 99 asks for the first 100 bytes. A null end gives
		// "bytes=start-", which reads to the end.
		if (end != null) {
			endStr = end.toString();
		} else {
			endStr = "";
		}
		Request req = HttpClient.buildRequest(this, url, headers, "bytes=" + start + "-" + endStr, 8);
		Response response = HttpClient.client.newCall(req).execute();
		if (true ^ (response.isSuccessful())) {
			// Closed before throwing, because the caller never receives a failed response.
			response.close();
			throw new HttpStatusException(url, response.code());
		}
		return response;
	}

	/**
	 * Opens a GET from [start] (a Range request when start > 0, with an If-Range
	 * guard when [ifRange] is set) and returns the live response for the caller
	 * to stream; throws on a non-2xx status.
	 */
	public final Response openRange(java.lang.String url, Map headers, long start, java.lang.String ifRange) throws IOException {
		Intrinsics.checkNotNullParameter("url", url);
		Intrinsics.checkNotNullParameter("headers", headers);
		// If-Range only applies when resuming.
		Map baseHeaders;
		if (start <= 0L || ifRange == null) {
			baseHeaders = headers;
		} else {
			baseHeaders = MapsKt.plus(headers, new Pair("If-Range", ifRange));
		}
		Map effectiveHeaders = baseHeaders;
		java.lang.String range;
		// A start of 0 or less sends no Range header and asks for the whole body.
		if (start > 0L) {
			range = "bytes=" + start + "-";
		} else {
			range = null;
		}
		Request req = HttpClient.buildRequest(this, url, effectiveHeaders, range, 8);
		Response response = HttpClient.client.newCall(req).execute();
		if (true ^ (response.isSuccessful())) {
			// Closed here, because a failed response is never handed to the caller.
			response.close();
			throw new HttpStatusException(url, response.code());
		}
		return response;
	}

	/**
	 * Cheap size/type probe via a one-byte ranged GET ("bytes=0-0"). Null on a
	 * non-2xx status or an I/O error; the response is closed before returning.
	 */
	public final HeadInfo probeContent(java.lang.String url, LinkedHashMap headerMap) {
		try {
			Request req = HttpClient.buildRequest(this, url, headerMap, "bytes=0-0", 8);
			Response response = HttpClient.client.newCall(req).execute();
			HeadInfo headInfo;
			try {
				if (!response.isSuccessful()) {
					headInfo = null;
				} else {
					// Total size from Content-Range (after the "/"), else Content-Length, else 0.
					java.lang.String contentRange = response.header("Content-Range");
					// For example, "bytes 0-0/5000" gives 5000.
					Long total = contentRange != null ? StringsKt.toLongOrNull(StringsKt.substringAfterLast(contentRange, "/", contentRange)) : null;
					if (total == null) {
						// A server that ignores Range answers 200 with the full body, and its
						// Content-Length is then the whole size.
						java.lang.String contentLength = response.header("Content-Length");
						total = contentLength != null ? StringsKt.toLongOrNull(contentLength) : null;
					}
					// A size of 0 covers both an unknown size and a truly empty body.
					headInfo = new HeadInfo(response.header("Content-Type"), total == null ? 0L : total);
				}
			} catch (Throwable error) {
				try {
					throw error;
				} finally {
					CloseableKt.closeFinally(response, error);
				}
			}
			response.close();
			return headInfo;
		} catch (Exception error) {
			// Only I/O failures become null. Other exceptions propagate.
			if (error instanceof IOException) {
				return null;
			}
			throw (RuntimeException) error;
		}
	}

	/** Builds a GET for [url] with [headers] and an optional Range header; bit 4 of [mask] drops [range]. */
	public static Request buildRequest(HttpClient httpClient, java.lang.String url, Map headers, java.lang.String range, int mask) {
		// Every call in this class passes 8, which keeps the range.
		if ((mask & 4) != 0) {
			range = null;
		}
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		for (Object element : headers.entrySet()) {
			Map.Entry entry = (Map.Entry) element;
			builder.header((java.lang.String) entry.getKey(), (java.lang.String) entry.getValue());
		}
		if (range != null) {
			builder.header("Range", range);
		}
		return builder.build();
	}

	/** Origin of [url] for a Referer fallback (scheme://host/), or "". */
	public static java.lang.String originOf(java.lang.String url) {
		Intrinsics.checkNotNullParameter("url", url);
		try {
			URI uri = new URI(url);
			String origin = uri.getScheme() + "://" + uri.getRawAuthority() + "/";
			return origin;
		} catch (Exception unused) {
			return "";
		}
	}

	/**
	 * Retry an IOException-thrown step with bounded exponential backoff, auto-pausing while
	 * offline, honoring cancellation.
	 *
	 * Rethrows (never retries): [CancelledException], the [nonRetryableCodes] HTTP statuses,
	 * and IOExceptions whose message mentions ENOSPC.
	 */
	public static java.lang.Object retryWithBackoff(java.lang.String label, int maxAttempts, Function0 cancelled, Function0 onRetry, Function0 action) {
		try {
			c1.e_2.e("cancelled", cancelled);
			IOException lastError = null;
			int attempt = 0;
			// attempt counts only failures that were not network drops. Time spent offline is
			// bounded by the 30-minute limit in waitForNetwork.
			while (attempt < maxAttempts) {
				if (((Boolean) cancelled.invoke()).booleanValue()) {
					throw new CancelledException();
				}
				try {
					return invokeChecked(action);
				} catch (HttpStatusException error) {
					// HttpStatusException extends IOException, so this catch must stay ahead of
					// the IOException one.
					lastError = error;
					// Permanent statuses are not retried.
					if (HttpClient.nonRetryableCodes.contains(error.statusCode)) {
						// Other statuses, such as 500 or 429, fall through and are retried.
						throw error;
					}
				} catch (CancelledException cancel) {
					throw cancel;
				} catch (IOException error) {
					lastError = error;
					// A full disk fails every write the same way; retrying cannot create space.
					java.lang.String errMsg = error.getMessage();
					if (errMsg != null && StringsKt.contains(errMsg, "ENOSPC", false)) {
						throw error;
					}
					// Checked only for non-HTTP I/O errors, since an HTTP status shows the network
					// answered.
					if (!((Boolean) HttpClient.networkAvailable.invoke()).booleanValue()) {
						onRetry.invoke();
						HttpClient.waitForNetwork(cancelled);
						// A network drop is not a "real" attempt: re-run the action
						// once the network is back instead of counting it toward
						// the attempt budget.
						continue;
					}
				}
				// onRetry is skipped after the final attempt because no retry follows it.
				if (attempt < maxAttempts - 1) {
					onRetry.invoke();
				}
				// Backoff: 400 ms doubling per attempt, capped at 8 s.
				long backoff = 400;
				// Delays by attempt are 400, 800, 1600, 3200 and 6400 ms, then 8000 ms from the
				// sixth attempt onward.
				long shifted = backoff << attempt;
				sleepUnlessCancelled(shifted > 8000 ? 8000L : shifted, cancelled);
				attempt++;
			}
			// lastError is null only when maxAttempts is 0 or less, and then action never runs.
			throw new IOException(label + " failed after " + maxAttempts + " attempts: " + (lastError != null ? lastError.getMessage() : null), lastError);
		} catch (Throwable thrown) {
			// Rethrows checked exceptions unchanged, so callers can still catch
			// HttpStatusException by type.
			throw sneakyThrow(thrown);
		}
	}

	// Lets callers catch the checked exceptions that [action] throws undeclared.
	private static java.lang.Object invokeChecked(Function0 action) throws IOException, CancelledException {
		return action.invoke();
	}

	/** Sleep, waking every 200 ms to honor cancellation. */
	public static void sleepUnlessCancelled(long millis, Function0 cancelled) throws CancelledException, InterruptedException {
		Intrinsics.checkNotNullParameter("cancelled", cancelled);
		// Sleeps in slices of at most 200 ms, checking cancellation before each. For example, 500
		// ms sleeps 200, 200, then 100. A value of 0 or less returns at once.
		for (; millis > 0L; millis -= 200L) {
			if (((Boolean) cancelled.invoke()).booleanValue()) {
				throw new CancelledException();
			}
			Thread.sleep(Math.min(millis, 200L));
		}
	}

	/** Reports whether the network is available. */
	public static Function0 networkAvailable = new VaultKey(3);

	/** User-Agent sent with every request. */
	public static java.lang.String userAgent = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36";

	/** Waits until the network is back, failing after 30 minutes offline. */
	public static void waitForNetwork(Function0 cancelled) throws IOException, InterruptedException {
		Intrinsics.checkNotNullParameter("cancelled", cancelled);
		// 30 minutes is 1,800,000 ms. The deadline is checked only while offline.
		long deadline = System.currentTimeMillis() + (long) ((60 * 30) * 1000);
		while (!((Boolean) HttpClient.networkAvailable.invoke()).booleanValue()) {
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("offline for too long");
			}
			// Polls every 2 s, and cancellation is noticed within 200 ms.
			HttpClient.sleepUnlessCancelled(2000L, cancelled);
		}
	}

	/** A playlist's text, fetched with up to 6 attempts. */
	public static java.lang.String fetchPlaylist(java.lang.String url, Map headers) {
		Intrinsics.checkNotNullParameter("url", url);
		Intrinsics.checkNotNullParameter("headers", headers);
		DeferredAction task = new DeferredAction(url, 5, headers);
		// Six attempts spend at most 400+800+1600+3200+6400+8000 = 20.4 s in backoff, not counting
		// offline waits.
		return (java.lang.String) retryWithBackoff("playlist", 6, new VaultKey(4), new VaultKey(5), task);
	}

	/** BrowserActivity's name for buildHeaders. */
	public static LinkedHashMap headersFor(java.lang.String url, java.lang.String pageUrl, Map seen) {
		return buildHeaders(url, pageUrl, seen);
	}

	/**
	 * Request headers: the captured ones minus restricted, sec-* and proxy-* headers,
	 * plus a Referer (the page's origin) when none was captured, the User-Agent and
	 * any cookies for [url].
	 */
	public static LinkedHashMap buildHeaders(java.lang.String url, java.lang.String pageUrl, Map seen) {
		Intrinsics.checkNotNullParameter("url", url);
		c1.e_2.e("pageUrl", pageUrl);
		c1.e_2.e("seen", seen);
		LinkedHashMap out = new LinkedHashMap();
		for (Object element : seen.entrySet()) {
			java.lang.String key = (java.lang.String) ((Map.Entry) element).getKey();
			java.lang.String value = (java.lang.String) ((Map.Entry) element).getValue();
			// Locale.ROOT keeps lower-casing independent of the device locale. The restricted set
			// is matched against this form, so its entries must stay lower case.
			java.lang.String lowerCase = key.toLowerCase(Locale.ROOT);
			c1.e_2.d("toLowerCase(...)", lowerCase);
			if (!(HttpClient.restrictedHeaders.contains(lowerCase))) {
				// This drops, for example, Sec-Fetch-Mode and Proxy-Authorization.
				if (!(StringsKt.startsWith(lowerCase, "sec-", false))) {
					if (!(StringsKt.startsWith(lowerCase, "proxy-", false))) {
						out.put(key, value);
					}
				}
			}
		}
		Set keys = out.keySet();
		c1.e_2.d("<get-keys>(...)", keys);
		boolean hasReferer = false;
		for (Object key : keys) {
			if (StringsKt.equals((java.lang.String) key, "referer", true)) {
				hasReferer = true;
				break;
			}
		}
		// An empty pageUrl adds no Referer.
		if (!hasReferer && (pageUrl.length()) > 0) {
			out.put("Referer", HttpClient.originOf(pageUrl));
		}
		// This replaces a captured header only when its key is exactly "User-Agent".
		out.put("User-Agent", HttpClient.userAgent);
		java.lang.String cookies = (java.lang.String) HttpClient.cookieProvider.invoke(url);
		if (cookies != null) {
			if (StringsKt.isBlank(cookies)) {
				cookies = null;
			}
			if (cookies != null) {
				out.put("Cookie", cookies);
			}
		}
		return out;
	}

	/**
	 * Fetches and parses an HLS playlist: null if it cannot be fetched or is not HLS,
	 * else a master playlist (its variants, with the first variant's duration) or a
	 * media playlist (its total duration).
	 */
	public static PlaylistInfo parsePlaylist(java.lang.String url, LinkedHashMap headerMap) {
		int start;
		java.lang.String text;
		try {
			// Any I/O failure, including exhausted retries, makes the result null.
			text = HttpClient.fetchPlaylist(url, headerMap);
		} catch (Exception error) {
			if (error instanceof IOException) {
				return null;
			}
			throw error;
		}
		c1.e_2.e("text", text);
		// Skip a BOM and leading whitespace.
		char[] charArray = {'\ufeff', ' ', '\n', '\r', '\t'};
		int length = text.length();
		int index = 0;
		while (true) {
			if (index >= length) {
				start = -1;
				break;
			}
			char c = text.charAt(index);
			if (!(ArraysKt.contains(charArray, c))) {
				start = index;
				break;
			}
			index++;
		}
		// Text made only of skipped characters becomes empty and fails the check below.
		java.lang.CharSequence firstContentLine = start == -1 ? "" : text.subSequence(start, text.length());
		if (!(StringsKt.startsWith(firstContentLine.toString(), "#EXTM3U", false))) {
			return null;
		}
		if (StringsKt.contains(text, "#EXT-X-STREAM-INF", false)) {
			List variants = VaultUtils.parseMasterPlaylist(text, url);
			if (!(!variants.isEmpty())) {
				return null;
			}
			double duration = 0.0;
			// The first variant's duration is a best effort. If the fetch fails it stays 0.0
			// instead of failing the whole parse.
			try {
				java.lang.String variantText = HttpClient.fetchPlaylist(((SiteOption) variants.get(0)).url, headerMap);
				duration = VaultUtils.sumExtinfDurations(variantText);
			} catch (Exception error) {
				if (!(error instanceof IOException)) {
					throw error;
				}
			}
			return new PlaylistInfo(true, variants, duration, text);
		}
		MediaPlaylist media = VaultUtils.parseMediaPlaylist(text, url);
		if (!(!media.segments.isEmpty())) {
			return null;
		}
		return new PlaylistInfo(false, CollectionsKt.emptyList(), media.totalDuration(), text);
	}

	// Rethrows [thrown] unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
