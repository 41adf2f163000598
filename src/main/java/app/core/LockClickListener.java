/*
 * Routes a click to a LockActivity action chosen by kind: 0 opens the PIN dialog, and any other
 * value starts the fingerprint prompt.
 */
package app.core;

import android.view.View;

import com.quameren.android.LockActivity;

public final class LockClickListener implements View.OnClickListener {

    /**
     * Fixed at construction; only 0 is distinguished, so every other value selects the fingerprint
     * prompt.
     */
    public final int kind;

    public final LockActivity activity;

    public LockClickListener(LockActivity lockActivity, int i2) {
        this.kind = i2;
        this.activity = lockActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LockActivity lockActivity = this.activity;
                int i2 = LockActivity.NONE;
                lockActivity.showPinDialog();
                break;
            default:
                LockActivity lockActivity2 = this.activity;
                int i4 = LockActivity.NONE;
                lockActivity2.showFingerprintPrompt();
                break;
        }
    }
}
