/*
 * Wraps a three-argument callback so it can be invoked with three longs and compared. Two holders
 * are equal when their callbacks are equal, and the hash code follows the callback.
 */
package app.core;

import app.refs.Intrinsics;

import kotlin.jvm.functions.Function3;

public final class TripleCallbackHolder {
    public final Function3 callback;

    public TripleCallbackHolder(Function3 function3) {
        this.callback = function3;
    }

    public final void dispatch(long j, long j2, long j3) {
        this.callback.invoke(Long.valueOf(j), Long.valueOf(j2), Long.valueOf(j3));
    }

    public final boolean equals(Object obj) {
        return (obj instanceof TripleCallbackHolder) && obj != null && Intrinsics.areEqual(this.callback, ((TripleCallbackHolder) obj).callback);
    }

    public final int hashCode() {
        return this.callback.hashCode();
    }
}
