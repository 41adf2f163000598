package app.core;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import com.quameren.android.PrivateActivity;

import app.tasks.BackgroundTask;

public final class PrivateResultListener implements b.b_2, l.k1, L.o_2 {
	public final int kind;
	public final PrivateActivity activity;

	public PrivateResultListener(PrivateActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	/**
	 * Picker result callback. A null Uri is ignored.
	 */
	@Override public void a(Object obj) {
		PrivateActivity a = activity;
		Uri u = (Uri) obj;
		switch (kind) {
			case 0: { // restore: read the picked backup file
				if (u != null) {
					// Flag 1 asks for persistable read access. A failure is ignored because the
					// read starts right away.
					try { a.getContentResolver().takePersistableUriPermission(u, 1); } catch (Exception ignored) {}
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
					AppUtilsKt._startService(a, "backup", u);
				}
				return;
			}
		}
	}

	@Override public L.k0_2 h(View v, L.k0_2 insets) {
		C.b_2 bars = insets.a.f(135); // system bars and display cutout
		PrivateActivity a = activity;
		// At density 2.0, gap is 48 px and edge is 24 px.
		float d = a.getResources().getDisplayMetrics().density;
		View toolbarView = a.toolbar;
		// The toolbar keeps its own bottom padding.
		toolbarView.setPadding(bars.a, bars.b, bars.c, toolbarView.getPaddingBottom());
		View listView = a.list;
		int gap = (int) (24 * d);
		int edge = (int) (12 * d);
		// The bottom inset plus the gap keeps the last row clear of the system bars.
		listView.setPadding(bars.a + edge, listView.getPaddingTop(), bars.c + edge, bars.d + gap);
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
			x0.b_2 builder = new x0.b_2(a);
			builder.l(2131886330);
			DialogChoiceListener listenerNoLabel = new DialogChoiceListener(a, 0);
			f.b_2 params = (f.b_2) builder.b;
			params.l = (CharSequence[]) modes;
			params.n = listenerNoLabel;
			// Preselects the stored vault_sort index, so the order of modes must match the stored
			// values.
			params.q = a.getSharedPreferences("vh_settings", 0).getInt("vault_sort", 0);
			params.p = true;
			builder.h();
			return true;
		}
		if (id == 2131362392) { // trash
			a.setTrashMode(true);
			return true;
		}
		if (id == 2131361879) { // export
			a.exportBackup();
			return true;
		}
		if (id == 2131362257) { // restore
			// Consumed but ignored while a task runs, so a second task cannot start.
			if (AppState.state != null) return true;
			AppLockManager.extendGrace();
			a.filePicker.launch(new String[]{"*/*"});
			return true;
		}
		if (id == 2131362095) { // lock_vault
			AppLockManager.lockNow();
			return true;
		}
		return false;
	}
}
