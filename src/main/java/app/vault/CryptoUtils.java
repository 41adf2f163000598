/*
 * Static AES-GCM and elliptic-curve helpers for sealing and opening vault data. gcmCipher builds
 * per-chunk ciphers whose nonce and associated data come from a VaultHeader and the chunk
 * position. aesGcmSeal and aesGcmOpen share a nonce-then-ciphertext layout for small blobs.
 * sealToPublicKey and openEcBox wrap that pair in an ephemeral ECDH exchange. Both pass the
 * sender's encoded public key to deriveSharedKey, so the two sides reach the same 32-byte key.
 */
package app.vault;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.collections.ByteArrays;
import app.refs.Checks;
import app.text.TextCharsets;

public abstract class CryptoUtils {
    /**
     * Shared by randomBytes, so every nonce made here comes from this one generator.
     */
    public static final SecureRandom RANDOM = new SecureRandom();

    // Nonce: header prefix, then the chunk index, then a flag for the last chunk.
    public static Cipher gcmCipher(final int mode, byte[] key, VaultHeader h, long chunk, boolean last) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Checks.notNullParam("key", key);
        Checks.notNullParam("header", h);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        byte[] prefix = h.prefix;
        Checks.notNullParam("prefix", prefix);
        // The 12-byte nonce fills in order. A 7-byte prefix fills it exactly, a longer one
        // overflows the buffer, and a shorter one leaves trailing zero bytes.
        ByteBuffer nonceBuffer = ByteBuffer.allocate(12).put(prefix);
        // The chunk index goes in as a big-endian int of its low 32 bits. The final byte is 1 or
        // 0, so one index gives two different nonces depending on the last flag.
        cipher.init(mode, secretKeySpec, new GCMParameterSpec(128, nonceBuffer.putInt((int) chunk).put(last ? (byte) 1 : (byte) 0).array()));
        // The header is bound as associated data, so decryption fails the tag check unless the
        // header matches the one used to encrypt. GCM needs it before any data is processed.
        cipher.updateAAD(h.header);
        return cipher;
    }

    public static KeyPair generateEcKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        // Every pair uses the named curve secp256r1, including the ephemeral pairs made by
        // sealToPublicKey.
        keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        Checks.notNullValue("generateKeyPair(...)", keyPair);
        return keyPair;
    }

    public static byte[] aesGcmOpen(byte[] key, byte[] box) {
        Checks.notNullParam("box", box);
        // Anything shorter than a 12-byte nonce plus a 16-byte tag cannot be a valid box, so it
        // returns null without trying.
        if (box.length < 12 + 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE. The first 12 bytes are the nonce, and the rest
            // (ciphertext plus tag) is decrypted.
            cipher.init(2, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, box, 0, 12));
            return cipher.doFinal(box, 12, box.length - 12);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // Box layout: 2-byte key length, sender's encoded public key, sealed payload.
    public static byte[] openEcBox(PrivateKey me, byte[] box) {
        Checks.notNullParam("me", me);
        if (box.length < 2) {
            return null;
        }
        // The length is read as an unsigned big-endian 16-bit value, so it ranges from 0 to 65535
        // and is never negative.
        int sh = ByteBuffer.wrap(box).getShort() & 65535;
        // With sh = 91 the box needs at least 93 bytes, and the sealed payload starts at index 93.
        if (sh == 0 || box.length < sh + 2) {
            return null;
        }
        int pos = 2 + sh;
        byte[] encodedKey = ByteArrays.copyOfRange(box, 2, pos);
        try {
            PublicKey senderKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedKey));
            Checks.notNullValue("generatePublic(...)", senderKey);
            // The same encoded key bytes serve as the derivation info, mirroring sealToPublicKey,
            // so both sides derive identical AES keys.
            return aesGcmOpen(deriveSharedKey(me, senderKey, encodedKey), ByteArrays.copyOfRange(box, pos, box.length));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Derives a 32-byte key with PBKDF2-HMAC-SHA256. The same password, salt and iteration count
     * always give the same bytes.
     */
    public static byte[] pbkdf2Key(String password, byte[] salt, int iterations) {
        try {
            Checks.notNullParam("secret", password);
            Checks.notNullParam("salt", salt);
            char[] charArray = password.toCharArray();
            Checks.notNullValue("toCharArray(...)", charArray);
            PBEKeySpec keySpec = new PBEKeySpec(charArray, salt, iterations, 256);
            byte[] encoded;
            try {
                encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
                Checks.notNullValue("getEncoded(...)", encoded);
            } finally {
                // Clearing the spec in finally wipes its copy of the password characters even when
                // derivation throws.
                keySpec.clearPassword();
            }
            return encoded;
        } catch (Throwable th) {
            // Any failure, checked or not, propagates as the original exception without wrapping.
            throw rethrow(th);
        }
    }

    public static PrivateKey decodePrivateKey(byte[] bytes) {
        try {
            // Expects PKCS#8-encoded EC key bytes. Invalid bytes raise the key factory's checked
            // exception, thrown unwrapped.
            PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes));
            Checks.notNullValue("generatePrivate(...)", privateKey);
            return privateKey;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static byte[] randomBytes(int n) {
        // A negative n throws NegativeArraySizeException, and zero gives an empty array.
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // Output: random 12-byte nonce followed by the ciphertext and tag.
    public static byte[] aesGcmSeal(byte[] key, byte[] plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // GCM must never reuse a nonce under one key, so each call draws a fresh random one.
        byte[] nonce = randomBytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] cipherText = cipher.doFinal(plain);
        Checks.notNullValue("doFinal(...)", cipherText);
        // Output length is 12 + plain.length + 16. For example, 100 plaintext bytes give 128 bytes
        // in the layout aesGcmOpen reads.
        return ByteArrays.concat(nonce, cipherText);
    }

    public static byte[] sealToPublicKey(PublicKey to, byte[] plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Checks.notNullParam("to", to);
        // A new ephemeral pair per call means each box uses a different shared key. Only the
        // holder of the private key for to can redo the agreement.
        KeyPair ephemeralPair = generateEcKeyPair();
        byte[] encoded = ephemeralPair.getPublic().getEncoded();
        PrivateKey ephemeralPrivate = ephemeralPair.getPrivate();
        Checks.notNullValue("getPrivate(...)", ephemeralPrivate);
        Checks.notNull(encoded);
        byte[] sharedKey = deriveSharedKey(ephemeralPrivate, to, encoded);
        byte[] sealed = aesGcmSeal(sharedKey, plain);
        // With a 91-byte encoded key and 100 plaintext bytes the result is 2 + 91 + 128 = 221
        // bytes.
        byte[] packed = ByteBuffer.allocate(encoded.length + 2 + sealed.length).putShort((short) encoded.length).put(encoded).put(sealed).array();
        Checks.notNullValue("array(...)", packed);
        return packed;
    }

    // ECDH followed by HKDF-SHA256: extract with info as salt, expand with a fixed label to 32 bytes.
    public static byte[] deriveSharedKey(PrivateKey me, PublicKey peer, byte[] info) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(me);
            keyAgreement.doPhase(peer, true);
            byte[] sharedSecret = keyAgreement.generateSecret();
            Checks.notNull(sharedSecret);
            // This fixed label enters every expand block, so changing it changes every derived key
            // and existing boxes would no longer open.
            byte[] bytes = "quameren vault 1".getBytes(TextCharsets.DEFAULT);
            Checks.notNullValue("getBytes(...)", bytes);
            Mac mac = Mac.getInstance("HmacSHA256");
            // Extract step with info as the HMAC key. SecretKeySpec rejects a null or empty info
            // with IllegalArgumentException.
            mac.init(new SecretKeySpec(info, "HmacSHA256"));
            byte[] pseudoRandomKey = mac.doFinal(sharedSecret);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] block = new byte[0];
            int i = 1;
            // Each block is HMAC(prk, previous block, label, i). One HMAC-SHA256 already gives 32
            // bytes, so the loop runs once with i = 1.
            while (byteArrayOutputStream.size() < 32) {
                Mac mac2 = Mac.getInstance("HmacSHA256");
                mac2.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
                mac2.update(block);
                mac2.update(bytes);
                block = mac2.doFinal(new byte[]{(byte) i});
                byteArrayOutputStream.write(block);
                i++;
            }
            byte[] output = byteArrayOutputStream.toByteArray();
            Checks.notNullValue("toByteArray(...)", output);
            byte[] derivedKey = Arrays.copyOf(output, 32);
            Checks.notNullValue("copyOf(...)", derivedKey);
            return derivedKey;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable escapes undeclared. Callers
        // write throw rethrow(th) so the compiler sees the path end.
        throw (T) thrown;
    }
}
