/*
 * A Runnable shared by several delayed jobs. Kind 2 treats target as a LockActivity and updates
 * its lockout countdown; every other kind does nothing.
 */
package app.ui;

import com.quameren.android.LockActivity;

/** Runnable of several kinds, posted with a delay; the kind picks what the target is. */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The cast happens only inside case 2, so a wrong target type fails when the task runs,
        // not when it is built.
        switch (this.kind) {
            case 2:
                // LockActivity's once-a-second lockout tick; it posts itself again while time is left.
                ((LockActivity) this.target).updateLockoutCountdown();
                return;
            default:
                return;
        }
    }
}
