/*
 * Holds one process-wide list of DownloadTask jobs and the JSON history of saved files. The pause,
 * resume, cancel and remove methods either change a job's state directly or set a request flag
 * that the job's own cancel check reads later. Each of them then forces a listener notification
 * and rewrites the open-jobs prefs. Listeners are always run through a handler on the main looper,
 * and non-forced notifications are throttled. Every history change reloads the whole list, edits
 * it and writes it back while holding historyLock.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

/**
 * The download job table and the saved-download history. Jobs live in memory; open jobs are kept
 * in prefs "vh_open_jobs" (key "items") so that QuameRenApp can restore them, and the history in
 * prefs "vh_history" (key "items"), newest first.
 */
public final class DownloadManager {
    public static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * A copy-on-write list, so the loops in findJob and saveOpenJobs work on a snapshot and do not
     * throw when another thread adds or removes a job meanwhile.
     */
    public static final CopyOnWriteArrayList<DownloadTask> jobs = new CopyOnWriteArrayList<>();

    /** Called on the main thread after any change to the jobs. */
    public static final CopyOnWriteArrayList<Function0<?>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts at 1. counter is the same object, so taking a value through either name advances the
     * one shared sequence.
     */
    public static final AtomicInteger nextId = new AtomicInteger(1);
    /** BrowserActivity's name for nextId. */
    public static final AtomicInteger counter = nextId;

    /** Restored jobs that were running when the app last stopped. */
    public static volatile int restoredRunningCount;

    /** Downloads finished since the browser last said so. */
    public static volatile int finishedCount;

    /**
     * Bound to the main looper, so work posted by notifyChanged runs on the main thread whichever
     * thread called it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Uptime in ms of the last notification that was passed on. It is read and written only while
     * holding the INSTANCE monitor.
     */
    private static long lastNotify;

    /**
     * Makes the load, edit and save steps of the history methods one unit, so two concurrent
     * changes cannot each read the old list and lose the other's entry.
     */
    private static final Object historyLock = new Object();

    private DownloadManager() {
    }

    public static List<DownloadTask> getJobs() {
        return jobs;
    }

    /**
     * A linear scan that returns the first job with this id, or null. The control methods return
     * early on null, so an unknown id does nothing.
     */
    public static DownloadTask findJob(int id) {
        for (DownloadTask job : jobs) {
            if (job.id == id) return job;
        }
        return null;
    }

    /**
     * Tells the listeners on the main thread. Without force, a change within 250 ms of the last one
     * is not passed on (progress updates come much faster than that).
     */
    public static void notifyChanged(boolean force) {
        // uptimeMillis is monotonic, so changing the wall clock cannot open or shut the window.
        // For example, with the last pass at 1000, an unforced call at 1200 is dropped and one at
        // 1250 passes and moves the mark to 1250.
        long now = SystemClock.uptimeMillis();
        synchronized (INSTANCE) {
            if (!force && now - lastNotify < 250) return;
            lastNotify = now;
        }
        // The post happens after the lock is released, so listeners never run while the throttle
        // lock is held.
        mainHandler.post(new CallbackRunner(0));
    }

    /** A queued job pauses at once; a running one is asked to stop and pauses when it does. */
    public static void pauseJob(Context ctx, int id) {
        DownloadTask job = findJob(id);
        if (job == null) return;
        // A job in any other state (done, failed, cancelled or already paused) is left unchanged,
        // but it is still notified and saved.
        if (job.state == DownloadState.QUEUED) {
            job.state = DownloadState.PAUSED;
        } else if (job.state == DownloadState.RUNNING || job.state == DownloadState.MERGING) {
            // This flag makes the index-1 DownloadCancelCheck report true, and the worker's state
            // is left for it to change.
            job.pauseRequested = true;
        }
        notifyChanged(true);
        saveOpenJobs(ctx);
    }

