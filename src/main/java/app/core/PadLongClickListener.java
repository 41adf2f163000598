/*
 * A long press on backspace clears the whole PinPad entry and redraws the dots; returning true
 * consumes the press, so no ordinary click follows.
 */
package app.core;

import android.view.View;

public final class PadLongClickListener implements View.OnLongClickListener {
    public final PinPad pad;

    public PadLongClickListener(PinPad pinPad) {
        this.pad = pinPad;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        this.pad.entered.setLength(0);
        this.pad.updateDots();
        return true;
    }
}
