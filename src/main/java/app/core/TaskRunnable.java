/*
 * Runs one of eight short jobs chosen by variant. Some run on worker threads and some are posted
 * to the UI thread. Several jobs chain: the PIN check posts variant 3 with its outcome, and
 * ResultHandoffTask posts variant 6 with a decoded bitmap. Other variants download an app update,
 * resolve video candidates for a page into the MediaDetector, finish a PIN setup step, build a
 * key-entry dialog, or run a vault job. The vault job ends every task the same way: it publishes
 * AppState.resultMessage, clears AppState.state and posts a CallbackRunner.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.VaultService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.tasks.KeyRequest;
import app.text.StringUtils;
import app.vault.CancelledException;
import app.vault.HeadInfo;
import app.vault.HttpClient;
import app.vault.MediaKind;
import app.vault.MediaPatterns;
import app.vault.ThreadsPostExtractor;
import app.vault.PageMediaRef;
import app.vault.StreamInfo;
import app.vault.VaultEntry;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * The variant picks one of eight jobs, and first, second and third are cast differently in each
 * case, so callers must pass the types that case expects.
 */
public final class TaskRunnable implements Runnable {
    /**
     * A value outside 0 to 7 matches no case, so run does nothing.
     */
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Each argument is cast when run executes, so a wrong type fails then with a
     * ClassCastException and not here.
     */
    public TaskRunnable(Object first, Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // 2 is the write grant flag; variant 7 combines it with the read flag (1) when it releases
        // the uri permission.
        int writeFlag = 2;
        // These locals are shared by all cases. result marks a fresh cache hit in variant 1 and
        // holds the unlock outcome in variant 2.
        boolean success = false;
        String detail = null;
        List candidates = null;
        Object result = null;
        switch (this.variant) {
            case 0:
                {
                    // third must be the Context passed on to ResultDispatchTask.
                    ReleaseInfo release = (ReleaseInfo) this.first;
                    File target = (File) this.second;
                    try {
                        // An exception leaves success false, so the cleanup below runs just as for
                        // a false return.
                        success = AppUpdater.download(release, target);
                    } catch (Exception e) {
                        String simpleName = e.getClass().getSimpleName();
                        String message = e.getMessage();
                        // With no message, detail stays null and the log line ends in "null".
                        if (message != null) {
                            detail = StringUtils.take(message, 200);
                            result = detail;
                        }
                        Log.w("ClipNest", "app update download failed: " + simpleName + " " + detail);
                    }
                    if (!success) {
                        // On failure only the partial file is removed, e.g. "update.apk" loses
                        // "update.apk.part"; the result is then posted to the main handler whether
                        // or not the download worked.
                        new File(target.getPath() + ".part").delete();
                    }
                    ((Handler) AppUpdater.mainHandler.getValue()).post(new ResultDispatchTask(success, target, (Context) third));
                    return;
                }
            case 1:
                {
                    MediaDetector manager = (MediaDetector) this.first;
                    PageMediaRef request = (PageMediaRef) this.second;
                    String referer = (String) third;
                    // Read once and used both for the expiry check and as the stamp of a newly
                    // stored list.
                    long currentTimeMillis = System.currentTimeMillis();
                    // The cache is only touched under its own lock, and the network fetch runs
                    // outside the lock so other threads are not held up.
                    synchronized (manager.urlCache) {
                        // Each entry maps a request id to a Pair of its store time and its
                        // candidate list.
                        Pair entry = (Pair) manager.urlCache.get(request.id);
                        if (entry != null) {
                            // Cached candidate lists expire after ten minutes
                            if (currentTimeMillis - ((Number) entry.getFirst()).longValue() >= 600000L) {
                                // For example, an entry stored at t = 0 is still used at 599999 ms
                                // and is refetched from 600000 ms on.
                                entry = null;
                            }
                            if (entry != null) {
                                candidates = (List) entry.getSecond();
                                result = candidates;
                            }
                        }
                    }
                    // result is set only on a fresh cache hit, so null here means a fetch is
                    // needed.
                    if (result == null) {
                        try {
                            HttpClient client = HttpClient.INSTANCE;
                            // A DeferredAction of kind 5 is built from the request URL and the
                            // default headers and invoked at once. Its String result is parsed by
                            // extractVideos for this id.
                            candidates = ThreadsPostExtractor.extractVideos((String) new DeferredAction(ThreadsPostExtractor.buildUrl(request), 5, (Map) ThreadsPostExtractor.DEFAULT_HEADERS).invoke(), request.id);
                        } catch (Exception e) {
                            // Any fetch or parse failure ends the job quietly: nothing is cached
                            // and nothing is enqueued.
                            return;
                        }
                    }
                    // Only a freshly fetched list is stored, stamped with the time read before the
                    // fetch began.
                    if (result == null) {
                        // Two jobs that both miss for one id both fetch, and the later put
                        // replaces the earlier list.
                        synchronized (manager.urlCache) {
                            HashMap cache = manager.urlCache;
                            String id = request.id;
                            Long time = currentTimeMillis;
                            cache.put(id, new Pair(time, candidates));
                        }
                    }
                    // Candidates are probed one at a time on this thread. A list from the cache is
                    // probed again too, since only the list is cached.
                    for (StreamInfo candidate : (List<StreamInfo>) candidates) {
                        HttpClient client = HttpClient.INSTANCE;
                        String url = candidate.url;
                        // The referer from third goes into every probe's headers and is also
                        // passed to applyResult.
                        HeadInfo head = client.probeContent(url, HttpClient.buildHeaders(url, referer, MapsKt.emptyMap()));
                        // A null head means no head info came back; the candidate is still
                        // enqueued, and only a type known not to be video skips it.
                        if (head != null) {
                            // Skip candidates whose content type is known not to be video
                            if (MediaPatterns.mediaKindOf(head.contentType) != MediaKind.VIDEO) {
                                continue;
                            }
                        }
                        // Each kept candidate is wrapped with its head info, which may be null, in
                        // a Callback of kind 0.
                        manager.applyResult(referer, "", new Callback(candidate, 0, head));
                    }
                    return;
                }
            case 2:
                {
                    // Variant 2 checks the PIN on this worker thread, then hands the result to
                    // variant 3 on the UI thread.
                    Activity activity = (LockActivity) this.first;
                    String pin = (String) this.second;
                    try {
                        // A failing check leaves result null, and the UI step still runs, so the
                        // pad is re-enabled in every case.
                        result = VaultManager.unlockWithPin(activity, pin, true);
                    } catch (Exception e) {}
                    activity.runOnUiThread(new TaskRunnable(activity, (PinPad) third, result, 3));
                    return;
                }
            case 3:
                {
                    // Variant 3 runs on the UI thread; busy is cleared and input re-enabled before
                    // any branch, so no outcome leaves the pad stuck.
                    LockActivity activity = (LockActivity) this.first;
                    activity.unlockRunning = false;
                    PinPad pad = (PinPad) this.second;
                    pad.setEnabled(true);
                    // A null outcome from variant 2 matches none of the branches below and falls
                    // to the last else, which shows the generic message.
                    UnlockResult outcome = (UnlockResult) third;
                    if (outcome instanceof Unlocked) {
                        Unlocked unlocked = (Unlocked) outcome;
                        // The failed-attempts toast shows only for mode 0 and only when at least
                        // one failure was recorded.
                        if (unlocked.slot == 0) {
                            int failedAttempts = unlocked.earlierFails;
                            if (failedAttempts > 0) {
                                // Reports earlier failed attempts and when the last one happened
                                Object[] args = new Object[2];
                                args[0] = failedAttempts;
                                // The "j" in the skeleton makes the hour follow the locale's 12-
                                // or 24-hour choice.
                                String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                        "MMMdjmm");
                                args[1] = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault())
                                        .format(new Date(unlocked.lastFailAt));
                                // The string resource receives the failure count first and the
                                // formatted time second.
                                String string = activity.getString(2131886273, args);
                                Toast.makeText(activity, string, 1).show();
                            }
                        }
                        // finishUnlocked runs for every Unlocked outcome, whether or not a toast
                        // was shown.
                        activity.finishUnlocked();
                    } else if (outcome instanceof WrongPin) {
                        long remainingMs = ((WrongPin) outcome).remainingMs;
                        // A lockout with no time left shows a message without a duration.
                        pad.showMessage(remainingMs > 0L ? activity.getString(2131886276, LockActivity.formatDuration(remainingMs)) : activity.getString(2131886277));
                        activity.updateLockoutCountdown();
                    } else if (outcome instanceof LockedOut) {
                        // LockedOut shows no message of its own; only the countdown is refreshed.
                        activity.updateLockoutCountdown();
                    } else if (Objects.equals(outcome, UnlockFailure.refused)) {
                        pad.showMessage(activity.getString(2131886182));
                        activity.updateLockoutCountdown();
                    } else if (Objects.equals(outcome, UnlockFailure.erased)) {
                        // An erased outcome closes the lock screen instead of leaving the pad up.
                        Toast.makeText(activity, 2131886204, 1).show();
                        activity.finish();
                    } else {
                        pad.showMessage(activity.getString(2131886277));
                    }
                    return;
                }
            case 4:
                {
                    // Variant 4 runs on the UI thread after a PIN setup step; input is re-enabled
                    // and the entered digits cleared on every path.
                    PinSetupActivity activity = (PinSetupActivity) this.first;
                    PinPad pad = activity.pad;
                    pad.setEnabled(true);
                    activity.pin = "";
                    // second holds the error resource id in a Ref.ObjectRef, and third holds the
                    // pending code the same way.
                    Integer errorRes = (Integer) ((Ref.ObjectRef) this.second).element;
                    // A non-null error resource sends the user back to the choose step and shows
                    // that error.
                    if (errorRes != null) {
                        activity.showState(PinStep.CHOOSE);
                        PinPad pad2 = activity.pad;
                        pad2.showMessage(activity.getString(errorRes.intValue()));
                    } else {
                        int mode = activity.mode;
                        // Modes 0 and 4 go on to the code step with the pending code taken from
                        // third; every other mode finishes setup at once.
                        if (mode != 0 && mode != 4) {
                            activity.completeSetup();
                        } else {
                            activity.recoveryCode = (String) ((Ref.ObjectRef) third).element;
                            activity.showState(PinStep.CODE);
                        }
                    }
                    return;
                }
            case 5:
                {
                    PrivateActivity activity = (PrivateActivity) this.second;
                    // Unlike the other variants, first is the KeyRequest and second the activity.
                    // third is the Uri passed to the show listener.
                    KeyRequest request = (KeyRequest) this.first;
                    // With no key request, a message is shown and no dialog is built.
                    if (request == null) {
                        activity.showMessage(2131886534);
                    } else {
                        TextInputLayout layout = new TextInputLayout(activity, null, com.quameren.android.R.attr.textInputOutlinedStyle);
                        layout.setHint(activity.getString(2131886242));
                        TextInputEditText text = new TextInputEditText(layout.getContext(), null);
                        text.setInputType(528529);
                        text.setImeOptions(16777222);
                        text.setSingleLine(true);
                        layout.addView(text);
                        // For example, density 2.0 gives 40 px of padding at the sides and 20 px
                        // at the top.
                        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
                        FrameLayout container = new FrameLayout(activity);
                        container.setPadding(padding, padding / 2, padding, 0);
                        container.addView(layout);
                        // Both buttons get no listener here. DialogShowListener receives the
                        // dialog, field, layout, request and Uri to act on input once the dialog
                        // is shown.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(2131886531);
                        builder.setView(container);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNegativeButton(2131886168, null);
                        AlertDialog dialog = builder.create();
                        // The show listener is set before show() so that it runs on the first
                        // showing.
                        dialog.setOnShowListener(new DialogShowListener(dialog, text, layout, request, activity, (Uri) third));
                        AppLockManager.secureWindow(dialog);
                        dialog.show();
                    }
                    return;
                }
            case 6:
                {
                    ImageView view = (ImageView) this.first;
                    // Only applies the thumbnail if the view still belongs to this entry
                    if (Objects.equals(view.getTag(), ((VaultEntry) this.second).id)) {
                        view.setImageBitmap((Bitmap) third);
                        // 0 is View.VISIBLE.
                        view.setVisibility(0);
                    }
                    return;
                }
            case 7:
                {
                    // jobId 0 runs a backup, 1 a restore, and any other value encrypts legacy
                    // files.
                    TaskState task = (TaskState) this.first;
                    VaultService service = (VaultService) this.second;
                    Uri uri = (Uri) third;
                    String message = null;
                    try {
                        // Lets the cancellation catch below compile; the service methods throw it undeclared
                        if (false) {
                            throw (CancelledException) null;
                        }
                        int jobId = task.jobId;
                        if (jobId != 0) {
                            if (jobId != 1) {
                                message = service.encryptLegacyFiles(task);
                            } else {
                                message = service.restoreVault(task, uri);
                            }
                        } else {
                            message = service.backupVault(task, uri);
                        }
                    } catch (CancelledException e) {} catch (Exception e) {
                        Log.w("ClipNest", "vault task failed: ".concat(e.getClass().getSimpleName()));
                        message = service.getString(task.jobId == 0 ? 2131886131 : 2131886339);
                    }
                    TaskState current = AppState.state;
                    // The private key is cleared whatever the outcome.
                    AppState.privateKey = null;
                    if (uri != null) {
                        // A failed release is ignored, so cleanup goes on; backups release read
                        // and write (3), other jobs read only (1).
                        try {
                            // Backups also held write access to the target
                            service.getContentResolver().releasePersistableUriPermission(uri, (task.jobId != 0 ? 0 : writeFlag) | 1);
                        } catch (Exception e) {}
                    }
                    TaskState finished = AppState.state;
                    // The message is stored and the state cleared before the callback is posted,
                    // so the callback sees the final values.
                    AppState.resultMessage = message;
                    AppState.state = null;
                    AppState.mainHandler.post(new CallbackRunner(1));
                    // The service shuts down only after the result is published and the callback
                    // is queued.
                    service.shutdown();
                    return;
                }
        }
    }
}
