/*
 * Holds one immutable stream variant record, built by a constructor that may swap in defaults for
 * bytes, label and audio before checking that url and label are non-null. Equality compares all
 * eight fields. The hash folds the same fields in a 31-multiplier chain, and toString prints them
 * under the name Variant.
 */
package app.vault;

import java.util.Objects;
import app.refs.NullChecks;

/** One stream variant: what to fetch, with its bandwidth, size, codecs and label. */
public final class DownloadJob {
    public final long bandwidth;
    public final long bytes;
    public final String codecs;
    public final String audio;
    public final String label;
    public final int width;
    public final int height;
    public final String url;

    /**
     * Only bits 32, 64 and 128 of mask are read, and other bits have no effect; for example mask
     * 96 (32 + 64) turns bytes into 0 and label into "" but keeps the audio passed in.
     */
    public DownloadJob(String url, long bandwidth, int width, int height, String codecs, long bytes, String label,
            String audio, int mask) {
        // bits 32, 64 and 128 of mask select the defaults for bytes, label and audio
        if ((mask & 32) != 0) {
            bytes = 0L;
        }
        if ((mask & 64) != 0) {
            label = "";
        }
        if ((mask & 128) != 0) {
            audio = "";
        }

        // The checks run after the defaults, so a null label is accepted when bit 64 is set;
        // codecs and audio are not checked.
        NullChecks.requireParameter("url", url);
        NullChecks.requireParameter("label", label);
        this.url = url;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
        this.codecs = codecs;
        this.bytes = bytes;
        this.label = label;
        this.audio = audio;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadJob)) {
            return false;
        }
        DownloadJob v = (DownloadJob) o;
        if (!NullChecks.equal(this.url, v.url)) {
            return false;
        }
        if (this.bandwidth != v.bandwidth) {
            return false;
        }
        if (this.width != v.width) {
            return false;
        }
        if (this.height != v.height) {
            return false;
        }
        if (!NullChecks.equal(this.codecs, v.codecs)) {
            return false;
        }
        if (this.bytes != v.bytes) {
            return false;
        }
        if (!NullChecks.equal(this.label, v.label)) {
            return false;
        }
        if (!NullChecks.equal(this.audio, v.audio)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields with url first and audio last, each step multiplying the running value by
        // 31, so it covers the same eight fields that equals compares.
        return this.audio.hashCode() + (Objects.hashCode(this.label) + (Long.hashCode(this.bytes) + (Objects.hashCode(this.codecs) + (Integer.hashCode(this.height) + ((Integer.hashCode(this.width) + ((Long.hashCode(this.bandwidth) + (this.url.hashCode() * 31)) * 31)) * 31)) * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Variant(url=");
        sb.append(this.url);
        sb.append(", bandwidth=");
        sb.append(this.bandwidth);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", codecs=");
        sb.append(this.codecs);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", audio=");
        sb.append(this.audio);
        sb.append(")");
        return sb.toString();
    }
}
