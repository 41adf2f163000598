/*
 * Once the dialog is shown, replaces the click handler of its positive button with a
 * RecoverClickListener that holds the text field, that same button, the input layout, the activity
 * and the dialog.
 */
package app.core;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;

public final class LockDialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final TextInputEditText editText;

    public final TextInputLayout inputLayout;

    public final LockActivity activity;

    public LockDialogShowListener(AlertDialog dialog, TextInputEditText textInputEditText, TextInputLayout textInputLayout, LockActivity lockActivity) {
        this.dialog = dialog;
        this.editText = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = lockActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i2 = LockActivity.NONE;
        AlertDialog alertDialog = this.dialog;
        // The button can be fetched only after the dialog is shown, so the wiring happens here; a
        // listener set directly on the button replaces the builder's automatic dismiss, leaving
        // the handler to decide when the dialog closes.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RecoverClickListener(this.editText, alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), this.inputLayout, this.activity, alertDialog));
    }
}
