package ui;

import android.app.Activity;
import android.view.View;

import app.core.AppUpdater;
import app.core.ReleaseInfo;

/**
 * Click listener whose body is picked by kind. Kind 3 starts the update from the saved release
 * (the Settings update badge).
 */
public final class IndexedClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final Object arg;

    public IndexedClickListener(Activity activity, int kind, Object arg) {
        this.activity = activity;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 3:
                AppUpdater.startUpdate(this.activity, (ReleaseInfo) this.arg);
                return;
            default:
                return;
        }
    }
}
