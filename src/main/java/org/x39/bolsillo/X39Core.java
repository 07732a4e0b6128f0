package org.x39.bolsillo;

/**
 * JNI bindings to the native x39jni library.
 */
public final class X39Core {

    static { System.loadLibrary("x39jni"); }

    // ── Key agreement ──────────────────────────────────────────────────────

    static native byte[] generateKeypair();

    /**
     * Every native here needs x39jni, which is loaded when the class initializes. If loading
     * fails, the first use throws UnsatisfiedLinkError and later uses throw NoClassDefFoundError.
     */
    static native byte[] callEncapsulate(byte[] pk);

    static native byte[] callDecapsulate(byte[] ctcat, byte[] sk);

    static native byte[] callDerive(String contexto, String desdeBh, byte[] ss,
            byte[] claveA, byte[] claveB, byte[] extra, String informacion,
            byte[] salt, int longitud);

    static native byte[] callOffer(String deBh, String paraBh, String sala,
            int version, byte[] semilla, byte[] clavePublica, String informacion);

    /**
     * The secret and ciphertext are written into salidaSecreto and salidaCtcat, so the caller must
     * allocate both. Only the int is returned.
     */
    static native int callVerifyOffer(String deBh, String paraBh, String sala,
            int version, byte[] clavePublica, byte[] oferta, String informacion,
            byte[] salidaSecreto, byte[] salidaCtcat);

    // ── SAS / KEM ───────

    static native String callSas(byte[] shared, String informacion);

    static native byte[] callKemSign(String deBh, String paraBh, String sala, int version,
            byte[] seed, String informacion, byte[] salt);

    /**
     * Likewise, writes its result into the caller's salida array.
     */
    static native int callKemVerify(String deBh, String paraBh, String sala, int version,
            byte[] seed, String informacion, byte[] salt,
            byte[] salida);

    // ── Identity ─────────────────

    static native byte[] generateSigningSeed();
    static native byte[] signingPublicKey(byte[] seed);

    static native String identityToText(byte[] seed, byte[] sigPublic);
    /** Reverse of {@link #identityToText}. */
    static native byte[] identityFromText(String text);
    static native String publicKeyToText(byte[] publicKey);
    /** Reverse of {@link #publicKeyToText}. */
    static native byte[] publicKeyFromText(String text);
    static native String identityFingerprint(byte[] seed, byte[] sigPublic);
    /** QR matrix for the given text. */
    public static native byte[] qrMatrix(byte[] texto);
    // ── Protocol ────────────────────────────────────────────────────────

    static native byte[] signMessage(byte[] message, byte[] seed);
    /**
     * MotorX39 passes its ms argument here as created.
     */
    static native String sealSigned(byte[] message, byte[] signer, byte[] recipient, long created);
    static native byte[] open(byte[] sealed, String recipient, long now, long expirationMs);
    static native byte[] unverifiedPayload(byte[] completeSignedString);
    static native byte[] verifySigned(byte[] completeSignedString, byte[] recipient, byte[] storedUid);

    // ── Tunnel ───

    public static native String tunelHuellaServidor(byte[] helloCrudo);

    /**
     * Public like qrMatrix and tunelHuellaServidor. The rest are package-private and reachable
     * only from org.x39.bolsillo.
     */
    public static native byte[] tunelPedirPsk(
            byte[] helloCrudo, byte[] ticketEnviado,
            byte[] skEfimera, long ejId, long ahora);

}
