/*
 * Immutable result of reading a playlist: whether it is a master list, its variants, total
 * duration and raw text, with value equality over all four.
 */
package app.vault;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * What a playlist turned out to be.
 */
public final class PlaylistInfo {
    public final boolean master;
    /**
     * Raw List; the types of its elements are not checked here.
     */
    public final List variants;
    public final double duration;
    public final String text;

    public PlaylistInfo(boolean master, List variants, double duration, String text) {
        this.master = master;
        this.variants = variants;
        this.duration = duration;
        this.text = text;
    }

    @NonNull
    @Override
    public String toString() {
        return "PlaylistInfo(master=" + master + ", variants=" + variants + ", duration=" + duration + ", text=" + text + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaylistInfo)) {
            return false;
        }
        PlaylistInfo that = (PlaylistInfo) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching
        // Double.hashCode below so equal objects hash alike.
        return master == that.master && variants.equals(that.variants) && Double.compare(duration, that.duration) == 0 && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(master);
        result = 31 * result + variants.hashCode();
        result = 31 * result + Double.hashCode(duration);
        result = 31 * result + text.hashCode();
        return result;
    }
}
