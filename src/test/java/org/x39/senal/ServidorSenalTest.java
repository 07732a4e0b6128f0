package org.x39.senal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.x39.chat.Protocolo;
import org.x39.jni.X39Jni;

/** The signalling server stand-in, through real WebSocket clients. */
public class ServidorSenalTest {

    private static final String WG = Base64.getEncoder().encodeToString(new byte[32]);

    /** Una identidad de firma: semilla, clave y bh. */
    private static final class Id {
        final byte[] seed = X39Jni.generateSigningSeed();
        final byte[] pk = X39Jni.signingPublicKey(seed);
        final String bh = hex(X39Jni.sha256(pk));
    }

    /** Un cliente que guarda lo que le llega. */
    private static final class Cliente extends WebSocketClient {
        final BlockingQueue<String> llegadas = new LinkedBlockingQueue<>();
        final CountDownLatch cerrado = new CountDownLatch(1);
        Cliente(int puerto, Map<String, String> cabeceras) throws Exception {
            super(new URI("ws://127.0.0.1:" + puerto), cabeceras);
        }
        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onMessage(String m) { llegadas.add(m); }
        @Override public void onClose(int code, String reason, boolean remote) { cerrado.countDown(); }
        @Override public void onError(Exception e) { }

        JSONObject siguiente(String tipo) throws Exception {
            String m = llegadas.poll(5, TimeUnit.SECONDS);
            assertNotNull("nada llegó; se esperaba " + tipo, m);
            JSONObject o = new JSONObject(m);
            assertEquals(m, tipo, o.getString("type"));
            return o;
        }
        void enviar(Object... kv) throws Exception {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            send(o.toString());
        }
    }

    private ServidorSenal servidor;

    @Before public void arrancar() throws Exception {
        servidor = new ServidorSenal(0, null, null);
        servidor.arrancar();
    }

    @After public void parar() { servidor.parar(); }

