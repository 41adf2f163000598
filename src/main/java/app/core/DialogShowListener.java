/*
 * Installs the restore dialog's confirm-button handler once the dialog is shown. The handler is a
 * RestoreClickListener that gets the input field, its layout, the KeyRequest, the activity, the
 * dialog and the target Uri. Because the listener is set on the button itself, a click no longer
 * dismisses the dialog on its own. That lets RestoreKeyTask keep the dialog open and show an error
 * when a code is rejected.
 */
package app.core;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.PrivateActivity;

import androidx.appcompat.app.AlertDialog;
import app.tasks.KeyRequest;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final TextInputEditText input;
    public final TextInputLayout inputLayout;
    public final KeyRequest keyRequest;
    public final PrivateActivity activity;
    public final Uri uri;

    public DialogShowListener(AlertDialog dialog, TextInputEditText input, TextInputLayout inputLayout, KeyRequest keyRequest, PrivateActivity activity, Uri uri) {
        this.dialog = dialog;
        this.input = input;
        this.inputLayout = inputLayout;
        this.keyRequest = keyRequest;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // The positive button gets its own handler once the dialog is shown
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        TextInputEditText input = this.input;
        TextInputLayout inputLayout = this.inputLayout;
        PrivateActivity activity = this.activity;
        Uri uri = this.uri;
        KeyRequest keyRequest = this.keyRequest;
        // A fresh listener is built on each show and replaces any earlier one on the button.
        positiveButton.setOnClickListener(new RestoreClickListener(input, positiveButton, inputLayout, keyRequest, activity, dialog, uri));
    }
}
