/*
 * Dialog button handler that renames a vault entry. It reads the text field when clicked, cleans
 * it with VaultUtils.sanitizeFileName and passes the edit to PrivateActivity.runVaultEdit.
 */
package app.core;

import android.content.DialogInterface;
import android.text.Editable;

import com.google.android.material.textfield.TextInputEditText;
import com.quameren.android.PrivateActivity;

import app.vault.VaultEntry;
import app.vault.VaultUtils;

public final class PrivateRenameListener implements DialogInterface.OnClickListener {
    public final PrivateActivity activity;
    public final TextInputEditText input;
    public final VaultEntry item;

    public PrivateRenameListener(TextInputEditText textInputEditText, PrivateActivity privateActivity, VaultEntry vaultEntry) {
        this.input = textInputEditText;
        this.activity = privateActivity;
        this.item = vaultEntry;
    }

    /**
     * The button index is ignored. Missing text becomes "" so sanitizeFileName never receives
     * null.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PrivateActivity privateActivity = this.activity;
        VaultEntry vaultEntry = this.item;
        Editable text = this.input.getText();
        String name = text != null ? text.toString() : null;
        // runVaultEdit receives the sanitized name, never the raw text, inside a DeferredAction of
        // kind 2 together with the entry.
        privateActivity.runVaultEdit(new DeferredAction(vaultEntry, 2, VaultUtils.sanitizeFileName(name == null ? "" : name)));
    }
}
