/*
 * Callable for one byte range of a URL. call wraps a PieceReader for rangeStart through rangeEnd
 * in HttpClient.retryWithBackoff under the label "piece" with the argument 4. It returns whatever
 * that call returns.
 */
package app.vault;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PieceFetcher implements Callable {
    public final HlsDownloader task;
    public final String url;
    public final Map headers;
    public final long rangeStart;
    public final long rangeEnd;
    public final ConcurrentLinkedQueue pool;

    public PieceFetcher(long rangeStart, long rangeEnd, HlsDownloader task, String url, Map headers, ConcurrentLinkedQueue pool) {
        this.task = task;
        this.url = url;
        this.headers = headers;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.pool = pool;
    }

    @Override
    public final Object call() {
        HlsDownloader hlsDownloader = this.task;
        HttpClient httpClient = HttpClient.INSTANCE;
        // The task's isCancelled supplier and a MarkLostReference naming the task's lost() method
        // are handed to the retry helper. The shared buffer pool passes straight through to the
        // reader.
        return HttpClient.retryWithBackoff("piece", 4, hlsDownloader.isCancelled, new MarkLostReference(0, hlsDownloader, HlsDownloader.class, "lost", "lost()V", 2), new PieceReader(this.rangeStart, this.rangeEnd, hlsDownloader, this.url, this.headers, this.pool));
    }
}
