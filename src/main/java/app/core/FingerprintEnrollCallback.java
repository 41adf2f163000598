/*
 * Finishes biometric enrolment once the user passes the prompt. For the decoy vault it only
 * switches on VaultManager.decoyBiometricOn. Otherwise it uses the prompt's cipher to encrypt the
 * private key of the open slot-0 vault, and it saves the IV followed by that ciphertext as bioBox
 * in the vault key file. The key-file update runs under VaultManager.lock, so the open vault state
 * cannot change partway through. The settings rows are then rebuilt whether enrolment worked or
 * not, except when the result carries no cipher.
 */
package app.core;

import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.collections.ByteArrays;
import app.refs.NullChecks;

import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import javax.crypto.Cipher;

public final class FingerprintEnrollCallback extends BiometricPrompt.AuthenticationCallback {
    public final boolean inDecoyVault;

    public final SettingsActivity settingsActivity;

    public FingerprintEnrollCallback(boolean z, SettingsActivity settingsActivity) {
        this.inDecoyVault = z;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        NullChecks.checkParameter("result", result);
        SettingsActivity settingsActivity = this.settingsActivity;
        if (this.inDecoyVault) {
            VaultManager.decoyBiometricOn = Boolean.TRUE;
        } else {
            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
            // With no crypto object or cipher there is nothing to encrypt, so the method returns
            // with no toast and without rebuilding the rows.
            if (cryptoObject == null) {
                return;
            }
            Cipher cipher = cryptoObject.getCipher();
            if (cipher == null) {
                return;
            }
            NullChecks.checkParameter("ctx", settingsActivity);
            boolean enrolled;
            synchronized (VaultManager.lock) {
                OpenVault state = VaultManager.state;
                enrolled = false;
                // Only an open vault in slot 0 is enrolled; any other state leaves enrolled false
                // and shows the failure toast.
                if (state == null || state.slot != 0) {
                    state = null;
                }
                if (state != null) {
                    try {
                        byte[] iv = cipher.getIV();
                        NullChecks.checkResult("getIV(...)", iv);
                        byte[] aBytes = cipher.doFinal(state.privateKey.getEncoded());
                        NullChecks.checkResult("doFinal(...)", aBytes);
                        // stored as IV followed by the encrypted key
                        byte[] cat = ByteArrays.concat(iv, aBytes);
                        app.vault.VaultKeys keyFile = VaultManager.loadKeyFile(settingsActivity);
                        keyFile.bioBox = cat;
                        VaultManager.saveVaultKeys(settingsActivity, keyFile);
                        enrolled = true;
                    } catch (Exception e) {
                        // Only the exception's class name is logged.
                        Log.w("QuameRen", "fingerprint enrol failed: ".concat(e.getClass().getSimpleName()));
                    }
                }
            }
            if (!enrolled) {
                Toast.makeText(this.settingsActivity, R.string.fingerprint_enrol_failed, Toast.LENGTH_LONG).show();
            }
        }
        this.settingsActivity.buildRows();
    }
}
