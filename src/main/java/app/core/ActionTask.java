/*
 * Packs the arguments of one of two deferred jobs into shared untyped fields and replays them in
 * run, choosing the branch by kind. Kind 0 forwards the stored strings, media kind and map to
 * MediaDetector.resolveStream. Kind 1 tries to unwrap a private key from the KeyRequest with the
 * stored text, then posts the outcome, with the button, input layout, dialog and uri, to the
 * activity's UI thread as a RestoreKeyTask.
 */
package app.core;

import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.PrivateActivity;

import app.tasks.KeyRequest;
import app.vault.MediaKind;
import app.vault.VaultUtils;

import java.security.PrivateKey;
import java.util.Map;

public final class ActionTask implements Runnable {

    /**
     * Set to 0 by the media constructor and to 1 by the key constructor; run treats every non-zero
     * value as the key branch.
     */
    public final int kind;

    public final Object owner;

    public final String text;

    /**
     * These five Object slots hold different types per kind, so each cast in run must match what
     * the matching constructor stored; for kind 0, uri holds a String, layout a Map and dialog a
     * String.
     */
    public final Object activity;
    public final Object button;

    public final Object dialog;
    public final Object layout;
    public final Object uri;

    public ActionTask(MediaDetector apiClient, String str, MediaKind mediaKind, String str2, String str3, Map map, String str4) {
        this.kind = 0;
        this.owner = apiClient;
        this.text = str;
        this.activity = mediaKind;
        this.button = str2;
        this.uri = str3;
        this.layout = map;
        this.dialog = str4;
    }

    public ActionTask(KeyRequest keyRequest, String str, PrivateActivity privateActivity, Button button, TextInputLayout textInputLayout, AlertDialog dialog, Uri uri) {
        this.kind = 1;
        this.owner = keyRequest;
        this.text = str;
        this.activity = privateActivity;
        this.button = button;
        this.layout = textInputLayout;
        this.dialog = dialog;
        this.uri = uri;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                ((MediaDetector) this.owner).resolveStream(this.text, (MediaKind) this.activity, (String) this.button, (String) this.uri, (Map) this.layout, (String) this.dialog);
                break;
            default:
                KeyRequest keyRequest = (KeyRequest) this.owner;
                // Stays null when unwrapping throws, so a wrong text or unreadable key data
                // reaches RestoreKeyTask as a null key instead of an exception.
                PrivateKey privateKey = null;
                try {
                    privateKey = VaultUtils.unwrapPrivateKey((byte[]) keyRequest.salt, keyRequest.iterations, (byte[]) keyRequest.wrapped, this.text);
                } catch (Exception e) {
                }
                PrivateKey privateKey2 = privateKey;
                TextInputLayout textInputLayout = (TextInputLayout) this.layout;
                PrivateActivity privateActivity = (PrivateActivity) this.activity;
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                Button button = (Button) this.button;
                Uri uri = (Uri) this.uri;
                // The widgets are touched only from the posted task, after the key work in this
                // method has finished.
                privateActivity.runOnUiThread(new RestoreKeyTask(button, privateKey2, textInputLayout, privateActivity, alertDialog, uri));
                break;
        }
    }
}
