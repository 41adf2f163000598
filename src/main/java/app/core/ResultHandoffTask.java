/*
 * Hands off results from background work. Kind 0 decodes thumbnail bytes, caches the bitmap in
 * PrivateActivity.cache and posts a TaskRunnable of variant 6 to the UI thread to set the image.
 * Any other kind waits on a stream-scan Future and passes either its ScanResult or an error
 * message to the activity's MediaDetector.onStreamsLoaded. Kind fixes how the four untyped fields
 * are cast, so callers must pass the matching types.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.quameren.android.PrivateActivity;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

import app.vault.VaultEntry;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The fields change meaning with kind. For 0 they are bytes, activity, entry and ImageView. For
 * any other kind they are activity, two strings and a Future.
 */
public final class ResultHandoffTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /** BrowserActivity's lookup: activity, page URL, embed URL and the extraction's Future (kind 1). */
    public ResultHandoffTask(BrowserActivity activity, String pageUrl, String embedUrl, Future future) {
        this(activity, pageUrl, embedUrl, future, 1);
    }

    public ResultHandoffTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.fourth;
        Object obj2 = this.third;
        Object obj3 = this.second;
        Object obj4 = this.first;
        switch (this.kind) {
            case 0:
                byte[] bArr = (byte[]) obj4;
                // The byte array must be non-null, because its length is read before decoding.
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
                // Bytes that do not decode give null and are dropped. Nothing is cached and no
                // image is set.
                if (decodeByteArray != null) {
                    PrivateActivity privateActivity = (PrivateActivity) obj3;
                    VaultEntry vaultEntry = (VaultEntry) obj2;
                    // The cache is keyed by entry id. The view is updated on the UI thread because
                    // this runs outside it.
                    privateActivity.cache.put(vaultEntry.id, decodeByteArray);
                    privateActivity.runOnUiThread(new TaskRunnable((ImageView) obj, vaultEntry, decodeByteArray, 6));
                    return;
                }
                return;
            default:
                // first is either a WebActivity or a BrowserActivity. Any other type fails on the
                // cast, and both types are read only for their detector.
                WebActivity webActivity = obj4 instanceof WebActivity ? (WebActivity) obj4 : null;
                String str = (String) obj3;
                String str2 = (String) obj2;
                try {
                    MediaDetector prefetchManager = webActivity != null ? webActivity.detector : ((BrowserActivity) obj4).detector;
                    if (prefetchManager == null) {
                        c1.e_2.h("detector");
                        throw null;
                    }
                    // get() blocks until the scan finishes, so this branch must not run on the UI
                    // thread.
                    prefetchManager.onStreamsLoaded(str, str2, (ScanResult) ((Future) obj).get(), null);
                    return;
                } catch (Exception e) {
                    // Everything thrown in the try lands here: interruption, cancellation, a
                    // failed task, and errors from onStreamsLoaded itself, which is then called
                    // again with the error.
                    Throwable exc = e;
                    Throwable executionException;
                    if (exc instanceof ExecutionException) {
                        executionException = exc;
                    } else {
                        executionException = null;
                    }
                    // Report the underlying cause of a failed future
                    if (executionException != null) {
                        // For example, an ExecutionException wrapping an IOException reports the
                        // IOException's message. A wrapper with no cause reports its own message.
                        Throwable cause = executionException.getCause();
                        if (cause != null) {
                            exc = cause;
                        }
                    }
                    // With no detector this branch always throws, at the latest through throw
                    // null, so no result is delivered.
                    MediaDetector prefetchManager2 = webActivity != null ? webActivity.detector : ((BrowserActivity) obj4).detector;
                    if (prefetchManager2 == null) {
                        app.refs.Intrinsics.throwUninitializedPropertyAccessException("detector");
                        throw null;
                    }
                    // The message may be null if the exception has none.
                    prefetchManager2.onStreamsLoaded(str, str2, null, exc.getMessage());
                    return;
                }
        }
    }
}
