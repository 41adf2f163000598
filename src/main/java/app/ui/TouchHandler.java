/*
 * A touch listener whose kind 1 turns a long press on the calculator key into opening the lock
 * screen. It posts a Runnable on the activity's Handler and removes it when the press ends.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.quameren.android.CoverActivity;

/** Touch listener of several kinds; the kind picks what the target is. */
public final class TouchHandler implements View.OnTouchListener {
    /** How long the calculator's calc_backspace key (=) must be held before the lock screen opens. */
    public static final long HOLD_MS = 2000L;

    public final int kind;
    public final Object target;

    public TouchHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 1: {
                // CoverActivity's calc_backspace key (=): holding it opens LockActivity (openLockRunnable);
                // lifting the finger earlier cancels that.
                CoverActivity activity = (CoverActivity) this.target;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Clearing first means a second ACTION_DOWN restarts the two-second wait
                    // instead of queuing a second open.
                    activity.handler.removeCallbacks(activity.openLockRunnable);
                    activity.handler.postDelayed(activity.openLockRunnable, HOLD_MS);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Lifting at 1500 ms removes the pending open; lifting at 2500 ms is too late,
                    // because it has already run. ACTION_MOVE leaves the timer running.
                    activity.handler.removeCallbacks(activity.openLockRunnable);
                }
                // Not consumed, so the key's own click still happens.
                return false;
            }
            default:
                return false;
        }
    }
}
