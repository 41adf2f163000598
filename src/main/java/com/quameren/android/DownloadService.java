/*
 * Runs download jobs on a single worker thread that onStartCommand starts and runQueue ends once
 * no QUEUED job remains. runJob clears a job's flags and dispatches on its kind to runPlaylist,
 * runExtracted or runFile. It then maps success or failure to a final state, saves open jobs and
 * refreshes the notification. Public output goes into a Downloads entry from outputUri and is
 * released by publish, while private output passes through an EncryptedFileWriter into
 * saveToVault. DownloadManager.jobs is the shared state read by both the worker and
 * buildNotification.
 */
package com.quameren.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import app.core.AppUtilsKt;
import app.core.Callback;
import app.core.DownloadManager;
import app.core.DownloadState;
import app.core.DownloadTask;
import app.core.EncryptedFileWriter;
import app.core.FileNameFilter;
import app.core.HistoryItem;
import app.core.DownloadCancelCheck;
import app.core.LicenseManager;
import app.core.ProgressUpdater;
import app.core.ScanResult;
import app.core.ServiceTask;
import app.core.TaskSupplier;
import app.core.ThrottledUpdater;
import app.core.TrackMuxer;
import app.core.TripleCallbackHolder;
import app.core.VaultManager;
import app.core.VideoExtractor;
import app.vault.CancelledException;
import app.vault.HlsDownloader;
import app.vault.HlsResult;
import app.vault.MediaKind;
import app.vault.MediaTrack;
import app.vault.Pick;
import app.vault.VaultEntry;
import app.vault.VaultUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Foreground service that runs the download queue: it takes QUEUED jobs from DownloadManager.jobs
 * one at a time and moves each through RUNNING (and MERGING) to DONE, PAUSED, FAILED or CANCELLED.
 * Plain files go straight into a pending MediaStore entry under Download/QuameRen; HLS streams and
 * extracted video/audio pairs are fetched into work files and muxed into it. Private jobs go into
 * the vault instead.
 */
public final class DownloadService extends Service {
    public static final String CHANNEL = "downloads";
    public static final int NOTIFICATION_ID = 1;

    /** When the notification was last refreshed; 0 forces the next refresh. */
    public volatile long lastNotifyTime;

    /**
     * The single worker thread, or null when none runs. It is read and written only under the
     * service's lock, so at most one worker exists.
     */
    public Thread worker;

