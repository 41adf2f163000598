/*
 * Immutable value describing an HLS encode's outcome; equality, hashing and toString cover all
 * four fields.
 */
package app.vault;

/**
 * Outcome of an HLS encode: whether the output is fragmented, its duration,
 * its height and its size in bytes.
 */
public final class HlsResult {

	public final boolean fragmented;
	public final double duration;
	public final int height;
	public final long bytes;

	public HlsResult(boolean fragmented, double duration, int height, long bytes) {
		this.fragmented = fragmented;
		this.duration = duration;
		this.height = height;
		this.bytes = bytes;
	}

	@Override
	public final boolean equals(java.lang.Object o) {
		if (this == o) return true;
		if (!(o instanceof HlsResult)) return false;
		HlsResult other = (HlsResult) o;
		if (fragmented != other.fragmented) return false;
		// Double.compare rather than != keeps equals consistent with Double.hashCode: two NaN
		// durations count as equal, while 0.0 and -0.0 do not.
		if (Double.compare(duration, other.duration) != 0) return false;
		if (height != other.height) return false;
		return bytes == other.bytes;
	}

	@Override
	public final int hashCode() {
		// Combines the four field hashes as h = 31 * h + next, in declaration order, so equal
		// results always hash the same.
		int h = Boolean.hashCode(fragmented);
		h = 31 * h + Double.hashCode(duration);
		h = 31 * h + Integer.hashCode(height);
		h = 31 * h + Long.hashCode(bytes);
		return h;
	}

	@Override
	public final String toString() {
		return "HlsResult(fragmented=" + fragmented + ", duration=" + duration + ", height=" + height
			+ ", bytes=" + bytes + ")";
	}
}
