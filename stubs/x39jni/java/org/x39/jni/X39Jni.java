// Stand-in for the work of the native library x39jni (org.x39.bolsillo.X39Core's natives), which is
// not in the tree. stubs/x39jni/x39jni.c is the JNI library the build compiles; each of its
// functions hands on to the method of the same name here, with the arguments the callers pass.
// The cryptography is BouncyCastle's: ML-KEM-1024, ML-DSA-87, SHA-256, HKDF, AES-GCM; qrMatrix is
// ZXing's. The text and envelope formats are this stand-in's own, the same on both sides.
package org.x39.jni;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.MLDSAParameters;
import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters;
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import org.bouncycastle.crypto.signers.MLDSASigner;

public final class X39Jni {
    public static final int KEM_PK = 1568, KEM_SK = 3168, KEM_CT = 1568, SECRETO = 32;
    public static final int SIG_PK = 2592, SIG = 4627, SEMILLA = 32;
    /** A sealed envelope may be this far ahead of the opener's clock. */
    public static final long MARGEN_FUTURO_MS = 5 * 60 * 1000L;
    private static final int NONCE = 12, CHK = 4, HUELLA = 20;
    private static final String ID = "X39ID1:", PK = "X39PK1:", SOBRE = "X39S1:";
    private static final SecureRandom RNG = new SecureRandom();
    private static final String[] PALABRAS = {
        "agua", "árbol", "barco", "bosque", "cabra", "calle", "campo", "cielo",
        "clavo", "cobre", "dedo", "disco", "duna", "espiga", "faro", "flecha",
        "fuego", "gato", "globo", "grano", "hielo", "hoja", "isla", "jarra",
        "lago", "lana", "lápiz", "limón", "lobo", "luna", "madera", "mango",
        "mesa", "miel", "monte", "nieve", "nube", "ola", "oro", "oso",
        "pan", "papel", "perro", "piedra", "pino", "plata", "playa", "pluma",
        "puente", "queso", "rama", "río", "roca", "rosa", "sal", "silla",
        "sol", "tambor", "tierra", "tigre", "torre", "trigo", "uva", "vela",
    };

    private X39Jni() {}

    // ── Key agreement ──

    public static byte[] generateKeypair() {
        MLKEMKeyPairGenerator g = new MLKEMKeyPairGenerator();
        g.init(new MLKEMKeyGenerationParameters(RNG, MLKEMParameters.ml_kem_1024));
        AsymmetricCipherKeyPair par = g.generateKeyPair();
        byte[] pk = ((MLKEMPublicKeyParameters) par.getPublic()).getEncoded();
        byte[] sk = ((MLKEMPrivateKeyParameters) par.getPrivate())
                .withPreferredFormat(MLKEMPrivateKeyParameters.EXPANDED_KEY).getEncoded();
        return unir(pk, sk);
    }

    /** ct | secret. */
    public static byte[] callEncapsulate(byte[] pk) {
        SecretWithEncapsulation s = new MLKEMGenerator(RNG).generateEncapsulated(clavePublicaKem(pk));
        return unir(s.getEncapsulation(), s.getSecret());
    }

