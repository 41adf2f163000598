/*
 * Comparator over VaultEntry objects whose sort key is picked by mode. Mode 0 sorts by name
 * ignoring case, ascending. Mode 1 sorts by bytes, largest first. Mode 2 and any other mode sort
 * by addedAt, largest first.
 */
package app.core;

import java.util.Comparator;
import java.util.Locale;

import app.compare.Comparisons;
import app.refs.Intrinsics;
import app.vault.VaultEntry;

public final class VaultEntryComparator implements Comparator {

    public final int mode;

    public VaultEntryComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                VaultEntry vaultEntry = (VaultEntry) obj;
                // Locale.ROOT keeps the lower-casing, and so the order, the same whatever the
                // device locale is.
                String lowerCase = vaultEntry.name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue("toLowerCase(...)", lowerCase);
                String lowerCase2 = ((VaultEntry) obj2).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue("toLowerCase(...)", lowerCase2);
                return Comparisons.compareValues(lowerCase, lowerCase2);
            case 1:
                // obj2 is passed first here, which reverses the order to descending.
                return Comparisons.compareValues(((VaultEntry) obj2).bytes, ((VaultEntry) obj).bytes);
            case 2:
                return Comparisons.compareValues(((VaultEntry) obj2).addedAt, ((VaultEntry) obj).addedAt);
            default:
                return Comparisons.compareValues(((VaultEntry) obj2).addedAt, ((VaultEntry) obj).addedAt);
        }
    }
}
