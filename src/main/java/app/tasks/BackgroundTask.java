package app.tasks;

import B.b_2;

import app.core.AppUpdater;
import app.core.BooleanResultTask;
import app.core.CoverAction;
import app.core.LicenseStatus;
import app.core.PrivateActivityAction;
import app.core.ReleaseInfo;
import app.core.RetryState;
import app.core.SavedItem;
import app.core.UpdateAvailableCallback;
import app.core.UpdateChecker;
import app.core.ValueResultTask;
import app.core.VaultKeys;
import app.core.VaultManager;

import app.vault.HttpClient;
import app.vault.RangeUnsupportedException;
import app.vault.StreamCopier;
import app.vault.VaultEntry;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.activity.E_2;
import androidx.activity.o_2;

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
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

import app.ui.u_2;

import n1.r_2;
import n1.v_2;
import n1.x_2;

/**
 * A single Runnable whose behaviour is picked by kind. The target and argument are cast
 * differently in each case, so a caller must pass the types the chosen case expects, or run throws
 * ClassCastException.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((b_2) this.target).h((Typeface) this.argument);
                break;
            case 1:
                SharedPreferences preferences = (SharedPreferences) this.target;
                UpdateAvailableCallback onUpdateAvailable = (UpdateAvailableCallback) this.argument;
                try {
                    r_2 client = HttpClient.client;
                    d0.b_2 builder = new d0.b_2();
                    builder.n("https://reelport.example/android/latest.json");
                    builder.h("User-Agent", "Reelport-Android/1.6.3");
                    u_2 request = builder.a();
                    v_2 response = new r1.i_2(client, request).c();
                    String json;
                    try {
                        if (response.j()) {
                            x_2 body = response.g;
                            json = body != null ? body.n() : null;
                        } else {
                            json = null;
                        }
                    } catch (Throwable th) {
                        // close the response, keeping the original failure
                        C1.b_2.j(response, th);
                        throw th;
                    }
                    // The catch above closes the response on failure. This line closes it on
                    // success, so it is closed exactly once on either path.
                    response.close();
                    // The check time is recorded whenever a response arrives, even with a
                    // non-success status and no body. A thrown network error skips this write.
                    preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                    if (json != null) {
                        ReleaseInfo releaseInfo = AppUpdater.parseUpdateInfo(json);
                        if (releaseInfo != null) {
                            int versionCode = releaseInfo.code;
                            // The release fields are stored before the version comparison, so they
                            // describe the latest published release even when it is not newer.
                            preferences.edit().putInt("code", versionCode).putString("name", releaseInfo.name).putString("url", releaseInfo.url).putString("sha", releaseInfo.sha).putLong("bytes", releaseInfo.bytes).apply();
                            // Only a code strictly above 15 fires the callback. Code 15 itself
                            // does not.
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
                        truncated = j1.i_2.C0(message, 200);
                    } else {
                        truncated = null;
                    }
                    // A missing exception message appears in the log as the text null, because
                    // string concatenation renders a null as "null".
                    Log.w("Reelport", "app update check failed: " + simpleName + " " + truncated);
                }
                break;
            case 2:
                CoverActivity coverActivity = (CoverActivity) this.target;
                String unlockCode = (String) this.argument;
                int coverState = CoverActivity.NONE;
                Object unlockResult = null;
                try {
                    unlockResult = VaultManager.tryUnlock(coverActivity, unlockCode, false);
                } catch (Exception e) {
                }
                // Exceptions from the unlock attempt are dropped. Only a RetryState result leads
                // to UI work; any other result or failure does nothing.
                if (unlockResult instanceof RetryState) {
                    coverActivity.runOnUiThread(new CoverAction(coverActivity, 1));
                }
                break;
            case 3:
                DownloadsActivity downloadsActivity = (DownloadsActivity) this.target;
                SavedItem savedItem = (SavedItem) this.argument;
                int downloadsState = DownloadsActivity.NONE;
                boolean imported = false;
                try {
                    imported = VaultManager.importFromUri(downloadsActivity, savedItem);
                } catch (Exception e) {
                }
                // The UI callback is posted on every path. An exception is reported as false.
                downloadsActivity.runOnUiThread(new BooleanResultTask(downloadsActivity, imported, 0));
                break;
            case 4:
                PinSetupActivity pinSetupActivity = (PinSetupActivity) this.target;
                String pin = (String) this.argument;
                int defaultMode = PinSetupActivity.DEFAULT_MODE;
                c1.k_2 messageRef = new c1.k_2();
                c1.k_2 resultRef = new c1.k_2();
                // An empty string, not null, reaches the UI when the mode produces no result or
                // when the step fails.
                resultRef.b = "";
                try {
                    int mode = pinSetupActivity.mode;
                    if (mode == 0) {
                        resultRef.b = VaultManager.unlockWithRecoveryCode(pinSetupActivity, pin);
                    } else if (mode == 1 || mode == 2) {
                        Integer slotIndex = VaultManager.getSlotIndex(pinSetupActivity, pin);
                        VaultKeys vaultKeys = VaultManager.state;
                        Object currentVersion = vaultKeys != null ? Integer.valueOf(vaultKeys.version) : null;
                        // With no vault state, currentVersion is null, so any non-null slot counts
                        // as different. When the fake vault is active, a mismatched slot leaves
                        // the PIN unchanged and sets no message.
                        if (slotIndex != null && !slotIndex.equals(currentVersion)) {
                            if (!VaultManager.isFakeVault()) {
                                messageRef.b = 2131886441;
                            }
                        } else {
                            VaultManager.changePin(pinSetupActivity, pin);
                        }
                    } else if (mode == 3) {
                        if (VaultManager.isFakeVault()) {
                            VaultManager.enableFakeVault(pinSetupActivity, pin);
                        } else {
                            Integer slotIndex = VaultManager.getSlotIndex(pinSetupActivity, pin);
                            // Outside the fake vault, a PIN that already resolves to slot 0 is
                            // refused. An unknown PIN or any other slot enables the fake vault.
                            if (slotIndex == null || slotIndex.intValue() != 0) {
                                VaultManager.enableFakeVault(pinSetupActivity, pin);
                            } else {
                                messageRef.b = 2131886436;
                            }
                        }
                    } else if (mode == 4) {
                        resultRef.b = VaultManager.generateRecoveryPhrase(pinSetupActivity);
                    }
                } catch (Exception e) {
                    Log.w("Reelport", "pin step failed: ".concat(e.getClass().getSimpleName()));
                    // Any failure in the selected mode shows one generic message, whatever step
                    // threw.
                    messageRef.b = 2131886434;
                }
                // Exactly one UI update is posted, whether the step succeeded or failed.
                pinSetupActivity.runOnUiThread(new ValueResultTask(pinSetupActivity, messageRef, resultRef, 4));
                break;
            case 5:
                VaultKey vaultKey = (VaultKey) this.target;
                VaultEntry vaultEntry = (VaultEntry) this.argument;
                float[] speeds = PlayerActivity.SPEEDS;
                try {
                    // If addEntry throws, notifyChanged is skipped. Both kinds of failure are
                    // ignored.
                    VaultManager.addEntry(vaultKey, vaultEntry);
                    VaultManager.notifyChanged();
                } catch (Exception e) {
                }
                break;
            case 6:
                PrivateActivity privateActivity = (PrivateActivity) this.target;
                Uri uri = (Uri) this.argument;
                int privateState = PrivateActivity.DEFAULT_STATE;
                VaultKey backupKey = null;
                try {
                    InputStream stream = privateActivity.getContentResolver().openInputStream(uri);
                    VaultKey loaded;
                    try {
                        byte[] buffer = StreamCopier.buffer;
                        loaded = StreamCopier.read(new DataInputStream(new BufferedInputStream(stream)));
                    } catch (Throwable th) {
                        // close the stream, keeping the original failure
                        C1.b_2.j(stream, th);
                        throw th;
                    }
                    // The stream is closed here on success and in the catch above on failure.
                    stream.close();
                    backupKey = loaded;
                } catch (Exception e) {
                }
                // backupKey stays null when opening or reading fails, and the UI receives that
                // null.
                privateActivity.runOnUiThread(new ValueResultTask(backupKey, privateActivity, uri, 5));
                break;
            case 7:
                Function0 change = (Function0) this.target;
                int changeState = PrivateActivity.DEFAULT_STATE;
                try {
                    // On success nothing is posted back. The argument is cast to PrivateActivity
                    // only on the failure path.
                    change.invoke();
                } catch (Exception e) {
                    Log.w("Reelport", "vault change failed: ".concat(e.getClass().getSimpleName()));
                    PrivateActivity failedActivity = (PrivateActivity) this.argument;
                    failedActivity.runOnUiThread(new PrivateActivityAction(failedActivity, 3));
                }
                break;
            case 8:
                PrivateActivity exportActivity = (PrivateActivity) this.target;
                VaultEntry exportEntry = (VaultEntry) this.argument;
                int exportState = PrivateActivity.DEFAULT_STATE;
                boolean exported = false;
                try {
                    exported = VaultManager.exportFile(exportActivity, exportEntry);
                } catch (Exception e) {
                }
                // As with the import case, an exception is reported to the UI as false.
                exportActivity.runOnUiThread(new BooleanResultTask(exportActivity, exported, 1));
                break;
            case 9:
                ProActivity proActivity = (ProActivity) this.target;
                LicenseStatus licenseStatus = (LicenseStatus) this.argument;
                // The claiming flag is reset and the button re-enabled before the outcome is
                // shown. This case touches views directly, so it must itself run on the main
                // thread.
                proActivity.claiming = false;
                View view = proActivity.activateButton;
                view.setEnabled(true);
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
                    // Only ordinals 0 to 5 are handled. A further LicenseStatus constant throws
                    // here until a case is added.
                    default:
                        throw new RangeUnsupportedException();
                }
                break;
            case 10:
                WebActivity webActivity = (WebActivity) this.target;
                SharedPreferences checkPreferences = (SharedPreferences) this.argument;
                AtomicBoolean updating = UpdateChecker.updating;
                try {
                    UpdateChecker updateChecker = UpdateChecker.INSTANCE;
                    Context applicationContext = webActivity.getApplicationContext();
                    UpdateChecker.checkForUpdate(applicationContext);
                    // The check time is recorded only when checkForUpdate returns without
                    // throwing.
                    checkPreferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    String errorName = e.getClass().getSimpleName();
                    String errorMessage = e.getMessage();
                    String truncatedMessage;
                    if (errorMessage != null) {
                        truncatedMessage = j1.i_2.C0(errorMessage, 200);
                    } else {
                        truncatedMessage = null;
                    }
                    Log.w("Reelport", "yt-dlp update check failed: " + errorName + " " + truncatedMessage);
                } finally {
                    // The flag is cleared on every outcome, so a later check can start even after
                    // a failure.
                    updating.set(false);
                }
                break;
            case 11:
                f.h registry = (f.h) this.target;
                E_2 component = (E_2) this.argument;
                int componentState = o_2.t;
                androidx.activity.h observer = new androidx.activity.h(component, registry);
                registry.a.a(observer);
                break;
            case 12:
                Handler handler = b0.i_2.a(Looper.getMainLooper());
                // post with a randomized extra delay
                long jitter = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new b0.f_2((Context) this.argument, 0), jitter + 5000);
                break;
            default:
                Runnable runnable = (Runnable) this.argument;
                f.l_2 executor = (f.l_2) this.target;
                try {
                    runnable.run();
                } finally {
                    // In a finally block, so executor.a() runs even when the runnable throws.
                    executor.a();
                }
                break;
        }
    }
}