    public static byte[] callDecapsulate(byte[] dk, byte[] ct) {
        largo(dk, KEM_SK, "clave secreta KEM");
        largo(ct, KEM_CT, "cápsula KEM");
        return new MLKEMExtractor(new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_1024, dk))
                .extractSecret(ct);
    }

    /** 32-byte call key from both sides' secrets, bound to both bhs, both ek, the call and salt. */
    public static byte[] callDerive(String bhA, String bhB, byte[] ekA, byte[] ekB,
            byte[] ssA, byte[] ssB, String callHash, byte[] salt, int version) {
        byte[] info = unir(texto("X39-LLAMADA/" + version + "/" + bhA + "/" + bhB + "/" + callHash + "/"),
                sha256(unir(ekA, ekB)));
        return hkdf(unir(ssA, ssB), salt, info, 32);
    }

    /** A fresh KEM pair for the call, and the signature of the offer: ek | dk | sig. */
    public static byte[] callOffer(String callHash, String deBh, String paraBh, int version,
            byte[] salt, byte[] semilla, String ts) {
        byte[] par = generateKeypair();
        byte[] ek = Arrays.copyOfRange(par, 0, KEM_PK);
        byte[] sig = firmar(transcripcion("OFERTA", callHash, deBh, paraBh, version, ek, salt, ts), semilla);
        return unir(par, sig);
    }

    public static int callVerifyOffer(String callHash, String deBh, String paraBh, int version,
            byte[] ek, byte[] salt, String ts, byte[] sig, byte[] sigPk) {
        largo(ek, KEM_PK, "clave de encapsulado");
        verificar(transcripcion("OFERTA", callHash, deBh, paraBh, version, ek, salt, ts), sig, sigPk,
                "la oferta de llamada no verifica");
        return 0;
    }

    // ── SAS / KEM ──

    /** Four words from the key and the call: the same on both sides only with the same key. */
    public static String callSas(byte[] clave, String callHash) {
        byte[] h = hkdf(clave, texto(callHash), texto("X39-SAS"), 4);
        StringBuilder s = new StringBuilder();
        for (byte b : h) {
            if (s.length() > 0) s.append(' ');
            s.append(PALABRAS[(b & 0xFF) % PALABRAS.length]);
        }
        return s.toString();
    }

    public static byte[] callKemSign(String callHash, String deBh, String paraBh, int version,
            byte[] ct, String ts, byte[] semilla) {
        return firmar(transcripcion("KEM", callHash, deBh, paraBh, version, ct, new byte[0], ts), semilla);
    }

    public static int callKemVerify(String callHash, String deBh, String paraBh, int version,
            byte[] ct, String ts, byte[] sig, byte[] sigPk) {
        verificar(transcripcion("KEM", callHash, deBh, paraBh, version, ct, new byte[0], ts), sig, sigPk,
                "la cápsula de llamada no verifica");
        return 0;
    }

    // ── Identity ──

    public static byte[] generateSigningSeed() {
        byte[] s = new byte[SEMILLA];
        RNG.nextBytes(s);
        return s;
    }

    public static byte[] signingPublicKey(byte[] semilla) {
        return privadaFirma(semilla).getPublicKeyParameters().getEncoded();
    }

    public static String identityToText(byte[] kemPk, byte[] sigPk) {
        largo(kemPk, KEM_PK, "clave de cifrado");
        largo(sigPk, SIG_PK, "clave de firma");
        return aTexto(ID, unir(kemPk, sigPk));
    }

    /** kemPk then sigPk. */
    public static byte[] identityFromText(String texto) {
        return deTexto(ID, texto, KEM_PK + SIG_PK);
    }

    public static String publicKeyToText(byte[] kemPk) {
        largo(kemPk, KEM_PK, "clave de cifrado");
        return aTexto(PK, kemPk);
    }

    public static byte[] publicKeyFromText(String texto) {
        return deTexto(PK, texto, KEM_PK);
    }

    /** 40 uppercase hex digits of SHA-256 over both keys. */
    public static String identityFingerprint(byte[] a, byte[] b) {
        byte[] h = sha256(unir(texto("X39-HUELLA"), a == null ? new byte[0] : a, b == null ? new byte[0] : b));
        return hex(Arrays.copyOf(h, HUELLA)).toUpperCase();
    }

    /** The QR's modules, one byte each (1 = dark), row by row; the side is the square root. */
    public static byte[] qrMatrix(byte[] texto) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(new String(texto, StandardCharsets.UTF_8),
                BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 0));
        int n = m.getWidth();
        byte[] r = new byte[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                r[y * n + x] = (byte) (m.get(x, y) ? 1 : 0);
        return r;
    }

    // ── Protocol ──

    public static byte[] signMessage(byte[] mensaje, byte[] semilla) {
        return firmar(mensaje, semilla);
    }

    /**
     * The envelope: "X39S1:" + base64url(ct | nonce | AES-GCM(created | SHA-256(recipient) |
     * message | signature)), under a key that only the recipient's KEM secret key recovers.
     */
    public static String sealSigned(byte[] mensaje, byte[] semilla, byte[] kemPkDestino, long creadoMs) {
        byte[] firmado = unir(ByteBuffer.allocate(8).putLong(creadoMs).array(), sha256(kemPkDestino), mensaje);
        byte[] interior = unir(firmado, firmar(firmado, semilla));
        byte[] enc = callEncapsulate(kemPkDestino);
        byte[] ct = Arrays.copyOfRange(enc, 0, KEM_CT);
        byte[] nonce = new byte[NONCE];
        RNG.nextBytes(nonce);
        byte[] cifrado = gcm(true, claveSobre(Arrays.copyOfRange(enc, KEM_CT, KEM_CT + SECRETO), ct), nonce, interior);
        return SOBRE + Base64.getUrlEncoder().withoutPadding().encodeToString(unir(ct, nonce, cifrado));
    }

    /**
     * Opens an envelope with the recipient's KEM secret key; gives the signed interior. Throws when
     * it does not open, or when it was sealed more than expirationMs ago or too far ahead.
     */
    public static byte[] open(byte[] kemSk, String sobre, long ahoraMs, long ventanaMs) {
        if (sobre == null || !sobre.startsWith(SOBRE)) throw new IllegalArgumentException("no es un sobre");
        byte[] b = Base64.getUrlDecoder().decode(sobre.substring(SOBRE.length()));
        if (b.length < KEM_CT + NONCE + 16 + 8 + 32 + SIG) throw new IllegalArgumentException("sobre corto");
        byte[] ct = Arrays.copyOfRange(b, 0, KEM_CT);
        byte[] ss = callDecapsulate(kemSk, ct);
        byte[] interior = gcm(false, claveSobre(ss, ct), Arrays.copyOfRange(b, KEM_CT, KEM_CT + NONCE),
                Arrays.copyOfRange(b, KEM_CT + NONCE, b.length));
        long creado = ByteBuffer.wrap(interior, 0, 8).getLong();
        if (ahoraMs - creado > ventanaMs) throw new IllegalStateException("sobre caducado");
        if (creado - ahoraMs > MARGEN_FUTURO_MS) throw new IllegalStateException("sobre del futuro");
        return interior;
    }

    /** The message of a signed interior, unchecked. */
    public static byte[] unverifiedPayload(byte[] interior) {
        if (interior.length < 40 + SIG) throw new IllegalArgumentException("interior corto");
        return Arrays.copyOfRange(interior, 40, interior.length - SIG);
    }

    /** Checks the sender's signature and that the interior was sealed for this KEM key. */
    public static byte[] verifySigned(byte[] interior, byte[] sigPkRemitente, byte[] kemPkPropia) {
        byte[] mensaje = unverifiedPayload(interior);
        byte[] firmado = Arrays.copyOf(interior, interior.length - SIG);
        verificar(firmado, Arrays.copyOfRange(interior, interior.length - SIG, interior.length),
                sigPkRemitente, "la firma del sobre no verifica");
        if (!MessageDigest.isEqual(Arrays.copyOfRange(firmado, 8, 40), sha256(kemPkPropia)))
            throw new IllegalStateException("el sobre es para otra clave");
        return mensaje;
    }

    // ── Tunnel ──

    public static String tunelHuellaServidor(byte[] clave) {
        return hex(sha256(clave));
    }

    /**
     * PSK(32) | capsule. The capsule: ct | wgPub | expiry | now | sigPk | signature, the signature
     * by the own identity over everything before it; the server's KEM secret key turns ct into the
     * same PSK.
     */
    public static byte[] tunelPedirPsk(byte[] kemPkServidor, byte[] semilla, byte[] wgPub,
            long hasta, long ahora) {
        largo(wgPub, 32, "clave WireGuard");
        byte[] enc = callEncapsulate(kemPkServidor);
        byte[] ct = Arrays.copyOfRange(enc, 0, KEM_CT);
        byte[] psk = pskTunel(Arrays.copyOfRange(enc, KEM_CT, KEM_CT + SECRETO), wgPub, hasta);
        byte[] cuerpo = unir(ct, wgPub, ByteBuffer.allocate(16).putLong(hasta).putLong(ahora).array(),
                signingPublicKey(semilla));
        return unir(psk, cuerpo, firmar(cuerpo, semilla));
    }

    /** The PSK both ends derive from the KEM secret, bound to the WireGuard key and expiry. */
    public static byte[] pskTunel(byte[] secreto, byte[] wgPub, long hasta) {
        return hkdf(secreto, wgPub, unir(texto("X39-PSK"), ByteBuffer.allocate(8).putLong(hasta).array()), 32);
    }

    // ── Helpers ──

    private static MLDSAPrivateKeyParameters privadaFirma(byte[] semilla) {
        largo(semilla, SEMILLA, "semilla de firma");
        return new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_87, semilla);
    }

    private static MLKEMPublicKeyParameters clavePublicaKem(byte[] pk) {
        largo(pk, KEM_PK, "clave de cifrado");
        return new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_1024, pk);
    }

    private static byte[] firmar(byte[] m, byte[] semilla) {
        try {
            MLDSASigner s = new MLDSASigner();
            s.init(true, privadaFirma(semilla));
            s.update(m, 0, m.length);
            return s.generateSignature();
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void verificar(byte[] m, byte[] sig, byte[] sigPk, String motivo) {
        largo(sigPk, SIG_PK, "clave de firma");
        MLDSASigner s = new MLDSASigner();
        s.init(false, new MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_87, sigPk));
        s.update(m, 0, m.length);
        if (sig == null || !s.verifySignature(sig)) throw new SecurityException(motivo);
    }

    private static byte[] transcripcion(String tipo, String callHash, String de, String para,
            int version, byte[] datos, byte[] salt, String ts) {
        return unir(texto("X39-" + tipo + "/" + version + "/" + callHash + "/" + de + "/" + para + "/" + ts + "/"),
                ByteBuffer.allocate(4).putInt(datos.length).array(), datos, salt);
    }

    private static byte[] claveSobre(byte[] secreto, byte[] ct) {
        return hkdf(secreto, sha256(ct), texto("X39-SOBRE"), 32);
    }

    private static byte[] gcm(boolean cifrar, byte[] clave, byte[] nonce, byte[] datos) {
        try {
            GCMBlockCipher c = (GCMBlockCipher) GCMBlockCipher.newInstance(AESEngine.newInstance());
            c.init(cifrar, new AEADParameters(new KeyParameter(clave), 128, nonce, texto(SOBRE)));
            byte[] r = new byte[c.getOutputSize(datos.length)];
            int n = c.processBytes(datos, 0, datos.length, r, 0);
            n += c.doFinal(r, n);
            return Arrays.copyOf(r, n);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new SecurityException("el sobre no abre con esta clave", e);
        }
    }

    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int n) {
        HKDFBytesGenerator g = new HKDFBytesGenerator(new SHA256Digest());
        g.init(new HKDFParameters(ikm, salt, info));
        byte[] r = new byte[n];
        g.generateBytes(r, 0, n);
        return r;
    }

    private static String aTexto(String prefijo, byte[] datos) {
        return prefijo + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(unir(datos, Arrays.copyOf(sha256(datos), CHK)));
    }

    private static byte[] deTexto(String prefijo, String texto, int largo) {
        if (texto == null || !texto.trim().startsWith(prefijo))
            throw new IllegalArgumentException("el texto no empieza por " + prefijo);
        byte[] b = Base64.getUrlDecoder().decode(texto.trim().substring(prefijo.length()));
        if (b.length != largo + CHK) throw new IllegalArgumentException("longitud incorrecta");
        byte[] datos = Arrays.copyOf(b, largo);
        if (!MessageDigest.isEqual(Arrays.copyOf(sha256(datos), CHK), Arrays.copyOfRange(b, largo, b.length)))
            throw new IllegalArgumentException("el texto está dañado");
        return datos;
    }

    private static void largo(byte[] b, int n, String que) {
        if (b == null || b.length != n)
            throw new IllegalArgumentException(que + ": " + (b == null ? 0 : b.length) + " bytes, no " + n);
    }

    public static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return s.toString();
    }

    private static byte[] texto(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] unir(byte[]... partes) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : partes) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
