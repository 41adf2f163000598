/*
 * Reads one inclusive byte range of a URL into a byte array. invoke opens a ranged request and
 * accepts only a 206 reply. It sizes the buffer as end minus start plus one and reads until that
 * buffer is full, checking the task's cancel flag before every read. The response is closed on
 * both the success and failure paths. Checked exceptions leave invoke unchanged through
 * sneakyThrow.
 */
package app.vault;

import kotlin.io.CloseableKt;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.jvm.functions.Function0;

public final class PieceReader implements Function0 {
    public final String url;
    public final Map headers;
    public final long rangeStart;
    public final long rangeEnd;
    public final ConcurrentLinkedQueue pool;
    public final HlsDownloader task;

    public PieceReader(long rangeStart, long rangeEnd, HlsDownloader task, String url, Map headers, ConcurrentLinkedQueue pool) {
        this.url = url;
        this.headers = headers;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.pool = pool;
        this.task = task;
    }

    @Override
    public final Object invoke() {
        try {
            ConcurrentLinkedQueue concurrentLinkedQueue = this.pool;
            HlsDownloader hlsDownloader = this.task;
            HttpClient httpClient = HttpClient.INSTANCE;
            Response reply = httpClient.openRangeFrom(this.url, this.headers, this.rangeStart, Long.valueOf(this.rangeEnd));
            byte[] buffer;
            try {
                // Any other status, including a 200 carrying the whole resource, fails the piece
                // with RangeUnsupportedException.
                if (reply.code() != 206) {
                    throw new RangeUnsupportedException("server stopped allowing ranges");
                }
                // Both ends are inclusive: start 0 and end 2097151 give 2097152 bytes. The int
                // cast requires a piece to fit in an int.
                int i = (int) ((this.rangeEnd - this.rangeStart) + 1);
                // Only full-size pieces reuse a pooled buffer.
                byte[] pooled = i == 2097152 ? (byte[]) concurrentLinkedQueue.poll() : null;
                // poll on an empty pool yields null, so a fresh array is allocated. Nothing in
                // this method puts buffers back into the pool.
                buffer = pooled == null ? new byte[i] : pooled;
                ResponseBody body = reply.body();
                if (body == null) {
                    throw new IOException("empty response");
                }
                InputStream stream = body.byteStream();
                int bytesRead = 0;
                while (bytesRead < i) {
                    if (((Boolean) hlsDownloader.isCancelled.invoke()).booleanValue()) {
                        throw new CancelledException();
                    }
                    int read = stream.read(buffer, bytesRead, i - bytesRead);
                    // A negative read means the body ended before the buffer was filled, i.e. the
                    // server sent fewer bytes than the range asked for.
                    if (read < 0) {
                        throw new IOException("piece ended early");
                    }
                    bytesRead += read;
                }
            } catch (Throwable failure) {
                // closeFinally closes the response before the original failure propagates; on
                // success the response is closed after the loop instead.
                try {
                    throw failure;
                } finally {
                    CloseableKt.closeFinally(reply, failure);
                }
            }
            reply.close();
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through invoke(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
