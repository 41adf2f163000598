/*
 * One Comparator class for four element types, switched by mode. Modes 0, 1 and 3 sort descending
 * on one field; mode 2 and the default sort ascending by a rank.
 */
package app.vault;

import kotlin.comparisons.ComparisonsKt;
import app.text.StringUtils2;
import java.util.Comparator;

/**
 * mode selects the element type. Elements of any other type fail the cast with ClassCastException.
 */
public final class KeyComparator implements Comparator {
    /**
     * Fixed at construction, so one instance always sorts one element type.
     */
    public final int mode;

    public KeyComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object t1, Object t2) {
        switch (mode) {
            case 0:
                // Arguments are passed as t2 then t1, so a higher score sorts first. Modes 1 and 3
                // use the same reversal.
                return ComparisonsKt.compareValues(((SiteOption) t2).height, ((SiteOption) t1).height);
            case 1:
                return ComparisonsKt.compareValues(((app.core.ScanResult) t2).duration, ((app.core.ScanResult) t1).duration);
            // Boolean keys order false before true: ids "137" and "137-drc" compare as -1, so the
            // plain id comes first.
            case 2:
                // Arguments are in t1, t2 order here, so ids without "-drc" and ids with it sort
                // opposite to modes 0, 1 and 3.
                return ComparisonsKt.compareValues(StringUtils2.contains(((VideoFormat) t1).id, "-drc"), StringUtils2.contains(((VideoFormat) t2).id, "-drc"));
            // master is a boolean, so master playlists sort before the rest.
            case 3:
                return ComparisonsKt.compareValues(((Found) t2).master, ((Found) t1).master);
            // Every mode other than 0 to 3 lands here; for example, AUDIO against EXTRACTED ranks
            // 2 against 0 and returns a positive value.
            default:
                // Extracted first, audio last, everything else between.
                MediaKind mediaKind = ((Found) t1).kind;
                MediaKind mediaKind2 = MediaKind.EXTRACTED;
                return ComparisonsKt.compareValues(mediaKind == mediaKind2 ? 0 : mediaKind == MediaKind.AUDIO ? 2 : 1, ((Found) t2).kind == mediaKind2 ? 0 : ((Found) t2).kind == MediaKind.AUDIO ? 2 : 1);
        }
    }
}
