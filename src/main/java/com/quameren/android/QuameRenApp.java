/*
 * Sets up app-wide hooks at process start and restores saved download jobs into DownloadManager.
 * It registers AppLockManager for activity lifecycle callbacks and a ResetReceiver for screen-off
 * broadcasts, then installs the network and cookie hooks on HttpClient. Saved jobs come from a
 * JSON array stored under "items" in the "vh_open_jobs" preferences. Each recent entry with a
 * valid MediaKind becomes a DownloadTask in state FAILED or PAUSED. When the "leave_no_trace"
 * setting is on and LicenseManager grants access, the saved jobs are erased instead. Last, a
 * daemon thread runs PendingFileCleaner with the start time and the media ids of the files of
 * unfinished jobs.
 */
package com.quameren.android;

import c1.e_2;
import app.core.PendingFileCleaner;
import app.core.ResetReceiver;
import app.core.ValueMapper;
import app.core.DownloadTask;
import app.core.DownloadState;
import app.core.DownloadManager;
import app.core.AppLockManager;
import app.core.LicenseManager;
import app.core.ActionRunner;

import app.vault.MediaKind;
import app.vault.HttpClient;
import app.vault.ResumeInfo;
import app.vault.CryptoUtils;

import app.collections.ByteArrays;

import android.app.Application;
import android.content.ContentUris;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuameRenApp extends Application {
    public static final int STARTUP_FLAGS = 0;

    @Override
    public final void onCreate() {
        // The whole body is wrapped so that checked exceptions, such as JSONException from
        // getString on a header value, leave through sneakyThrow without being declared.
        try {
            super.onCreate();
            registerActivityLifecycleCallbacks(AppLockManager.INSTANCE);
            registerReceiver(new ResetReceiver(), new IntentFilter("android.intent.action.SCREEN_OFF"));
            ConnectivityManager systemService = getSystemService(ConnectivityManager.class);
            HttpClient.networkAvailable = new ActionRunner(2, systemService);
            HttpClient.cookieProvider = new ValueMapper(3);
            DownloadManager downloadManager = DownloadManager.INSTANCE;
            SharedPreferences sharedPreferences = getSharedPreferences("vh_open_jobs", 0);
            if (getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(this)) {
                // On this path no job is restored and restoredRunningCount is not assigned.
                sharedPreferences.edit().clear().apply();
            } else {
                JSONArray jSONArray0;
                try {
                    // A missing key reads as "[]", and unparseable text gives an empty array, so
                    // startup goes on with no jobs rather than failing.
                    jSONArray0 = new JSONArray(sharedPreferences.getString("items", "[]"));
                } catch (Exception unused) {
                    jSONArray0 = new JSONArray();
                }
                long jCurrentTimeMillis = System.currentTimeMillis();
                final int iLength = jSONArray0.length();
                int i = 0;
                for (int i2 = 0; i2 < iLength; i2++) {
                    // optJSONObject returns null for entries that are not objects, and those are
                    // skipped. A missing "at" reads as 0, which makes the age huge, so the entry
                    // is dropped as too old.
                    final JSONObject jSONObjectOrNull = jSONArray0.optJSONObject(i2);
                    // jobs saved more than six days ago are dropped
                    if (jSONObjectOrNull != null && jCurrentTimeMillis - jSONObjectOrNull.optLong("at") <= 518400000L) {
                        MediaKind mediaKindValueOf;
                        try {
                            // A missing "kind" or a name that MediaKind.valueOf does not know
                            // throws, and the catch skips just that entry.
                            String kind = jSONObjectOrNull.getString("kind");
                            e_2.d("getString(...)", kind);
                            mediaKindValueOf = MediaKind.valueOf(kind);
                        } catch (Exception unused) {
                            continue;
                        }
                        String strOptString = jSONObjectOrNull.optString("url");
                        final HashMap map = new HashMap();
                        JSONObject jSONObjectOptJSONObject = jSONObjectOrNull.optJSONObject("headers");
                        if (jSONObjectOptJSONObject != null) {
                            Iterator<String> itKeys = jSONObjectOptJSONObject.keys();
                            e_2.d("keys(...)", itKeys);
                            while (itKeys.hasNext()) {
                                String next = itKeys.next();
                                map.put(next, jSONObjectOptJSONObject.getString(next));
                            }
                        }
                        // Each restored job takes the next id from the shared counter, in array
                        // order.
                        int iIncrementAndGet = DownloadManager.nextId.getAndIncrement();
                        e_2.b(strOptString);
                        String strOptString2 = jSONObjectOrNull.optString("page");
                        e_2.d("optString(...)", strOptString2);
                        String strOptString3 = jSONObjectOrNull.optString("name");
                        e_2.d("optString(...)", strOptString3);
                        String strOptString4 = jSONObjectOrNull.optString("ext");
                        e_2.d("optString(...)", strOptString4);
                        int iOptInt = jSONObjectOrNull.optInt("height");
                        String strOptString5 = jSONObjectOrNull.optString("audio");
                        e_2.d("optString(...)", strOptString5);
                        String strOptString6 = jSONObjectOrNull.optString("key");
                        // A job saved without a key gets a new one built from 12 random bytes
                        // joined through ValueMapper(6).
                        if (strOptString6.length() == 0) {
                            strOptString6 = ByteArrays.joinToString(CryptoUtils.randomBytes(12), new ValueMapper(6));
                        }
                        final DownloadTask downloadJob = new DownloadTask(iIncrementAndGet, strOptString, mediaKindValueOf, strOptString2, map, strOptString3, strOptString4, iOptInt, false, strOptString5, strOptString6, null, 2048);
                        String strOptString7 = jSONObjectOrNull.optString("uri");
                        e_2.b(strOptString7);
                        // optString returns "" for a missing field, so empty strings are turned
                        // into null for uri, etag and error.
                        if (strOptString7.length() <= 0) {
                            strOptString7 = null;
                        }
                        downloadJob.fileUri = strOptString7 != null ? Uri.parse(strOptString7) : null;
                        ResumeInfo queueItem = downloadJob.resumeInfo;
                        String strOptString8 = jSONObjectOrNull.optString("etag");
                        e_2.b(strOptString8);
                        if (strOptString8.length() <= 0) {
                            strOptString8 = null;
                        }
                        queueItem.text = strOptString8;
                        downloadJob.totalBytes = jSONObjectOrNull.optLong("total");
                        // Only kinds other than HLS and EXTRACTED copy the saved total into
                        // resumeInfo.count.
                        if (mediaKindValueOf != MediaKind.HLS && mediaKindValueOf != MediaKind.EXTRACTED) {
                            downloadJob.resumeInfo.count = downloadJob.totalBytes;
                        }
                        downloadJob.downloadedBytes = jSONObjectOrNull.optLong("doneCount");
                        downloadJob.bytesDone = jSONObjectOrNull.optLong("bytes");
                        String strOptString9 = jSONObjectOrNull.optString("state");
                        // FAILED jobs keep their error text. Every other state comes back as
                        // PAUSED with pauseRequested set.
                        if (e_2.a(strOptString9, "FAILED")) {
                            downloadJob.state = DownloadState.FAILED;
                            String strOptString10 = jSONObjectOrNull.optString("error");
                            e_2.b(strOptString10);
                            if (strOptString10.length() <= 0) {
                                strOptString10 = null;
                            }
                            downloadJob.errorMessage = strOptString10;
                        } else {
                            downloadJob.state = DownloadState.PAUSED;
                            downloadJob.pauseRequested = true;
                            // Counts entries whose saved state was neither FAILED nor PAUSED,
                            // including a missing state, which reads as "". For example, saved
                            // states PAUSED, FAILED, "X" and missing give a count of 2.
                            if (!e_2.a(strOptString9, "PAUSED")) {
                                i++;
                            }
                        }
                        // Appended to the copy-on-write job list that DownloadManager holds.
                        DownloadManager.jobs.add(downloadJob);
                    }
                }
                DownloadManager.restoredRunningCount = i;
            }
            // Taken after the restore and passed to PendingFileCleaner with the id list.
            long jCurrentTimeMillis2 = System.currentTimeMillis();
            CopyOnWriteArrayList copyOnWriteArrayList = DownloadManager.jobs;
            final ArrayList arrayList = new ArrayList();
            Iterator it = copyOnWriteArrayList.iterator();
            while (it.hasNext()) {
                Object next2 = it.next();
                // Every job except DONE ones counts as unfinished, including jobs added before
                // this point.
                if (((DownloadTask) next2).state != DownloadState.DONE) {
                    arrayList.add(next2);
                }
            }
            // media ids of the files that belong to unfinished jobs
            final ArrayList arrayList2 = new ArrayList();
            for (Object obj : arrayList) {
                Uri fileUri = ((DownloadTask) obj).fileUri;
                Long lValueOf = null;
                if (fileUri != null) {
                    try {
                        // parseId reads the numeric last path segment, so a URI ending in 42 gives
                        // 42. A URI without one throws, and that job adds no id.
                        lValueOf = Long.valueOf(ContentUris.parseId(fileUri));
                    } catch (Exception unused2) {
                        lValueOf = null;
                    }
                }
                if (lValueOf != null) {
                    arrayList2.add(lValueOf);
                }
            }
            Thread thread = new Thread(new PendingFileCleaner(this, jCurrentTimeMillis2, arrayList2), "vh-sweep");
            // Marked as a daemon thread so it does not hold up a JVM exit.
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so any Throwable is thrown as is. The RuntimeException return
        // type lets callers write "throw sneakyThrow(...)" and end the path for the compiler.
        throw (T) thrown;
    }
}
