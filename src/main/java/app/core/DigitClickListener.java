/*
 * Appends one fixed digit to the shared PinPad entry when its button is tapped, clearing any shown
 * message and redrawing the dots.
 */
package app.core;

import android.view.View;

import app.refs.NullChecks;

public final class DigitClickListener implements View.OnClickListener {
    public final PinPad pad;

    public final View digitView;
    public final char digit;

    public DigitClickListener(PinPad pinPad, View view, char c) {
        this.pad = pinPad;
        this.digitView = view;
        this.digit = c;
    }

    @Override
    public final void onClick(View view) {
        View view2 = this.digitView;
        NullChecks.checkNotNull(view2);
        // Entries are capped at 12 characters, so further taps do nothing, not even the haptic
        // feedback.
        if (this.pad.entered.length() >= 12) {
            return;
        }
        view2.performHapticFeedback(3);
        this.pad.messageView.setText("");
        this.pad.entered.append(this.digit);
        this.pad.updateDots();
    }
}
