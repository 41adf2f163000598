/*
 * Decides in onCreate between biometric mode, chosen when VaultManager reports no key file, and
 * PIN mode, and shows only the matching views. In biometric mode onResume finishes when the app is
 * already unlocked or need not lock on open, and otherwise starts the BiometricGate prompt once.
 * In PIN mode onResume leaves through finishUnlocked when there is nothing to unlock, refreshes
 * the lockout countdown and may open a fingerprint prompt whose cipher is built from the key
 * file's bioBox and a keystore key. The countdown is queued once per second on the main-thread
 * handler and removed in onPause.
 */
package com.quameren.android;

import app.prompt.BiometricGate;

import androidx.core.view.ViewCompat;

import app.ui.DelayedTask;
import app.ui.ClickHandler;

import app.core.PinPad;
import app.core.VaultManager;
import app.core.PaddingInsetsListener;
import app.core.BiometricAuthCallback;
import app.core.AppLockManager;
import app.core.CallbackHolder;
import app.core.PinInputHandler;
import app.core.LockClickListener;
import app.core.LockDialogShowListener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;


/** The gate in front of the rest of the app: a PIN pad, or a biometric prompt. */
public final class LockActivity extends AppCompatActivity {

    public static final int NONE = 0;

    /**
     * Set before a prompt is shown and never cleared in this class, so each instance opens its
     * automatic prompt at most once.
     */
    public boolean promptStarted;

    public PinPad pinLockView;

    public boolean biometricMode;

    public BiometricGate biometricHelper;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Queued one second ahead by updateLockoutCountdown while lockout time remains.
     */
    public final DelayedTask countdownRunnable = new DelayedTask(2, this);

    public boolean unlockRunning;

    @Override public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(2131558431);

