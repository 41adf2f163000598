package app.core;

import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import app.collections.CollectionUtils;

import com.quameren.android.QuameRenApp;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background sweep of stale pending downloads and orphaned work files.
 */
public final class PendingFileCleaner implements Runnable {
	public final QuameRenApp app;
	public final long cutoffTime;
	public final ArrayList keepIds;

	/**
	 * cutoffTime is in epoch milliseconds. active holds the _id values to keep.
	 */
	public PendingFileCleaner(QuameRenApp app, long cutoffTime, ArrayList active) {
		this.app = app; this.cutoffTime = cutoffTime; this.keepIds = active;
	}

	@Override public void run() {
		// Delete this app's IS_PENDING downloads added before cutoffTime, except the
		// _ids listed in keepIds. Bundle-based delete from API 30, selection string below.
		long cutoffSecs = cutoffTime / 1000;
		// MediaStore date_added is in seconds, so 1700000000000 ms becomes 1700000000. With no
		// active ids the NOT IN clause is left out, and every matching pending row qualifies.
		String selection = "is_pending = 1 AND relative_path LIKE ? AND date_added < ?"
				+ (keepIds.isEmpty() ? "" :
				" AND _id NOT IN (" + CollectionUtils.join(keepIds, ",", null, 62) + ")");
		// The trailing % also matches subfolders of Download/QuameRen.
		String[] selectionArgs = {"Download/QuameRen%", String.valueOf(cutoffSecs)};
		// A failed MediaStore delete is swallowed so the file sweeps below still run.
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				android.net.Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
				Bundle args = new Bundle();
				args.putString("android:query-arg-sql-selection", selection);
				args.putStringArray("android:query-arg-sql-selection-args", selectionArgs);
				// Pending rows are hidden from queries by default, and this argument includes
				// them.
				args.putInt("android:query-arg-match-pending", 1);
				@SuppressWarnings("NewApi") ContentResolver resolver = app.getContentResolver();
				resolver.delete(collection, args);
			} else {
				// Below API 30, pending rows are reached through setIncludePending on the URI.
				android.net.Uri collection = MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
				ContentResolver resolver = app.getContentResolver();
				int ignored = resolver.delete(collection, selection, selectionArgs);
			}
		} catch (Exception ignored) {}

		// Orphaned vault .part/.tmp files, plus .vhm metadata left without its .vhf;
		// this is local storage the app owns.
		java.io.File vaultDir = new java.io.File(app.getFilesDir(), "vault");
		// listFiles returns null when vault is absent or unreadable, and nothing is swept then.
		java.io.File[] internalDirs = vaultDir.listFiles();
		if (internalDirs != null) {
			for (java.io.File d : internalDirs) {
				java.io.File[] names = d.listFiles();
				if (names == null) continue;
				for (java.io.File f : names) {
					if (!f.getName().endsWith(".part") && !f.getName().endsWith(".tmp")
							&& !f.getName().endsWith(".vhm")) continue;
					// only metadata whose blob is gone
					if (f.getName().endsWith(".vhm")) {
						String n = f.getName();
						// "a1.vhm" is paired with "a1.vhf" in the same folder.
						String base = n.substring(0, n.length() - ".vhm".length());
						java.io.File blob = new java.io.File(d, base + ".vhf");
						if (blob.isFile()) continue;
					}
					// files modified after the cutoff may still be in use
					if (f.lastModified() < cutoffTime) f.delete();
				}
			}
		}

		// Download work files not owned by a live job, and per-job files in the cache dir.
		java.util.ArrayList live = new java.util.ArrayList();
		// Snapshot of the live jobs' output names. The copy-on-write list can be iterated while
		// jobs change.
		for (DownloadTask j : (CopyOnWriteArrayList<DownloadTask>) DownloadManager.jobs) live.add(j.outputName);
		java.io.File pd = DownloadManager.partsDir(app);
		java.io.File[] partEntries = pd.listFiles();
		if (partEntries != null) {
			for (java.io.File f : partEntries) {
				boolean mine = false;
				for (Object name : live) {
					// This is a prefix match. With no live jobs, every entry in the parts dir is
					// deleted.
					if (f.getName().startsWith((String) name)) { mine = true; break; }
				}
				if (!mine) f.delete();
			}
		}
		// Every job-* file is deleted, whether or not its job is still live.
		java.io.File[] descs = app.getCacheDir().listFiles(new JobFileFilter());
		if (descs != null) for (java.io.File f : descs) f.delete();
	}
}
