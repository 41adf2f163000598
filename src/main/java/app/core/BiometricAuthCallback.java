/*
 * Receives the outcome of a biometric prompt and acts in one of two ways, chosen by mode. With
 * mode 0 the payload is a BiometricGate. Its callback gets the outcome as a Boolean, and on
 * success the app lock is first marked as unlocked. With any other mode the payload is a
 * LockActivity. A successful prompt's cipher decrypts the stored biometric box into the vault's
 * private key, which opens the vault through VaultManager together with the first key slot's
 * public key. If no box is stored or any unlock step throws, the lock screen's pin pad shows a
 * message instead.
 */
package app.core;

import android.util.Log;

import androidx.biometric.BiometricPrompt;

import app.prompt.BiometricGate;
import app.refs.Intrinsics;
import app.vault.CryptoUtils;
import app.vault.KeySlot;
import com.quameren.android.LockActivity;

import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Selects the behaviour in both callbacks: 0 is the gate case, and every other value is the
     * vault-unlock case.
     */
    public final int mode;
    /**
     * Cast to BiometricGate when mode is 0 and to LockActivity otherwise, so mode and payload must
     * match.
     */
    public final Object payload;

    public BiometricAuthCallback(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence charSequence) {
        // Errors outside mode 0 are ignored, and the lock screen is left as it is.
        switch (this.mode) {
            case 0:
                Intrinsics.checkParameter("errString", charSequence);
                ((PinInputHandler) ((BiometricGate) this.payload).callback).invoke(Boolean.FALSE);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkParameter("result", result);
                AppLockManager appLockManager = AppLockManager.INSTANCE;
                // Set before the callback runs, so any code the callback triggers already sees the
                // app as unlocked.
                AppLockManager.unlocked = true;
                ((PinInputHandler) ((BiometricGate) this.payload).callback).invoke(Boolean.TRUE);
                return;
            default:
                Intrinsics.checkParameter("result", result);
                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                // Without a crypto object or a cipher nothing happens, not even the pin pad
                // message.
                if (cryptoObject != null) {
                    Cipher cipher = cryptoObject.getCipher();
                    if (cipher != null) {
                        LockActivity lockActivity = (LockActivity) this.payload;
                        Intrinsics.checkParameter("ctx", lockActivity);
                        app.vault.VaultKeys keyFile;
                        // The key file is read while holding VaultManager.lock.
                        synchronized (VaultManager.lock) {
                            keyFile = VaultManager.loadKeyFile(lockActivity);
                        }
                        byte[] wrappedKey = keyFile.bioBox;
                        unlock:
                        {
                            // With no stored box the labelled block is skipped and the message
                            // below is shown.
                            if (wrappedKey != null) {
                                // Any exception here, including a missing slot at index 0, a key
                                // that fails to decode or a cipher failure, is logged by class
                                // name only and leads to the message below. Vault state is set
                                // only after every earlier step has succeeded.
                                try {
                                    // The first 12 bytes are skipped; the rest is the wrapped private key
                                    byte[] keyBytes = cipher.doFinal(wrappedKey, 12, wrappedKey.length - 12);
                                    KeySlot keySlot = (KeySlot) keyFile.slots.get(0);
                                    SecureRandom secureRandom = CryptoUtils.RANDOM;
                                    Intrinsics.checkNotNull(keyBytes);
                                    PrivateKey privateKey = CryptoUtils.decodePrivateKey(keyBytes);
                                    keySlot.getClass();
                                    byte[] publicKeyBytes = keySlot.publicKey;
                                    // The slot's public key bytes are read as an X.509-encoded EC
                                    // key.
                                    PublicKey generatePublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                                    Intrinsics.checkExpression("generatePublic(...)", generatePublic);
                                    File vaultDir = VaultManager.getVaultDir(lockActivity, keySlot.id);
                                    // The vault state is replaced before failed tries are cleared
                                    // and listeners are notified, so notified listeners see the
                                    // open vault.
                                    VaultManager.state = new OpenVault(0, privateKey, generatePublic, vaultDir, false);
                                    VaultManager.clearFailedTries(lockActivity);
                                    VaultManager.notifyListeners();
                                } catch (Exception e) {
                                    Log.w("Quillbox", "fingerprint unlock failed: ".concat(e.getClass().getSimpleName()));
                                    break unlock;
                                }
                                int none = LockActivity.NONE;
                                // Reached only after the vault state was set without an exception.
                                lockActivity.finishUnlocked();
                                return;
                            }
                        }
                        // Reached when the box is absent or its unlock threw. If the pin pad view
                        // isn't set, the failure passes silently.
                        PinPad pinPad = lockActivity.pinLockView;
                        if (pinPad != null) {
                            pinPad.showMessage(lockActivity.getString(2131886135));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
