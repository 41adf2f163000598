/*
 * Callable that downloads one segment into a target file. call hands HttpClient.retryWithBackoff a
 * RangeFileFetch over the segment's offset and length, which writes through the task's ChunkStore.
 * The retry runs under the label "segment" with the argument 10, the task's isCancelled supplier
 * and a MarkLostReference to the task's lost() method. call returns the target file.
 */
package app.vault;

import kotlin.jvm.functions.Function0;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

public final class SegmentFetcher implements Callable {
    public final Segment segment;
    public final Map headers;
    public final File target;
    public final HlsDownloader task;

    public SegmentFetcher(Segment segment, Map headers, File target, HlsDownloader task) {
        this.segment = segment;
        this.headers = headers;
        this.target = target;
        this.task = task;
    }

    @Override
    public final Object call() {
        HttpClient httpClient = HttpClient.INSTANCE;
        Segment segment = this.segment;
        String url = segment.url;
        HlsDownloader hlsDownloader = this.task;
        Function0 indexedSupplier = hlsDownloader.isCancelled;
        MarkLostReference taskReference = new MarkLostReference(0, hlsDownloader, HlsDownloader.class, "lost", "lost()V", 1);
        Map map = this.headers;
        File file = this.target;
        ChunkStore chunkStore = hlsDownloader.store;
        ((Number) HttpClient.retryWithBackoff("segment", 10, indexedSupplier, taskReference, new RangeFileFetch(segment.offset, segment.length, url, map, chunkStore, file))).longValue();
        return file;
    }
}
