/*
 * Applies the result of a restore-code check to the dialog. It re-enables the confirm button, then
 * takes one of two paths. If no key came back, it shows an error on the input layout. Otherwise it
 * closes the dialog, stores the key in AppState, and starts the vault service with the "restore"
 * action for the chosen Uri. It changes views, so it has to run on the main thread.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.PrivateActivity;

import java.security.PrivateKey;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

public final class RestoreKeyTask implements Runnable {
    public final Button button;
    public final PrivateKey privateKey;
    public final TextInputLayout inputLayout;
    public final PrivateActivity activity;
    public final AlertDialog dialog;
    public final Uri uri;

    public RestoreKeyTask(Button button, PrivateKey privateKey, TextInputLayout inputLayout, PrivateActivity activity, AlertDialog dialog, Uri uri) {
        this.button = button;
        this.privateKey = privateKey;
        this.inputLayout = inputLayout;
        this.activity = activity;
        this.dialog = dialog;
        this.uri = uri;
    }

    @Override
    public final void run() {
        View button = this.button;
        PrivateKey privateKey = this.privateKey;
        TextInputLayout inputLayout = this.inputLayout;
        Context context = this.activity;
        AppCompatDialog dialog = this.dialog;
        Uri uri = this.uri;
        // The button is enabled again on both outcomes, so the user can retry after a rejection.
        button.setEnabled(true);
        // No key means the entered code was rejected
        if (privateKey == null) {
            // The message is the string resource with this id. The dialog stays open for another
            // attempt.
            inputLayout.setError(context.getString(2131886530));
            return;
        }
        dialog.dismiss();
        TaskState state = AppState.state;
        // The key must be stored before the restore task starts; TaskRunnable's vault job
        // clears it when the job ends.
        AppState.privateKey = privateKey;
        // The chosen Uri is passed to the service together with the action name.
        AppUtilsKt.startVaultService(context, "restore", uri);
    }
}
