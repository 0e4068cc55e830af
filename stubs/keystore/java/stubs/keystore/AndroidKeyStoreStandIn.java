package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android keystore ("AndroidKeyStore" provider), which this machine
 * lacks. It keeps AES keys in the process under their alias, as the keystore does, and hands them
 * to the platform's ciphers, so EncryptedSharedPreferences (androidx.security) really encrypts and
 * stores. Keys live as long as the process. install() registers it, as the device has it.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    /**
     * Keys live only in this static map and are gone when the process ends, whereas the device
     * keystore keeps them across restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The keystore: keys by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Reports the time of this call, not when the key was stored, as the Android keystore
         * does.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** AES keys generated for a KeyGenParameterSpec, kept under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the Android keystore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // A SecretKeySpec hands out its key bytes through getEncoded and ignores the spec's
            // purposes and modes, while Android keystore keys keep their material hidden and
            // enforce those limits.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
