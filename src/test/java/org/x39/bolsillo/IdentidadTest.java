/*
 * Tests identity keys and the texts and QR codes built from them. An identity rebuilt from its
 * seed keeps the same signing key and 64-char fingerprint. Identity and KEM-key texts round-trip
 * under their X39ID1 and X39PK1 prefixes and reject damaged or wrong input. The identity
 * fingerprint changes with the signing key. A key text fits a single QR code that ZXing decodes
 * back. The tunnel natives give a PSK that the server side recomputes from the capsule.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import org.junit.Test;

public class IdentidadTest {

    @Test
    public void unaIdentidadSeRehaceDeSuSemilla() {
        Identidad a = Identidad.crear();
        assertEquals(Mensajeria.SIG_PK, a.sigPk.length);
        assertEquals(Identidad.huellaDe(a.sigPk), a.bh);
        assertEquals(64, a.bh.length());
        Identidad b = Identidad.desdeSemilla(a.seed);
        assertArrayEquals(a.sigPk, b.sigPk);
        assertEquals(a.bh, b.bh);
        assertNotEquals(a.bh, Identidad.crear().bh);
    }

    @Test
    public void losTextosDeIdentidadYDeClaveVanYVuelven() {
        Identidad yo = Identidad.crear();
        // nuevoParCifrado returns the public key followed by the secret key, so the first KEM_PK
        // bytes are the public half.
        byte[] kemPk = Arrays.copyOf(Mensajeria.nuevoParCifrado(), Mensajeria.KEM_PK);

        String id = Mensajeria.identidadTexto(kemPk, yo.sigPk);
        assertTrue(id.startsWith("X39ID1:"));
        byte[] vuelta = Mensajeria.identidadDeTexto(id);
        // What GuardarIdentidadAccion cuts: the KEM key, then the signing key.
        assertArrayEquals(kemPk, Arrays.copyOfRange(vuelta, 0, 1568));
        assertArrayEquals(yo.sigPk, Arrays.copyOfRange(vuelta, 1568, vuelta.length));

        String pk = Mensajeria.claveCifradoTexto(kemPk);
        assertTrue(pk.startsWith("X39PK1:"));
        assertArrayEquals(kemPk, Mensajeria.claveCifradoDeTexto(pk));

        // Changing the char at index 100 must make parsing throw instead of returning other keys.
        char c = id.charAt(100);
        String danado = id.substring(0, 100) + (c == 'A' ? 'B' : 'A') + id.substring(101);
        assertThrows(IllegalArgumentException.class, () -> Mensajeria.identidadDeTexto(danado));
        // An X39ID1 text is refused by the X39PK1 parser.
        assertThrows(IllegalArgumentException.class, () -> Mensajeria.claveCifradoDeTexto(id));
        // A truncated X39PK1 text is refused by the identity parser.
        assertThrows(IllegalArgumentException.class, () -> Mensajeria.identidadDeTexto(pk.substring(0, 50)));
    }

    @Test
    public void laHuellaYElQrDependenDeLasClaves() throws Exception {
        Identidad a = Identidad.crear(), b = Identidad.crear();
        byte[] kem = Arrays.copyOf(Mensajeria.nuevoParCifrado(), Mensajeria.KEM_PK);
        assertEquals(Mensajeria.huellaIdentidad(a.sigPk, kem), Mensajeria.huellaIdentidad(a.sigPk, kem));
        assertNotEquals(Mensajeria.huellaIdentidad(a.sigPk, kem), Mensajeria.huellaIdentidad(b.sigPk, kem));

        // A whole identity does not fit one code (the screen splits it with QrPartes); a key does.
        assertThrows(Exception.class, () -> X39Core.qrMatrix(Mensajeria.identidadTexto(kem, a.sigPk).getBytes("UTF-8")));
        String texto = Mensajeria.claveCifradoTexto(kem);
        // qrMatrix returns one byte per module in row-major order, 1 for dark, so its length must
        // be a perfect square.
        byte[] modulos = X39Core.qrMatrix(texto.getBytes("UTF-8"));
        // Rounding absorbs floating error in the square root; the next assert confirms the count
        // is exactly the side squared.
        int lado = (int) Math.round(Math.sqrt(modulos.length));
        assertEquals(lado * lado, modulos.length);
        BitMatrix m = new BitMatrix(lado);
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++)
                if (modulos[y * lado + x] == 1) m.set(x, y);
        // Decoder works on the bare module grid, with no detection step, so the matrix is passed
        // as is.
        assertEquals(texto, new Decoder().decode(m, Collections.emptyMap()).getText());
    }

    @Test
    public void losNativosDelTunel() {
        // Fixed expected hex digest for the input abc, so the server fingerprint is deterministic
        // and lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                X39Core.tunelHuellaServidor("abc".getBytes()));
        Identidad yo = Identidad.crear();
        byte[] servidor = Mensajeria.nuevoParCifrado();
        byte[] wg = new byte[32];
        long ahora = System.currentTimeMillis() / 1000;
        // Arguments: the server's KEM public key, the own seed, a 32-byte WireGuard key, a time
        // one day (86400 s) ahead, and now in seconds.
        byte[] r = X39Core.tunelPedirPsk(Arrays.copyOf(servidor, Mensajeria.KEM_PK), yo.seed, wg, ahora + 86400, ahora);
        // The result starts with the 32-byte PSK, then the 1568-byte capsule, then more bytes.
        assertTrue(r.length > 32 + 1568);
        // The server's KEM secret key gives the same PSK from the capsule.
        byte[] ss = X39Core.callDecapsulate(Arrays.copyOfRange(servidor, 1568, servidor.length),
                Arrays.copyOfRange(r, 32, 32 + 1568));
        assertArrayEquals(Arrays.copyOf(r, 32), org.x39.jni.X39Jni.pskTunel(ss, wg, ahora + 86400));
        // A 10-byte server key is too short and is refused before any capsule is made.
        assertThrows(IllegalArgumentException.class,
                () -> X39Core.tunelPedirPsk(new byte[10], yo.seed, wg, ahora + 86400, ahora));
    }
}
