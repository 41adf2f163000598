/*
 * Wraps one of several actions as a Function0 so it can be handed on and run later by invoke,
 * which switches on taskId. Id 0 resets a partly written download file and its DownloadTask
 * counters. Id 1 checks and opens a saved download from the downloads screen, id 2 stores a new
 * value on a vault entry, and id 3 shows the lock delay dialog. Id 4 runs two callbacks in order,
 * and any other id makes a blocking HTTP request and returns the body. Only id 0 and the default
 * return something other than Unit, and every exception, checked or not, leaves invoke unchanged.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.refs.NullChecks;
import app.text.StringUtils;
import app.vault.HttpClient;
import app.vault.HttpStatusException;
import app.vault.VaultEntry;
import app.vault.VaultUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.R;
import com.quameren.android.SettingsActivity;
import com.quameren.android.WebActivity;

import java.io.FileOutputStream;
import java.util.Map;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Deferred action chosen by taskId. arg0 and arg1 are cast differently per case, so each id needs
 * its matching argument types.
 */
public final class DeferredAction implements Function0 {

    public final Object arg0;

    public final Object arg1;

    /**
     * Fixed at construction; it alone decides which branch invoke runs and how arg0 and arg1 are
     * cast.
     */
    public final int taskId;

    /**
     * Builds task 3, the lock delay dialog. values is not stored; the dialog reads
     * AppUtilsKt.delayMillis instead.
     */
    public DeferredAction(SettingsActivity settingsActivity, String[] labels, long[] values) {
        this.taskId = 3;
        this.arg0 = settingsActivity;
        this.arg1 = labels;
    }

    /**
     * Nothing checks that the arguments fit the id; a mismatch only shows up when invoke casts
     * them, as ClassCastException.
     */
    public DeferredAction(Object obj, int i, Object obj2) {
        this.taskId = i;
        this.arg0 = obj;
        this.arg1 = obj2;
    }

