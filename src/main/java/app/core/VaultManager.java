/*
 * Runs an encrypted file vault on Android: it creates and unlocks the vault, counts failed PIN
 * tries, and imports, restores, exports, lists and deletes the vault's files. The open vault lives
 * in the static state field. Most file methods copy it into a local once, then throw or return
 * empty when it is null. Changes to the key file go through loadKeyFile and saveVaultKeys inside
 * lock. Each stored file is a data file plus a sealed details file in its slot's folder. Slot 0 is
 * the real vault and slot 1 the decoy, and while the decoy is open several settings stay in static
 * fields rather than the key file.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import com.quameren.android.LockActivity;
import com.quameren.android.VaultService;

import app.core.LicenseManager;
import app.tasks.KeyRequest;
import app.setup.CreatedVault;
import app.vault.CancelledException;
import app.collections.ByteArrays;
import app.vault.SlotUnlockResult;
import app.vault.CryptoUtils;
import app.vault.EncryptingOutputStream;
import app.vault.KeySlot;
import app.vault.KeyState;
import app.vault.UnlockRefused;
import app.vault.VaultEntry;
import app.vault.VaultFileReader;
import app.vault.VaultFileSystem;
import app.vault.VaultHeader;
import app.vault.VaultIo;
import app.vault.VaultKeys;
import app.vault.VaultUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultManager {

    /**
     * The open vault, or null while locked. Methods copy it into a local once, so one call works
     * on a single vault even if another thread locks it or opens another slot meanwhile.
     */
    public static volatile app.core.OpenVault state = null;
    /**
     * Held around every load, change and save of the key file and around the erase wipe, so two
     * updates cannot interleave and lose one another's change. Unlock work such as key derivation
     * runs outside it; only the key file read is inside.
     */
    public static final Object lock = new Object();
    /**
     * While the decoy vault is open, isFakeVisible answers from this value. enableFakeVault sets
     * it there instead of touching the key file, and the erase wipe resets it.
     */
    public static volatile boolean fakeFlag = false;
    /**
     * While the decoy vault is open, hasBiometricBox answers from this value. Null means no answer has
     * been set yet.
     */
    public static volatile Boolean decoyBiometricOn = null;
    /**
     * While the decoy vault is open, setEraseMode stores its choice here rather than in the key
     * file; null means no choice was made. The erase wipe resets it.
     */
    public static volatile Boolean pendingErase = null;
    /**
     * Callbacks that notifyListeners runs on the caller's thread after the vault's files or lock
     * state change. A concurrent key set lets callbacks be added or removed while a notification
     * walks the set.
     */
    public static final ConcurrentHashMap.KeySetView<Function0<?>, Boolean> listeners =
            ConcurrentHashMap.newKeySet();

    /**
     * Each slot has its own folder under files/vault, named by the slot id. The folder is created
     * on every call, which createVault relies on to make the decoy's folder; a failed mkdirs is
     * not reported.
     */
    public static File getVaultDir(Context ctx, String slotId) {
        File dir = new File(new File(ctx.getFilesDir(), "vault"), slotId);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Holds a stored file's encrypted content. Its sealed details live in the .vhm file with the
     * same id.
     */
    public static File getDataFile(File vaultDir, String id) {
        return new File(vaultDir, id + ".vhf");
    }

    public static File getDetailsFile(File vaultDir, String id) {
        return new File(vaultDir, id + ".vhm");
    }

    /**
     * Starts a new encrypted file in the folder given by vaultInfo, sealed to its public key, so
     * no private key is needed. The caller writes plaintext to the returned writer's cipherOut,
     * then calls finish and finishImport, or calls discard on failure. Until finishImport renames
     * it the file keeps its .part suffix, and listEntries does not see it.
     */
    public static EncryptedFileWriter openImportSession(KeyRequest vaultInfo) {
        try {
            // The id is 16 random bytes turned into text, so an id never comes from a
            // user-supplied name.
            byte[] nameBytes = CryptoUtils.randomBytes(16);
            String fileName = ByteArrays.joinToString(nameBytes, new ValueMapper(6));

            File partialFile = new File((File) vaultInfo.location, fileName + ".part");
            FileOutputStream fileOut = new FileOutputStream(partialFile);

            PublicKey publicKey = (PublicKey) vaultInfo.key;
            // Each file gets its own random 32-byte key, and only its sealed copy is stored.
            // openVaultFile accepts an opened key of exactly this length and no other.
            byte[] fileKey = CryptoUtils.randomBytes(32);
            byte[] fileIv = CryptoUtils.randomBytes(7);
            byte[] wrappedKey = CryptoUtils.sealToPublicKey(publicKey, fileKey);

            VaultHeader vaultHeader = new VaultHeader(
                    262144,
                    fileIv,
                    wrappedKey);

            // The on-disk layout is the header bytes, a 2-byte length, the sealed file key, then
            // the encrypted body. The header readers in VaultUtils read this layout back, and
            // restoreBackup's length arithmetic depends on it.
            DataOutputStream headerOut = new DataOutputStream(fileOut);
            headerOut.write(vaultHeader.header);
            headerOut.writeShort(wrappedKey.length);
            headerOut.write(wrappedKey);
            headerOut.flush();

            // The header is flushed first so its bytes sit ahead of the encrypted body, whose
            // stream starts at position 0.
            EncryptingOutputStream cipherOut =
                    new EncryptingOutputStream(fileOut, fileKey, vaultHeader, 0L);

            return new EncryptedFileWriter(fileName, vaultInfo, partialFile,
                    cipherOut, fileKey, vaultHeader, fileOut);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Opens a stored file for reading with the open vault's private key. On success the returned
     * reader owns the RandomAccessFile, and the caller must close the reader.
     */
    public static VaultFileReader openVaultFile(VaultEntry file) {
        RandomAccessFile raf = null;
        try {
            app.core.OpenVault current = state;
            if (current == null) {
                throw new IOException("vault is locked");
            }
            File fileRecord = getDataFile(current.directory, file.id);
            raf = new RandomAccessFile(fileRecord, "r");

            PrivateKey priv = current.privateKey;

            VaultHeader vaultHeader = VaultUtils.readVaultFileHeader(raf);
            // A key that does not open and a key of any length other than 32 bytes are treated
            // alike, as a file this vault cannot read.
            byte[] fileKey = CryptoUtils.openEcBox(priv, vaultHeader.wrappedKey);
            if (fileKey == null || fileKey.length != 32) {
                fileKey = null;
            }
            if (fileKey == null) {
                throw new IOException("vault file does not open with this key");
            }
            return new VaultFileReader(raf, fileKey, vaultHeader);
        } catch (Throwable undeclared) {
            // A failed open closes the file, as no reader takes it over.
            if (raf != null) try { raf.close(); } catch (IOException ignored) {}
            throw rethrow(undeclared);
        }
    }

    /**
     * Opens the real vault (slot 0) with the given secret, which unwraps the key file's recovery
     * box rather than a PIN slot. It returns false when the box does not unwrap, and it does not
     * touch the failed-try count.
     */
    public static boolean unlock(Context ctx, String pin)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        VaultKeys vaultKeys;
        synchronized (lock) {
            vaultKeys = loadKeyFile(ctx);
        }
        PrivateKey priv = VaultUtils.unwrapPrivateKey(
                vaultKeys.recSalt, vaultKeys.recRounds, vaultKeys.recBox, pin);
        if (priv == null) return false;

        // Slot 0's box holds a 12-byte GCM IV, then the ciphertext with its 128-bit tag, and is
        // decrypted with the key from DeviceKeys.getVaultKey. Only whether it decrypts matters
        // here; the result is not used further.
        KeySlot slot = (KeySlot) vaultKeys.slots.get(0);
        byte[] devKey = null;
        try {
            SecretKey k = DeviceKeys.getVaultKey(false);
            if (k != null) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, slot.box, 0, 12));
                devKey = c.doFinal(slot.box, 12, slot.box.length - 12);
            }
        } catch (Exception e) {
            Log.w("QuameRen", "device key refused: " + e.getClass().getSimpleName());
            devKey = null;
        }
        // A missing or refusing device key does not stop the unlock. The vault still opens, with
        // this flag set in the app.core.OpenVault.
        boolean fake = (devKey == null);

        // The public key is rebuilt from slot 0's X.509 bytes so new files and details can be
        // sealed while the vault is open.
        PublicKey pubKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(slot.publicKey));
        File dir = getVaultDir(ctx, slot.id);
        state = new app.core.OpenVault(0, priv, pubKey, dir, fake);
        notifyListeners();
        return true;
    }

    /**
     * Reads the slot's settings JSON, sealed to its public key, from state.vhs. A missing file, a
     * box that does not open and text that is not JSON all give an empty object, so callers such
     * as isFakeVisible read absent keys as false. Other read errors are rethrown.
     */
    public static JSONObject loadState(app.core.OpenVault current) {
        try {
            File f = new File(current.directory, "state.vhs");
            if (!f.isFile()) return new JSONObject();
            byte[] box = Files.readAllBytes(f.toPath());
            byte[] json = CryptoUtils.openEcBox(current.privateKey, box);
            if (json == null) return new JSONObject();
            try {
                return new JSONObject(new String(json, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new JSONObject();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Copies one file from a backup stream into the vault without decrypting its body. The body is
     * kept as is, and only the file key is sealed again to the target vault's public key. The
     * stream must sit at this file's header, and payloadBytes is the whole record's size. Returns
     * null when shouldSkip says so, otherwise the stored entry.
     */
    public static VaultEntry restoreBackup(KeyRequest vaultKeys, DataInputStream encrypted,
                                           long payloadBytes, byte[] sealedMeta, PrivateKey from,
                                           Callback shouldSkip,
                                           VaultTaskCancelCheck read, VaultOffsetCallback isCancelled)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        try {
            // The details are sealed to the backup's private key, from. A box that does not open
            // or JSON that does not parse fails as a damaged backup before any byte is written.
            byte[] metaJson = CryptoUtils.openEcBox(from, sealedMeta);
            if (metaJson == null) {
                throw new IOException("damaged backup");
            }

            // A fresh random id is used, so a restored file never overwrites one already in the
            // vault.
            byte[] fileIdBytes = CryptoUtils.randomBytes(16);
            String fileId = ByteArrays.joinToString(fileIdBytes, new ValueMapper(6));
            VaultEntry entry = VaultUtils.parseItem(fileId, new String(metaJson, StandardCharsets.UTF_8));
            if (entry == null) {
                throw new IOException("damaged backup");
            }

            VaultHeader vh = VaultUtils.readVaultHeader(encrypted);
            // The body length is the record size minus the header, the 2-byte key length and the
            // sealed key. For example, payloadBytes 10,000 with a 40-byte header and a 120-byte
            // key leaves 10,000 − 162 = 9,838. A negative result means the sizes cannot belong
            // together.
            long cipherLength = payloadBytes - (vh.header.length + 2 + vh.wrappedKey.length);
            if (cipherLength < 0L) {
                throw new IOException("damaged backup");
            }

            // A skipped file's body is still read and dropped, so the stream ends past this
            // record, ready for the next one.
            if ((Boolean) shouldSkip.invoke(entry)) {
                VaultIo.copyBackup(encrypted, NullOutputStream.instance, cipherLength, read, isCancelled);
                return null;
            }

            File dir = (File) vaultKeys.location;
            File tmp = new File(dir, fileId + ".part");
            try {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    // The header written here comes from VaultFileSystem.rekey, with the file key
                    // sealed to the target vault's public key. The body is then copied byte for
                    // byte after it.
                    VaultHeader rekeyed = VaultFileSystem.rekey(vh, from, (PublicKey) vaultKeys.key);
                    DataOutputStream dout = new DataOutputStream(out);
                    dout.write(rekeyed.header);
                    dout.writeShort(rekeyed.wrappedKey.length);
                    dout.write(rekeyed.wrappedKey);
                    dout.flush();

                    VaultIo.copyBackup(encrypted, out, cipherLength, read, isCancelled);
                    // The copy is synced to disk before it is read back and renamed.
                    out.getFD().sync();
                } catch (Throwable writeError) {
                    try {
                        out.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                    throw writeError;
                }
                out.close();

                // The file key is opened from the backup's own header with from, then used to read
                // the new file. This tests that the rewritten header and the copied body still
                // belong together.
                byte[] fileKey = CryptoUtils.openEcBox(from, vh.wrappedKey);
                if (fileKey == null || fileKey.length != 32) {
                    fileKey = null;
                }
                if (fileKey == null) throw new IOException("damaged backup");

                RandomAccessFile raf = new RandomAccessFile(tmp, "r");
                try {
                    VaultHeader vaultHeader = VaultUtils.readVaultFileHeader(raf);
                    VaultFileReader reader = new VaultFileReader(raf, fileKey, vaultHeader);
                    // Reading the last chunk proves the copied file decrypts to its end.
                    reader.readChunk(reader.chunkCount - 1L);
                } catch (Throwable readError) {
                    try {
                        raf.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }

                    throw readError;
                }
                raf.close();

                // Names and extensions from a backup are cleaned before use. The extension keeps
                // only letters and digits, at most 8 of them: "m.p-4" becomes "mp4" and
                // "abcdefghijk" becomes "abcdefgh".
                String cleanName = VaultUtils.sanitizeFileName(entry.name);
                String ext = entry.ext;

                String safeExt;
                {
                    StringBuilder b = new StringBuilder();
                    int n = ext.length();
                    for (int i = 0; i < n; i++) {
                        char c = ext.charAt(i);
                        if (Character.isLetterOrDigit(c)) b.append(c);
                    }
                    String clean = b.toString();
                    safeExt = clean.length() > 8 ? clean.substring(0, 8) : clean;
                }

                // The details are written before the rename, so by the time the .vhf file appears,
                // listEntries and getEntry can find its details.
                VaultEntry fixed = VaultEntry.copyWith(entry, cleanName, safeExt, 0L, 0L, 0L, 4089);
                writeFileDetails(vaultKeys, fixed);
                File done = getDataFile(dir, fileId);
                if (tmp.renameTo(done)) {
                    notifyListeners();
                    return fixed;
                } else {
                    throw new IOException("could not save the file");
                }
            } catch (Exception failure) {
                tmp.delete();
                throw failure;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Seals the JSON to the vault's public key and replaces state.vhs through a .tmp file, so a
     * reader meets either the whole old file or the whole new one. The rename's result is not
     * checked.
     */
    public static void saveState(app.core.OpenVault current, JSONObject json)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        File f = new File(current.directory, "state.vhs");
        File tmp = new File(f.getPath() + ".tmp");
        byte[] box = CryptoUtils.sealToPublicKey(
                current.publicKey, json.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(box);
        } catch (Throwable writeError) {
            try {
                out.close();
            } catch (Throwable closeError) {
                writeError.addSuppressed(closeError);
            }
            throw writeError;
        }
        out.close();
        tmp.renameTo(f);
    }

    /**
     * Encrypts a local file into the vault described by vaultKeys and returns its entry; the
     * source file stays in place. Once the session is open, any failure discards its .part file.
     */
    public static VaultEntry importFile(KeyRequest vaultKeys, File source,
                                        String name, String ext,
                                        String host) {
        try {
            EncryptedFileWriter w = openImportSession(vaultKeys);
            FileInputStream output;
            try {
                output = new FileInputStream(source);
            } catch (Exception ex) {
                w.discard();
                throw ex;
            }
            try {
                try {
                    EncryptingOutputStream cipherOut = w.cipherOut;
                    byte[] buffer = new byte[1048576];
                    while (true) {
                        if (Boolean.FALSE) {
                            throw new CancelledException();
                        }
                        int read = output.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        cipherOut.write(buffer, 0, read);
                    }
                } catch (Throwable copyError) {
                    try {
                        output.close();
                    } catch (Throwable closeError) {
                        copyError.addSuppressed(closeError);
                    }

                    throw copyError;
                }

                // The input is closed and the writer finished before finishImport reads the file
                // back, because that step reads the file's last chunk.
                output.close();
                w.finish();
                return finishImport(w, name, ext, host);
            } catch (Exception ex) {
                w.discard();
                throw ex;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Turns wiping after ten wrong PINs on or off. With the decoy open, the choice only goes into
     * pendingErase and the key file keeps its setting.
     */
    public static void setEraseMode(Context ctx, boolean fake) {
        synchronized (lock) {
            if (isFakeVault()) {
                pendingErase = fake;
                return;
            }
            VaultKeys f = loadKeyFile(ctx);
            f.erase = fake;
            saveVaultKeys(ctx, f);
        }
    }

    /** Adds the decoy vault's PIN slot to the open real vault and empties the decoy folder. */
    public static void enableFakeVault(Context ctx, String realPin) {
        try {
            synchronized (lock) {
                // With the decoy open, only fakeFlag is set, so isFakeVisible reports true there
                // while the key file and folders stay as they are.
                if (isFakeVault()) {
                    fakeFlag = true;
                    return;
                }
                app.core.OpenVault real = state;
                // The real vault must be open, because the new decoy slot is built while slot 0 is
                // in use.
                if (real == null || real.slot != 0) {
                    throw new IOException("vault is locked");
                }
                VaultKeys f = loadKeyFile(ctx);
                KeySlot realSlot = (KeySlot) f.slots.get(0);
                // Slot 1 is rebuilt from realPin with slot 0's round count and saved before the
                // decoy folder is emptied.
                VaultUtils.replaceSecondSlot(f, realPin, realSlot.rounds);
                saveVaultKeys(ctx, f);
                File fakeDir = getVaultDir(ctx, ((KeySlot) f.slots.get(1)).id);
                // Only the folder's direct entries are deleted, and the folder itself stays.
                File[] old = fakeDir.listFiles();
                if (old != null) for (File it : old) it.delete();
                // isFakeVisible later reads this "fake" mark in the real vault's state.
                JSONObject json = loadState(real).put("fake", true);
                saveState(real, json);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds key parameters for a KeyRequest. When locked or in the real vault, it returns the key
     * file's recovery rounds, salt and box. With the decoy open, it returns a box of the same
     * shape: the decoy's private key sealed under a key derived from a newly generated code, with
     * a fresh salt and the recovery round count. That code is not returned.
     */
    public static KeyRequest buildUnlockInfo(VaultService ctx)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        VaultKeys f = loadKeyFile(ctx);
        app.core.OpenVault current = state;
        if (current == null || current.slot == 0) {
            return new KeyRequest(f.recRounds, f.recSalt, f.recBox);
        }
        byte[] salt = CryptoUtils.randomBytes(16);
        int rounds = f.recRounds;
        byte[] usKey = CryptoUtils.pbkdf2Key(
                VaultUtils.generateCode(), salt, rounds);
        byte[] priv = current.privateKey.getEncoded();
        byte[] defend = CryptoUtils.aesGcmSeal(usKey, priv);
        return new KeyRequest(rounds, salt, defend);
    }

    /**
     * Returns the biometric AES key from the Android keystore and creates it on first use. Purpose
     * 3 is encrypt plus decrypt. The key is 256-bit, GCM without padding, usable only after user
     * authentication, and invalidated when a new biometric is enrolled. An entry under this alias
     * that is not a secret key is replaced by the new key.
     */
    public static SecretKey getOrCreateBioKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load((KeyStore.LoadStoreParameter) null);
        Key existing = store.getKey("vh_vault_bio", (char[]) null);
        SecretKey key = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (key != null) return key;
        KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder("vh_vault_bio", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build());
        return gen.generateKey();
    }

    /**
     * Picks a PBKDF2 round count that takes about 250 ms on this device, scaled from a timed run
     * of 20,000 rounds and kept between 120,000 and 1,500,000. A 40 ms run gives 20,000 × 250 / 40
     * = 125,000. A 50 ms run gives 100,000, raised to 120,000. A 2 ms run gives 2,500,000, cut to
     * 1,500,000.
     */
    public static int calibrateIterations() {
        long start = SystemClock.elapsedRealtimeNanos();
        CryptoUtils.pbkdf2Key("000000", new byte[16], 20000);
        long ms = (SystemClock.elapsedRealtimeNanos() - start) / 1000000L;
        // A run measured under 1 ms counts as 1 ms, which keeps the division from dividing by
        // zero.
        long target = 20000L * 250L / (ms < 1L ? 1L : ms);
        long res;
        if (target < 120000L) {
            res = 120000L;
        } else {
            if (target > 1500000L) target = 1500000L;
            res = target;
        }
        return (int) res;
    }

    /**
     * Turns biometric unlock off. With the decoy open it only sets decoyBiometricOn to false.
     * Otherwise it drops the stored bio box, saves the key file, then deletes the keystore key.
     */
    public static void clearBiometricBox(Context ctx) {
        synchronized (lock) {
            if (isFakeVault()) {
                decoyBiometricOn = Boolean.FALSE;
                return;
            }
            VaultKeys f = loadKeyFile(ctx);
            f.bioBox = null;
            saveVaultKeys(ctx, f);
            deleteBioKey();
        }
    }

    /** Sets a new PIN for the open vault and clears the failed tries. */
    public static void changePin(Context ctx, String newPin) {
        try {
            synchronized (lock) {
                app.core.OpenVault real = state;
                if (real == null) throw new IOException("vault is locked");
                VaultKeys f = loadKeyFile(ctx);
                // The round count is measured again on each change, so the new PIN gets a count
                // suited to this device.
                int rounds = calibrateIterations();
                // If the open vault carries the flag passed last to its constructor, the slot
                // entries are rebuilt from the private key and the bio box is dropped. The vault
                // is then reopened with the flag cleared, and the decoy folder and its "fake" mark
                // are cleared. Otherwise only the open slot's entry is replaced.
                if (real.deviceKeyLost) {
                    VaultUtils.reencryptEntries(f, rounds, real.privateKey, newPin);
                    f.bioBox = null;
                    state = new app.core.OpenVault(real.slot, real.privateKey,
                            real.publicKey, real.directory, false);
                    File fakeDir = getVaultDir(ctx, ((KeySlot) f.slots.get(1)).id);
                    File[] old = fakeDir.listFiles();
                    if (old != null) for (File it : old) it.delete();
                    JSONObject json = loadState(real).put("fake", false);
                    saveState(real, json);
                } else {
                    VaultUtils.replaceEntry(f, real.slot,
                            real.privateKey, newPin, rounds);
                }
                // The failed-try count is reset in the same save as the PIN change.
                f.fails = 0;
                f.lastFail = 0L;
                saveVaultKeys(ctx, f);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Creates a vault from newPin, saves its key file, opens slot 0 and returns made.code. The
     * second getVaultDir call only makes the decoy slot's folder; it does not open that slot.
     */
    public static String createVault(Context ctx, String newPin) {
        try {
            synchronized (lock) {
                CreatedVault made = VaultUtils.createVault(newPin, calibrateIterations());
                VaultKeys f = (VaultKeys) made.keys;
                saveVaultKeys(ctx, f);
                KeySlot slot = (KeySlot) f.slots.get(0);
                PrivateKey key = (PrivateKey) made.privateKey;
                PublicKey pubKey = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(slot.publicKey));
                File dir = getVaultDir(ctx, slot.id);
                state = new app.core.OpenVault(0, key, pubKey, dir, false);
                getVaultDir(ctx, ((KeySlot) f.slots.get(1)).id);
                notifyListeners();
                return (String) made.code;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Finishes an import. It reads the finished .part file back with the writer's key to get the
     * plain length and media details, writes the sealed details, then renames the data file to its
     * .vhf name. If the rename fails it throws and leaves the .part file for the caller to
     * discard.
     */
    public static VaultEntry finishImport(EncryptedFileWriter w, String name,
                                          String ext, String host)
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(w.file, "r");
        long plainLength;
        ImportHeader durationMs;
        try {
            byte[] fileKey = w.fileKey;
            VaultHeader vaultHeader = VaultUtils.readVaultFileHeader(raf);
            VaultFileReader rd = new VaultFileReader(raf, fileKey, vaultHeader);
            plainLength = rd.plainLength;
            long lastIndex = rd.chunkCount - 1L;
            // Reading the last chunk makes a short or damaged file fail here, before it is ever
            // listed.
            rd.readChunk(lastIndex);
            // The returned ImportHeader supplies the width, height, duration and thumbnail stored
            // in the entry.
            durationMs = AppUtilsKt.readVideoMetadata(rd);
        } catch (Throwable readError) {
            try {
                raf.close();
            } catch (Throwable closeError) {
                readError.addSuppressed(closeError);
            }
            throw readError;
        }
        raf.close();

        String cleanName = VaultUtils.sanitizeFileName(name);
        VaultEntry entry = new VaultEntry(w.fileId, cleanName, ext, host, plainLength,
                System.currentTimeMillis(), durationMs.width, durationMs.height,
                durationMs.durationMs, 0L, durationMs.thumb, 0L);
        writeFileDetails(w.vaultInfo, entry);

        File done = getDataFile((File) w.vaultInfo.location, w.fileId);
        if (w.file.renameTo(done)) {
            notifyListeners();
            return entry;
        } else {
            throw new IOException("could not save the file");
        }
    }

    /**
     * Makes a new recovery code for the real vault and returns it. A fresh salt and 120,000 rounds
     * derive a key from the normalized code, and the box sealing the private key under it replaces
     * the old one in the key file. With the decoy open, a code is returned and nothing is stored.
     */
    public static String generateRecoveryPhrase(Context ctx) {
        try {
            synchronized (lock) {
                if (isFakeVault()) return VaultUtils.generateCode();
                app.core.OpenVault current = state;
                if (current == null || current.slot != 0) {
                    throw new IOException("vault is locked");
                }
                VaultKeys f = loadKeyFile(ctx);
                Key priv = current.privateKey;
                String code = VaultUtils.generateCode();
                byte[] salt = CryptoUtils.randomBytes(16);
                f.recSalt = salt;
                f.recRounds = 120000;
                byte[] usKey = CryptoUtils.pbkdf2Key(
                        VaultUtils.normalizeCode(code), salt, 120000);
                byte[] defend = CryptoUtils.aesGcmSeal(usKey, priv.getEncoded());
                f.recBox = defend;
                saveVaultKeys(ctx, f);
                return code;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the index of the slot the PIN opens, or null if it opens none. Unlike unlockWithPin,
     * it opens nothing and leaves the failed-try count alone.
     */
    public static Integer getSlotIndex(Context ctx, String pin) {
        VaultKeys vaultKeys;
        synchronized (lock) {
            vaultKeys = loadKeyFile(ctx);
        }
        SlotUnlockResult r = VaultUtils.unlockVault(vaultKeys, pin);
        KeyState ks = r instanceof KeyState ? (KeyState) r : null;
        return ks != null ? ks.keyId : null;
    }

    public static boolean isFakeVault() {
        app.core.OpenVault current = state;
        return current != null && current.slot == 1;
    }

    /**
     * While the decoy is open and decoyBiometricOn holds a value, that value is the answer.
     * Otherwise the key file is checked for a bio box. hasKeyFile runs first, so a missing vault
     * gives false rather than a read error.
     */
    public static boolean hasBiometricBox(Context ctx) {
        Boolean cached = decoyBiometricOn;
        if (cached != null && isFakeVault()) return cached;
        return hasKeyFile(ctx) && loadKeyFile(ctx).bioBox != null;
    }

    /**
     * With the decoy open the answer is fakeFlag; with the real vault open it is the "fake" mark
     * in its state; when locked it is false.
     */
    public static boolean isFakeVisible() {
        if (isFakeVault()) return fakeFlag;
        app.core.OpenVault current = state;
        return current != null && current.slot == 0
                && loadState(current).optBoolean("fake");
    }

    public static boolean isOpen() {
        return state != null;
    }

    /** Whether a vault already exists (its key file is on disk). */
    public static boolean hasKeyFile(Context ctx) {
        return new File(ctx.getNoBackupFilesDir(), "vault.keys").isFile();
    }

    /**
     * Lists the regular files in files/private. Folders are left out, and a missing folder gives
     * an empty list.
     */
    public static List<File> listPrivateFiles(Context ctx) {
        File[] files = new File(ctx.getFilesDir(), "private").listFiles();
        if (files == null) return Collections.emptyList();
        ArrayList<File> r = new ArrayList<>();
        for (File it : files) if (it.isFile()) r.add(it);
        return r;
    }

    /**
     * Removes the biometric keystore key; any keystore failure is ignored.
     */
    public static void deleteBioKey() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load((KeyStore.LoadStoreParameter) null);
            store.deleteEntry("vh_vault_bio");
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets the failed-try count and time, and rewrites the key file only when there is something
     * to reset. An IOException is logged and dropped; any other exception is rethrown.
     */
    public static void clearFailedTries(Context ctx) {
        synchronized (lock) {
            try {
                VaultKeys f = loadKeyFile(ctx);
                if (f.fails != 0 || f.lastFail != 0L) {
                    f.fails = 0;
                    f.lastFail = 0L;
                    saveVaultKeys(ctx, f);
                }
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw rethrow(e);
                }
                Log.w("QuameRen", "could not clear the failed tries: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Writes a decrypted copy of a stored file to a new URI from VaultUtils.insertDownloadUri,
     * records it in the download history, then deletes the vault copy. If the copy fails, it
     * removes the partial output, keeps the vault file and returns false.
     */
    public static boolean exportFile(Context ctx, VaultEntry file) {
        try {
            String ext = file.ext;
            // An empty extension is written as mp4.
            String outExt = ext.length() == 0 ? "mp4" : ext;
            Uri dest = VaultUtils.insertDownloadUri(ctx, file.name, outExt, (String) null);

            try {
                VaultFileReader reader = openVaultFile(file);
                try {
                    OutputStream out = Objects.requireNonNull(
                            ctx.getContentResolver().openOutputStream(dest, "w"));
                    try {
                        byte[] buffer = new byte[1048576];

                        long pos = 0L;
                        while (true) {
                            // Reads by plaintext position, and a negative count ends the copy.
                            int n = reader.read(pos, buffer, 0, 1048576);
                            if (n < 0) {
                                break;
                            }

                            out.write(buffer, 0, n);
                            pos += n;
                        }
                    } catch (Throwable copyError) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            copyError.addSuppressed(closeError);
                        }

                        throw copyError;
                    }

                    out.close();
                } catch (Throwable writeError) {
                    try {
                        reader.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }

                    throw writeError;
                }

                reader.close();
                // The output is marked as no longer pending only after the whole copy has been
                // written and both streams closed.
                VaultUtils.markNotPending(ctx, dest);
            } catch (Exception exportError) {
                try {
                    ctx.getContentResolver().delete(dest, (String) null, (String[]) null);
                } catch (Exception ignored) {
                }

                return false;
            }

            // The resolver's display name for the new URI is recorded in the history; if it gives
            // none, file.fileName() is used.
            String displayName = "";
            Cursor c = ctx.getContentResolver().query(dest, new String[]{"_display_name"},
                    (String) null, (String[]) null, (String) null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String value = c.getString(0);
                        if (value != null) {
                            displayName = value;
                        }
                    }
                } catch (Throwable readError) {
                    try {
                        c.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                    throw readError;
                }
                c.close();
            }

            if (displayName.length() == 0) {
                displayName = file.fileName();
            }

            String destUri = dest.toString();
            long savedAt = System.currentTimeMillis();
            HistoryItem item = new HistoryItem(displayName, destUri, file.bytes, savedAt, file.host);
            // History is written unless leave_no_trace is on and LicenseManager also grants
            // access; if either is false, the export is recorded.
            if (!ctx.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false)
                    || !LicenseManager.INSTANCE.hasAccess(ctx)) {
                DownloadManager.addToHistory(ctx, item);
            }

            // The vault copy is deleted only after a successful export, which makes this a move
            // rather than a copy.
            deleteFile(file);
            return true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Moves a file from an earlier download back into the vault: it imports the URI, then deletes
     * the original. Returns true only when both steps succeed. If the original stays, the new
     * vault copy is deleted again, so the file exists in one place only.
     */
    public static boolean importFromUri(Context ctx, HistoryItem saved) {
        Uri source = Uri.parse(saved.uri);
        String rawName = saved.name;
        // The name is split at its last dot, so "clip.v1.mp4" gives name "clip.v1" and ext "mp4".
        // A name without a dot gets ext "mp4".
        int dot = rawName.lastIndexOf('.');
        String name = dot == -1 ? rawName : rawName.substring(0, dot);
        String ext = dot == -1 ? "mp4" : rawName.substring(dot + 1);
        EncryptedFileWriter w = openImportSession(getVaultInfo(ctx));
        KeyRequest vaultInfo = w.vaultInfo;
        // done marks that the import reached a decided end; until then, the finally block discards
        // the .part file.
        boolean done = false;

        try {
            VaultEntry entry;
            InputStream inputStream = ctx.getContentResolver().openInputStream(source);
            Objects.requireNonNull(inputStream);
            try {
                EncryptingOutputStream cipherOut = w.cipherOut;
                byte[] buffer = new byte[1048576];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    cipherOut.write(buffer, 0, read);
                }
            } catch (Throwable copyError) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    copyError.addSuppressed(closeError);
                }
                throw copyError;
            }
            inputStream.close();
            w.finish();
            entry = finishImport(w, name, ext, saved.host);
            String id = entry.id;

            long statSize;
            try {
                // The original's size is read from its file descriptor. It is 0 when no descriptor
                // is returned or the read fails.
                ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(source, "r");
                if (pfd != null) {
                    try {
                        statSize = pfd.getStatSize();
                    } catch (Throwable statError) {
                        try {
                            pfd.close();
                        } catch (Throwable closeError) {
                            statError.addSuppressed(closeError);
                        }
                        throw statError;
                    }
                    pfd.close();
                } else {
                    statSize = 0L;
                }
            } catch (Exception sizeError) {
                statSize = 0L;
            }

            // The original is only removed when its size matches the vault copy.
            boolean removed = false;
            try {
                // A known size that differs from the stored plain length keeps the original; for
                // example, 5,000,000 against 4,999,000 keeps it. An unknown size of 0 does not
                // block the delete.
                if (statSize > 0L && entry.bytes != statSize) {
                    removed = false;
                } else {
                    int count = ctx.getContentResolver().delete(source, (String) null, (String[]) null);
                    removed = count > 0;
                }
            } catch (Exception deleteError) {
            }

            if (removed) {
                DownloadManager.removeFromHistory(ctx, saved.uri);
                done = true;
                return true;
            } else {
                // Both vault files are deleted so the content is not kept twice; listeners are
                // told, because finishImport already announced the new entry.
                File dir = (File) vaultInfo.location;
                getDataFile(dir, id).delete();
                getDetailsFile(dir, id).delete();
                notifyListeners();
                done = true;
                return false;
            }
        } catch (Exception importError) {
            return false;
        } finally {
            if (!done) {
                w.discard();
            }
        }
    }

    /**
     * Returns the key parameters for new files: the open vault's slot, public key and folder, or,
     * when locked, slot 0's, rebuilt from the key file. Sealing a new file needs only a public
     * key, so imports can go into the real vault while it is locked.
     */
    public static KeyRequest getVaultInfo(Context ctx) {
        try {
            app.core.OpenVault current = state;
            if (current != null) {
                return new KeyRequest(current.slot, current.publicKey, current.directory);
            }
            KeySlot slot = (KeySlot) loadKeyFile(ctx).slots.get(0);
            PublicKey pubKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(slot.publicKey));
            File dir = getVaultDir(ctx, slot.id);
            return new KeyRequest(0, pubKey, dir);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Tries the PIN against the slots and opens the one it matches. With countFailure true, a
     * running backoff refuses the try, and a wrong PIN is counted and may wipe the vault. With
     * countFailure false, a wrong PIN just gives WrongPin(0).
     */
    public static UnlockResult unlockWithPin(Context ctx, String pin, boolean countFailure) {
        try {
            VaultKeys vaultKeys;
            synchronized (lock) {
                vaultKeys = loadKeyFile(ctx);
            }
            long remaining = VaultUtils.backoffMillis(vaultKeys.fails, vaultKeys.lastFail,
                    System.currentTimeMillis());
            if (countFailure && remaining > 0L) {
                return new LockedOut();
            }
            SlotUnlockResult result = VaultUtils.unlockVault(vaultKeys, pin);
            if (result instanceof KeyState) {
                KeyState ks = (KeyState) result;
                KeySlot slot = (KeySlot) vaultKeys.slots.get(ks.keyId);
                int fails = vaultKeys.fails;
                // Unlocked carries the count and time as they were before clearFailedTries resets
                // them.
                long lastFail = vaultKeys.lastFail;
                clearFailedTries(ctx);
                PublicKey pubKey = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(slot.publicKey));
                File dir = getVaultDir(ctx, slot.id);
                state = new app.core.OpenVault(ks.keyId, ks.privateKey, pubKey, dir, false);
                notifyListeners();
                return new Unlocked(ks.keyId, fails, lastFail);
            }
            // An UnlockRefused result is returned as refused and is not counted as a wrong PIN.
            if (result instanceof UnlockRefused) {
                return UnlockFailure.refused;
            }
            if (!countFailure) {
                return new WrongPin(0L);
            }
            // This count comes from the first read, so a stored 9 plus this try gives 10, which
            // triggers the wipe when erase is on.
            int fails = vaultKeys.fails + 1;
            long now = System.currentTimeMillis();
            // With erase enabled, the tenth wrong PIN wipes the vault and its keys.
            if (vaultKeys.erase && fails >= 10) {
                // state is cleared first, so no later call keeps using the old vault. Then the
                // vault folders, the key file, both keystore keys, the lock settings and the app
                // data go, and listeners are told last.
                synchronized (lock) {
                    state = null;
                    fakeFlag = false;
                    decoyBiometricOn = null;
                    pendingErase = null;
                    deleteTree(new File(ctx.getFilesDir(), "vault"));
                    new File(ctx.getNoBackupFilesDir(), "vault.keys").delete();
                    try {
                        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                        store.load((KeyStore.LoadStoreParameter) null);
                        store.deleteEntry("vh_vault_device");
                    } catch (Exception ignored) {
                    }
                    deleteBioKey();
                    UnlockResult.setBiometricEnabled(ctx, false);
                    ctx.getSharedPreferences("vh_settings", 0).edit().putBoolean("app_lock", false).apply();
                    ctx.getSharedPreferences("vh_settings", 0).edit().putBoolean("save_private", false).apply();
                    AppData.clear(ctx);
                    notifyListeners();
                }
                return UnlockFailure.erased;
            }
            // The key file is reloaded under the lock, so a change made since the first read is
            // kept. This try is added to the stored count, so a failure counted meanwhile on another
            // thread is not lost.
            synchronized (lock) {
                VaultKeys current = loadKeyFile(ctx);
                current.fails = fails = current.fails + 1;
                current.lastFail = now;
                saveVaultKeys(ctx, current);
            }
            // Passing now as the last failure time gives the full wait for the new count.
            return new WrongPin(VaultUtils.backoffMillis(fails, now, now));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Seals an entry's changed details again under the open vault's public key, then tells
     * listeners. Throws when locked.
     */
    public static void updateEntry(VaultEntry entry) {
        try {
            app.core.OpenVault current = state;
            if (current == null) {
                throw new IOException("vault is locked");
            }
            writeFileDetails(new KeyRequest(current.slot, current.publicKey, current.directory), entry);
            notifyListeners();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /** Deletes entries trashed more than 30 days ago and returns the entries that are not trashed. */
    public static ArrayList<VaultEntry> listLiveEntries() {
        // 2,592,000,000 ms is 30 days, so an entry trashed 31 days ago is deleted. A trashedAt of
        // 0 marks an entry that is not trashed.
        long now = System.currentTimeMillis();
        ArrayList<VaultEntry> expired = new ArrayList<>();
        for (VaultEntry entry : listEntries()) {
            long trashedAt = entry.trashedAt;
            if (trashedAt != 0L && now - trashedAt > 2592000000L) {
                expired.add(entry);
            }
        }
        for (VaultEntry entry : expired) {
            deleteFile(entry);
        }
        ArrayList<VaultEntry> live = new ArrayList<>();
        // The folder is read again after the deletions, so the result does not include them.
        for (VaultEntry entry : listEntries()) {
            if (entry.trashedAt == 0L) {
                live.add(entry);
            }
        }
        return live;
    }

    /**
     * Returns the milliseconds left before another PIN try, from the key file's count and last
     * failure time, or 0 when no vault exists. For example, 6 fails with the last one 20 s ago
     * leaves 60,000 − 20,000 = 40,000.
     */
    public static long getLockoutRemaining(LockActivity activity) {
        long remaining = 0L;
        if (!hasKeyFile(activity)) {
            return 0L;
        }
        VaultKeys vaultKeys = loadKeyFile(activity);
        int fails = vaultKeys.fails;
        long lastFail = vaultKeys.lastFail;
        long now = System.currentTimeMillis();
        // Wait after the fifth, sixth, seventh and later failed tries.
        long delay;
        if (fails < 5) {
            delay = 0L;
        } else if (fails == 5) {
            delay = 30000L;
        } else if (fails == 6) {
            delay = 60000L;
        } else if (fails == 7) {
            delay = 300000L;
        } else {
            delay = 900000L;
        }
        long left = lastFail + delay - now;
        if (left >= 0L) {
            remaining = left;
        }
        // When lastFail lies in the future, as after the clock is set back, the wait is capped at
        // the full delay.
        if (remaining > delay) {
            return delay;
        }
        return remaining;
    }

    /**
     * Replaces vault.keys in the no-backup folder through a .tmp file that is synced before the
     * rename, so an interrupted write leaves the old file in place. Every caller here holds lock
     * around its load, change and save.
     */
    public static void saveVaultKeys(Context ctx, VaultKeys keys) {
        try {
            File file = new File(ctx.getNoBackupFilesDir(), "vault.keys");
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(keys.toJson().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            } catch (Throwable writeError) {
                try {
                    out.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
            out.close();
            if (!tmp.renameTo(file)) {
                throw new IOException("could not save the vault keys");
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Seals the entry's JSON to vaultInfo's public key and replaces the .vhm file the same way as
     * the key file: write a .tmp file, sync it, rename it. A failed rename throws.
     */
    public static void writeFileDetails(KeyRequest vaultInfo, VaultEntry entry) {
        try {
            File file = getDetailsFile((File) vaultInfo.location, entry.id);
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                PublicKey publicKey = (PublicKey) vaultInfo.key;
                byte[] bytes = entry.toJson().getBytes(StandardCharsets.UTF_8);
                out.write(CryptoUtils.sealToPublicKey(publicKey, bytes));
                out.getFD().sync();
            } catch (Throwable writeError) {
                try {
                    out.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
            out.close();
            if (!tmp.renameTo(file)) {
                throw new IOException("could not save the file details");
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Runs each listener on the calling thread, one after another. A listener that throws stops
     * the rest, and the exception reaches the caller.
     */
    public static void notifyListeners() {
        for (Function0<?> listener : listeners) {
            listener.invoke();
        }
    }

    /**
     * Deletes the data file, then the details file, and tells listeners. It does nothing when the
     * vault is locked or the id does not match VaultEntry.ID_REGEX.
     */
    public static void deleteFile(VaultEntry entry) {
        app.core.OpenVault current = state;
        if (current != null && VaultEntry.ID_REGEX.matches(entry.id)) {
            getDataFile(current.directory, entry.id).delete();
            getDetailsFile(current.directory, entry.id).delete();
            notifyListeners();
        }
    }

    /**
     * Builds the open vault's entries from its .vhf files, each with a matching id and details
     * file. .part files do not end in .vhf and are never listed. A details box that does not open
     * or parse is skipped. Locked, or an unreadable folder, gives an empty list.
     */
    public static List<VaultEntry> listEntries() {
        try {
            app.core.OpenVault current = state;
            if (current != null) {
                String[] names = current.directory.list();
                if (names != null) {
                    ArrayList<VaultEntry> list = new ArrayList<>();
                    for (String fileName : names) {
                        if (fileName.endsWith(".vhf")) {
                            String id = fileName.substring(0, fileName.length() - ".vhf".length());
                            File file = getDetailsFile(current.directory, id);
                            if (VaultEntry.ID_REGEX.matches(id) && file.isFile()) {
                                byte[] box = Files.readAllBytes(file.toPath());
                                byte[] json = CryptoUtils.openEcBox(current.privateKey, box);
                                if (json != null) {
                                    VaultEntry entry = VaultUtils.parseItem(id,
                                            new String(json, StandardCharsets.UTF_8));
                                    if (entry != null) {
                                        list.add(entry);
                                    }
                                }
                            }
                        }
                    }
                    list.sort(new VaultEntryComparator(3));
                    return list;
                }
            }
            return Collections.emptyList();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the entry only when both of its files exist and the details open. Otherwise it
     * returns null, including when the vault is locked or the id does not match ID_REGEX.
     */
    public static VaultEntry getEntry(String id) {
        try {
            app.core.OpenVault current = state;
            if (current != null && VaultEntry.ID_REGEX.matches(id)) {
                File file = getDetailsFile(current.directory, id);
                if (file.isFile() && getDataFile(current.directory, id).isFile()) {
                    byte[] json = CryptoUtils.openEcBox(current.privateKey, Files.readAllBytes(file.toPath()));
                    if (json != null) {
                        return VaultUtils.parseItem(id, new String(json, StandardCharsets.UTF_8));
                    }
                }
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Parses vault.keys: the slot list, then the recovery salt, rounds and box, each required and
     * Base64 where binary. A missing file or field is rethrown. The fails, lastFail and erase
     * fields default to 0, 0 and false, and a missing or empty bioBox becomes null.
     */
    public static VaultKeys loadKeyFile(Context ctx) {
        try {
            File keyFile = new File(ctx.getNoBackupFilesDir(), "vault.keys");
            String text = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            JSONArray slotsJson = json.getJSONArray("slots");
            int count = slotsJson.length();
            ArrayList<KeySlot> slots = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject slotJson = slotsJson.getJSONObject(i);
                String id = slotJson.getString("id");
                byte[] salt = Base64.getDecoder().decode(slotJson.getString("salt"));
                int rounds = slotJson.getInt("rounds");
                byte[] box = Base64.getDecoder().decode(slotJson.getString("box"));
                byte[] publicKey = Base64.getDecoder().decode(slotJson.getString("pub"));
                slots.add(new KeySlot(id, salt, rounds, box, publicKey));
            }
            byte[] recSalt = Base64.getDecoder().decode(json.getString("recSalt"));
            int recRounds = json.getInt("recRounds");
            byte[] recBox = Base64.getDecoder().decode(json.getString("recBox"));
            int fails = json.optInt("fails");
            long lastFail = json.optLong("lastFail");
            boolean erase = json.optBoolean("erase");
            String bio = json.optString("bioBox");
            byte[] bioBox = bio.length() > 0 ? Base64.getDecoder().decode(bio) : null;
            return new VaultKeys(slots, recSalt, recRounds, recBox, fails, lastFail, erase, bioBox);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Deletes depth first, so each folder is emptied before its own delete; failed deletes are not
     * reported.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each throw rethrow(e), T is inferred as RuntimeException, so a checked exception
        // leaves without being declared. The cast is unchecked and does nothing at run time, so
        // the original exception is thrown unchanged. The return type exists only so callers can
        // write throw before the call.
        throw (T) thrown;
    }

}
