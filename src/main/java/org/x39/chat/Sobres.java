package org.x39.chat;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Sobres sellados del chat con ventana de entrega. Cada sobre lleva delante de la carga un
 * {@code cid} aleatorio, con el que el receptor descarta duplicados.
 */
public final class Sobres {
    /** Bytes del cid que precede a la carga. */
    public static final int CID = 16;
    private static final SecureRandom RNG = new SecureRandom();

    private final Motor motor;
    private final long ventanaS;

    public Sobres(Motor motor, long ventanaS) {
        this.motor = motor;
        this.ventanaS = ventanaS;
    }

    /**
     * Sella {@code carga} para la clave de cifrado {@code claveDestino}, firmada con
     * {@code semilla}. Da el texto del sobre.
     */
    public String cerrar(byte[] claveDestino, byte[] semilla, byte[] carga) {
        byte[] cid = new byte[CID];
        RNG.nextBytes(cid);
        byte[] m = Arrays.copyOf(cid, CID + carga.length);
        System.arraycopy(carga, 0, m, CID, carga.length);
        return motor.sellarFirmado(m, semilla, claveDestino, System.currentTimeMillis());
    }

    /** ¿Pasó la ventana de entrega desde {@code marcaMs}? */
    public boolean caducado(long marcaMs) {
        return System.currentTimeMillis() - marcaMs > ventanaS * 1000;
    }

    /**
     * Abre un sobre con el par de cifrado propio y lo verifica con la clave de firma del
     * remitente. Lanza si no abre, no verifica o está fuera de la ventana.
     */
    public Abierto abrir(byte[] claveSecreta, byte[] clavePublica, byte[] firmaRemitente, String sobre) {
        byte[] interior = motor.abrir(claveSecreta, sobre, System.currentTimeMillis(), ventanaS * 1000);
        byte[] m = motor.verificarFirmado(interior, firmaRemitente, clavePublica);
        if (m == null || m.length < CID) throw new IllegalArgumentException("sobre sin cid");
        return new Abierto(Arrays.copyOf(m, CID), Arrays.copyOfRange(m, CID, m.length));
    }

    /** Un sobre abierto: su cid y su carga. */
    public static final class Abierto {
        public final byte[] cid;
        public final byte[] carga;

        Abierto(byte[] cid, byte[] carga) {
            this.cid = cid;
            this.carga = carga;
        }
    }
}
