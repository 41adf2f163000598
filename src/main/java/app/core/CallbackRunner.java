/*
 * Runs one group of no-argument callbacks on whatever thread calls run(): mode 0 invokes each
 * Function0 in DownloadManager.listeners, and any other mode invokes each one in
 * AppState.listeners. Callbacks run one after another in iteration order, and an exception thrown
 * by one stops the rest.
 */
package app.core;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;

import app.refs.Intrinsics;

public final class CallbackRunner implements Runnable {

    public final int mode;

    public CallbackRunner(int mode) {
        this.mode = mode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Iterator it = DownloadManager.listeners.iterator();
                Intrinsics.checkNotNullExpressionValue("iterator(...)", it);
                while (it.hasNext()) {
                    ((Function0) it.next()).invoke();
                }
                break;
            default:
                Iterator it2 = AppState.listeners.iterator();
                Intrinsics.checkNotNullExpressionValue("iterator(...)", it2);
                while (it2.hasNext()) {
                    ((Function0) it2.next()).invoke();
                }
                break;
        }
    }
}
