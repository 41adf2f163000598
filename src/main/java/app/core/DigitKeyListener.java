/*
 * Appends one digit key's character to the calculator's shared expression buffer, first discarding
 * a shown result so that a new entry starts.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import app.refs.Intrinsics;
import com.quameren.android.CoverActivity;

public final class DigitKeyListener implements View.OnClickListener {
    public final CoverActivity activity;
    public final int digit;

    public DigitKeyListener(CoverActivity coverActivity, int digit) {
        this.activity = coverActivity;
        this.digit = digit;
    }

    @Override
    public final void onClick(View view) {
        // Adding 48, the code of '0', maps digit 0 to '0' and 9 to '9'.
        char digitChar = (char) (this.digit + 48);
        CoverActivity coverActivity = this.activity;
        StringBuilder sb = coverActivity.expression;
        if (coverActivity.resultShown) {
            sb.setLength(0);
            TextView textView = coverActivity.exprView;
            if (textView == null) {
                Intrinsics.throwUninitialized("exprView");
                throw null;
            }
            textView.setText("");
            coverActivity.resultShown = false;
        }
        // The buffer is capped at 40 characters. Further digits are ignored, but the view still
        // redraws.
        if (sb.length() < 40) {
            sb.append(digitChar);
        }
        coverActivity.refreshValueView();
    }
}
