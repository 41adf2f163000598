/*
 * Handles a click on the restore dialog's confirm button. It reads the entered code, disables the
 * button, clears any earlier error, and hands the code to an ActionTask on a new thread. The
 * button stays disabled until RestoreKeyTask enables it again, so no second check can start from
 * this dialog while one is running.
 */
package app.core;

import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.PrivateActivity;

import androidx.appcompat.app.AlertDialog;
import app.tasks.KeyRequest;

public final class RestoreClickListener implements View.OnClickListener {
    public final TextInputEditText input;
    public final Button button;
    public final TextInputLayout inputLayout;
    public final KeyRequest keyRequest;
    public final PrivateActivity activity;
    public final AlertDialog dialog;
    public final Uri uri;

    public RestoreClickListener(TextInputEditText input, Button button, TextInputLayout inputLayout, KeyRequest keyRequest, PrivateActivity activity, AlertDialog dialog, Uri uri) {
        this.input = input;
        this.button = button;
        this.inputLayout = inputLayout;
        this.keyRequest = keyRequest;
        this.activity = activity;
        this.dialog = dialog;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        Editable text = input.getText();
        String entered;
        if (text != null) {
            entered = text.toString();
        } else {
            entered = null;
        }
        // Missing text becomes "", so ActionTask never receives null.
        String code = entered == null ? "" : entered;
        Button button = this.button;
        button.setEnabled(false);
        TextInputLayout inputLayout = this.inputLayout;
        // Clearing the error first removes the last attempt's message while the new check runs.
        inputLayout.setError(null);
        PrivateActivity activity = this.activity;
        AlertDialog dialog = this.dialog;
        Uri uri = this.uri;
        KeyRequest keyRequest = this.keyRequest;
        // The code is checked off the main thread
        ActionTask task = new ActionTask(keyRequest, code, activity, button, inputLayout, dialog, uri);
        // Each click starts a new named thread. The disabled button keeps further clicks out until
        // it is enabled again.
        new Thread(task, "vh-restore-code").start();
    }
}
