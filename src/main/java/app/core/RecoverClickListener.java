/*
 * Handles the submit button of the lock screen's recovery dialog. It reads the typed answer,
 * treating a null text as "". It disables the button and clears the old error, then hands the
 * answer to a DispatchTask built with kind 2 on a new thread named vh-recover, so the check runs
 * off the UI thread.
 */
package app.core;

import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;

public final class RecoverClickListener implements View.OnClickListener {
    public final TextInputEditText input;
    public final Button button;
    public final TextInputLayout layout;
    public final LockActivity activity;
    public final androidx.appcompat.app.AlertDialog dialog;

    public RecoverClickListener(TextInputEditText input, Button button,
                                 TextInputLayout layout, LockActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        this.input = input;
        this.button = button;
        this.layout = layout;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int i = LockActivity.NONE;
        Editable editable = this.input.getText();
        String answer = editable != null ? editable.toString() : null;
        if (answer == null) {
            answer = "";
        }
        Button button = this.button;
        // The button is disabled and the previous error cleared before the thread starts. Nothing
        // here re-enables the button.
        button.setEnabled(false);
        this.layout.setError(null);
        Thread thread = new Thread(
                new DispatchTask(this.activity, answer, button,
                        this.dialog, this.layout, 2),
                "vh-recover");
        thread.start();
    }
}
