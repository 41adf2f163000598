package app.vault;

import java.io.IOException;


/**
 * An HTTP response whose status was not a success; carries the status code.
 */
public final class HttpStatusException extends IOException {

	/**
	 * Retry logic reads this code to decide whether a failure is permanent.
	 */
	public final int statusCode;

	public HttpStatusException(java.lang.String url, int statusCode) {
		super(checkedMessage(url, statusCode));
		this.statusCode = statusCode;
	}

	// Checks url before the super call that uses it.
	private static java.lang.String checkedMessage(java.lang.String url, int statusCode) {
		c1.e_2.e("url", url);
		return "HTTP " + statusCode + " for " + url;
	}
}
