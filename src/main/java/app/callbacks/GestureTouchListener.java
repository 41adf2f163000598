/*
 * Passes touches to a target chosen by kind. For kind 2 the target must be a GestureDetector, and
 * its onTouchEvent result is returned, so the touch counts as consumed only when the detector used
 * it. Every other kind returns false.
 */
package app.callbacks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of several kinds; kind 2 hands every touch to a GestureDetector (PlayerActivity's
 * stage and controls).
 */
public final class GestureTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public GestureTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 2:
                return ((GestureDetector) this.target).onTouchEvent(event);
            default:
                return false;
        }
    }
}
