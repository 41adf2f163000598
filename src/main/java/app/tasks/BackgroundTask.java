/*
 * Runs one of ten background jobs chosen by the kind code passed to the constructor, using target
 * and argument as that job's inputs. The jobs are an app update check over HTTP, PIN unlock, file
 * import, PIN setup steps, saving entry details, reading a backup header, running a vault change,
 * exporting a file, showing a license result, and a second update check. Most jobs do blocking I/O
 * and then post a runnable back to the activity's UI thread with the outcome. Their failures are
 * logged, turned into a message or a false or null result, or silently dropped.
 */
package app.tasks;

import app.core.AppUpdater;
import app.core.TaskRunnable;
import app.core.HistoryItem;
import app.core.LaunchTask;
import app.core.LicenseStatus;
import app.core.PrivateActivityTask;
import app.core.ReleaseInfo;
import app.core.Unlocked;
import app.core.StatusMessageRunnable;
import app.core.UpdateChecker;
import app.core.OpenVault;
import app.core.VaultManager;

import app.vault.HttpClient;
import app.vault.RangeUnsupportedException;
import app.vault.VaultEntry;
import app.vault.VaultIo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.quameren.android.CoverActivity;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PlayerActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.ProActivity;
import com.quameren.android.WebActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch of run; codes 1 through 10 each have a branch, and any other value makes
     * run do nothing.
     */
    public final int kind;
    /**
     * Cast to a different type in each branch, so passing the wrong object for a kind fails with a
     * ClassCastException when run starts.
     */
    public final Object target;
    public final Object argument;

    /**
     * Arguments come in the order target, kind, argument, which differs from the field order.
     */
    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                SharedPreferences preferences = (SharedPreferences) this.target;
                Function0 onUpdateAvailable = (Function0) this.argument;
                try {
                    OkHttpClient client = HttpClient.client;
                    Request.Builder builder = new Request.Builder();
                    builder.url("https://reelport.example/android/latest.json");
                    builder.header("User-Agent", "Reelport-Android/1.6.3");
                    Request request = builder.build();
                    // execute is synchronous and blocks this thread until the response arrives, so
                    // this kind must not be run on the main thread.
                    Response response = client.newCall(request).execute();
                    String json;
                    try {
                        // A non-success status leaves json null, so nothing is parsed, but the
                        // check time below is still recorded.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            json = body != null ? body.string() : null;
                        } else {
                            json = null;
                        }
                    } catch (Throwable th) {
                        // close the response, keeping the original failure
                        CloseableKt.closeFinally(response, th);
                        throw th;
                    }
                    // Closes the response on the normal path; the catch above closes it when
                    // reading fails.
                    response.close();
                    // The check time is saved for every completed request, including unsuccessful
                    // ones; only a thrown exception skips it.
                    preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                    if (json != null) {
                        ReleaseInfo releaseInfo = AppUpdater.parseUpdateInfo(json);
                        if (releaseInfo != null) {
                            int versionCode = releaseInfo.code;
                            // All five release fields are stored before the version comparison, so
                            // an older or equal release still overwrites the saved values.
                            preferences.edit().putInt("code", versionCode).putString("name", releaseInfo.name).putString("url", releaseInfo.url).putString("sha", releaseInfo.sha).putLong("bytes", releaseInfo.bytes).apply();
                            // Only a code above 15 triggers the callback, for example 16 invokes
                            // it and 15 only saves; the callback runs on this background thread.
                            if (versionCode > 15) {
                                onUpdateAvailable.invoke();
                            }
                        }
                    }
                } catch (Exception e) {
                    String simpleName = e.getClass().getSimpleName();
                    String message = e.getMessage();
                    String truncated;
                    if (message != null) {
                        // Keeps at most the first 200 characters; a null message is logged as the
                        // word null.
                        truncated = StringsKt.take(message, 200);
                    } else {
                        truncated = null;
                    }
                    Log.w("Reelport", "app update check failed: " + simpleName + " " + truncated);
                }
                break;
            case 2:
                CoverActivity coverActivity = (CoverActivity) this.target;
                String unlockCode = (String) this.argument;
                Object unlockResult = null;
                try {
                    unlockResult = VaultManager.unlockWithPin(coverActivity, unlockCode, false);
                } catch (Exception e) {
                }
                // Exceptions from the unlock attempt are dropped. Only a Unlocked result leads
                // to UI work; any other result or failure does nothing.
                if (unlockResult instanceof Unlocked) {
                    coverActivity.runOnUiThread(new LaunchTask(coverActivity, 1));
                }
                break;
            case 3:
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                HistoryItem savedItem = (HistoryItem) this.argument;
                boolean imported = false;
                try {
                    // A thrown exception leaves imported false, so a failure is reported the same
                    // way as an unsuccessful import.
                    imported = VaultManager.importFromUri(downloadsActivity, savedItem);
                } catch (Exception e) {
                }
                // The final 0 selects this runnable's variant; the export branch passes 1 with the
                // same activity-and-result shape.
                downloadsActivity.runOnUiThread(new StatusMessageRunnable(downloadsActivity, imported, 0));
                break;
            case 4:
                PinSetupActivity pinSetupActivity = (PinSetupActivity) this.target;
                String pin = (String) this.argument;
                // Holds an optional message resource for the UI; it stays null unless one of the
                // rules below sets it.
                kotlin.jvm.internal.Ref.ObjectRef messageRef = new kotlin.jvm.internal.Ref.ObjectRef();
                kotlin.jvm.internal.Ref.ObjectRef resultRef = new kotlin.jvm.internal.Ref.ObjectRef();
                // Starts as an empty string and is replaced only by modes 0 and 4; other modes
                // hand the empty string to the UI.
                resultRef.element = "";
                try {
                    // Mode values 0 to 4 are handled; any other mode does nothing and posts a null
                    // message with an empty result.
                    int mode = pinSetupActivity.mode;
                    if (mode == 0) {
                        resultRef.element = VaultManager.createVault(pinSetupActivity, pin);
                    } else if (mode == 1 || mode == 2) {
                        Integer slotIndex = VaultManager.getSlotIndex(pinSetupActivity, pin);
                        OpenVault vaultKeys = VaultManager.state;
                        Object currentVersion = vaultKeys != null ? Integer.valueOf(vaultKeys.slot) : null;
                        // Rejects a PIN that already opens a different slot than the open vault's;
                        // a PIN with no slot, or the open slot's own, is changed. Example: open
                        // slot 1 and PIN maps to slot 0 means rejection; PIN maps to slot 1 or to
                        // none means changePin. With no open vault, any matching slot is rejected.
                        if (slotIndex != null && !slotIndex.equals(currentVersion)) {
                            if (!VaultManager.isFakeVault()) {
                                messageRef.element = 2131886441;
                            }
                        } else {
                            VaultManager.changePin(pinSetupActivity, pin);
                        }
                    } else if (mode == 3) {
                        // In the fake vault the PIN is accepted without a slot check; otherwise a
                        // PIN that resolves to slot 0 is refused with a message.
                        if (VaultManager.isFakeVault()) {
                            VaultManager.enableFakeVault(pinSetupActivity, pin);
                        } else {
                            Integer slotIndex = VaultManager.getSlotIndex(pinSetupActivity, pin);
                            if (slotIndex == null || slotIndex.intValue() != 0) {
                                VaultManager.enableFakeVault(pinSetupActivity, pin);
                            } else {
                                messageRef.element = 2131886436;
                            }
                        }
                    } else if (mode == 4) {
                        resultRef.element = VaultManager.generateRecoveryPhrase(pinSetupActivity);
                    }
                } catch (Exception e) {
                    Log.w("Reelport", "pin step failed: ".concat(e.getClass().getSimpleName()));
                    // Any exception replaces a message set earlier with this one, while the result
                    // keeps whatever value it held before the failure.
                    messageRef.element = 2131886434;
                }
                // Posted after every attempt, successful or not, so the UI always receives the
                // message and result.
                pinSetupActivity.runOnUiThread(new TaskRunnable(pinSetupActivity, messageRef, resultRef, 4));
                break;
            case 5:
                KeyRequest vaultKey = (KeyRequest) this.target;
                VaultEntry vaultEntry = (VaultEntry) this.argument;
                try {
                    // Listeners are notified only when writing succeeds; a failure in either call
                    // is dropped without logging.
                    VaultManager.writeFileDetails(vaultKey, vaultEntry);
                    VaultManager.notifyListeners();
                } catch (Exception e) {
                }
                break;
            case 6:
                PrivateActivity privateActivity = (PrivateActivity) this.target;
                Uri uri = (Uri) this.argument;
                KeyRequest backupKey = null;
                try {
                    InputStream stream = privateActivity.getContentResolver().openInputStream(uri);
                    KeyRequest loaded;
                    try {
                        // The stream is closed on both paths, by closeFinally on failure and by
                        // close below on success.
                        loaded = VaultIo.readBackupHeader(new DataInputStream(new BufferedInputStream(stream)));
                    } catch (Throwable th) {
                        // close the stream, keeping the original failure
                        CloseableKt.closeFinally(stream, th);
                        throw th;
                    }
                    stream.close();
                    backupKey = loaded;
                } catch (Exception e) {
                }
                // backupKey stays null when the stream cannot be opened or the header cannot be
                // read, and that null is what the UI runnable receives.
                privateActivity.runOnUiThread(new TaskRunnable(backupKey, privateActivity, uri, 5));
                break;
            case 7:
                // Here target is the work itself and argument is the activity, used only to report
                // a failure.
                Function0 change = (Function0) this.target;
                try {
                    change.invoke();
                } catch (Exception e) {
                    Log.w("Reelport", "vault change failed: ".concat(e.getClass().getSimpleName()));
                    PrivateActivity failedActivity = (PrivateActivity) this.argument;
                    // Only a failure posts to the UI; a successful change posts nothing from here.
                    failedActivity.runOnUiThread(new PrivateActivityTask(failedActivity, 3));
                }
                break;
            case 8:
                PrivateActivity exportActivity = (PrivateActivity) this.target;
                VaultEntry exportEntry = (VaultEntry) this.argument;
                boolean exported = false;
                try {
                    // A thrown exception leaves exported false, reported like an unsuccessful
                    // export.
                    exported = VaultManager.exportFile(exportActivity, exportEntry);
                } catch (Exception e) {
                }
                exportActivity.runOnUiThread(new StatusMessageRunnable(exportActivity, exported, 1));
                break;
            case 9:
                ProActivity proActivity = (ProActivity) this.target;
                LicenseStatus licenseStatus = (LicenseStatus) this.argument;
                // This branch changes views directly with no thread switch, so it has to be run on
                // the main thread.
                proActivity.claiming = false;
                View view = proActivity.activateButton;
                view.setEnabled(true);
                // Ordinal 0 resets activation, ordinals 1 to 5 each show their own status message,
                // and any further constant throws.
                switch (licenseStatus.ordinal()) {
                    case 0:
                        proActivity.resetActivation();
                        break;
                    case 1:
                        proActivity.showStatus(2131886467, true);
                        break;
                    case 2:
                        proActivity.showStatus(2131886466, true);
                        break;
                    case 3:
                        proActivity.showStatus(2131886470, true);
                        break;
                    case 4:
                        proActivity.showStatus(2131886469, true);
                        break;
                    case 5:
                        proActivity.showStatus(2131886468, true);
                        break;
                    default:
                        throw new RangeUnsupportedException();
                }
                break;
            case 10:
                Context webActivity = (Context) this.target;
                SharedPreferences checkPreferences = (SharedPreferences) this.argument;
                // Taken before the try so the finally block can clear it whatever happens.
                AtomicBoolean updating = UpdateChecker.updating;
                try {
                    UpdateChecker updateChecker = UpdateChecker.INSTANCE;
                    Context applicationContext = webActivity.getApplicationContext();
                    UpdateChecker.checkForUpdate(applicationContext);
                    // Unlike kind 1, the time is saved only when checkForUpdate returns normally.
                    checkPreferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    String errorName = e.getClass().getSimpleName();
                    String errorMessage = e.getMessage();
                    String truncatedMessage;
                    if (errorMessage != null) {
                        truncatedMessage = StringsKt.take(errorMessage, 200);
                    } else {
                        truncatedMessage = null;
                    }
                    Log.w("Reelport", "yt-dlp update check failed: " + errorName + " " + truncatedMessage);
                } finally {
                    // Cleared even after a failure so that another check can start later.
                    updating.set(false);
                }
                break;
        }
    }
}
