/*
 * Runs one action when posted, picked by the kind fixed at construction. Kind 4 takes the primary
 * clip off the clipboard of its PinSetupActivity target, and every other kind returns at once. The
 * target must have the type its kind casts to, or run throws ClassCastException.
 */
package app.actions;

import android.content.ClipboardManager;

import com.quameren.android.PinSetupActivity;

/** Runnable of several kinds, posted with a delay; the kind picks what the target is. */
public final class ClipboardClearTask implements Runnable {
    public final int kind;
    public final Object target;

    public ClipboardClearTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                // PinSetupActivity: the recovery code copied to the clipboard is taken off it again
                // (60 s after the copy, or when the screen is destroyed first).
                PinSetupActivity activity = (PinSetupActivity) this.target;
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                // getSystemService may return null; then nothing is cleared and no error is
                // raised.
                if (clipboard != null) clipboard.clearPrimaryClip();
                return;
            }
            default:
                return;
        }
    }
}
