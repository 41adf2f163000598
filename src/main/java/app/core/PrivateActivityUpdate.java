/*
 * Delivers a finished list load to a PrivateActivity: it stores the entries and the last backup
 * time, then refreshes the list.
 */
package app.core;

import com.quameren.android.PrivateActivity;

import java.util.List;

public final class PrivateActivityUpdate implements Runnable {
    public final PrivateActivity activity;
    public final Object files;
    public final long timestamp;
    public final int token;

    public PrivateActivityUpdate(int i, PrivateActivity privateActivity, List list, long j) {
        this.token = i;
        this.activity = privateActivity;
        this.files = list;
        this.timestamp = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PrivateActivity privateActivity = this.activity;
        // Results are dropped when the activity is destroyed or when loadSeq no longer matches
        // this load. For example, a load tagged 3 is ignored once loadSeq reads 4.
        if (this.token != privateActivity.loadSeq || privateActivity.isDestroyed()) {
            return;
        }
        privateActivity.allItems = (List) this.files;
        privateActivity.lastBackupTime = this.timestamp;
        privateActivity.updateList();
    }
}
