/*
 * Applies window insets by kind. Kind 4 pads a PlayerActivity's controls and its top bar view from
 * the system bar and cutout insets, and other kinds do nothing. The insets object is always
 * returned as it came in, so nothing is consumed here.
 */
package app.callbacks;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.quameren.android.PlayerActivity;
import com.quameren.android.R;

/**
 * Window-insets listener of several kinds; kind 4 keeps PlayerActivity's controls and top bar
 * clear of the system bars and the display cutout, the video itself stays full screen.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public InsetsListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 4: {
                PlayerActivity activity = (PlayerActivity) this.target;
                // 135 is systemBars | displayCutout.
                Insets bars = insets.getInsets(135);
                int edge = activity.dpToPx(16);
                int gap = activity.dpToPx(8);
                // The sides get the bar inset plus 16 dp. The controls' top gets only 8 dp,
                // because the top bar takes bars.top, and the bottom gets 8 dp on top of the bar
                // inset. Example: with bars.left 0 and dpToPx(16) giving 48, the left padding is
                // 48.
                activity.controls.setPadding(bars.left + edge, gap, bars.right + edge, bars.bottom + gap);
                View top = activity.findViewById(R.id.player_top);
                top.setPadding(bars.left + edge, bars.top + gap, bars.right + edge, gap);
                return insets;
            }
            default:
                return insets;
        }
    }
}
