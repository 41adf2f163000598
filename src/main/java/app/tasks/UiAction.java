package app.tasks;

import B.b_2;

import app.core.PrivateActivityUpdate;
import app.core.VaultKeys;
import app.core.VaultManager;

import app.vault.VaultEntry;

import S0.q_2;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.PrivateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches on kind like BackgroundTask. What value means depends on the case.
 */
public final class UiAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public UiAction(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((b_2) this.target).g(this.value);
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                // p.get() can return null. The sheet is only moved when a view is present.
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.y(view, this.value, false);
                }
                return;
            case 2:
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                // countStarted is cleared on every run. The adapter is refreshed only when the
                // position actually changes.
                downloadsActivity.countStarted = false;
                int position = this.value;
                if (downloadsActivity.lastPosition != position) {
                    downloadsActivity.lastPosition = position;
                    downloadsActivity.adapter.a.b();
                    return;
                }
                return;
            default:
                PrivateActivity privateActivity = (PrivateActivity) this.target;
                int requestedValue = this.value;
                int privateState = PrivateActivity.DEFAULT_STATE;
                // This default list is kept if purging or listing throws. It is replaced only when
                // both calls succeed.
                List items = q_2.a;
                try {
                    ArrayList<VaultEntry> purgedFiles = VaultManager.purgeExpiredFiles();
                    Iterable<VaultEntry> files = VaultManager.listFiles();
                    final ArrayList trashed = new ArrayList();
                    for (Object entry : files) {
                        // Only entries with a non-zero trashedAt are collected.
                        if (((VaultEntry) entry).trashedAt != 0) {
                            trashed.add(entry);
                        }
                    }
                    items = S0.h.v0(purgedFiles, trashed);
                } catch (Exception e) {
                }
                VaultKeys vaultKeys = VaultManager.state;
                long backupAt;
                if (vaultKeys != null) {
                    // loadState runs outside the try. If it throws, the exception propagates and
                    // no UI update is posted. Without vault state, backupAt is 0.
                    backupAt = VaultManager.loadState(vaultKeys).optLong("backupAt");
                } else {
                    backupAt = 0L;
                }
                privateActivity.runOnUiThread(new PrivateActivityUpdate(requestedValue, privateActivity, items, backupAt));
                return;
        }
    }
}
