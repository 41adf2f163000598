/*
 * Holds one immutable track to fetch: its url, an hls flag, request headers, and chunk and byte
 * counts. The constructor rejects a null url or headers. equals and hashCode use all five fields
 * in the same order, and toString prints them under the name Track.
 */
package app.vault;

import app.refs.NullChecks;
import java.util.Map;

public final class MediaTrack {
    public final long bytes;
    public final long chunk;
    public final Map headers;
    public final boolean hls;
    public final String url;

    public MediaTrack(String url, boolean hls, Map headers, long chunk, long bytes) {
        NullChecks.requireParameter("url", url);
        NullChecks.requireParameter("headers", headers);
        this.url = url;
        this.hls = hls;
        // The map is stored by reference, so later changes to the caller's map show through this
        // track and change its equals and hashCode results.
        this.headers = headers;
        this.chunk = chunk;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaTrack)) {
            return false;
        }
        MediaTrack v = (MediaTrack) o;
        if (!NullChecks.equal(this.url, v.url)) {
            return false;
        }
        if (this.hls != v.hls) {
            return false;
        }
        if (!NullChecks.equal(this.headers, v.headers)) {
            return false;
        }
        if (this.chunk != v.chunk) {
            return false;
        }
        return this.bytes == v.bytes;
    }

    @Override
    public final int hashCode() {
        // Builds ((((url * 31 + hls) * 31 + headers) * 31 + chunk) * 31) + bytes, which is the
        // standard 31-based chain in the same field order as equals.
        int hashCode = this.url.hashCode() * 31;
        int withHls = (Boolean.hashCode(this.hls) + hashCode) * 31;
        int withHeaders = (this.headers.hashCode() + withHls) * 31;
        int withChunk = (Long.hashCode(this.chunk) + withHeaders) * 31;
        return Long.hashCode(this.bytes) + withChunk;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Track(url=");
        sb.append(this.url);
        sb.append(", hls=");
        sb.append(this.hls);
        sb.append(", headers=");
        sb.append(this.headers);
        sb.append(", chunk=");
        sb.append(this.chunk);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(")");
        return sb.toString();
    }
}