        View root = findViewById(R.id.root);
        View unlockView = findViewById(R.id.lockHeader);
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(this, unlockView, 1);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);

        getOnBackPressedDispatcher().addCallback(this, new CallbackHolder(this, 1));

        // A missing key file selects biometric mode: the PIN card and menu button are hidden and
        // the fingerprint container is shown.
        biometricMode = !VaultManager.hasKeyFile(this);

        View pinContainer = findViewById(R.id.lockCard);
        pinContainer.setVisibility(!biometricMode ? 0 : 8);

        View menuButton = findViewById(R.id.menuButton);
        menuButton.setVisibility(!biometricMode ? 0 : 8);

        View terminalCard = findViewById(R.id.fingerprintAuthContainer);
        terminalCard.setVisibility(biometricMode ? 0 : 8);
        if (biometricMode) {
            TextView titleLabel = findViewById(R.id.lockTitle);
            titleLabel.setText(2131886274);

            // Biometric mode gets a BiometricGate with a PinInputHandler of code 0, while PIN mode
            // below gets a PinPad with code 1.
            BiometricGate controller = new BiometricGate(this, new PinInputHandler(this, NONE));
            biometricHelper = controller;
            findViewById(R.id.fingerprintAuthContainer).setOnClickListener(
                    new ClickHandler(5, controller));
        } else {
            pinLockView = new PinPad(pinContainer, new PinInputHandler(this, 1));
            findViewById(R.id.menuButton).setOnClickListener(new LockClickListener(this, NONE));
            findViewById(R.id.fingerprintButton).setOnClickListener(
                    new LockClickListener(this, 1));
        }
    }

    @Override public final void onResume() {
        super.onResume();
        if (biometricMode) {
            if (AppLockManager.unlocked || !AppLockManager.shouldLockOnOpen(this)) {
                finish();
                return;
            }
            if (!promptStarted) {
                promptStarted = true;
                BiometricGate controller = biometricHelper;
                if (controller != null) controller.showPrompt();
            }
            return;
        }

        // No key file, or the vault is already open: nothing to unlock, so get out of the way.
        if (!VaultManager.hasKeyFile(this) || VaultManager.isOpen()) {
            finishUnlocked();
            return;
        }
        // Runs before the button check, so a running lockout disables the pad and starts its
        // countdown first.
        updateLockoutCountdown();

        View unlockButton = findViewById(R.id.fingerprintButton);
        // The button shows only when a vault exists and the canAuthenticate check returns 0.
        unlockButton.setVisibility(VaultManager.hasBiometricBox(this) && BiometricManager.from(
                this).canAuthenticate(15) == 0 ? 0 : 8);

        // The automatic prompt needs the button visible, no earlier prompt from this instance and
        // no lockout time left.
        if (unlockButton.getVisibility() == 0 && !promptStarted &&
                VaultManager.getLockoutRemaining(this) == 0L) {
            promptStarted = true;
            showFingerprintPrompt();
        }
    }

    @Override public final void onPause() {
        handler.removeCallbacks(countdownRunnable);
        super.onPause();
    }

    /** Shows the biometric prompt for the keystore key, or hides the fingerprint button when no cipher can be set up. */
    public final void showFingerprintPrompt() {
        Cipher result = null;
        // With no bioBox stored, result stays null and the button is hidden below.
        byte[] hwWrap = VaultManager.loadKeyFile(this).bioBox;
        if (hwWrap != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded, with a null parameter, before keys can be read.
                keyStore.load(null);
                Key androidKeystoreSecretKey = keyStore.getKey("vh_vault_bio", null);
                SecretKey secretKey;
                if (androidKeystoreSecretKey instanceof SecretKey) secretKey = (SecretKey)androidKeystoreSecretKey;
                else secretKey = null;
                // A missing or non-secret key is treated like an invalidated one, which clears the
                // stored biometric box.
                if (secretKey == null) throw new KeyPermanentlyInvalidatedException();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Decrypt mode; the first 12 bytes are the IV.
                cipher.init(2, secretKey, new GCMParameterSpec(128, hwWrap, 0, 12));
                result = cipher;
            } catch (KeyPermanentlyInvalidatedException e) {
                VaultManager.clearBiometricBox(this);
            } catch (Exception e2) {
                Log.w("QuameRen", "fingerprint unlock failed: " + e2.getClass().getSimpleName());
            }
        }
        Cipher cipher2 = result;
        // Without a cipher the button is hidden and, when a PIN pad exists, a message is shown on
        // it.
        if (cipher2 == null) {
            View fingerprintButton = findViewById(R.id.fingerprintButton);
            fingerprintButton.setVisibility(8);
            if (pinLockView != null) {
                pinLockView.showMessage(getString(2131886135));
                return;
            }
            return;
        }
        // Prompt results go to BiometricAuthCallback with code 1, on the main executor.
        BiometricPrompt prompt = new BiometricPrompt(this, getMainExecutor(), new BiometricAuthCallback(1, this));
        BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder();
        promptInfo.setTitle(getString(2131886137));
        promptInfo.setNegativeButtonText(getString(2131886136));
        promptInfo.setAllowedAuthenticators(15);
        // The cipher travels inside a CryptoObject, so the callback receives this initialized
        // cipher.
        prompt.authenticate(promptInfo.build(), new BiometricPrompt.CryptoObject(cipher2));
    }

    public final void showPinDialog() {
        TextInputLayout layout = new TextInputLayout(this, null, R.attr.textInputOutlinedStyle);
        layout.setHint(getString(2131886242));
        TextInputEditText input = new TextInputEditText(layout.getContext(), null);
        input.setInputType(528529);
        input.setImeOptions(16777222);
        input.setSingleLine(true);
        layout.addView(input);

        // 20 dp in pixels, truncated; the frame uses it for side padding and half of it on top. At
        // density 2.75 that is 55 px on the sides and 27 px on top.
        int density = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(this);
        frame.setPadding(density, density / 2, density, 0);
        frame.addView(layout);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(2131886243);
        builder.setView(frame);
        // Both buttons get null listeners here; the show listener, given the dialog, field and
        // layout, is attached before the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(2131886168, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new LockDialogShowListener(dialog, input, layout, this));
        // secureWindow is applied before show.
        AppLockManager.secureWindow(dialog);
        dialog.show();
    }

    public final void finishUnlocked() {
        AppLockManager.unlocked = true;
        // PrivateActivity opens only when e_2.a accepts the intent's next extra against "private"
        // and the vault is open; finish runs either way.
        if (c1.e_2.a(getIntent().getStringExtra("next"), "private") &&
                VaultManager.isOpen()) startActivity(new Intent(this, PrivateActivity.class));
        finish();
        overridePendingTransition(NONE, NONE);
    }

    public final void updateLockoutCountdown() {
        long remainingLockoutMs = VaultManager.getLockoutRemaining(this);
        // Returns early in biometric mode, where no PinPad exists.
        if (pinLockView == null) return;

        // Removing any pending tick first keeps at most one countdown queued, however often this
        // runs.
        handler.removeCallbacks(countdownRunnable);
        if (remainingLockoutMs > 0L) {
            pinLockView.setEnabled(false);
            pinLockView.showMessage(getString(2131886276, formatDuration(remainingLockoutMs)));
            // Queues the next tick one second later.
            handler.postDelayed(countdownRunnable, 1000L);
        } else if (!unlockRunning) {
            // Input is not re-enabled while unlockRunning is set. The message is cleared only if
            // the pad was disabled, so other messages stay.
            if (!pinLockView.enabled) pinLockView.showMessage(null);
            pinLockView.setEnabled(true);
        }
    }

    /**
     * Rounds up to whole seconds, then from 60 s up to whole minutes: 1 ms gives "1 s", 59000 ms
     * gives "59 s", 59001 ms gives "1 min" and 61000 ms gives "2 min".
     */
    public static String formatDuration(long ms) {
        long totalSeconds = (ms + 999) / 1000;
        if (totalSeconds >= 60) {
            return ((totalSeconds + 59) / 60) + " min";
        }
        return totalSeconds + " s";
    }
}
