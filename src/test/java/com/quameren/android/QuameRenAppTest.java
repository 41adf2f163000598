/*
 * Checks how the Application's onCreate rebuilds DownloadManager.jobs from the JSON array saved in
 * the vh_open_jobs preferences. startWith writes that array, empties the static job list, and runs
 * onCreate again. The tests then check which saved entries were restored, in what state, and how
 * restoredRunningCount counts the ones that were running.
 */
package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.AppLockManager;
import app.core.DownloadManager;
import app.core.DownloadState;
import app.core.DownloadTask;
import app.vault.MediaKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start restores the download jobs that DownloadManager saved in vh_open_jobs. */
@RunWith(RobolectricTestRunner.class)
public class QuameRenAppTest {

	/** Writes the store, then runs the Application's onCreate again (its first run found it empty). */
	static QuameRenApp startWith(String items) {
		QuameRenApp app = (QuameRenApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("vh_open_jobs", 0).edit().putString("items", items).commit();
		// jobs is static and outlives each onCreate, so it is emptied to make sure only the
		// entries restored here are counted.
		DownloadManager.jobs.clear();
		// Removed first because onCreate registers AppLockManager again.
		app.unregisterActivityLifecycleCallbacks(AppLockManager.INSTANCE);
		app.onCreate();
		return app;
	}

	@Test
	public void savedJobComesBackPausedAndOldOneIsDropped() {
		long now = System.currentTimeMillis();
		// The first job was saved RUNNING an hour ago. It comes back PAUSED with pauseRequested
		// set, doneCount becomes downloadedBytes, total becomes resumeInfo.count, and it raises
		// restoredRunningCount to 1. The second job is a week old and is dropped.
		startWith("[{\"kind\":\"VIDEO\",\"url\":\"https://media.example/a.mp4\",\"page\":\"https://media.example/\",\"name\":\"a\","
				+ "\"ext\":\"mp4\",\"total\":1000,\"doneCount\":400,\"state\":\"RUNNING\",\"at\":" + (now - 3600_000L) + "},"
				+ "{\"kind\":\"VIDEO\",\"url\":\"https://media.example/old.mp4\",\"state\":\"PAUSED\",\"at\":" + (now - 7 * 86400_000L) + "}]");
		assertEquals(1, DownloadManager.jobs.size());
		DownloadTask job = DownloadManager.jobs.get(0);
		assertEquals("https://media.example/a.mp4", job.url);
		assertEquals(MediaKind.VIDEO, job.kind);
		assertEquals(DownloadState.PAUSED, job.state);
		assertEquals(400, job.downloadedBytes);
		assertEquals(1000, job.resumeInfo.count);
		assertTrue(job.pauseRequested);
		assertEquals(1, DownloadManager.restoredRunningCount);
	}

	@Test
	public void failedJobKeepsErrorAndBadEntriesAreSkipped() {
		long now = System.currentTimeMillis();
		// The FAILED job keeps its error text, and its resumeInfo.count is 0 even though total is
		// 9. The unknown kind "NOPE" and the bare number 7 are skipped without failing the rest.
		startWith("[{\"kind\":\"HLS\",\"url\":\"https://media.example/s.m3u8\",\"state\":\"FAILED\",\"error\":\"HTTP 403\",\"total\":9,\"at\":" + now + "},"
				+ "{\"kind\":\"NOPE\",\"url\":\"https://media.example/x\",\"at\":" + now + "}, 7]");
		assertEquals(1, DownloadManager.jobs.size());
		DownloadTask job = DownloadManager.jobs.get(0);
		assertEquals(DownloadState.FAILED, job.state);
		assertEquals("HTTP 403", job.errorMessage);
		assertEquals(0, job.resumeInfo.count);
		assertEquals(0, DownloadManager.restoredRunningCount);
		// A value that is not JSON restores no jobs rather than throwing.
		startWith("not json");
		assertEquals(0, DownloadManager.jobs.size());
	}
}
