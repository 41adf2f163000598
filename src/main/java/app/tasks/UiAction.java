/*
 * Runs one of two UI updates chosen by kind: for kind 2 it stores a saved-item count and refreshes
 * the downloads list when the count changes. Any other kind gathers vault entries and the last
 * backup time, then posts both to the private activity's UI thread.
 */
package app.tasks;

import app.core.PrivateActivityUpdate;
import app.core.OpenVault;
import app.core.VaultManager;

import app.vault.VaultEntry;

import kotlin.collections.CollectionsKt;

import android.view.View;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.PrivateActivity;

import java.util.ArrayList;
import java.util.List;

public final class UiAction implements Runnable {
    /**
     * Only 2 has its own branch; every other value runs the vault listing branch.
     */
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Arguments come in the order target, value, kind.
     */
    public UiAction(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                downloadsActivity.countStarted = false;
                int position = this.value;
                // Touches the adapter directly, so kind 2 must run on the main thread; refreshes
                // only on change, for example 3 saved and value 3 means no refresh.
                if (downloadsActivity.savedCount != position) {
                    downloadsActivity.savedCount = position;
                    downloadsActivity.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                PrivateActivity privateActivity = (PrivateActivity) this.target;
                int requestedValue = this.value;
                // Stays empty if either listing call throws, so the UI then gets no entries.
                List items = CollectionsKt.emptyList();
                try {
                    ArrayList<VaultEntry> purgedFiles = VaultManager.listLiveEntries();
                    Iterable<VaultEntry> files = VaultManager.listEntries();
                    final ArrayList trashed = new ArrayList();
                    // Trashed entries are those with a nonzero trashedAt; they are appended after
                    // the live entries.
                    for (Object entry : files) {
                        if (((VaultEntry) entry).trashedAt != 0) {
                            trashed.add(entry);
                        }
                    }
                    items = CollectionsKt.plus(purgedFiles, trashed);
                } catch (Exception e) {
                }
                OpenVault vaultKeys = VaultManager.state;
                long backupAt;
                if (vaultKeys != null) {
                    backupAt = VaultManager.loadState(vaultKeys).optLong("backupAt");
                } else {
                    // With no open vault the backup time is 0.
                    backupAt = 0L;
                }
                privateActivity.runOnUiThread(new PrivateActivityUpdate(requestedValue, privateActivity, items, backupAt));
                return;
        }
    }
}