    @Override
    public final Object invoke() {
        // Everything sits inside one try, so the catch at the end can pass any throwable out
        // through rethrow.
        try {
            Unit done = Unit.INSTANCE;
            switch (this.taskId) {
                case 0:
                    FileOutputStream stream = (FileOutputStream) this.arg0;
                    // Empties the output file, rewinds it, and zeroes the task's start time and
                    // byte count so the download starts over from byte 0.
                    stream.getChannel().truncate(0);
                    stream.getChannel().position(0);
                    ((DownloadTask) this.arg1).bytesDone = 0;
                    ((DownloadTask) this.arg1).downloadedBytes = 0;
                    // The same stream is returned, now at position 0, so the caller keeps writing
                    // to it.
                    return stream;
                case 1:
                    HistoryItem savedItem = ((FileItem) this.arg1).saved;
                    DownloadsActivity DownloadsActivity2 = (DownloadsActivity) this.arg0;
                    // When rejectForeignUri returns true, the item is neither checked nor opened.
                    if (DownloadsActivity2.rejectForeignUri(savedItem)) {
                        return done;
                    }
                    String str = savedItem.uri;
                    Uri uri = Uri.parse(str);
                    NullChecks.checkResult("parse(...)", uri);
                    // Opening and closing the descriptor only checks that the file is still
                    // reachable. Any failure removes it from history, rebuilds the list and shows
                    // a notice.
                    try {
                        // Mode r opens the file read-only. A null descriptor is treated as
                        // reachable, not as an error.
                        ParcelFileDescriptor openFileDescriptor = DownloadsActivity2.getContentResolver().openFileDescriptor(uri, "r");
                        if (openFileDescriptor != null) {
                            openFileDescriptor.close();
                        }
                    } catch (Exception e) {
                        DownloadManager manager = DownloadManager.INSTANCE;
                        // History entries are removed by their uri string, the same value given to
                        // Uri.parse above.
                        DownloadManager.removeFromHistory(DownloadsActivity2, str);
                        DownloadsActivity2.rebuildItems();
                        DownloadsActivity2.showSnackbar(R.string.file_no_longer_exists);
                        return done;
                    }
                    // The app lock grace is extended before the file is handed to another app.
                    AppLockManager.extendGrace();
                    try {
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the
                        // URI. The MIME type comes from the extension, with "mp4" when the name
                        // has none. A failure to start is ignored.
                        DownloadsActivity2.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(Uri.parse(str), VaultUtils.mimeForExtension(StringUtils.extensionOrDefault('.', savedItem.name, "mp4"))).addFlags(1));
                    } catch (Exception e2) {
                    }
                    return done;
                case 2:
                    // The entry is looked up again by id, so the copy starts from the stored state
                    // rather than from the possibly older arg0 object.
                    VaultEntry vaultEntry = VaultManager.getEntry(((VaultEntry) this.arg0).id);
                    // If the entry no longer exists, nothing is saved.
                    if (vaultEntry != null) {
                        // arg1 is passed as copyWith's String argument; the remaining arguments
                        // are fixed.
                        VaultManager.updateEntry(VaultEntry.copyWith(vaultEntry, (String) this.arg1, null, 0L, 0L, 0L, 4093));
                    }
                    return done;
                case 3:
                    int i3 = SettingsActivity.DEFAULT_INDEX;
                    Context context = (SettingsActivity) this.arg0;
                    // The dialog is built on the SettingsActivity passed as arg0.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle(R.string.lock_after);
                    long j = 0;
                    // With "disguise" on, the current delay reads as 0 whatever is stored.
                    // Otherwise it defaults to 30000 ms.
                    if (!context.getSharedPreferences("vh_settings", 0).getBoolean("disguise", false)) {
                        j = context.getSharedPreferences("vh_settings", 0).getLong("lock_after", 30000L);
                    }
                    long[] delayMillis = AppUtilsKt.delayMillis;
                    // Example: if the stored delay equals delayMillis[1], item 1 starts selected.
                    // A value found only at index 3 or later, or not at all, ends on item 0.
                    int i4 = 0;
                    while (true) {
                        // Only the first 3 delays are searched, and no match selects item 0.
                        // delayMillis needs at least 3 entries, lined up with the labels.
                        if (i4 >= 3) {
                            i4 = -1;
                            break;
                        }
                        if (j == delayMillis[i4]) {
                            break;
                        }
                        i4++;
                    }
                    if (i4 < 0) {
                        i4 = 0;
                    }
                    // The listener gets the same delayMillis array, so a chosen item index maps to
                    // its delay.
                    builder.setSingleChoiceItems((String[]) this.arg1, i4, new ActionClickListener((Object) context, 3, delayMillis));
                    // show returns at once. The choice is handled later by ActionClickListener,
                    // not by this call.
                    builder.show();
                    return done;
                // arg0 runs first and arg1 second. If arg0 throws, arg1 does not run and the
                // throwable leaves invoke.
                case 4:
                    ((Function0) this.arg0).invoke();
                    ((QueueHintAction) this.arg1).invoke();
                    return done;
                default:
                    // Executes the request synchronously on the calling thread and returns the
                    // body as a String. A non-success status throws HttpStatusException carrying
                    // the url and code.
                    HttpClient httpClient = HttpClient.INSTANCE;
                    // For this branch, arg0 must be the url String and arg1 a Map of headers.
                    Map headers = (Map) this.arg1;
                    String url = (String) this.arg0;
                    Request request = HttpClient.buildRequest(httpClient, url, headers, null, 12);
                    OkHttpClient client = HttpClient.client;
                    client.getClass();
                    // execute blocks until the response arrives, so this id must not run on the
                    // main thread.
                    Response response = client.newCall(request).execute();
                    String body;
                    try {
                        if (!response.isSuccessful()) {
                            throw new HttpStatusException(url, response.code());
                        }
                        ResponseBody responseBody = response.body();
                        NullChecks.checkNotNull(responseBody);
                        // string reads the whole body into memory before the response is closed.
                        body = responseBody.string();
                    } catch (Throwable th) {
                        // closeFinally closes the response and rethrows the first throwable,
                        // adding any failure from close to it as suppressed.
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(response, th);
                        }
                    }
                    // On success the response is closed here, after the body is already held as a
                    // String.
                    response.close();
                    return body;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable is thrown
        // as it is. The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
