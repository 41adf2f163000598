/*
 * Immutable result of parsing an HLS media playlist; segments and durations are index-aligned
 * lists, and totalDuration adds the durations to give the length that HttpClient.parsePlaylist
 * reports for a media playlist, which it rejects when segments is empty.
 */
package app.vault;

import java.util.ArrayList;


/**
 * A parsed media playlist: the segments and their durations (parallel lists),
 * an optional init segment (url, offset, length) and the drm string.
 */
public final class MediaPlaylist {

	public final ArrayList segments;

	public final ArrayList durations;

	public final java.lang.String initUrl;

	/**
	 * Offset and length for the init segment; null when absent, and hashCode maps a null to 0.
	 */
	public final java.lang.Long initOffset;

	public final java.lang.Long initLength;

	public final java.lang.String drm;

	public MediaPlaylist(ArrayList segments, ArrayList durations, java.lang.String initUrl, java.lang.Long initOffset, java.lang.Long initLength, java.lang.String drm) {
		this.segments = segments;
		this.durations = durations;
		this.initUrl = initUrl;
		this.initOffset = initOffset;
		this.initLength = initLength;
		this.drm = drm;
	}

	/**
	 * Adds every duration as a double, e.g. [6.0, 6.0, 4.5] gives 16.5; an empty list gives 0.0.
	 */
	public final double totalDuration() {
		ArrayList values = this.durations;
		double sum = 0.0;
		for (Object value : values) {
			sum += ((Number) value).doubleValue();
		}
		return sum;
	}

	@Override
	public final boolean equals(java.lang.Object o) {
		if (this == o) return true;
		if (!(o instanceof MediaPlaylist)) return false;
		MediaPlaylist other = (MediaPlaylist) o;
		if (!this.segments.equals(other.segments)) return false;
		if (!this.durations.equals(other.durations)) return false;
		if (!c1.e_2.a(this.initUrl, other.initUrl)) return false;
		if (!c1.e_2.a(this.initOffset, other.initOffset)) return false;
		if (!c1.e_2.a(this.initLength, other.initLength)) return false;
		// drm is compared and hashed without a null check, so equals and hashCode expect it to be
		// non-null.
		return this.drm.equals(other.drm);
	}

	@Override
	public final int hashCode() {
		int h = this.segments.hashCode();
		h = 31 * h + durations.hashCode();
		h = 31 * h + (initUrl == null ? 0 : initUrl.hashCode());
		h = 31 * h + (initOffset == null ? 0 : initOffset.hashCode());
		h = 31 * h + (initLength == null ? 0 : initLength.hashCode());
		h = 31 * h + drm.hashCode();
		return h;
	}

	@Override
	public final java.lang.String toString() {
		return "MediaPlaylist(segments=" + this.segments + ", durations=" + this.durations + ", initUrl=" + this.initUrl + ", initOffset=" + this.initOffset + ", initLength=" + this.initLength + ", drm=" + this.drm + ")";
	}
}
