/*
 * Wraps one VideoExtractor.extract call for a key as a Callable. Whether extract returns or
 * throws, the key's entry in VideoExtractor.pending is then removed under VideoExtractor.lock.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * All three fields are set at construction and read once in each call.
 */
public final class CachedFetchCallable implements Callable {
    public final Context context;
    public final String key;
    public final String param;

    public CachedFetchCallable(Context context, String key, String param) {
        this.context = context;
        this.key = key;
        this.param = param;
    }

    @Override
    public final Object call() throws Exception {
        Context context = this.context;
        String key = this.key;
        String param = this.param;
        try {
            ExecutorService executor = VideoExtractor.executor;
            // An exception from extract still reaches the caller, after the finally block has run.
            return VideoExtractor.extract(context, key, param);
        } finally {
            // Drops the in-flight entry once extraction ends
            synchronized (VideoExtractor.lock) {
                Future future = (Future) VideoExtractor.pending.remove(key);
            }
        }
    }
}
