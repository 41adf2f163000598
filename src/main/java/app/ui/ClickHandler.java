/*
 * One listener class serves several click targets, and kind chooses both the branch and the cast
 * applied to target. Only kind 5 acts; any other kind ignores the click.
 */
package app.ui;

import android.view.View;

import app.prompt.BiometricGate;

/** Click listener of several kinds; the kind picks what the target is and what a click does. */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // A kind 5 instance whose target is not a BiometricGate throws ClassCastException at click
        // time, not when it is built.
        switch (this.kind) {
            case 5:
                // LockActivity's fingerprint area: shows the biometric prompt again.
                ((BiometricGate) this.target).showPrompt();
                return;
            default:
                return;
        }
    }
}
