/*
 * Background task that reads two asset files, parses them into rule sets and stores them in
 * FilterEngine's static fields, then counts down the matching latches so threads waiting on them
 * can go on. A missing asset is read as an empty array. Any Exception during reading or parsing is
 * dropped, and the finally block still releases each latch this loader was asked to fill, so
 * waiters are not left blocked by a failed load.
 */
package app.vault;

import androidx.annotation.NonNull;

import java.io.InputStream;

import kotlin.jvm.functions.Function1;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

/**
 * Reads the two filter lists through {@code openAsset} and hands them to
 * {@link FilterEngine}. The engine's latches are released whether or not that worked.
 */
public final class FilterListLoader implements Runnable {
    @NonNull
    public final Function1 openAsset;
    public final boolean loadPrimary;
    public final boolean loadSecondary;

    public FilterListLoader(@NonNull Function1 openAsset, boolean loadPrimary, boolean loadSecondary) {
        this.openAsset = openAsset;
        this.loadPrimary = loadPrimary;
        this.loadSecondary = loadSecondary;
    }

    @Override
    public void run() {
        byte[] primaryBytes;
        byte[] secondaryBytes;

        try {
            FilterEngine.getEffectiveDomain("example.com");

            InputStream is1 = (InputStream) openAsset.invoke("adblock.txt");
            // openAsset may return null; the list then counts as empty rather than failing.
            if (is1 != null) {
                try {
                    primaryBytes = ByteStreamsKt.readBytes(is1);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(is1, th);
                    throw th;
                }
                is1.close();
            } else {
                primaryBytes = new byte[0];
            }

            InputStream is2 = (InputStream) openAsset.invoke("ublock.txt");
            if (is2 != null) {
                try {
                    secondaryBytes = ByteStreamsKt.readBytes(is2);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(is2, th);
                    throw th;
                }
                is2.close();
            } else {
                secondaryBytes = new byte[0];
            }

            if (loadPrimary) {
                FilterEngine.primaryRules = FilterEngine.parseFilterList(primaryBytes, false);
                FilterEngine.primaryLoaded.countDown();
                // The second list is parsed only when it has content, and only under loadPrimary.
                if (secondaryBytes.length != 0) {
                    FilterEngine.secondaryRules = FilterEngine.parseFilterList(secondaryBytes, true);
                }
            }

            if (loadSecondary) {
                // The lookup table is built from both lists together, even when one of them is
                // empty.
                FilterEngine.lookupTable = FilterEngine.parseRules(primaryBytes, secondaryBytes);
            }
        } catch (Exception ignored) {
            // A failed load is dropped; the latches are released below all the same.
        } finally {
            if (loadPrimary) {
                FilterEngine.primaryLoaded.countDown();
            }
            if (loadSecondary) {
                FilterEngine.secondaryLoaded.countDown();
            }
        }
    }
}
