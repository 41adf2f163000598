/*
 * Value object for a release: version code, name, URL, optional sha string and size in bytes,
 * compared, hashed and printed field by field.
 */
package app.core;

import app.common.HashCodes;
import app.refs.Intrinsics;

public final class ReleaseInfo {
    public final int code;
    public final String name;
    public final String url;
    public final String sha;
    public final long bytes;

    public ReleaseInfo(int code, String name, String url, String sha, long bytes) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.sha = sha;
        this.bytes = bytes;
    }

    /** BrowserActivity's cached update: code, name and page URL only. */
    public ReleaseInfo(int code, String name, String url) {
        // bytes is 0 here, so this release never equals one with a non-zero size.
        this(code, name, url, null, 0L);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReleaseInfo)) {
            return false;
        }
        ReleaseInfo releaseInfo = (ReleaseInfo) obj;
        return this.code == releaseInfo.code && Intrinsics.areEqual(this.name, releaseInfo.name) && Intrinsics.areEqual(this.url, releaseInfo.url) && Intrinsics.areEqual(this.sha, releaseInfo.sha) && this.bytes == releaseInfo.bytes;
    }

    /**
     * Fields are folded in the same order equals compares them, each HashCodes.combine call taking
     * the previous result and 31, so equal releases get equal hashes. bytes is added last.
     */
    public final int hashCode() {
        int codeHash = Integer.hashCode(this.code) * 31;
        int nameHash = HashCodes.combine(this.name, codeHash, 31);
        int urlHash = HashCodes.combine(this.url, nameHash, 31);
        int shaHash = HashCodes.combine(this.sha, urlHash, 31);
        return Long.hashCode(this.bytes) + shaHash;
    }

    public final String toString() {
        // The text is labeled "Release", not with the class name.
        return "Release(code=" + this.code + ", name=" + this.name + ", url=" + this.url + ", sha=" + this.sha + ", bytes=" + this.bytes + ")";
    }
}