    @Test
    public void registroYPin() throws Exception {
        Id a = new Id(), b = new Id();
        long ts = System.currentTimeMillis();
        // A signature over another text.
        Cliente c = conectar(servidor.puerto(), null);
        registro(c, a, a.bh, ts, X39Jni.signMessage("otro".getBytes(StandardCharsets.UTF_8), a.seed));
        assertEquals("registro", c.siguiente("error").getString("motivo"));
        assertTrue(c.cerrado.await(5, TimeUnit.SECONDS));
        // A good signature, but bh is not the hash of pk.
        c = conectar(servidor.puerto(), null);
        registro(c, a, b.bh, ts, X39Jni.signMessage(Protocolo.textoRegistro(b.bh, ts), a.seed));
        c.siguiente("error");
        assertTrue(c.cerrado.await(5, TimeUnit.SECONDS));
        // A good signature ten minutes old.
        c = conectar(servidor.puerto(), null);
        long viejo = ts - 10 * 60 * 1000L;
        registro(c, a, a.bh, viejo, X39Jni.signMessage(Protocolo.textoRegistro(a.bh, viejo), a.seed));
        c.siguiente("error");
        assertTrue(c.cerrado.await(5, TimeUnit.SECONDS));
        // Anything but register first.
        c = conectar(servidor.puerto(), null);
        c.enviar("type", "msg", "id", "1", "to", b.bh, "sobre", "x");
        c.siguiente("error");
        assertTrue(c.cerrado.await(5, TimeUnit.SECONDS));
        // A good one, without tunnel.
        c = conectar(servidor.puerto(), null);
        registrar(c, a);
        c.close();

        ServidorSenal conPin = new ServidorSenal(0, "4321", WG);
        conPin.arrancar();
        try {
            int p = conPin.puerto();
            assertFalse(new Cliente(p, null).connectBlocking(5, TimeUnit.SECONDS));
            assertFalse(new Cliente(p, Collections.singletonMap("Authorization", "Bearer 1234"))
                    .connectBlocking(5, TimeUnit.SECONDS));
            // The refusal is an HTTP 401.
            try (Socket s = new Socket("127.0.0.1", p)) {
                s.setSoTimeout(5000);
                OutputStream o = s.getOutputStream();
                o.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                byte[] r = new byte[64];
                InputStream i = s.getInputStream();
                int n = i.read(r);
                assertTrue(new String(r, 0, Math.max(n, 0), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 401"));
            }
            Cliente bueno = conectar(p, Collections.singletonMap("Authorization", "Bearer 4321"));
            registro(bueno, a, a.bh, ts, X39Jni.signMessage(Protocolo.textoRegistro(a.bh, ts), a.seed));
            assertEquals("{\"type\":\"registered\",\"tunel\":true}", bueno.llegadas.poll(5, TimeUnit.SECONDS));
        } finally {
            conPin.parar();
        }
    }

    @Test
    public void chat() throws Exception {
        Id a = new Id(), b = new Id();
        Cliente ca = conectar(servidor.puerto(), null), cb = conectar(servidor.puerto(), null);
        registrar(ca, a);
        registrar(cb, b);
        ca.enviar("type", "msg", "id", "m1", "to", b.bh, "ts", 1L, "sobre", "X39S1:abc");
        JSONObject in = cb.siguiente(Protocolo.ENTRANTE);
        assertEquals(a.bh, in.getString("from"));
        assertEquals("m1", in.getString("id"));
        assertEquals("X39S1:abc", in.getString("sobre"));
        JSONObject acuse = ca.siguiente(Protocolo.ACUSE);
        assertEquals("m1", acuse.getString("id"));
        assertTrue(acuse.getBoolean("entregado"));
        ca.enviar("type", "msg", "id", "m2", "to", new Id().bh, "sobre", "x");
        assertFalse(ca.siguiente(Protocolo.ACUSE).getBoolean("entregado"));
        // A newer connection of A replaces the older, which is closed.
        Cliente ca2 = conectar(servidor.puerto(), null);
        registrar(ca2, a);
        assertTrue(ca.cerrado.await(5, TimeUnit.SECONDS));
        cb.enviar("type", "msg", "id", "m3", "to", a.bh, "sobre", "y");
        assertEquals(b.bh, ca2.siguiente(Protocolo.ENTRANTE).getString("from"));
        assertTrue(cb.siguiente(Protocolo.ACUSE).getBoolean("entregado"));
    }

    @Test
    public void llamada() throws Exception {
        Id a = new Id(), b = new Id();
        Cliente ca = conectar(servidor.puerto(), null), cb = conectar(servidor.puerto(), null);
        registrar(ca, a);
        registrar(cb, b);
        ca.enviar("type", "call", "v", 2, "to", new Id().bh, "call_hash", "00");
        assertEquals("00", ca.siguiente("unavailable").getString("call_hash"));

        String ch = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        ca.enviar("type", "call", "v", 2, "to", b.bh, "call_hash", ch, "call_salt", "c2Fs");
        JSONObject ring = cb.siguiente("ring");
        assertEquals(a.bh, ring.getString("from"));
        assertEquals(ch, ring.getString("call_hash"));
        assertEquals("c2Fs", ring.getString("call_salt"));
        cb.enviar("type", "accept", "v", 2, "call_hash", ch, "offer", "o");
        assertEquals(b.bh, ca.siguiente("accepted").getString("from"));

        ca.enviar("type", "kem", "v", 2, "call_hash", ch, "from", b.bh, "to", b.bh, "ct", "x");
        ca.siguiente("error");
        ca.enviar("type", "kem", "v", 2, "call_hash", ch, "from", a.bh, "to", b.bh, "ct", "deA");
        assertEquals("deA", cb.siguiente("kem").getString("ct"));
        cb.enviar("type", "kem", "v", 2, "call_hash", ch, "from", b.bh, "to", a.bh, "ct", "deB");
        assertEquals("deB", ca.siguiente("kem").getString("ct"));
        JSONObject ta = ca.siguiente("token"), tb = cb.siguiente("token");
        assertEquals(ta.getString("room"), tb.getString("room"));
        assertTrue(ta.getString("room").startsWith("x39-0123456789abcdef"));
        for (Object[] t : new Object[][] {{ta, a.bh}, {tb, b.bh}}) {
            String[] partes = ((JSONObject) t[0]).getString("jwt").split("\\.");
            assertEquals(3, partes.length);
            JSONObject carga = new JSONObject(new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8));
            assertEquals(t[1], carga.getString("sub"));
            assertEquals(ta.getString("room"), carga.getString("room"));
        }

        cb.enviar("type", "hangup", "call_hash", ch);
        assertEquals(ch, ca.siguiente("hangup").getString("call_hash"));
        ca.enviar("type", "hangup", "call_hash", ch); // forgotten: nothing reaches B
        assertEquals(null, cb.llegadas.poll(300, TimeUnit.MILLISECONDS));
    }

    // ── helpers ──

    private static Cliente conectar(int puerto, Map<String, String> cabeceras) throws Exception {
        Cliente c = new Cliente(puerto, cabeceras);
        assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
        return c;
    }

    private static void registro(Cliente c, Id id, String bh, long ts, byte[] sig) throws Exception {
        c.enviar("type", Protocolo.REGISTRO, "bh", bh, "pk", Base64.getEncoder().encodeToString(id.pk),
                "ts", ts, "sig", Base64.getEncoder().encodeToString(sig));
    }

    private static void registrar(Cliente c, Id id) throws Exception {
        long ts = System.currentTimeMillis();
        registro(c, id, id.bh, ts, X39Jni.signMessage(Protocolo.textoRegistro(id.bh, ts), id.seed));
        assertEquals("{\"type\":\"registered\"}", c.llegadas.poll(5, TimeUnit.SECONDS));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
