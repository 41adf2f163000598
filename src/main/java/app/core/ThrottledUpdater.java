/*
 * Adapts progress callbacks before forwarding them to a ProgressUpdater, shifting the third count
 * by offset. With a positive limit it reports the shifted count as both the downloaded and the
 * done count, and uses the larger of limit and that count as the total. Otherwise the first two
 * values pass through unchanged.
 */
package app.core;

import app.base.Done;

import kotlin.jvm.functions.Function3;

public final class ThrottledUpdater implements Function3 {
    public final long limit;

    public final ProgressUpdater updater;

    public final long offset;

    public ThrottledUpdater(long limit, ProgressUpdater progressCallback, long offset) {
        this.limit = limit;
        this.updater = progressCallback;
        this.offset = offset;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Long l = (Long) obj;
        // getClass() makes a null first or second value fail at once with a NullPointerException.
        l.getClass();
        Long total = (Long) obj2;
        total.getClass();
        long segmentCount = ((Long) obj3).longValue();
        long j = this.limit;
        ProgressUpdater progressCallback = this.updater;
        long j2 = this.offset;
        long jO = segmentCount + j2;
        Long l2 = jO;
        // A limit of 1000, an offset of 200 and a count of 900 give (1100, 1100, 1100); a limit of
        // 5000 gives (1100, 5000, 1100).
        if (j > 0) {
            progressCallback.invoke(l2, Long.valueOf(Math.max(j, jO)), l2);
        } else {
            progressCallback.invoke(l, total, l2);
        }
        return Done.INSTANCE;
    }
}
