/*
 * Immutable pair of a content type, which may be null, and a length, with value equality over both
 * fields.
 */
package app.vault;

import app.refs.Checks;

public final class HeadInfo {
    public final String contentType;
    public final long length;

    public HeadInfo(String contentType, long length) {
        this.contentType = contentType;
        this.length = length;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HeadInfo)) return false;
        HeadInfo headInfo = (HeadInfo) other;
        return Checks.equal(this.contentType, headInfo.contentType) && this.length == headInfo.length;
    }

    @Override public int hashCode() {
        // A null content type contributes 0, so HeadInfo(null, 5) hashes to Long.hashCode(5),
        // which is 5.
        int hashCode = (this.contentType == null ? 0 : this.contentType.hashCode()) * 31;
        return Long.hashCode(this.length) + hashCode;
    }

    @Override public String toString() {
        return "HeadInfo(contentType=" + this.contentType + ", length=" + this.length + ")";
    }
}
