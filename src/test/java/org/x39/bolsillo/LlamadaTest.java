/*
 * Runs the call handshake between two in-memory sides with no server. Each Llamada sends its
 * frames into a shared queue, and correr drains it. On the way, call becomes ring and accept
 * becomes accepted with a from field, and each frame then passes through camino, where tests can
 * tamper. A clean call gives both sides the same 32-byte key and SAS. A changed offer signature or
 * capsule signature ends in an error with no key.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;

public class LlamadaTest {

    /** One side of the call and what it heard. */
    static final class Lado implements Llamada.Escucha {
        /**
         * JUnit makes a new instance per test, so each test gets fresh identities.
         */
        final Identidad id = Identidad.crear();
        Llamada llamada;
        /**
         * Each field keeps the last value reported to this side; null means the callback never
         * came.
         */
        String sonando, sas, error;
        byte[] clave;
        public void sonando(String deBh, String callHash, boolean video) { sonando = deBh; }
        public void claveLista(byte[] key, String s) { clave = key; sas = s; }
        public void token(String jwt, String room) {}
        public void colgado() {}
        public void error(String motivo) { error = motivo; }
    }

    private final Lado ana = new Lado(), beto = new Lado();
    /**
     * Frames wait here rather than being delivered at once, so delivery happens in FIFO order when
     * correr runs, not inside the sender's call.
     */
    private final ArrayDeque<Runnable> red = new ArrayDeque<>();
    /** What the wire does to a frame on its way (the tests tamper here). */
    interface Camino { JSONObject aplicar(JSONObject m) throws Exception; }
    private Camino camino = m -> m;

    /** Each side's Transporte hands its frames to the other, as the server renames them. */
    private void conectar(Lado de, Lado a) {
        // Built from the side's seed, signing key and fingerprint, a sender into the queue, a
        // lookup that returns a signing key for the peer's fingerprint and null for any other, and
        // this side as listener.
        de.llamada = new Llamada(de.id.seed, de.id.sigPk, de.id.bh, json -> red.add(() -> {
            try {
                JSONObject m = new JSONObject(json);
                String t = m.getString("type");
                // Only call and accept are renamed; every other type passes through as the sender
                // wrote it.
                if (t.equals("call")) m.put("type", "ring").put("from", de.id.bh);
                if (t.equals("accept")) m.put("type", "accepted").put("from", de.id.bh);
                // camino runs after the renaming, so tampering rules see ring and accepted, not
                // call and accept.
                a.llamada.recibir(camino.aplicar(m).toString());
            } catch (Exception e) { throw new RuntimeException(e); }
        }), bh -> bh.equals(a.id.bh) ? a.id.sigPk : null, de);
    }

    private void correr() {
        while (!red.isEmpty()) red.poll().run();
    }

    private void llamarYAceptar() {
        conectar(ana, beto);
        conectar(beto, ana);
        ana.llamada.llamar(beto.id.bh, beto.id.sigPk, false);
        correr();
        // Accepts only if the ring got through; with a tampered offer it does not, and no key may
        // appear.
        if (beto.sonando != null) beto.llamada.aceptar();
        correr();
    }

    @Test
    public void ambosLlegamosALaMismaClaveYAlMismoSas() {
        llamarYAceptar();
        assertEquals(ana.id.bh, beto.sonando);
        assertNull(ana.error);
        assertNull(beto.error);
        assertNotNull(ana.clave);
        assertEquals(32, ana.clave.length);
        assertArrayEquals(ana.clave, beto.clave);
        assertEquals(ana.sas, beto.sas);
        assertTrue(ana.sas.split(" ").length >= 4);
    }

    @Test
    public void unaOfertaManipuladaAcabaEnError() {
        camino = m -> {
            if (m.optString("type").equals("ring")) {
                JSONObject of = m.getJSONObject("offer");
                byte[] sig = Base64.getDecoder().decode(of.getString("sig"));
                // Flips one bit of byte 10 of the offer signature and re-encodes without padding.
                sig[10] ^= 1;
                of.put("sig", Base64.getEncoder().withoutPadding().encodeToString(sig));
            }
            return m;
        };
        llamarYAceptar();
        assertNull(beto.sonando);
        assertNotNull(beto.error);
        assertNull(beto.clave);
    }

    @Test
    public void unaCapsulaConFirmaManipuladaAcabaEnError() {
        camino = m -> {
            // Only the capsule addressed to ana is changed, so the failure shows on ana's side.
            if (m.optString("type").equals("kem") && m.getString("to").equals(ana.id.bh)) {
                byte[] sig = Base64.getDecoder().decode(m.getString("sig"));
                // Flips the lowest bit of the last signature byte.
                sig[sig.length - 1] ^= 1;
                m.put("sig", Base64.getEncoder().withoutPadding().encodeToString(sig));
            }
            return m;
        };
        llamarYAceptar();
        assertNotNull(ana.error);
        assertNull(ana.clave);
    }
}
