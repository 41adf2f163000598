/*
 * Handles taps on one vault entry row in PrivateActivity, with action picking the behavior. Action
 * 0 runs the edit of PrivateActionRunnable action 0, action 1 opens the entry in PlayerActivity,
 * and other values show an overflow menu. Edits go through runVaultEdit, and menu choices are
 * passed on to a PaddingInsetsListener.
 */
package app.core;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.quameren.android.PlayerActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.R;

import app.vault.VaultEntry;

public final class PrivateItemClickListener implements View.OnClickListener {
    public final int action;
    public final PrivateActivity activity;
    public final VaultEntry item;

    public PrivateItemClickListener(PrivateActivity privateActivity, VaultEntry vaultEntry, int i) {
        this.action = i;
        this.activity = privateActivity;
        this.item = vaultEntry;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        VaultEntry vaultEntry = this.item;
        PrivateActivity privateActivity = this.activity;
        switch (this.action) {
            case 0:
                privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 0));
                return;
            case 1:
                // In trash mode a tap performs the same edit as action 0 instead of playing the
                // file.
                if (privateActivity.trashMode) {
                    privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 0));
                    return;
                }
                String str = vaultEntry.id;
                c1.e_2.e("id", str);
                // PlayerActivity receives only the entry id, under the key "id".
                Intent putExtra = new Intent(privateActivity, (Class<?>) PlayerActivity.class).putExtra("id", str);
                c1.e_2.d("putExtra(...)", putExtra);
                privateActivity.startActivity(putExtra);
                return;
            default:
                c1.e_2.b(view);
                PopupMenu popupMenu = new PopupMenu(privateActivity, view);
                Menu menu = popupMenu.getMenu();
                // Trash mode offers ids 10 and 11, and the normal list offers ids 1 to 4. The
                // listener below receives these ids, and the fourth argument sets their order in
                // the menu.
                if (privateActivity.trashMode) {
                    menu.add(0, 10, 0, R.string.action_restore);
                    menu.add(0, 11, 1, R.string.action_delete_forever);
                } else {
                    menu.add(0, 1, 0, R.string.action_open);
                    menu.add(0, 2, 1, R.string.action_rename);
                    menu.add(0, 3, 2, R.string.action_duplicate);
                    menu.add(0, 4, 3, R.string.action_delete);
                }
                popupMenu.setOnMenuItemClickListener(new PaddingInsetsListener(privateActivity, vaultEntry, 3));
                popupMenu.show();
                return;
        }
    }
}
