/*
 * Runs a repeating task by kind. Kind 3 calls updateProgress on a PlayerActivity and reschedules
 * itself on that activity's handler, so the loop keeps going until something removes it. Other
 * kinds do nothing.
 */
package app.callbacks;

import com.quameren.android.PlayerActivity;

/**
 * Runnable of several kinds; kind 3 is PlayerActivity's progress tick: it refreshes the seek bar and
 * the time, then posts itself again. onPause removes it and onResume posts it once more.
 */
public final class ProgressRunnable implements Runnable {
    /**
     * 500 ms gives two refreshes a second. The delay counts from the end of one tick, so a slow
     * updateProgress stretches the period.
     */
    public static final long TICK_MS = 500L;

    public final int kind;
    public final Object target;

    public ProgressRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                PlayerActivity activity = (PlayerActivity) this.target;
                activity.updateProgress();
                // A removeCallbacks before the post keeps a second post (onResume) from doubling
                // the tick.
                activity.handler.removeCallbacks(this);
                activity.handler.postDelayed(this, TICK_MS);
                return;
            }
            default:
                return;
        }
    }
}
