/*
 * Adapts the chat Motor contract to the native X39Core bindings: each method forwards its
 * arguments unchanged and returns the native result, holding no state of its own. Mensajeria
 * builds its Sobres over the single instance UNICO, so its sealing and opening reach the native
 * library through here.
 */
package org.x39.bolsillo;

import org.x39.chat.Motor;

/**
 * {@link Motor} que delega todo en la biblioteca nativa ({@link X39Core}).
 */
public final class MotorX39 implements Motor {
    /**
     * The private constructor makes this the only instance; with no fields, it can be shared
     * freely.
     */
    public static final MotorX39 UNICO = new MotorX39();
    private MotorX39() {}

    @Override public byte[] firmar(byte[] mensaje, byte[] semilla) {
        return X39Core.signMessage(mensaje, semilla);
    }
    @Override public String sellarFirmado(byte[] mensaje, byte[] semilla, byte[] claveDestino,
                                           long creadoMs) {
        return X39Core.sealSigned(mensaje, semilla, claveDestino, creadoMs);
    }
    /**
     * The caller's current time and window, both in milliseconds, become the native open's now and
     * expirationMs.
     */
    @Override public byte[] abrir(byte[] claveSecreta, String sobre, long ahoraMs,
                                   long ventanaMs) {
        return X39Core.open(claveSecreta, sobre, ahoraMs, ventanaMs);
    }
    @Override public byte[] verificarFirmado(byte[] interior, byte[] clavePublicaRemitente,
                                              byte[] claveCifradoPropia) {
        return X39Core.verifySigned(interior, clavePublicaRemitente, claveCifradoPropia);
    }
    @Override public byte[] nuevoParCifrado() {
        return X39Core.generateKeypair();
    }
    @Override public String identidadATexto(byte[] claveCifrado, byte[] claveFirma) {
        return X39Core.identityToText(claveCifrado, claveFirma);
    }
    @Override public byte[] identidadDeTexto(String texto) {
        return X39Core.identityFromText(texto);
    }
    @Override public String huellaIdentidad(byte[] claveFirma, byte[] claveCifrado) {
        return X39Core.identityFingerprint(claveFirma, claveCifrado);
    }
}
