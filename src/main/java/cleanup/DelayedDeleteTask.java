/*
 * kind selects the action and target is its untyped argument, cast only inside the matching case;
 * every kind other than 5 returns at once.
 */
package cleanup;

import java.io.File;

import app.core.WebViewStorage;
import kotlin.io.FilesKt;

/**
 * Runnable posted with a delay (kind 5: WebActivity.clearWebData, 4 s after cookies, web storage,
 * auth data, cache and form data were cleared). It deletes the WebView's session storage folders
 * left under the app's data directory, which the WebView APIs above do not clear.
 */
public final class DelayedDeleteTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedDeleteTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                File dataDir = (File) this.target;
                for (Object path : WebViewStorage.SESSION_STORAGE_PATHS) {
                    // deleteRecursively keeps going after a failed deletion, and its result is
                    // ignored, so a missing folder does not stop the others.
                    FilesKt.deleteRecursively(new File(dataDir, (String) path));
                }
                return;
            }
            default:
                return;
        }
    }
}
