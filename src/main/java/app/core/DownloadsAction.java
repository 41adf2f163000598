/*
 * Zero-argument callback for DownloadsActivity. Kind 0 rebuilds the item list on the calling
 * thread, and any other kind posts a DownloadsTask of kind 1 to the UI thread, which starts the
 * count thread.
 */
package app.core;

import com.quameren.android.DownloadsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DownloadsAction implements Function0 {
    public final DownloadsActivity activity;
    public final int kind;

    public DownloadsAction(DownloadsActivity downloadsActivity, int i) {
        this.kind = i;
        this.activity = downloadsActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        DownloadsActivity downloadsActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = DownloadsActivity.NONE;
                downloadsActivity.rebuildItems();
                return Unit.INSTANCE;
            default:
                int i2 = DownloadsActivity.NONE;
                // Posting through runOnUiThread lets this kind be invoked from any thread.
                downloadsActivity.runOnUiThread(new DownloadsTask(downloadsActivity, 1));
                return Unit.INSTANCE;
        }
    }
}
