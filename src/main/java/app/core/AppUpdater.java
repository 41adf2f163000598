/*
 * Finds, fetches, checks and installs the app's own APK. A release comes from parseUpdateInfo on
 * fetched JSON or from loadSavedUpdate reading the prefs. startUpdate either installs a file
 * already at apkFile or starts one background download. download streams the bytes into a .part
 * file while hashing them, and renames the file only after the checks pass. The static fields are
 * shared between that thread and the main thread: downloading guards the single run, progress and
 * attached feed the foreground screen, and pendingApk holds a finished APK until attach can
 * install it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.collections.ByteArrays;
import app.vault.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own update: the release found by the daily check (prefs "vh_app_update"), the APK
 * download with progress for the attached screen, the SHA-256 check and the hand-off to the system
 * installer.
 */
public final class AppUpdater {

    /** Download results and progress are posted here, so they reach the screens on the main thread. */
    public static final Lazy<Handler> mainHandler = LazyKt.lazy(new VaultKey(0));

    /** True while an APK download runs; only one runs at a time. */
    public static final AtomicBoolean downloading = new AtomicBoolean(false);

    /** Last download progress in percent, or -1 when no download runs. */
    public static volatile int progress = -1;

    /** The screen in the foreground and its status listener (set on each resume). */
    public static volatile Pair<Activity, StatusUpdater> attached = null;

    /** A checked APK that finished downloading while no screen was attached. */
    public static volatile File pendingApk = null;

    /** The screen that started the running download and the release it asked for. */
    public static volatile Pair<Activity, ReleaseInfo> pendingUpdate = null;

    // Version code of this build; only a higher code is an update.
    private static final int VERSION_CODE = 15;

    private AppUpdater() {
    }