    /** Puts a paused, failed or cancelled job back in the queue; the service picks it up. */
    public static void resumeJob(Context ctx, int id) {
        DownloadTask job = findJob(id);
        if (job == null) return;
        // The flag is cleared for every state. A running job that was asked to pause and is
        // resumed before it stops therefore keeps running.
        job.pauseRequested = false;
        if (job.state == DownloadState.PAUSED || job.state == DownloadState.FAILED || job.state == DownloadState.CANCELLED) {
            // The cancel flag must be cleared, or the requeued job would be told to stop by its
            // cancel check as soon as it started.
            job.cancelRequested = false;
            job.paused = false;
            job.errorMessage = null;
            job.state = DownloadState.QUEUED;
        }
        notifyChanged(true);
        saveOpenJobs(ctx);
    }

    /** A running job is asked to stop; any other open job is cancelled here and its files removed. */
    public static void cancelJob(Context ctx, int id) {
        DownloadTask job = findJob(id);
        if (job == null) return;
        // The flag is set in every state. A running or merging job only learns of it through its
        // cancel check, and its files are not deleted here.
        job.cancelRequested = true;
        if (job.state == DownloadState.QUEUED || job.state == DownloadState.PAUSED) {
            job.state = DownloadState.CANCELLED;
            deleteJobFiles(ctx, job);
        }
        notifyChanged(true);
        saveOpenJobs(ctx);
    }

    /** Takes the job off the list, stopping it first if it runs. */
    public static void removeJob(Context ctx, int id) {
        DownloadTask job = findJob(id);
        if (job == null) return;
        job.cancelRequested = true;
        // The job leaves the list at once. The files of a running or merging job are left in
        // place, because it is still working on them.
        jobs.remove(job);
        if (job.state != DownloadState.RUNNING && job.state != DownloadState.MERGING) {
            deleteJobFiles(ctx, job);
        }
        notifyChanged(true);
        saveOpenJobs(ctx);
    }

