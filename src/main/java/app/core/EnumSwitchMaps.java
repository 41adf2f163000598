/*
 * Builds a static table that turns a DownloadState ordinal into a small case number for switch
 * statements; each of the first five ordinals gets its own number, 1 through 5.
 */
package app.core;

import app.vault.MediaKind;

// Ordinal lookup tables used by enum switches.
public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$app$core$DownloadState;

    static {
        int[] kindMap = new int[MediaKind.values().length];
        try {
            kindMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            kindMap[6] = 2;
        } catch (NoSuchFieldError e) {}
        // Sized from DownloadState.values(), so every ordinal has a slot; ordinals not set below
        // stay 0, which matches no numbered case.
        int[] statusMap = new int[DownloadState.values().length];
        try {
            statusMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            statusMap[4] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$core$DownloadState = statusMap;
    }
}
