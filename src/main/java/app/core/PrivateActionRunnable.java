/*
 * Performs one edit on a vault entry when invoked, with the kind fixed by action: 0 and 1 rewrite
 * a fresh copy of the stored entry, and any other value deletes the entry. The item click listener
 * hands it to PrivateActivity.runVaultEdit.
 */
package app.core;

import com.quameren.android.PrivateActivity;

import app.vault.VaultEntry;
import kotlin.jvm.functions.Function0;

public final class PrivateActionRunnable implements Function0 {
    public final int action;
    public final VaultEntry item;

    public PrivateActionRunnable(VaultEntry vaultEntry, int i) {
        this.action = i;
        this.item = vaultEntry;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.action) {
            case 0:
                OpenVault vaultKeys = VaultManager.state;
                // The entry is read again by id instead of using item, so the copy starts from the
                // stored state; if the entry no longer exists, nothing is written.
                VaultEntry loadFileDetails = VaultManager.getEntry(this.item.id);
                if (loadFileDetails != null) {
                    VaultEntry copy = VaultEntry.copyWith(loadFileDetails, null, null, 0L, 0L, 0L, 2047);
                    VaultManager.updateEntry(copy);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                OpenVault vaultKeys2 = VaultManager.state;
                VaultEntry loadFileDetails2 = VaultManager.getEntry(this.item.id);
                if (loadFileDetails2 != null) {
                    // This is the same as action 0, except that the current time replaces 0 as the
                    // third long argument.
                    VaultEntry copy2 = VaultEntry.copyWith(loadFileDetails2, null, null, 0L, 0L, System.currentTimeMillis(), 2047);
                    VaultManager.updateEntry(copy2);
                }
                return kotlin.Unit.INSTANCE;
            default:
                OpenVault vaultKeys3 = VaultManager.state;
                VaultManager.deleteFile(this.item);
                return kotlin.Unit.INSTANCE;
        }
    }
}
