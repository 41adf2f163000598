/*
 * Writes reported download progress onto a DownloadTask and limits how often the costly side
 * effects run. Every call stores the three counts. The speed estimate is recomputed at most once
 * per 1500 ms, and open jobs are saved at most once per 10 s. Between calls, the three LongRefs
 * carry the last sample time, the last byte count and the last save time. Listeners and the
 * service notification are updated on every call.
 */
package app.core;

import com.quameren.android.DownloadService;

import app.base.Done;
import kotlin.jvm.internal.Ref.LongRef;

import kotlin.jvm.functions.Function3;

/**
 * Takes three Longs and stores them as downloadedBytes, totalBytes and bytesDone, in that order.
 */
public final class ProgressUpdater implements Function3 {
    public final DownloadTask task;

    public final LongRef lastTimeRef;

    public final LongRef lastBytesRef;

    public final LongRef lastNotifyRef;

    public final DownloadService service;

    public ProgressUpdater(DownloadTask DownloadTask, LongRef longRef, LongRef longRef2, LongRef longRef3, DownloadService DownloadService) {
        this.task = DownloadTask;
        this.lastTimeRef = longRef;
        this.lastBytesRef = longRef2;
        this.lastNotifyRef = longRef3;
        this.service = DownloadService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        DownloadTask downloadTask = this.task;
        LongRef longRef = this.lastTimeRef;
        LongRef longRef2 = this.lastBytesRef;
        LongRef longRef3 = this.lastNotifyRef;
        DownloadService downloadService = this.service;
        long j = ((Long) obj).longValue();
        long j2 = ((Long) obj2).longValue();
        long j3 = ((Long) obj3).longValue();
        downloadTask.downloadedBytes = j;
        downloadTask.totalBytes = j2;
        downloadTask.bytesDone = j3;
        long jCurrentTimeMillis = System.currentTimeMillis();
        long j4 = jCurrentTimeMillis - longRef.element;
        if (j4 >= 1500L) {
            // This is the byte change since the last sample, clamped to zero if the count went
            // down; 300000 bytes over 2000 ms give 150000 bytes per second.
            long delta = j3 - longRef2.element;
            // The new rate is blended one quarter in, so old 1000 and new 2000 give 1250. A zero
            // bytesPerSecond takes the new rate as is.
            long j5 = (delta < 0L ? 0L : delta) * 1000 / j4;
            // smooth the rate with the previous value
            downloadTask.bytesPerSecond = downloadTask.bytesPerSecond != 0L ? (downloadTask.bytesPerSecond * 3 + j5) / 4 : j5;
            longRef.element = jCurrentTimeMillis;
            longRef2.element = j3;
        }
        if (jCurrentTimeMillis - longRef3.element >= 10000L) {
            longRef3.element = jCurrentTimeMillis;
            DownloadManager.INSTANCE.saveOpenJobs(downloadService);
        }
        DownloadManager manager = DownloadManager.INSTANCE;
        // notifyChanged runs on every call, while updateNotificationThrottled decides how often
        // the notification itself is refreshed.
        DownloadManager.notifyChanged(false);
        downloadService.updateNotificationThrottled();
        return Done.INSTANCE;
    }
}
