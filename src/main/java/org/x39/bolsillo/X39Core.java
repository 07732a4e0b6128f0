/*
 * Declares the Java side of the x39jni native library, which the static initializer loads when the
 * class is first initialized, so a missing library fails there rather than at a later call. The
 * methods cover call key agreement and offer signing, identity keys and their text forms, message
 * signing, sealing and opening, and tunnel key requests. Most are package-private, so only code in
 * org.x39.bolsillo, such as MotorX39 and Mensajeria, reaches them; qrMatrix and the two tunnel
 * methods are public.
 */
package org.x39.bolsillo;

/**
 * JNI bindings to the native x39jni library.
 */
public final class X39Core {

    static { System.loadLibrary("x39jni"); }

    // ── Key agreement ──────────────────────────────────────────────────────

    static native byte[] generateKeypair();

    static native byte[] callEncapsulate(byte[] pk);

    static native byte[] callDecapsulate(byte[] sk, byte[] ct);

    static native byte[] callDerive(String bhA, String bhB, byte[] ekA,
            byte[] ekB, byte[] ssA, byte[] ssB, String callHash,
            byte[] salt, int version);

    static native byte[] callOffer(String callHash, String deBh, String paraBh,
            int version, byte[] salt, byte[] semilla, String ts);

    /**
     * It takes callOffer's fields plus the offered key ek, the signature and the signer's public
     * key, and returns an int rather than a boolean.
     */
    static native int callVerifyOffer(String callHash, String deBh, String paraBh,
            int version, byte[] ek, byte[] salt, String ts,
            byte[] sig, byte[] sigPk);

    // ── SAS / KEM ───────

    static native String callSas(byte[] shared, String callHash);

    static native byte[] callKemSign(String callHash, String deBh, String paraBh, int version,
            byte[] ct, String ts, byte[] semilla);

    static native int callKemVerify(String callHash, String deBh, String paraBh, int version,
            byte[] ct, String ts, byte[] sig,
            byte[] sigPk);

    // ── Identity ─────────────────

    static native byte[] generateSigningSeed();
    static native byte[] signingPublicKey(byte[] seed);

    static native String identityToText(byte[] kemPublic, byte[] sigPublic);
    /** Reverse of {@link #identityToText}. */
    static native byte[] identityFromText(String text);
    static native String publicKeyToText(byte[] publicKey);
    /** Reverse of {@link #publicKeyToText}. */
    static native byte[] publicKeyFromText(String text);
    static native String identityFingerprint(byte[] sigPublic, byte[] kemPublic);
    /** QR matrix for the given text. */
    public static native byte[] qrMatrix(byte[] texto);
    // ── Protocol ────────────────────────────────────────────────────────

    static native byte[] signMessage(byte[] message, byte[] seed);
    /**
     * MotorX39 passes its creadoMs argument here as created.
     */
    static native String sealSigned(byte[] message, byte[] signer, byte[] recipient, long created);
    /**
     * MotorX39.abrir passes its delivery window here as expirationMs.
     */
    static native byte[] open(byte[] secretKey, String sealed, long now, long expirationMs);
    static native byte[] unverifiedPayload(byte[] completeSignedString);
    static native byte[] verifySigned(byte[] completeSignedString, byte[] senderPublic, byte[] recipient);

    // ── Tunnel ───

    public static native String tunelHuellaServidor(byte[] kemPkServidor);

    public static native byte[] tunelPedirPsk(
            byte[] kemPkServidor, byte[] semilla,
            byte[] wgPub, long hasta, long ahora);

}
