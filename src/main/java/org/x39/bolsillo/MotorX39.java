package org.x39.bolsillo;

import org.x39.chat.Motor;

/**
 * {@link Motor} que delega todo en la biblioteca nativa ({@link X39Core}).
 */
public final class MotorX39 implements Motor {
    /**
     * The only instance, since the constructor is private. Mensajeria builds its Sobres on it.
     */
    public static final MotorX39 UNICO = new MotorX39();
    private MotorX39() {}

    /**
     * The second argument goes into the native call's seed position.
     */
    @Override public byte[] firmar(byte[] mensaje, byte[] firma) {
        return X39Core.signMessage(mensaje, firma);
    }
    @Override public String sellarFirmado(byte[] m, byte[] firma, byte[] sello,
                                           long ms) {
        return X39Core.sealSigned(m, firma, sello, ms);
    }
    @Override public byte[] abrir(byte[] sobre, String desde, long ahora,
                                   long margen) {
        // margen is passed through as expirationMs.
        return X39Core.open(sobre, desde, ahora, margen);
    }
    @Override public byte[] verificarFirmado(byte[] sobre, byte[] ffam,
                                              byte[] sello) {
        // ffam and sello go in as recipient and storedUid, in that order.
        return X39Core.verifySigned(sobre, ffam, sello);
    }
    @Override public byte[] nuevoParCifrado() {
        return X39Core.generateKeypair();
    }
    @Override public String identidadATexto(byte[] firma, byte[] sello) {
        return X39Core.identityToText(firma, sello);
    }
    @Override public byte[] identidadDeTexto(String b) {
        return X39Core.identityFromText(b);
    }
    @Override public String huellaIdentidad(byte[] firma, byte[] sello) {
        return X39Core.identityFingerprint(firma, sello);
    }
}
