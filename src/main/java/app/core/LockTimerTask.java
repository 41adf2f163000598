/*
 * Locks the app once nothing is active and the grace deadline has passed. While the deadline is
 * still ahead, it reschedules itself for one second after it.
 */
package app.core;

import android.os.SystemClock;

public final class LockTimerTask implements Runnable {
    @Override
    public final void run() {
        if (AppLockManager.activeCount != 0) {
            return;
        }
        long remaining = AppLockManager.graceUntil - SystemClock.elapsedRealtime();
        if (remaining > 0) {
            AppLockManager.handler.postDelayed(this, remaining + 1000);
            return;
        }
        AppLockManager appLockManager = AppLockManager.INSTANCE;
        AppLockManager.lockNow();
    }
}
