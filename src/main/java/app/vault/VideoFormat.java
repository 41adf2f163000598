/*
 * Value object for one downloadable stream variant: URL, protocol, container, codecs, size, rates
 * and request headers. Its predicates classify the variant from the codec and protocol strings,
 * and shortSide gives a resolution measure. equals and hashCode cover every field, so two formats
 * are equal only when all of them match.
 */
package app.vault;

import java.util.LinkedHashMap;

import app.common.Objects2;
import app.refs.Checks;
import app.text.StringUtils2;

public final class VideoFormat {
    public final String protocol, ext, vcodec, acodec;
    public final String id, url, note;
    public final int width, height;
    public final double fps, tbr;
    public final long bytes, chunkSize;
    public final boolean hdr, drm;
    /**
     * Raw map compared by content in equals and hashCode, so it must be non-null for both.
     */
    public final LinkedHashMap headers;

    public VideoFormat(String id, String url, String protocol, String ext, String vcodec, String acodec,
                        int width, int height, double fps, double tbr, long bytes, String note, boolean hdr, boolean drm, LinkedHashMap headers, long chunkSize) {
        this.id = id;
        this.url = url;
        this.protocol = protocol;
        this.ext = ext;
        this.vcodec = vcodec;
        this.acodec = acodec;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.tbr = tbr;
        this.bytes = bytes;
        this.note = note;
        this.hdr = hdr;
        this.drm = drm;
        this.headers = headers;
        this.chunkSize = chunkSize;
    }

    public final boolean isH264() {
        // True when vcodec begins with "avc" or "h264", for example "avc1.64001f".
        return StringUtils2.startsWith(this.vcodec, "avc", false) || StringUtils2.startsWith(this.vcodec, "h264", false);
    }

    public final boolean isHttp() {
        // Only the exact strings "https" and "http" count.
        return Checks.equal(this.protocol, "https") || Checks.equal(this.protocol, "http");
    }

    public final boolean hasAudio() {
        // Audio is assumed when acodec names something other than "none", when both codecs are
        // empty, or when vcodec is "none" with an empty acodec. Vcodec "avc1" with acodec "none"
        // gives false.
        return (this.acodec.length() > 0 && !Checks.equal(this.acodec, "none")) || isCodecless() || (Checks.equal(this.vcodec, "none") && this.acodec.length() == 0);
    }

    public final boolean isHls() {
        // This is a prefix test, so any protocol beginning with "m3u8" counts.
        return StringUtils2.startsWith(this.protocol, "m3u8", false);
    }

    public final int shortSide() {
        int h;
        // If either side is zero or negative, height is returned unchanged. 1920x1080 gives 1080,
        // 0x720 gives 720, and 1280x0 gives 0.
        return (this.width <= 0 || (h = this.height) <= 0) ? this.height : Math.min(h, this.width);
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof VideoFormat) {
                VideoFormat videoFormat = (VideoFormat) obj;
                // Equality is called on this object's strings, so id, url, protocol, ext, both
                // codecs and note must be non-null here.
                if (this.id.equals(videoFormat.id) && this.url.equals(videoFormat.url) && this.protocol.equals(videoFormat.protocol) && this.ext.equals(videoFormat.ext) && this.vcodec.equals(videoFormat.vcodec) && this.acodec.equals(videoFormat.acodec)) {
                    // Double.compare makes NaN equal NaN and 0.0 differ from -0.0, matching
                    // Double.hashCode below.
                    if (this.width == videoFormat.width && this.height == videoFormat.height && Double.compare(this.fps, videoFormat.fps) == 0 && Double.compare(this.tbr, videoFormat.tbr) == 0 && this.bytes == videoFormat.bytes && this.note.equals(videoFormat.note) && this.hdr == videoFormat.hdr && this.drm == videoFormat.drm && this.headers.equals(videoFormat.headers) && this.chunkSize == videoFormat.chunkSize) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public final boolean isCodecless() {
        // True only when both codec strings are empty, a case hasAudio treats as having audio.
        return this.vcodec.length() == 0 && this.acodec.length() == 0;
    }

    public final int hashCode() {
        // A 31-multiplier chain over the same fields equals compares, in the same order. The last
        // field is added without a final multiply.
        int result = this.id.hashCode() * 31;
        result = Objects2.mixHash(this.url, result, 31);
        result = Objects2.mixHash(this.protocol, result, 31);
        result = Objects2.mixHash(this.ext, result, 31);
        result = Objects2.mixHash(this.vcodec, result, 31);
        result = Objects2.mixHash(this.acodec, result, 31);
        result = (Integer.hashCode(this.width) + result) * 31;
        result = (Integer.hashCode(this.height) + result) * 31;
        result = (Double.hashCode(this.fps) + result) * 31;
        result = (Double.hashCode(this.tbr) + result) * 31;
        result = (Long.hashCode(this.bytes) + result) * 31;
        result = Objects2.mixHash(this.note, result, 31);
        result = (Boolean.hashCode(this.hdr) + result) * 31;
        result = (Boolean.hashCode(this.drm) + result) * 31;
        result = (this.headers.hashCode() + result) * 31;
        return Long.hashCode(this.chunkSize) + result;
    }

    public final String toString() {
        // The "Fmt" prefix and "chunk" label stand for this class and chunkSize.
        return "Fmt(id=" + this.id + ", url=" + this.url + ", protocol=" + this.protocol + ", ext=" + this.ext + ", vcodec=" + this.vcodec + ", acodec=" + this.acodec + ", width=" + this.width + ", height=" + this.height + ", fps=" + this.fps + ", tbr=" + this.tbr + ", bytes=" + this.bytes + ", note=" + this.note + ", hdr=" + this.hdr + ", drm=" + this.drm + ", headers=" + this.headers + ", chunk=" + this.chunkSize + ")";
    }
}
