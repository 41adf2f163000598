/*
 * Groups three callbacks of the vault list screen in one class, all sharing the same
 * PrivateActivity. The file-picker result starts either a restore read on a new thread or a backup
 * through the vault service. The menu handler runs toolbar actions. The insets handler pads the
 * toolbar and list around the system bars. Only the picker callback uses kind; the other two
 * handlers ignore it.
 */
package app.core;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.quameren.android.PrivateActivity;

import app.tasks.BackgroundTask;

public final class PrivateScreenCallbacks implements ActivityResultCallback<Uri>, Toolbar.OnMenuItemClickListener, OnApplyWindowInsetsListener {
	/**
	 * 0 selects the restore path in onActivityResult, and any other value selects backup.
	 */
	public final int kind;
	public final PrivateActivity activity;

	public PrivateScreenCallbacks(PrivateActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/**
	 * Picker result callback. A null Uri is ignored.
	 */
	@Override public void onActivityResult(Uri obj) {
		PrivateActivity a = activity;
		Uri u = (Uri) obj;
		switch (kind) {
			case 0: { // restore: read the picked backup file
				if (u != null) {
					// Flag 1 asks for persistable read access. A failure is ignored because the
					// read starts right away.
					try { a.getContentResolver().takePersistableUriPermission(u, 1); } catch (Exception ignored) {}
					// BackgroundTask kind 6 reads the file on its own thread, so the picker
					// callback returns at once.
					new Thread(new BackgroundTask(a, 6, u),
							"vh-restore-read").start();
				}
				return;
			}
			default: { // backup: write to the picked file
				if (u != null) {
					// Flag 3 asks for read and write access, since the backup is written to this
					// Uri.
					try { a.getContentResolver().takePersistableUriPermission(u, 3); } catch (Exception ignored) {}
					// The backup itself runs in the vault service under the action name "backup",
					// with the picked Uri.
					AppUtilsKt.startVaultService(a, "backup", u);
				}
				return;
			}
		}
	}

	@Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(135); // system bars and display cutout
		PrivateActivity a = activity;
		// At density 2.0, gap is 48 px and edge is 24 px.
		float d = a.getResources().getDisplayMetrics().density;
		View toolbarView = a.toolbar;
		// The toolbar keeps its own bottom padding.
		toolbarView.setPadding(bars.left, bars.top, bars.right, toolbarView.getPaddingBottom());
		View listView = a.list;
		// The casts truncate, so at density 2.625 the gap is 63 px and the edge is 31 px (31.5
		// rounded down).
		int gap = (int) (24 * d);
		int edge = (int) (12 * d);
		// The bottom inset plus the gap keeps the last row clear of the system bars.
		listView.setPadding(bars.left + edge, listView.getPaddingTop(), bars.right + edge, bars.bottom + gap);
		// The insets come back unchanged and are not consumed here.
		return insets;
	}

	@Override public boolean onMenuItemClick(MenuItem item) {
		PrivateActivity a = activity;
		int id = item.getItemId();
		if (id == 2131362313) { // sort order choice
			String[] modes = {
					a.getString(2131886332),
					a.getString(2131886331),
					a.getString(2131886333),
			};
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
			builder.setTitle(2131886330);
			// The DialogChoiceListener of kind 0 handles the tap on a sort mode.
			DialogChoiceListener listenerNoLabel = new DialogChoiceListener(a, 0);
			// Preselects the stored vault_sort index, so the order of modes must match the stored
			// values.
			builder.setSingleChoiceItems((CharSequence[]) modes, a.getSharedPreferences("vh_settings", 0).getInt("vault_sort", 0), listenerNoLabel);
			builder.show();
			return true;
		}
		if (id == 2131362392) { // trash
			a.setTrashMode(true);
			return true;
		}
		if (id == 2131361879) { // export
			// Export has no AppState check here, unlike restore.
			a.exportBackup();
			return true;
		}
		if (id == 2131362257) { // restore
			// Consumed but ignored while a task runs, so a second task cannot start.
			if (AppState.state != null) return true;
			// The grace extension runs before launch, so it is already in place when the picker
			// opens.
			AppLockManager.extendGrace();
			a.filePicker.launch(new String[]{"*/*"});
			return true;
		}
		if (id == 2131362095) { // lock_vault
			AppLockManager.lockNow();
			return true;
		}
		// Unknown ids return false, which leaves the click unhandled by this listener.
		return false;
	}
}