    /**
     * Reads latest.json. Returns null when it is not a JSON object or lacks a code, a url or a
     * SHA-256 of 64 hex digits.
     */
    public static ReleaseInfo parseUpdateInfo(String json) {
        // optInt and optString give 0 and an empty string for missing keys, so a missing code or
        // url fails the check below instead of throwing.
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("code");
            String url = o.optString("url");
            // The sha is lower-cased before the pattern test, so uppercase hex passes and the
            // stored sha is always lower-case.
            String sha = o.optString("sha").toLowerCase(Locale.ROOT);
            if (code <= 0 || url.isEmpty() || !sha.matches("[0-9a-f]{64}")) {
                return null;
            }
            // name and bytes are optional: a missing name becomes an empty string and missing
            // bytes become 0, which download treats as an unknown size. No version check is made
            // here; loadSavedUpdate compares the code with VERSION_CODE.
            return new ReleaseInfo(code, o.optString("name"), url, sha, o.optLong("bytes"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The release stored by the last check, or null when there is none newer than this build. */
    public static ReleaseInfo loadSavedUpdate(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("vh_app_update", 0);
        int code = p.getInt("code", 0);
        String name = p.getString("name", null);
        String url = p.getString("url", null);
        String sha = p.getString("sha", null);
        // A code equal to this build's is no update: a stored 15 gives null and a stored 16 gives
        // a release. Unlike parseUpdateInfo, a missing name also rejects the entry here.
        if (code <= VERSION_CODE || name == null || url == null || sha == null) {
            return null;
        }
        return new ReleaseInfo(code, name, url, sha, p.getLong("bytes", 0L));
    }

    static File updatesDir(Context ctx) {
        // Every update file lives under the cache dir, in this one folder, which deleteStaleApks
        // empties.
        return new File(ctx.getCacheDir(), "updates");
    }

    static File apkFile(Context ctx, ReleaseInfo info) {
        // Each release code has its own file name, e.g. code 16 gives updates/update-16.apk.
        // startUpdate relies on this name to find a finished download.
        return new File(updatesDir(ctx), "update-" + info.code + ".apk");
    }

    /**
     * Installs an APK that is already downloaded and checked; otherwise starts the download on
     * its own thread, unless one is running.
     */
    public static void startUpdate(Activity activity, ReleaseInfo info) {
        Context app = activity.getApplicationContext();
        File apk = apkFile(app, info);
        // download only gives a file this name after its size and hash matched, so an existing
        // file is installed without a new download.
        if (apk.isFile()) {
            install(activity, apk);
            return;
        }
        // compareAndSet lets only one caller through. A second request while a download runs
        // returns silently, even when it asks for a different release.
        if (!downloading.compareAndSet(false, true)) {
            return;
        }
        // The starting screen and release are stored for the result handling. The attached screen
        // is told 0 percent at once rather than waiting for the first post from the thread.
        pendingUpdate = new Pair<>(activity, info);
        progress = 0;
        Pair<Activity, StatusUpdater> a = attached;
        if (a != null && a.getSecond() != null) {
            a.getSecond().updateStatus(0);
        }
        Thread thread = new Thread(new TaskRunnable(info, apk, app, 0), "vh-app-download");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** The update prompt's action: the same as startUpdate. */
    public static void install(Activity activity, ReleaseInfo info) {
        startUpdate(activity, info);
    }

    /**
     * Downloads the APK to target + ".part", posting the progress, and renames it to target only
     * when its size and SHA-256 match the release. Returns false on a mismatch.
     */
    public static boolean download(ReleaseInfo info, File target) throws IOException, GeneralSecurityException {
        // The bytes go to a sibling .part file, so a failure part-way never leaves a half-written
        // file under the name startUpdate would install.
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        Request request = new Request.Builder().url(info.url).header("User-Agent", "Reelport-Android/1.6.3").build();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // execute blocks the calling thread until the response arrives, so download must run off
        // the main thread.
        Response response = HttpClient.client.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                // Any non-2xx status throws before anything is written; the finally block still
                // closes the response.
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // The release's byte count comes first. Without it the header length is used, which is
            // -1 when unknown, and then no progress is posted.
            long total = info.bytes > 0 ? info.bytes : body.contentLength();
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                int last = -1;
                int read;
                // read returns -1 only at the end of the stream. Each chunk is hashed and written
                // in the same order, so the digest covers exactly the bytes on disk.
                while ((read = in.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // The cap at 100 covers the case where more bytes arrive than expected.
                        // Example: done 3,276,800 of total 6,553,600 gives 50. The product is a
                        // long, so it does not overflow for real file sizes.
                        int percent = (int) Math.min(100, done * 100 / total);
                        // Posting only when the percent changes limits a download to at most 101
                        // posts instead of one per 64 KiB chunk.
                        if (percent != last) {
                            last = percent;
                            mainHandler.getValue().post(new ProgressNotifier(percent));
                        }
                    }
                }
            }
        } finally {
            response.close();
        }
        // ValueMapper(5) turns the digest into a string. The comparison ignores case, so it lines
        // up with the lower-case sha that parseUpdateInfo produced.
        String sha = ByteArrays.joinToString(digest.digest(), new ValueMapper(5));
        // The size is checked only when the release gave one. On any mismatch the .part file is
        // deleted and the caller gets false rather than an exception.
        if ((info.bytes > 0 && part.length() != info.bytes) || !sha.equalsIgnoreCase(info.sha)) {
            part.delete();
            return false;
        }
        // The result of renameTo becomes the result of download, so a failed rename also reports
        // false.
        return part.renameTo(target);
    }

    /** Hands the APK to the system installer through the app's file provider. */
    public static void install(Activity activity, File apk) {
        try {
            // The authority is the package name plus .files and must match the app's declared
            // FileProvider, or getUriForFile throws. The read grant lets the installer open the
            // content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppLockManager.extendGrace();
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no matching provider path or no app to take the intent, is only
            // logged by exception class name; the APK stays on disk.
            Log.w("Reelport", "app update install failed: " + e.getClass().getSimpleName());
        }
    }

    /** Deletes the APKs and partial files left by earlier runs, unless a download is running. */
    public static void deleteStaleApks(Context ctx) {
        // While a download runs, its .part file is being written, so nothing is deleted.
        if (downloading.get()) {
            return;
        }
        File[] files = updatesDir(ctx).listFiles();
        if (files == null) {
            return;
        }
        // Only the APK waiting in pendingApk is kept. Every other file, finished update-N.apk
        // files included, is removed, so a later startUpdate for that release downloads again.
        File keep = pendingApk;
        for (File file : files) {
            if (!file.equals(keep)) {
                file.delete();
            }
        }
    }

    /** Called on the main thread after the download result was handed on. */
    public static void onDownloadFinished(Context ctx) {
        // Only the reference to the starting screen and release is dropped; downloading and
        // progress are not changed here.
        pendingUpdate = null;
    }

    /**
     * Makes activity the screen that gets the progress, shows it the current state, and installs
     * an APK that finished while no screen was attached.
     */
    public static void attach(Activity activity, StatusUpdater listener) {
        // Replaces any earlier pair, so only the latest screen and listener are held.
        attached = new Pair<>(activity, listener);
        boolean running = downloading.get();
        // A screen that attaches mid-download is shown the last percent at once; -1 tells it none
        // is running.
        listener.updateStatus(running ? progress : -1);
        File apk = pendingApk;
        // pendingApk is cleared before install, so a second attach cannot start the installer
        // again. While another download runs, the waiting APK is left for a later attach.
        if (apk != null && !running) {
            pendingApk = null;
            install(activity, apk);
        }
    }
}
