/*
 * Runnable that opens the lock screen activity for mode 0, or calls the cover activity's
 * openWebActivity for any other mode.
 */
package app.core;

import android.content.Intent;

import com.quameren.android.CoverActivity;
import com.quameren.android.LockActivity;

public final class LaunchTask implements Runnable {
    public final int mode;
    /**
     * The activity used both to start the lock screen and as the target of openWebActivity.
     */
    public final CoverActivity activity;

    public LaunchTask(CoverActivity coverActivity, int mode) {
        this.mode = mode;
        this.activity = coverActivity;
    }

    @Override
    public final void run() {
        CoverActivity coverActivity = this.activity;
        switch (this.mode) {
            case 0: {
                int none = CoverActivity.NONE;
                coverActivity.startActivity(new Intent(coverActivity, LockActivity.class));
                return;
            }
            default: {
                int none = CoverActivity.NONE;
                coverActivity.openWebActivity();
                return;
            }
        }
    }
}
