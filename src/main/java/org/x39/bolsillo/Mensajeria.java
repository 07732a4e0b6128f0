package org.x39.bolsillo;

import org.x39.chat.Sobres;

/**
 * X39 chat messaging: seals and opens message envelopes.
 *
 * <p>This class is a facade over {@link Sobres} applied to {@link MotorX39}
 * with the window {@link #VENTANA_ENTREGA_S}.
 */
public final class Mensajeria {

    /** ML-KEM-1024 encapsulation key, in bytes. */
    public static final int KEM_PK = 1568;
    /** ML-KEM-1024 decapsulation key, in bytes. */
    public static final int KEM_SK = 3168;
    /** ML-DSA-87 public key, in bytes. */
    public static final int SIG_PK = 2592;

    /** Maximum message age, in seconds (30 days). */
    public static final long VENTANA_ENTREGA_S = 30L * 24 * 3600;
    /** Tolerance for sender clock drift, in seconds. */
    public static final long MARGEN_RELOJ_S = 5 * 60;

    /**
     * Built once at class load and shared by every call. The window is 30 × 24 × 3600 = 2,592,000
     * seconds.
     */
    private static final Sobres SOBRES = new Sobres(MotorX39.UNICO, VENTANA_ENTREGA_S);

    /**
     * Static entry points only, so no instances.
     */
    private Mensajeria() {}

    /** A fresh encryption keypair. */
    public static byte[] nuevoParCifrado() { return X39Core.generateKeypair(); }

    /** The shareable text form of an identity. */
    public static String identidadTexto(byte[] claveCifrado, byte[] claveFirma) {
        return X39Core.identityToText(claveCifrado, claveFirma);
    }
    /**
     * Reverse of identidadTexto, handled by the same native library.
     */
    public static byte[] identidadDeTexto(String texto) {
        return X39Core.identityFromText(texto);
    }

    /** Encryption public key from its text form. */
    public static byte[] claveCifradoDeTexto(String texto) {
        return X39Core.publicKeyFromText(texto);
    }
    /** Encryption public key in text form. */
    public static String claveCifradoTexto(byte[] clave) {
        return X39Core.publicKeyToText(clave);
    }

    /** The fingerprint of an identity. */
    public static String huellaIdentidad(byte[] claveFirma, byte[] claveCifrado) {
        return X39Core.identityFingerprint(claveFirma, claveCifrado);
    }

    // ── Seal / check / open (delegated to Sobres) ─

    /** Seals a message. Returns the wire envelope. */
    public static String cerrar(byte[] claveDestino, byte[] semilla,
                                byte[] mensaje) {
        return SOBRES.cerrar(claveDestino, semilla, mensaje);
    }

    /** Whether {@code marcaMs} has exceeded the delivery window. */
    public static boolean caducado(long marcaMs) {
        // Expiry is decided by the same SOBRES instance, so it uses the window that opening uses.
        return SOBRES.caducado(marcaMs);
    }

    /** Opens a wire envelope, recovering the {@code cid} prefix and the text. */
    public static Abierto abrir(byte[] claveSecreta, byte[] clavePublica,
                                byte[] firmaRemitente, String sobre) {
        Sobres.Abierto abierto = SOBRES.abrir(claveSecreta, clavePublica, firmaRemitente,
                sobre);
        // Rewraps the result in this package's type. The arrays are passed by reference, not
        // copied, and carga is exposed as texto.
        return new Abierto(abierto.cid, abierto.carga);
    }

    /** Opened envelope: {@code cid} prefix and text. */
    public static final class Abierto {
        public final byte[] cid;
        public final byte[] texto;
        Abierto(byte[] cid, byte[] texto) { this.cid = cid; this.texto = texto; }
    }
}
