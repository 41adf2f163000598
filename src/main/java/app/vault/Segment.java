/*
 * Immutable value naming one stream fragment by URL, with a nullable offset and length for a byte
 * range; equality covers all three fields.
 */
package app.vault;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * One fragment of a stream: a URL and an optional byte range.
 */
public final class Segment {
    @NonNull
    public final String url;
    @Nullable
    public final Long offset;
    @Nullable
    public final Long length;

    public Segment(@NonNull String url, @Nullable Long offset, @Nullable Long length) {
        this.url = url;
        this.offset = offset;
        this.length = length;
    }

    @NonNull
    @Override
    public String toString() {
        return "Segment(url=" + url + ", offset=" + offset + ", length=" + length + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Segment)) {
            return false;
        }
        Segment that = (Segment) o;
        // Objects.equals compares the boxed Longs by value; == would compare references and could
        // fail for equal numbers outside the small cached range.
        return url.equals(that.url) && Objects.equals(offset, that.offset) && Objects.equals(length, that.length);
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        // A null offset or length hashes as 0.
        result = 31 * result + (offset == null ? 0 : offset.hashCode());
        result = 31 * result + (length == null ? 0 : length.hashCode());
        return result;
    }
}
