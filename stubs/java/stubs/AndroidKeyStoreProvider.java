// Stand-in for the device's key store, the JCA provider "AndroidKeyStore" (test class path only): keys live in memory.
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyStore "AndroidKeyStore", KeyGenerator "AES" and KeyPairGenerator "EC" of provider "AndroidKeyStore". A key
 * made from a KeyGenParameterSpec is kept under the spec's alias for the life of the JVM (or until {@link #forgetAll}),
 * so every KeyStore instance sees it, as on a device. Purposes, block modes and user authentication are not
 * enforced: the keys are plain JCA keys that the platform's ciphers accept.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey or KeyPair */
    static final ConcurrentHashMap<String, Object> KEYS = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /**
     * Installs the provider after the platform's own providers, so it only answers when asked by name. Each
     * Robolectric sandbox loads its own copy of the Android classes, so a provider left by another sandbox is
     * replaced by this sandbox's one.
     */
    public static synchronized void install() {
        java.security.Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            present = null;
        }
        if (present == null) {
            Security.insertProviderAt(new AndroidKeyStoreProvider(), Security.getProviders().length + 1);
        }
    }

    /** Forgets every key, like a fresh device. */
    public static void forgetAll() {
        KEYS.clear();
        CREATED.clear();
    }

    static void keep(String alias, Object key) {
        KEYS.put(alias, key);
        CREATED.put(alias, new Date());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object k = KEYS.get(alias);
            if (k instanceof KeyPair) return ((KeyPair) k).getPrivate();
            return (Key) k;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No chain is kept, so this is null even for an EC pair, unlike the device's key
            // store, which gives a self-signed certificate for the pair's public key.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keep(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The device's key store accepts trusted certificate entries; this one refuses them,
            // and engineIsCertificateEntry is always false.
            throw new UnsupportedOperationException("certificates are not stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Writing to a stream does nothing here, while the device's key store throws
         * UnsupportedOperationException when asked to store itself.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            engineInit(random);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            bits = keysize;
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // The raw bytes stay readable through getEncoded, while a secret key from the device's
            // key store gives null there.
            SecretKey key = new SecretKeySpec(raw, "AES");
            if (alias != null) keep(alias, key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keysize, SecureRandom random) {
            if (random != null) this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) curve = spec.getAlgorithmParameterSpec();
            initialize(0, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The platform's EC generator makes the pair; only its keeping is this store's.
                KeyPairGenerator gen = null;
                for (Provider p : Security.getProviders("KeyPairGenerator.EC")) {
                    if (!(p instanceof AndroidKeyStoreProvider)) {
                        gen = KeyPairGenerator.getInstance("EC", p);
                        break;
                    }
                }
                gen.initialize(curve, random);
                // The private key comes from the platform's EC generator, so its encoding is
                // readable, unlike a key made in the device's key store, whose private key gives
                // null from getEncoded.
                KeyPair pair = gen.generateKeyPair();
                if (alias != null) keep(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
