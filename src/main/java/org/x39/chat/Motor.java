package org.x39.chat;

/**
 * Las primitivas criptográficas del chat. {@link org.x39.bolsillo.MotorX39} las delega en la
 * biblioteca nativa.
 */
public interface Motor {
    /** Firma un mensaje con la semilla de firma. */
    byte[] firmar(byte[] mensaje, byte[] semilla);

    /** Firma y sella un mensaje para la clave de cifrado del destinatario; da el sobre en texto. */
    String sellarFirmado(byte[] mensaje, byte[] semilla, byte[] claveDestino, long creadoMs);

    /**
     * Abre un sobre con la clave secreta de cifrado propia y da su interior firmado; falla si no
     * abre, si se selló hace más de {@code ventanaMs} o si viene demasiado del futuro.
     */
    byte[] abrir(byte[] claveSecreta, String sobre, long ahoraMs, long ventanaMs);

    /** Comprueba la firma del remitente y que el interior iba para la clave propia; da el mensaje. */
    byte[] verificarFirmado(byte[] interior, byte[] clavePublicaRemitente, byte[] claveCifradoPropia);

    /** Par de cifrado nuevo: pública y después secreta. */
    byte[] nuevoParCifrado();

    String identidadATexto(byte[] claveCifrado, byte[] claveFirma);

    byte[] identidadDeTexto(String texto);

    String huellaIdentidad(byte[] a, byte[] b);
}
