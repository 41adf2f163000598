package app.core;

import android.content.DialogInterface;
import android.text.Editable;

import com.google.android.material.textfield.TextInputEditText;

import app.vault.VaultEntry;

import java.util.List;

/**
 * Click listener for the activities' AlertDialogs. {@code kind} selects the action;
 * {@code target} and {@code arg0} are the values it works on.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
	/**
	 * Selects the body in onClick. 0 deletes a download, 1 deletes a vault entry, 2 recovers a
	 * purchase, 3 sets lock-after, and any other value sets the volume.
	 */
	public final int kind;
	public final Object target;
	/**
	 * The types of target and arg0 depend on kind. A pair that does not match its kind fails with
	 * ClassCastException on click.
	 */
	public final Object arg0;

	public ActionClickListener(Object target, int kind, Object arg0) {
		this.kind = kind; this.target = target; this.arg0 = arg0;
	}

	@Override public void onClick(DialogInterface d, int w) {
		switch (kind) {
			case 0: { // DownloadsActivity: delete a saved download from the device
				android.net.Uri uri = android.net.Uri.parse(((HistoryItem) target).uri);
				com.quameren.android.DownloadsActivity ctx = (com.quameren.android.DownloadsActivity) arg0;
				// A failed delete is ignored. The open check below decides what happens next.
				try { ctx.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
				try {
					// If the file still opens for reading, the delete did not take effect. The
					// history entry then stays and a snackbar is shown.
					android.os.ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
					if (pfd != null) pfd.close();
				} catch (Exception e) {
					// the file can no longer be opened: drop it from the history
					DownloadManager.removeFromHistory(ctx, ((HistoryItem) target).uri);
					ctx.rebuildItems();
					return;
				}
				ctx.showSnackbar(2131886540);
				return;
			}
			case 1: { // PrivateActivity: delete a vault entry
				PrivateActionRunnable r = new PrivateActionRunnable((VaultEntry) arg0, 2);
				((com.quameren.android.PrivateActivity) target).runVaultEdit(r);
				return;
			}
			case 2: { // ProActivity: recover the purchase by e-mail address
				TextInputEditText et = (TextInputEditText) target;
				Editable text = et.getText();
				// Missing or blank text ends as "", which fails the pattern, so nothing is sent.
				String email = text != null ? kotlin.text.StringsKt.trim(text.toString()).toString() : null;
				if (email == null) email = "";
				java.util.regex.Pattern p = java.util.regex.Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
				if (p.matcher(email).matches()) {
					String emailFinal = email;
					com.quameren.android.ProActivity activity = (com.quameren.android.ProActivity) arg0;
					// The network work runs off the main thread. An address that does not match is
					// dropped without feedback.
					new Thread(new ProRemoteTask(emailFinal, activity), "vh-recover").start();
				}
				return;
			}
			case 3: { // SettingsActivity: lock-after choice, values[w]
				((com.quameren.android.SettingsActivity) target).getSharedPreferences("vh_settings", android.content.Context.MODE_PRIVATE).edit().putLong("lock_after", ((long[]) arg0)[w]).apply();
				d.dismiss(); ((com.quameren.android.SettingsActivity) target).buildRows();
				return;
			}
			default: { // SettingsActivity: volume choice; the first entry clears it
				// Dialog entry w maps to list index w - 1 because entry 0 is the clear choice.
				// Storing null removes the key.
				String volume = w != 0 ? (String) ((List) arg0).get(w - 1) : null;
				((com.quameren.android.SettingsActivity) target).getSharedPreferences("vh_settings", android.content.Context.MODE_PRIVATE).edit().putString("volume", volume).apply();
				d.dismiss(); ((com.quameren.android.SettingsActivity) target).buildRows();
				return;
			}
		}
	}
}
