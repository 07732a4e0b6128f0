/*
 * Tests the sealed message format. Mensajeria.cerrar seals a payload to beto's KEM public key and
 * signs it with ana's seed, and abrir opens it with beto's key pair and ana's signing key. Each
 * seal yields a new cid. A different key pair, a different sender or one changed char makes abrir
 * throw. Timestamps are checked against a 30-day past window and a few minutes into the future.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class MensajeriaTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DIA_MS = 24L * 3600 * 1000;

    private final Identidad ana = Identidad.crear(), beto = Identidad.crear();
    /**
     * One pair split at KEM_PK into beto's public and secret keys.
     */
    private final byte[] parBeto = Mensajeria.nuevoParCifrado();
    private final byte[] pkBeto = Arrays.copyOf(parBeto, Mensajeria.KEM_PK);
    private final byte[] skBeto = Arrays.copyOfRange(parBeto, Mensajeria.KEM_PK, parBeto.length);
    private final byte[] texto = "{\"k\":\"txt\",\"t\":\"hola\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void loQueSellaAnaLoAbreBetoConUnCidNuevoCadaVez() {
        String s1 = Mensajeria.cerrar(pkBeto, ana.seed, texto);
        String s2 = Mensajeria.cerrar(pkBeto, ana.seed, texto);
        Mensajeria.Abierto a1 = Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, s1);
        Mensajeria.Abierto a2 = Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, s2);
        assertArrayEquals(texto, a1.texto);
        assertArrayEquals(texto, a2.texto);
        // The same text sealed twice gives different cids, so two identical messages stay
        // distinguishable.
        assertFalse(Arrays.equals(a1.cid, a2.cid));
    }

    @Test
    public void otraClaveOtroRemitenteOUnSobreTocadoNoAbren() {
        String s = Mensajeria.cerrar(pkBeto, ana.seed, texto);
        byte[] otro = Mensajeria.nuevoParCifrado();
        assertThrows(RuntimeException.class, () -> Mensajeria.abrir(
                Arrays.copyOfRange(otro, Mensajeria.KEM_PK, otro.length), Arrays.copyOf(otro, Mensajeria.KEM_PK),
                ana.sigPk, s));
        assertThrows(RuntimeException.class, () -> Mensajeria.abrir(skBeto, pkBeto, beto.sigPk, s));
        // Replaces the char 10 from the end with A, or with B if it already was A, so the text
        // always differs.
        char c = s.charAt(s.length() - 10);
        String tocado = s.substring(0, s.length() - 10) + (c == 'A' ? 'B' : 'A') + s.substring(s.length() - 9);
        assertThrows(RuntimeException.class, () -> Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, tocado));
    }

    @Test
    public void unSobreFueraDeLaVentanaNoAbre() {
        long ahora = System.currentTimeMillis();
        // sellarFirmado takes the timestamp explicitly, so seals can be dated 31 days back, or 301
        // s or 200 s ahead.
        String viejo = MotorX39.UNICO.sellarFirmado(conCid(), ana.seed, pkBeto, ahora - 31 * DIA_MS);
        String futuro = MotorX39.UNICO.sellarFirmado(conCid(), ana.seed, pkBeto, ahora + 301_000);
        String casi = MotorX39.UNICO.sellarFirmado(conCid(), ana.seed, pkBeto, ahora + 200_000);
        assertThrows(RuntimeException.class, () -> Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, viejo));
        // 301,000 ms ahead is refused while 200,000 ms is accepted, so the future limit lies
        // between them.
        assertThrows(RuntimeException.class, () -> Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, futuro));
        assertArrayEquals(texto, Mensajeria.abrir(skBeto, pkBeto, ana.sigPk, casi).texto);
    }

    @Test
    public void caducaPasadaLaVentanaDeTreintaDias() {
        long ahora = System.currentTimeMillis();
        assertFalse(Mensajeria.caducado(ahora));
        // 29 days is still inside the window and 31 days is past it.
        assertFalse(Mensajeria.caducado(ahora - 29 * DIA_MS));
        assertTrue(Mensajeria.caducado(ahora - 31 * DIA_MS));
    }

    /**
     * Payload with 16 zero bytes in front for the cid, then the text; opening casi returns the
     * text alone.
     */
    private byte[] conCid() {
        byte[] m = new byte[16 + texto.length];
        System.arraycopy(texto, 0, m, 16, texto.length);
        return m;
    }
}