    /**
     * The newest start id, handed to stopSelf so the service stops only if no later start has
     * arrived.
     */
    public int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-posts the foreground notification, even when a worker is already running.
        startForeground(NOTIFICATION_ID, buildNotification());
        synchronized (this) {
            lastStartId = startId;
            if (worker == null) {
                worker = new Thread(new ServiceTask(this, 0), "vh-download");
                worker.start();
            }
        }
        // Not sticky: after the process is killed the service does not restart by itself, and
        // queued jobs wait for the next start.
        return START_NOT_STICKY;
    }

    /**
     * Worker body: runs queued jobs until none is left, then leaves the foreground. The last check
     * and the stop happen under the same lock as onStartCommand, so a job queued meanwhile is
     * either seen here or starts a new worker.
     */
    public void runQueue() {
        while (true) {
            DownloadTask job = nextQueued();
            if (job == null) {
                synchronized (this) {
                    if (nextQueued() != null) continue;
                    worker = null;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(lastStartId);
                }
                return;
            }
            runJob(job);
        }
    }

    public DownloadTask nextQueued() {
        // Returns the first QUEUED job in list order, so jobs run in the order of
        // DownloadManager.jobs.
        for (DownloadTask job : DownloadManager.jobs) {
            if (job.state == DownloadState.QUEUED) return job;
        }
        return null;
    }

    public void runJob(DownloadTask job) {
        // Flags left from an earlier run are cleared so a resumed or retried job does not end at
        // once as paused or cancelled.
        job.pauseRequested = false;
        job.cancelRequested = false;
        job.paused = false;
        job.errorMessage = null;
        job.bytesPerSecond = 0L;
        job.state = DownloadState.RUNNING;
        DownloadManager.notifyChanged(true);
        // Zeroing lastNotifyTime bypasses the one-second throttle so the new state shows at once.
        lastNotifyTime = 0L;
        updateNotificationThrottled();
        ProgressUpdater updater = new ProgressUpdater(job, new Ref.LongRef(), new Ref.LongRef(), new Ref.LongRef(), this);
        // Turbo needs both the setting and LicenseManager access; it passes 6 instead of 3 as
        // HlsDownloader's second argument.
        boolean turbo = getSharedPreferences("vh_settings", 0).getBoolean("turbo", false) && LicenseManager.INSTANCE.hasAccess(this);
        HlsDownloader downloader = new HlsDownloader(new DownloadCancelCheck(job, 1), turbo ? 6 : 3, new Callback(job, 2, this), job.store);
        try {
            if (job.kind == MediaKind.HLS) {
                runPlaylist(job, downloader, updater);
            } else if (job.kind == MediaKind.EXTRACTED) {
                runExtracted(job, downloader, updater);
            } else {
                runFile(job, downloader, updater);
            }
            // Work files are deleted only on success. A paused or failed job keeps its parts for a
            // later run, and a cancelled one has its files removed by deleteJobFiles.
            deleteWorkFiles(job);
            job.state = DownloadState.DONE;
            DownloadManager.finishedCount++;
        } catch (Throwable failure) {
            // Cancel wins over pause. A pause request counts only when the failure is a
            // CancelledException; any other error during a pause becomes FAILED.
            if (job.cancelRequested) {
                job.state = DownloadState.CANCELLED;
                DownloadManager.deleteJobFiles(this, job);
            } else if (job.pauseRequested && failure instanceof CancelledException) {
                job.state = DownloadState.PAUSED;
            } else {
                String message = failure.getMessage();
                job.errorMessage = message != null ? message : failure.toString();
                job.state = DownloadState.FAILED;
            }
            EncryptedFileWriter writer = job.vaultWriter;
            // An unfinished vault writer is discarded so no partial vault entry stays behind.
            if (writer != null && !writer.finished) writer.discard();
        }
        // These steps run on every outcome, because the catch never rethrows.
        job.paused = false;
        job.vaultWriter = null;
        DownloadManager.notifyChanged(true);
        DownloadManager.saveOpenJobs(this);
        lastNotifyTime = 0L;
        updateNotificationThrottled();
    }

    /** VIDEO and AUDIO: one file, resumed from what the output already holds. */
    public void runFile(DownloadTask job, HlsDownloader downloader, ProgressUpdater updater) throws IOException {
        TripleCallbackHolder progress = new TripleCallbackHolder(updater);
        if (job.isPrivate) {
            // The writer is read back from holder after the download rather than kept in a local,
            // since TaskSupplier receives the holder. Setting job.vaultWriter first lets runJob
            // discard it on failure.
            Ref.ObjectRef holder = new Ref.ObjectRef();
            holder.element = VaultManager.openImportSession(job.vaultInfo);
            job.vaultWriter = (EncryptedFileWriter) holder.element;
            downloader.downloadToStream(job.url, job.headers, ((EncryptedFileWriter) holder.element).cipherOut, progress, 0L, job.resumeInfo, new TaskSupplier(holder, job.vaultInfo, job, 1), true);
            saveToVault(job, (EncryptedFileWriter) holder.element);
            return;
        }
        Uri uri = outputUri(job, extension(job));
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rw");
        if (pfd == null) throw new IOException("could not open the file in Downloads");
        FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
        try {
            // The bytes already in the Downloads entry are the resume point. getStatSize gives -1
            // when the size is unknown, and max turns that into 0.
            long start = Math.max(0L, pfd.getStatSize());
            out.getChannel().position(start);
            // reopen truncates the entry and rewinds to 0, so the downloader can restart from
            // scratch on the same stream instead of appending to stale bytes.
            Function0<OutputStream> reopen = () -> {
                try {
                    out.getChannel().truncate(0L);
                    out.getChannel().position(0L);
                } catch (IOException e) {
                    // sneakyThrow passes the checked IOException out of the Function0, which
                    // cannot declare it.
                    throw sneakyThrow(e);
                }
                return out;
            };
            downloader.downloadToStream(job.url, job.headers, out, progress, start, job.resumeInfo, reopen, true);
            out.flush();
        } finally {
            // out and pfd are closed on every outcome, but publish is reached only after a
            // complete download.
            out.close();
            pfd.close();
        }
        publish(job, uri, extension(job));
    }

    /** HLS: segments into a work file, then remuxed into an MP4. */
    public void runPlaylist(DownloadTask job, HlsDownloader downloader, ProgressUpdater updater) throws IOException {
        // The downloader was built with job.store, and the remux reads temp through that same
        // store's file handler, so writing and reading use one store.
        File temp = new File(DownloadManager.partsDir(this), job.outputName + ".ts");
        HlsResult result = downloader.downloadPlaylist(job.url, job.maxHeight, job.headers, temp, new TripleCallbackHolder(updater));
        // MERGING switches the notification to an indeterminate bar until mux returns.
        job.state = DownloadState.MERGING;
        DownloadManager.notifyChanged(true);
        Callback remux = new Callback(job.store.createFileHandler(temp), 1, new DownloadCancelCheck(job, 0));
        ArrayList sources = new ArrayList();
        sources.add(remux);
        mux(job, sources, "mp4");
    }

    /** EXTRACTED: the extractor's pick, video and audio fetched apart and muxed together. */
    public void runExtracted(DownloadTask job, HlsDownloader downloader, ProgressUpdater updater) throws Exception {
        // "vhx:<pick key>|<video url>" or "vhx:<video url>"
        String ref = job.url.startsWith("vhx:") ? job.url.substring(4) : job.url;
        // Example: "vhx:k1|u" gives pickKey "k1" and videoUrl "u"; a reference without a bar gives
        // a null pickKey and uses the whole reference as the URL.
        int bar = ref.indexOf('|');
        String pickKey = bar >= 0 ? ref.substring(0, bar) : null;
        String videoUrl = bar >= 0 ? ref.substring(bar + 1) : ref;
        ScanResult scan = VideoExtractor.extract(this, videoUrl, job.pageUrl);
        Pick pick = null;
        for (Object entry : (List) scan.entries) {
            Pick candidate = (Pick) entry;
            // Without a pickKey, the first entry is taken and the loop stops. With a key, the
            // first entry is held as a fallback and replaced by the entry whose key matches, which
            // ends the loop. If no key matches, the first entry is used.
            if (pick == null || (pickKey != null && pickKey.equals(candidate.key))) pick = candidate;
            if (pickKey == null || pickKey.equals(candidate.key)) break;
        }
        if (pick == null) throw new IOException("no stream found");
        ArrayList sources = new ArrayList();
        long offset = 0L;
        // Video comes first and audio second. A null track is skipped, which leaves a single
        // source.
        MediaTrack[] tracks = {pick.video, pick.audio};
        for (int i = 0; i < tracks.length; i++) {
            MediaTrack track = tracks[i];
            if (track == null) continue;
            File part = new File(DownloadManager.partsDir(this), job.outputName + (i == 0 ? ".v" : ".a"));
            // offset, the size of the parts already fetched, is handed to ThrottledUpdater
            // together with pick.bytes and updater, so the audio part's progress can follow the
            // video's.
            TripleCallbackHolder progress = new TripleCallbackHolder(new ThrottledUpdater(pick.bytes, updater, offset));
            if (track.hls) {
                downloader.downloadPlaylist(track.url, 0, track.headers, part, progress);
            } else {
                downloader.resumeDownload(track.url, track.headers, part, track.chunk, progress);
            }
            offset += part.length();
            sources.add(job.store.createFileHandler(part));
        }
        job.state = DownloadState.MERGING;
        DownloadManager.notifyChanged(true);
        String container = pick.container == null || pick.container.length() == 0 ? "mp4" : pick.container;
        // A lone source is remuxed as mp4, ignoring the pick's container; two sources go through
        // TrackMuxer into the container.
        if (sources.size() == 1) {
            ArrayList single = new ArrayList();
            single.add(new Callback(sources.get(0), 1, new DownloadCancelCheck(job, 0)));
            mux(job, single, "mp4");
        } else {
            ArrayList muxers = new ArrayList();
            muxers.add(new TrackMuxer(sources, container, new DownloadCancelCheck(job, 0)));
            mux(job, muxers, container);
        }
    }

    /** Runs the (only) muxer of steps into the job's output: the Downloads entry, or the vault. */
    public void mux(DownloadTask job, ArrayList steps, String ext) throws IOException {
        // The step receives the output's FileDescriptor. Any result other than Boolean.TRUE,
        // including null, is reported as no usable track.
        kotlin.jvm.functions.Function1 step = (kotlin.jvm.functions.Function1) steps.get(0);
        if (job.isPrivate) {
            // Private output is first muxed into a plain file in the parts folder, because the
            // step needs a FileDescriptor. It is then copied through the vault writer's cipher
            // stream and deleted in the finally block on every outcome.
            File plain = new File(DownloadManager.partsDir(this), job.outputName + ".out");
            try {
                FileOutputStream out = new FileOutputStream(plain);
                try {
                    if (!Boolean.TRUE.equals(step.invoke(out.getFD()))) throw new IOException("no usable track");
                } finally {
                    out.close();
                }
                // job.vaultWriter is set before copying so runJob can discard a half-written entry
                // if the copy fails.
                EncryptedFileWriter writer = VaultManager.openImportSession(job.vaultInfo);
                job.vaultWriter = writer;
                InputStream in = new FileInputStream(plain);
                try {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) >= 0) writer.cipherOut.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                saveToVault(job, writer, ext);
            } finally {
                plain.delete();
            }
            return;
        }
        Uri uri = outputUri(job, ext);
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rw");
        if (pfd == null) throw new IOException("could not open the file in Downloads");
        try {
            if (!Boolean.TRUE.equals(step.invoke(pfd.getFileDescriptor()))) throw new IOException("no usable track");
        } finally {
            pfd.close();
        }
        publish(job, uri, ext);
    }

    public void saveToVault(DownloadTask job, EncryptedFileWriter writer) throws IOException {
        saveToVault(job, writer, extension(job));
    }

    public void saveToVault(DownloadTask job, EncryptedFileWriter writer, String ext) throws IOException {
        // The writer is finished before finishImport. The entry id is kept on the job, and
        // vaultWriter is cleared so runJob's failure cleanup leaves the finished writer alone.
        writer.finish();
        VaultEntry entry = VaultManager.finishImport(writer, job.baseName, ext, host(job));
        job.vaultEntryId = entry.id;
        job.vaultWriter = null;
    }

    /** The job's pending Downloads entry, made on first use. */
    public Uri outputUri(DownloadTask job, String ext) {
        Uri uri = job.fileUri;
        if (uri == null) {
            // A storage volume from settings is used only with LicenseManager access; otherwise
            // null is passed.
            String volume = LicenseManager.INSTANCE.hasAccess(this) ? getSharedPreferences("vh_settings", 0).getString("volume", null) : null;
            uri = VaultUtils.insertDownloadUri(this, job.baseName, ext, volume);
            job.fileUri = uri;
            // The new Uri is saved with the open jobs at once, so a resumed run writes into the
            // same entry instead of creating another.
            DownloadManager.saveOpenJobs(this);
        }
        return uri;
    }

    /** Makes the finished file visible and, unless leave-no-trace is on, adds it to the history. */
    public void publish(DownloadTask job, Uri uri, String ext) {
        // markNotPending runs first, so the file becomes visible even when leave-no-trace skips
        // the history.
        VaultUtils.markNotPending(this, uri);
        boolean noTrace = getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(this);
        if (!noTrace) {
            // The size falls back to bytesDone when the entry cannot be opened; errors here never
            // stop publishing.
            long bytes = job.bytesDone;
            try {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bytes = pfd.getStatSize();
                    pfd.close();
                }
            } catch (Exception ignored) {
            }
            DownloadManager.addToHistory(this, new HistoryItem(job.baseName + "." + ext, uri.toString(), bytes, System.currentTimeMillis(), host(job)));
        }
    }

    public void deleteWorkFiles(DownloadTask job) {
        // listFiles returns null when the parts folder is missing or cannot be read.
        File[] parts = DownloadManager.partsDir(this).listFiles(new FileNameFilter(0, job));
        if (parts != null) {
            for (File f : parts) f.delete();
        }
    }

    public static String extension(DownloadTask job) {
        return job.extension == null || job.extension.length() == 0 ? "mp4" : job.extension;
    }

    public static String host(DownloadTask job) {
        try {
            String host = new URI(job.pageUrl).getHost();
            if (host == null) return "";
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return "";
        }
    }

    /** Refreshes the notification at most once a second (lastNotifyTime 0 forces it). */
    public void updateNotificationThrottled() {
        long now = System.currentTimeMillis();
        // Example: a call 400 ms after the last refresh returns early, while one at 1000 ms or
        // later posts the notification.
        if (now - lastNotifyTime < 1000L) return;
        lastNotifyTime = now;
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }

    public Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on every build; creating it again with the same id does not add a
        // second channel.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, DownloadsActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        DownloadTask running = null;
        int queued = 0;
        for (DownloadTask job : DownloadManager.jobs) {
            // When several jobs are running, the last one in the list is shown; queued counts only
            // QUEUED jobs.
            if (job.state == DownloadState.RUNNING || job.state == DownloadState.MERGING) running = job;
            else if (job.state == DownloadState.QUEUED) queued++;
        }
        if (running == null) {
            builder.setContentTitle(getString(R.string.download_channel)).setProgress(0, 0, false);
            return builder.build();
        }
        builder.setContentTitle(running.isPrivate ? getString(R.string.status_locked) : running.baseName);
        if (running.state == DownloadState.MERGING) {
            builder.setContentText(getString(R.string.download_merging)).setProgress(100, 0, true);
        } else if (running.paused) {
            builder.setContentText(getString(R.string.status_paused)).setProgress(100, 0, true);
        } else {
            // Example: progress 0.425 gives 42, because the cast truncates. The text is then "42%
            // · " plus the formatted byte count, with " · +2" appended when two jobs are queued.
            int percent = (int) (running.getProgress() * 100.0f);
            String text = AppUtilsKt.formatFileSize(running.bytesDone);
            if (running.totalBytes > 0L) text = percent + "% · " + text;
            if (queued > 0) text = text + " · +" + queued;
            // An unknown total (totalBytes 0 or less) leaves the percent out of the text and makes
            // the bar indeterminate.
            builder.setContentText(text).setProgress(100, percent, running.totalBytes <= 0L);
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
