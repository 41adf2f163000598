/*
 * Stores an immutable record of a saved download: name, optional URI, size in bytes, save time and
 * host. Equality, hashing and the text form cover all five fields.
 */
package app.core;

import app.refs.Intrinsics;

import java.util.Objects;

public final class HistoryItem {
    public final String name;
    /**
     * The only field allowed to be null. equals and hashCode both handle it being null.
     */
    public final String uri;
    public final long bytes;
    public final long savedAt;
    public final String host;

    public HistoryItem(String name, String uri, long bytes, long savedAt, String host) {
        Intrinsics.checkNotNullParameter("name", name);
        Intrinsics.checkNotNullParameter("host", host);
        this.name = name;
        this.uri = uri;
        this.bytes = bytes;
        this.savedAt = savedAt;
        this.host = host;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HistoryItem)) return false;
        HistoryItem that = (HistoryItem) other;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        if (!Intrinsics.areEqual(this.uri, that.uri)) return false;
        if (this.bytes != that.bytes) return false;
        if (this.savedAt != that.savedAt) return false;
        return Intrinsics.areEqual(this.host, that.host);
    }

    public int hashCode() {
        // Hashing folds name, uri, bytes, savedAt and host in that order with the factor 31,
        // matching the fields equals compares.
        int result = this.name.hashCode() * 31;
        result = (Objects.hashCode(this.uri) + result) * 31;
        result = (Long.hashCode(this.bytes) + result) * 31;
        result = (Long.hashCode(this.savedAt) + result) * 31;
        return this.host.hashCode() + result;
    }

    public String toString() {
        // The text form is labelled "Saved" and prints savedAt under the key "at".
        StringBuilder sb = new StringBuilder("Saved(name=");
        sb.append(this.name).append(", uri=").append(this.uri);
        sb.append(", bytes=").append(this.bytes).append(", at=").append(this.savedAt);
        sb.append(", host=");
        return sb.append(this.host).append(")").toString();
    }
}
