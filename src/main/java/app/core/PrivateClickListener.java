package app.core;

import android.view.View;

/**
 * Click listener for PrivateActivity's buttons; {@code kind} selects the action.
 */
public final class PrivateClickListener implements View.OnClickListener {
    public final int kind;
    public final com.quameren.android.PrivateActivity activity;

    /**
     * kind 0 closes the vault and 1 picks files. Every other value exports a backup.
     */
    public PrivateClickListener(com.quameren.android.PrivateActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: { // pick files to add, unless a task is already running
                com.quameren.android.PrivateActivity a = activity;
                if (AppState.state == null) {
                    // The grace is extended before the system picker takes the foreground.
                    AppLockManager.extendGrace();
                    a.filePicker.launch(new String[]{"*/*"});
                }
                return;
            }
            default: {
                activity.exportBackup();
                return;
            }
        }
    }
}
