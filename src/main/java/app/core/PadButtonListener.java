/*
 * Handles taps on the pad's backspace button (action 0) and its submit button (any other action),
 * both acting on the shared PinPad entry.
 */
package app.core;

import android.view.View;

import app.refs.NullChecks;

import com.quameren.android.R;

public final class PadButtonListener implements View.OnClickListener {
    public final int action;

    public final PinPad pad;

    public PadButtonListener(PinPad pinPad, int i) {
        this.action = i;
        this.pad = pinPad;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Backspace on an empty entry only redraws the dots.
                if (this.pad.entered.length() > 0) {
                    StringBuilder sb = this.pad.entered;
                    sb.deleteCharAt(sb.length() - 1);
                }
                this.pad.updateDots();
                return;
            default:
                // Submit needs at least six digits; a shorter entry shows an error and is kept.
                if (this.pad.entered.length() < 6) {
                    this.pad.showMessage(this.pad.root.getContext().getString(R.string.err_pin_too_short));
                    return;
                }
                String strSb = this.pad.entered.toString();
                NullChecks.checkResult("toString(...)", strSb);
                // The entry is cleared and the dots redrawn before onComplete runs, so the
                // callback sees an empty pad and the PIN remains only in strSb.
                this.pad.entered.setLength(0);
                this.pad.updateDots();
                this.pad.onComplete.invoke(strSb);
                return;
        }
    }
}
