/*
 * A static table, filled once when the class loads, that maps DownloadState ordinals to case
 * numbers starting at 1. For example, ordinal 1 maps to 3 and ordinal 2 maps to 2, so case numbers
 * do not follow declaration order. Indexes never assigned stay 0.
 */
package app.core;

public abstract class SwitchMapTable {
    public static final int[] $SwitchMap$app$core$DownloadState;

    static {
        int[] is = new int[DownloadState.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[6] = 7;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$core$DownloadState = is;
    }
}
