// Stand-in for the Android Keystore, a device part that Robolectric does not have: a JCA provider
// named "AndroidKeyStore" with a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that take
// the app's KeyGenParameterSpec, and the AES/GCM cipher its AES keys work with. Keys live in this
// process's memory; the host (the start, the tests) installs it with instalar() and does the
// device's invalidation of a key with invalidar().
package org.x39.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenAndroid extends Provider {
    public static final String NOMBRE = "AndroidKeyStore";

    /** The keys, by alias; shared by every KeyStore instance, as on a device. */
    static final Map<String, Key> CLAVES = new ConcurrentHashMap<>();
    /** The public half of each EC pair, as the certificate a device keystore gives. */
    static final Map<String, Certificate> CERTIFICADOS = new ConcurrentHashMap<>();

    private AlmacenAndroid() {
        super(NOMBRE, "1.0", "Android Keystore (stand-in)");
        put("KeyStore." + NOMBRE, Almacen.class.getName());
        put("KeyGenerator.AES", GeneradorAes.class.getName());
        put("KeyPairGenerator.EC", GeneradorEc.class.getName());
    }

    /**
     * The cipher for the keystore's keys, first in the list as on a device: JCA's delayed provider
     * choice gives it those keys only, before BouncyCastle (which tries any key) can fail on them.
     */
    static final class Operaciones extends Provider {
        Operaciones() {
            super(NOMBRE + "BCWorkaround", "1.0", "Android Keystore operations (stand-in)");
            put("Cipher.AES/GCM/NoPadding", CifradorGcm.class.getName());
            put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", ClaveAes.class.getName());
        }
    }

    /** Installs the providers once per process. */
    public static synchronized void instalar() {
        if (Security.getProvider(NOMBRE) != null) return;
        Security.insertProviderAt(new Operaciones(), 1);
        Security.addProvider(new AlmacenAndroid());
    }

    /**
     * The device invalidates the AES key of alias (a new fingerprint enrolled, the screen lock
     * removed): from then on Cipher.init with it throws KeyPermanentlyInvalidatedException.
     */
    public static void invalidar(String alias) {
        Key k = CLAVES.get(alias);
        if (!(k instanceof ClaveAes)) throw new IllegalArgumentException("sin clave AES: " + alias);
        ((ClaveAes) k).invalidada = true;
    }

    /** A KeyGenParameterSpec's value, read by name: the spec is the app's class. */
    static Object deSpec(AlgorithmParameterSpec spec, String metodo) {
        try {
            return spec.getClass().getMethod(metodo).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no es un KeyGenParameterSpec: " + spec, e);
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] clave) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = CERTIFICADOS.get(alias);
            return c == null ? null : new Certificate[] { c };
        }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICADOS.get(alias); }
        /**
         * This gives a new Date on each call, the time of asking, unlike a device keystore, which
         * gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return CLAVES.containsKey(alias) ? new Date() : null; }
        /**
         * This stores any key and drops the chain, so engineGetCertificate gives null for that
         * alias; a device keystore needs a chain with a private key and keeps it.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] clave, Certificate[] cadena) { CLAVES.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] cadena) {
            throw new UnsupportedOperationException("claves en bruto");
        }
        /**
         * A device keystore stores trusted certificate entries; this stub throws instead.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificados sueltos");
        }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); CERTIFICADOS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /** A device keystore gives its entries without a password. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Key k = CLAVES.get(alias);
            if (k instanceof PrivateKey) return new KeyStore.PrivateKeyEntry((PrivateKey) k, engineGetCertificateChain(alias));
            if (k instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) k);
            return null;
        }
        /**
         * This does nothing, where a device keystore throws UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream o, char[] clave) {}
        /**
         * This ignores both arguments, where a device keystore throws IllegalArgumentException
         * when a stream or a password is given.
         */
        @Override public void engineLoad(InputStream i, char[] clave) {}
    }

    public static final class GeneradorAes extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom azar = new SecureRandom();

        /**
         * Only the alias and key size are read from the spec. Purposes, block modes and any
         * user-authentication requirement go unenforced, so a cipher here works without the
         * authentication a device would demand at use.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = (String) deSpec(spec, "getKeystoreAlias");
            int n = (Integer) deSpec(spec, "getKeySize");
            if (n > 0) bits = n;
            if (r != null) azar = r;
        }

        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("el Android Keystore pide un KeyGenParameterSpec");
        }

        @Override protected void engineInit(int bits, SecureRandom r) {
            engineInit(r);
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("sin KeyGenParameterSpec");
            byte[] b = new byte[bits / 8];
            azar.nextBytes(b);
            SecretKey k = new ClaveAes(b);
            CLAVES.put(alias, k);
            return k;
        }
    }

    /** An AES key of the keystore: as on a device, its bytes never come out (no format, no encoding). */
    public static final class ClaveAes implements SecretKey {
        private final SecretKeySpec bruta;
        volatile boolean invalidada;

        ClaveAes(byte[] b) { bruta = new SecretKeySpec(b, "AES"); }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** AES/GCM/NoPadding with the keystore's keys; the JDK's cipher does the work. */
    public static final class CifradorGcm extends CipherSpi {
        private final Cipher c;

        public CifradorGcm() throws GeneralSecurityException { c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE"); }

        private static Key bruta(Key k) throws InvalidKeyException {
            if (!(k instanceof ClaveAes)) throw new InvalidKeyException("no es una clave del Android Keystore");
            if (((ClaveAes) k).invalidada) throw new KeyPermanentlyInvalidatedException();
            return ((ClaveAes) k).bruta;
        }

        @Override protected void engineSetMode(String m) {}
        @Override protected void engineSetPadding(String p) {}
        @Override protected int engineGetBlockSize() { return c.getBlockSize(); }
        @Override protected int engineGetOutputSize(int n) { return c.getOutputSize(n); }
        @Override protected byte[] engineGetIV() { return c.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return c.getParameters(); }
        @Override protected void engineInit(int m, Key k, SecureRandom r) throws InvalidKeyException { c.init(m, bruta(k), r); }
        /**
         * The caller's IV is passed through even when encrypting, whereas a device keystore key,
         * with randomized encryption required by default, refuses a caller-given IV for
         * encryption.
         */
        @Override protected void engineInit(int m, Key k, AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException { c.init(m, bruta(k), p, r); }
        @Override protected void engineInit(int m, Key k, AlgorithmParameters p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException { c.init(m, bruta(k), p, r); }
        @Override protected void engineUpdateAAD(byte[] b, int o, int n) { c.updateAAD(b, o, n); }
        @Override protected void engineUpdateAAD(ByteBuffer b) { c.updateAAD(b); }
        @Override protected byte[] engineUpdate(byte[] b, int o, int n) { return c.update(b, o, n); }
        @Override protected int engineUpdate(byte[] b, int o, int n, byte[] s, int so) throws ShortBufferException {
            return c.update(b, o, n, s, so);
        }
        @Override protected byte[] engineDoFinal(byte[] b, int o, int n) throws IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(b, o, n);
        }
        @Override protected int engineDoFinal(byte[] b, int o, int n, byte[] s, int so)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(b, o, n, s, so);
        }
    }

    public static final class GeneradorEc extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curva = new ECGenParameterSpec("secp256r1");
        private SecureRandom azar = new SecureRandom();

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = (String) deSpec(spec, "getKeystoreAlias");
            Object c = deSpec(spec, "getAlgorithmParameterSpec");
            if (c != null) curva = (AlgorithmParameterSpec) c;
            if (r != null) azar = r;
        }

        @Override public void initialize(int bits, SecureRandom r) {
            throw new IllegalStateException("el Android Keystore pide un KeyGenParameterSpec");
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("sin KeyGenParameterSpec");
            try {
                // BouncyCastle's: in Robolectric's JVM the JDK's EC generator finds no curves.
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider());
                g.initialize(curva, azar);
                KeyPair par = g.generateKeyPair();
                // The stored private key is BouncyCastle's own, so its bytes can be read out,
                // unlike a device keystore's private key, whose getEncoded gives null.
                CLAVES.put(alias, par.getPrivate());
                CERTIFICADOS.put(alias, new Certificado(par.getPublic()));
                return par;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries its public key: what the app reads of it. */
    static final class Certificado extends Certificate {
        private final PublicKey clave;

        Certificado(PublicKey clave) {
            super("X.509");
            this.clave = clave;
        }

        @Override public byte[] getEncoded() { return clave.getEncoded(); }
        /**
         * This is not an X509Certificate and verify always throws, unlike the self-signed X.509
         * certificate a device keystore gives for a generated pair.
         */
        @Override public void verify(PublicKey k) throws SignatureException { throw new SignatureException("sin firma"); }
        @Override public void verify(PublicKey k, String p) throws SignatureException { throw new SignatureException("sin firma"); }
        @Override public String toString() { return "Certificado(" + clave.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return clave; }
    }
}
