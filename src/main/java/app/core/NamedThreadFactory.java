/*
 * Creates daemon threads named after the variant: 0 gives "vh-extract" and any other value gives
 * "vh-thumbs".
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int variant;

    public NamedThreadFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.variant) {
            case 0:
                {
                    Thread thread = new Thread(runnable, "vh-extract");
                    // Daemon threads do not keep the process alive, so work left on them can be
                    // cut off when it exits.
                    thread.setDaemon(true);
                    return thread;
                }
            default:
                {
                    Thread thread = new Thread(runnable, "vh-thumbs");
                    thread.setDaemon(true);
                    return thread;
                }
        }
    }
}
