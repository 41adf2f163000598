/*
 * Immutable record of one media item found at a URL, holding its kind, page, request headers,
 * variant list, duration, size, content type, dimensions, title and a creation time in
 * milliseconds. One constructor takes every field as given. The other fills defaults chosen by a
 * bit mask and stamps the current time. equals and hashCode cover all fifteen fields, so two
 * records that differ only in that time are not equal.
 */
package app.vault;

import java.util.Collections;
import app.refs.Checks;
import java.util.List;
import java.util.Map;

public final class Found {
    public final String url;
    public final MediaKind kind;
    public final String pageUrl;
    public final Map headers;
    public final boolean master;
    public final List variants;
    public final double duration;
    public final long bytes;
    public final String contentType;
    public final int width;
    public final int height;
    public final String twinOf;
    public final String title;
    public final boolean own;
    public final long at;

    public Found(String url, MediaKind kind, String pageUrl, Map headers, boolean master, List variants, double duration, long bytes, String contentType, int width, int height, String twinOf, String title, boolean own, long at) {
        this.url = url;
        this.kind = kind;
        this.pageUrl = pageUrl;
        this.headers = headers;
        this.master = master;
        this.variants = variants;
        this.duration = duration;
        this.bytes = bytes;
        this.contentType = contentType;
        this.width = width;
        this.height = height;
        this.twinOf = twinOf;
        this.title = title;
        this.own = own;
        this.at = at;
    }

    /** Each set bit of {@code mask} replaces the matching argument with its default; {@code at} is always the current time. */
    public Found(String url, MediaKind kind, String pageUrl, Map headers, boolean master, List variants, double duration, long bytes, String contentType, int width, int height, String twinOf, String title, boolean own, int mask) {
        // Bits 1, 2 and 4 are never tested, so url, kind and pageUrl are always used exactly as
        // passed. Example: mask 4128 is 4096 plus 32, so title becomes the empty string and
        // variants an empty list, while every other argument is kept.
        this(url, kind, pageUrl, (mask & 8) != 0 ? Collections.emptyMap() : headers, (mask & 16) != 0 ? false : master, (mask & 32) != 0 ? Collections.emptyList() : variants, (mask & 64) != 0 ? 0.0 : duration, (mask & 128) != 0 ? 0L : bytes, (mask & 256) != 0 ? null : contentType, (mask & 512) != 0 ? 0 : width, (mask & 1024) != 0 ? 0 : height, (mask & 2048) != 0 ? null : twinOf, (mask & 4096) != 0 ? "" : title, (mask & 8192) != 0 ? false : own, System.currentTimeMillis());
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Found)) return false;
        Found found = (Found) other;
        if (!Checks.equal(url, found.url)) return false;
        if (kind != found.kind) return false;
        if (!Checks.equal(pageUrl, found.pageUrl)) return false;
        if (!Checks.equal(headers, found.headers)) return false;
        if (master != found.master) return false;
        if (!Checks.equal(variants, found.variants)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
        // with Double.hashCode in hashCode.
        if (Double.compare(duration, found.duration) != 0) return false;
        if (bytes != found.bytes) return false;
        if (!Checks.equal(contentType, found.contentType)) return false;
        if (width != found.width) return false;
        if (height != found.height) return false;
        if (!Checks.equal(twinOf, found.twinOf)) return false;
        if (!Checks.equal(title, found.title)) return false;
        if (own != found.own) return false;
        // The creation time takes part in equality, so two records built by the mask constructor
        // in different milliseconds differ.
        return at == found.at;
    }

    @Override public int hashCode() {
        // hashCode calls hashCode directly on url, kind, headers and variants, so these four must
        // be non-null. pageUrl, contentType, twinOf and title may be null and count as 0.
        int result = url.hashCode() * 31;
        result = (kind.hashCode() + result) * 31;
        result = (java.util.Objects.hashCode(pageUrl) + result) * 31;
        result = (headers.hashCode() + result) * 31;
        result = (Boolean.hashCode(master) + result) * 31;
        result = (variants.hashCode() + result) * 31;
        result = (Double.hashCode(duration) + result) * 31;
        result = (Long.hashCode(bytes) + result) * 31;
        result = (result + (contentType == null ? 0 : contentType.hashCode())) * 31;
        result = (Integer.hashCode(width) + result) * 31;
        result = (Integer.hashCode(height) + result) * 31;
        result = (result + (twinOf != null ? twinOf.hashCode() : 0)) * 31;
        result = (java.util.Objects.hashCode(title) + result) * 31;
        result = (Boolean.hashCode(own) + result) * 31;
        return Long.hashCode(at) + result;
    }

    @Override public String toString() {
        return "Found(url=" + url + ", kind=" + kind + ", pageUrl=" + pageUrl + ", headers=" + headers + ", master=" + master + ", variants=" + variants + ", duration=" + duration + ", bytes=" + bytes + ", contentType=" + contentType + ", width=" + width + ", height=" + height + ", twinOf=" + twinOf + ", title=" + title + ", own=" + own + ", at=" + at + ")";
    }
}
