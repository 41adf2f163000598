/*
 * Immutable value holding a file's url, display label and height, with equality and hashing over
 * all three fields.
 */
package app.vault;

/**
 * A downloadable file with its display label and height.
 */
public final class FeedItem {

	public final java.lang.String url;

	/** Display label. */
	public final java.lang.String label;

	/** Height of the media. */
	public final int height;

	/**
	 * Takes height first, unlike the field order url, label, height.
	 */
	public FeedItem(int height, java.lang.String url, java.lang.String label) {
		this.url = url;
		this.label = label;
		this.height = height;
	}

	@Override
	public final boolean equals(java.lang.Object o) {
		if (this == o) return true;
		if (!(o instanceof FeedItem)) return false;
		FeedItem other = (FeedItem) o;
		if (!c1.e_2.a(url, other.url)) return false;
		if (!c1.e_2.a(label, other.label)) return false;
		return height == other.height;
	}

	@Override
	public final int hashCode() {
		// Calls hashCode on url and label directly, so both must be non-null for hashing to work.
		int h = url.hashCode();
		h = 31 * h + label.hashCode();
		h = 31 * h + Integer.hashCode(height);
		return h;
	}

	@Override
	public final java.lang.String toString() {
		return "File(url=" + url + ", label=" + label + ", height=" + height + ")";
	}
}