    /** Deletes the job's work files and, unless it finished, its pending output. */
    public static void deleteJobFiles(Context ctx, DownloadTask job) {
        // listFiles returns null when the folder cannot be read, which is why the result is
        // checked before the loop.
        File[] parts = partsDir(ctx).listFiles(new FileNameFilter(1, job));
        if (parts != null) {
            for (File f : parts) f.delete();
        }
        Uri uri = job.fileUri;
        // A DONE job's output is always kept. In every other case a failed delete is ignored and
        // the uri is still cleared.
        if (uri != null && job.state != DownloadState.DONE) {
            try {
                ctx.getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {
            }
            job.fileUri = null;
        }
    }

    /** The folder of the jobs' work files; each file name starts with its job's outputName. */
    public static File partsDir(Context ctx) {
        // mkdirs is a no-op when the folder already exists, so every caller can rely on getting an
        // existing directory.
        File dir = new File(ctx.getFilesDir(), "parts");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the open jobs (not private, not done or cancelled) in the form QuameRenApp reads.
     * With leave_no_trace on (and access), nothing is kept.
     */
    public static void saveOpenJobs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("vh_open_jobs", 0);
        // Both the setting and LicenseManager access are required. Without access the setting is
        // ignored and the jobs are saved as usual.
        if (ctx.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(ctx)) {
            prefs.edit().clear().apply();
            return;
        }
        JSONArray items = new JSONArray();
        try {
            for (DownloadTask job : jobs) {
                // Queued, running, merging, paused and failed jobs are kept, so they can be
                // restored later.
                if (job.isPrivate || job.state == DownloadState.DONE || job.state == DownloadState.CANCELLED) continue;
                JSONObject o = new JSONObject();
                o.put("kind", job.kind.name());
                o.put("url", job.url);
                JSONObject headers = new JSONObject();
                if (job.headers != null) {
                    // The header map is untyped, so keys and values are turned into strings with
                    // String.valueOf, and a null value becomes the text "null".
                    for (Object e : job.headers.entrySet()) {
                        Map.Entry entry = (Map.Entry) e;
                        headers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
                o.put("headers", headers);
                o.put("page", job.pageUrl);
                o.put("name", job.baseName);
                o.put("ext", job.extension);
                o.put("height", job.maxHeight);
                // A null is stored as an empty string so the field is always a string. The other
                // fields are written as they are.
                o.put("audio", job.audioUrl != null ? job.audioUrl : "");
                o.put("key", job.outputName);
                o.put("uri", job.fileUri != null ? job.fileUri.toString() : "");
                o.put("etag", job.resumeInfo.text != null ? job.resumeInfo.text : "");
                o.put("total", job.totalBytes);
                o.put("doneCount", job.downloadedBytes);
                o.put("bytes", job.bytesDone);
                o.put("state", job.state.name());
                o.put("error", job.errorMessage != null ? job.errorMessage : "");
                // This is the time of this save, not the time the job was created, so it changes
                // on every rewrite.
                o.put("at", System.currentTimeMillis());
                items.put(o);
            }
        } catch (Exception ignored) {
        }
        // This runs even after an exception, so a failure partway stores the jobs built before it.
        // apply writes asynchronously.
        prefs.edit().putString("items", items.toString()).apply();
    }

    public static List<HistoryItem> loadHistory(Context ctx) {
        ArrayList<HistoryItem> list = new ArrayList<>();
        JSONArray items;
        try {
            // Missing prefs give "[]". Unparseable JSON gives an empty list rather than an error.
            items = new JSONArray(ctx.getSharedPreferences("vh_history", 0).getString("items", "[]"));
        } catch (Exception e) {
            return list;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Entries that are not objects are skipped. Missing strings read as "" and missing
            // numbers as 0, and an empty uri becomes null.
            if (o == null) continue;
            String uri = o.optString("uri");
            list.add(new HistoryItem(o.optString("name"), uri.length() > 0 ? uri : null, o.optLong("bytes"), o.optLong("at"), o.optString("host")));
        }
        return list;
    }

    /**
     * Like listSaved, this is another name for loadHistory and returns a new list on each call.
     */
    public static List<HistoryItem> getSavedItems(Context ctx) {
        return loadHistory(ctx);
    }

    public static List<HistoryItem> listSaved(Context ctx) {
        return loadHistory(ctx);
    }

    /** Puts item first; an older entry with the same uri is replaced. */
    public static void addToHistory(Context ctx, HistoryItem item) {
        synchronized (historyLock) {
            List<HistoryItem> list = loadHistory(ctx);
            ArrayList<HistoryItem> next = new ArrayList<>();
            next.add(item);
            for (HistoryItem old : list) {
                if (item.uri == null || !item.uri.equals(old.uri)) next.add(old);
            }
            saveHistory(ctx, next);
        }
        notifyChanged(true);
    }

    /**
     * A null uri removes nothing, and entries whose uri is null can never be removed here.
     */
    public static void removeFromHistory(Context ctx, String uri) {
        synchronized (historyLock) {
            List<HistoryItem> list = loadHistory(ctx);
            ArrayList<HistoryItem> next = new ArrayList<>();
            for (HistoryItem old : list) {
                if (!(uri != null && uri.equals(old.uri))) next.add(old);
            }
            saveHistory(ctx, next);
        }
        notifyChanged(true);
    }

    /** Drops the saved-download history (leave-no-trace and data wipes). */
    public static void clearHistory(Context ctx) {
        synchronized (historyLock) {
            ctx.getSharedPreferences("vh_history", 0).edit().clear().apply();
        }
        notifyChanged(true);
    }

    /**
     * Callers hold historyLock. A null uri is stored as "", which loadHistory turns back into
     * null.
     */
    private static void saveHistory(Context ctx, List<HistoryItem> list) {
        JSONArray items = new JSONArray();
        try {
            for (HistoryItem item : list) {
                JSONObject o = new JSONObject();
                o.put("name", item.name);
                o.put("uri", item.uri != null ? item.uri : "");
                o.put("bytes", item.bytes);
                o.put("at", item.savedAt);
                o.put("host", item.host);
                items.put(o);
            }
        } catch (Exception ignored) {
        }
        ctx.getSharedPreferences("vh_history", 0).edit().putString("items", items.toString()).apply();
    }
}
