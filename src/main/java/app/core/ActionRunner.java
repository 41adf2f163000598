/*
 * Bundles three deferred actions behind one Function0, chosen by type: abort a download by
 * throwing a cancellation StreamException, post a playback check to a player's handler, or report
 * whether the active network offers internet. The runtime class of message must match the branch
 * that type selects, or the cast fails.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.quameren.android.DownloadService;
import com.quameren.android.PlayerActivity;
import com.quameren.android.R;

import kotlin.jvm.functions.Function0;

public final class ActionRunner implements Function0 {
    public final int type;
    public final Object message;

    public ActionRunner(int type, Object message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public final Object invoke() {
        switch (type) {
            case 0: {
                var svc = (DownloadService) message;
                String cancelledMsg = svc.getString(R.string.download_cancelled);
                c1.e_2.d("getString(...)", cancelledMsg);
                // The throw keyword only satisfies the compiler; sneakyThrow always throws before
                // it can return.
                throw sneakyThrow(new StreamException(cancelledMsg));
            }
            case 1: {
                var act = (PlayerActivity) message;
                act.handler.post(new PlaybackCheckRunnable(act, 0));
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ConnectivityManager cm = (ConnectivityManager) message;
                Network active = cm.getActiveNetwork();
                // With no active network the capabilities stay null, so the check yields false
                // instead of failing.
                NetworkCapabilities nc = active != null ? cm.getNetworkCapabilities(active) : null;
                // Returned boxed as a Boolean, since invoke returns Object.
                return (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }
        }
    }

    // Throws any exception without a throws clause, as invoke() declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
