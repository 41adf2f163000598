/*
 * Immutable value holding one rendition choice: identity strings, frame size, container, its video
 * and audio tracks, byte size and bandwidth. Equality and hashing cover all nine fields, so two
 * picks built from the same data compare equal and can serve as map keys or be deduplicated in
 * sets.
 */
package app.vault;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * One quality choice: a labelled rendition with its {@link MediaTrack video} and
 * {@link MediaTrack audio} tracks.
 */
public final class Pick {
    public final String key;
    public final String label;
    public final int width;
    public final int height;
    public final String container;
    public final MediaTrack video;
    public final MediaTrack audio;
    public final long bytes;
    public final long bandwidth;

    public Pick(String key,
                String label,
                int width,
                int height,
                String container,
                MediaTrack video,
                MediaTrack audio,
                long bytes,
                long bandwidth) {
        this.key = key;
        this.label = label;
        this.width = width;
        this.height = height;
        this.container = container;
        this.video = video;
        this.audio = audio;
        this.bytes = bytes;
        this.bandwidth = bandwidth;
    }

    @NonNull
    @Override
    public String toString() {
        return "Pick(key=" + key + ", label=" + label + ", width=" + width + ", height=" + height + ", container=" + container + ", video=" + video + ", audio=" + audio + ", bytes=" + bytes + ", bandwidth=" + bandwidth + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pick)) {
            return false;
        }
        Pick that = (Pick) o;
        // key and label are compared with equals directly, while container and the two tracks go
        // through Objects.equals, so those three may be null on both sides and still match.
        return key.equals(that.key) && label.equals(that.label) && width == that.width && height == that.height && Objects.equals(container, that.container) && Objects.equals(video, that.video) && Objects.equals(audio, that.audio) && bytes == that.bytes && bandwidth == that.bandwidth;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal picks hash alike.
        int result = key.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + Integer.hashCode(width);
        result = 31 * result + Integer.hashCode(height);
        result = 31 * result + Objects.hashCode(container);
        // A null track adds 0, as Objects.hashCode would, keeping the hash in step with the
        // null-tolerant equals.
        result = 31 * result + (video == null ? 0 : video.hashCode());
        result = 31 * result + (audio == null ? 0 : audio.hashCode());
        // Long.hashCode folds the high 32 bits into the low ones, so sizes beyond the int range
        // still change the hash.
        result = 31 * result + Long.hashCode(bytes);
        result = 31 * result + Long.hashCode(bandwidth);
        return result;
    }
}
