// Stand-in for the project's signalling server, which is not in the tree. A WebSocket server on
// 127.0.0.1 that checks each connection's signed registration (ML-DSA-87 over
// org.x39.chat.Protocolo.textoRegistro, via org.x39.jni.X39Jni), routes the call frames of
// org.x39.bolsillo.Llamada between the two sides of each call_hash (issuing a per-side HS256 room
// token once a kem has passed each way) and relays chat messages to connected peers, storing none.
// Optional: a PIN required as "Authorization: Bearer <PIN>" on the handshake, and a WireGuard key
// that makes it announce the tunnel ("tunel":true) and answer the tunnel frames: wg_alta registers
// the phone's WireGuard key under an address of 10.39.0.0/24, psk checks the signed PSK capsule
// (the KEM part stays sealed: the tunnel server's secret key is not here).
package org.x39.senal;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.x39.chat.Protocolo;
import org.x39.jni.X39Jni;

public final class ServidorSenal extends WebSocketServer {

    /** Largest |now - ts| accepted in a registration. */
    public static final long MARGEN_REGISTRO_MS = 5 * 60 * 1000L;
    private static final long VIDA_TOKEN_S = 3600;
    /** The WireGuard port that wg_ok names (the tunnel server itself is a device's part). */
    private static final int PUERTO_WG = 51820;
    private static final long VIDA_PSK_MAX_S = 2 * 86400;
    private static final SecureRandom RNG = new SecureRandom();

    /** Una llamada en curso: sus dos lados y qué kem ha pasado ya. */
    private static final class Curso {
        final String llamante, llamado;
        boolean kemLlamante, kemLlamado, conToken;
        Curso(String llamante, String llamado) { this.llamante = llamante; this.llamado = llamado; }
        String otro(String bh) { return llamante.equals(bh) ? llamado : llamado.equals(bh) ? llamante : null; }
    }

    private final String pin;
    private final String claveWg;
    private final byte[] secretoJwt = rand(32);
    private final CountDownLatch listo = new CountDownLatch(1);
    private volatile Exception fallo;

    // Guarded by "this".
    private final Map<String, WebSocket> conectados = new HashMap<>();
    private final Map<String, Curso> llamadas = new HashMap<>();
    /** Signing key, WireGuard key and tunnel address of each registered bh. */
    private final Map<String, byte[]> firmas = new HashMap<>();
    private final Map<String, String> altas = new HashMap<>();
    private final Map<String, Integer> direcciones = new HashMap<>();

    public ServidorSenal(int puerto, String pin, String claveWg) {
        super(new InetSocketAddress("127.0.0.1", puerto));
        if (claveWg != null && Base64.getDecoder().decode(claveWg).length != 32)
            throw new IllegalArgumentException("la clave WireGuard no es de 32 bytes");
        this.pin = pin;
        this.claveWg = claveWg;
        setReuseAddr(true);
    }

    /** Arranca y espera a que escuche. */
    public void arrancar() throws Exception {
        start();
        if (!listo.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("senal: no arranca");
        if (fallo != null) throw fallo;
    }

    /**
     * Para el servidor y cierra todas las conexiones. They are closed first, while the selector still
     * runs: stop() shuts the selector ~25 ms after it begins, and a connection it closes later would
     * ask the closed selector to write (ClosedSelectorException); it leaves closing ones alone.
     */
    public void parar() {
        for (WebSocket c : getConnections()) c.close(CloseFrame.GOING_AWAY);
        try { stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public int puerto() { return getPort(); }

    // ── Handshake: the PIN ──────────────────────────────────────────

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake pedido) throws InvalidDataException {
        ServerHandshakeBuilder r = super.onWebsocketHandshakeReceivedAsServer(conn, draft, pedido);
        if (pin == null) return r;
        byte[] dado = pedido.getFieldValue("Authorization").getBytes(StandardCharsets.UTF_8);
        if (MessageDigest.isEqual(dado, ("Bearer " + pin).getBytes(StandardCharsets.UTF_8))) return r;
        // Java-WebSocket answers a refused handshake with "404 WebSocket Upgrade Failure"; the 401
        // queued first is what the client reads (the 404 after it goes unread on a closed connection).
        ((WebSocketImpl) conn).outQueue.add(ByteBuffer.wrap(("HTTP/1.1 401 Unauthorized\r\n"
                + "WWW-Authenticate: Bearer\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII)));
        throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "pin");
    }

    // ── WebSocketServer ─────────────────────────────────────────────

    @Override public void onStart() { listo.countDown(); }
    @Override public void onOpen(WebSocket conn, ClientHandshake h) { }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) { fallo = e; listo.countDown(); } // the server itself (e.g. bind)
    }

    @Override
    public void onClose(WebSocket conn, int code, String motivo, boolean remoto) {
        String bh = conn.getAttachment();
        if (bh != null) synchronized (this) { conectados.remove(bh, conn); }
    }

    @Override
    public void onMessage(WebSocket conn, String texto) {
        String yo = conn.getAttachment();
        JSONObject m;
        try { m = new JSONObject(texto); } catch (Exception e) { m = null; }
        if (yo == null) { registrar(conn, m); return; }
        if (m == null) return;
        try {
            String tipo = m.optString("type");
            synchronized (this) {
                if (conectados.get(yo) != conn) return; // replaced by a newer connection
                switch (tipo) {
                    case "msg": mensaje(conn, yo, m); break;
                    case "call": llamar(conn, yo, m); break;
                    case "accept": case "kem": case "reject": case "hangup": enLlamada(conn, yo, tipo, m); break;
                    case "wg_alta": alta(conn, yo, m); break;
                    case "psk": psk(conn, yo, m); break;
                    // Unknown types are ignored.
                    default: break;
                }
            }
        } catch (Exception ignorada) {
            // A frame missing its fields is dropped.
        }
    }

    // ── Registration ────────────────────────────────────────────────

    private void registrar(WebSocket conn, JSONObject m) {
        String bh = null;
        try {
            if (m == null || !Protocolo.REGISTRO.equals(m.optString("type"))) throw new SecurityException();
            bh = m.getString("bh");
            long ts = m.getLong("ts");
            byte[] pk = Base64.getDecoder().decode(m.getString("pk"));
            byte[] sig = Base64.getDecoder().decode(m.getString("sig"));
            if (!hex(X39Jni.sha256(pk)).equals(bh)) throw new SecurityException("bh");
            if (Math.abs(System.currentTimeMillis() - ts) > MARGEN_REGISTRO_MS) throw new SecurityException("ts");
            X39Jni.verificar(Protocolo.textoRegistro(bh, ts), sig, pk, "registro");
        } catch (Exception e) {
            conn.send(error("registro", null));
            conn.close(CloseFrame.POLICY_VALIDATION, "registro");
            return;
        }
        WebSocket anterior;
        synchronized (this) {
            conn.setAttachment(bh);
            anterior = conectados.put(bh, conn);
            firmas.put(bh, Base64.getDecoder().decode(m.optString("pk")));
        }
        if (anterior != null && anterior != conn) anterior.close(CloseFrame.NORMAL, "reemplazada");
        conn.send(claveWg == null ? json("type", "registered") : json("type", "registered", "tunel", true));
    }

    // ── Chat ────────────────────────────────────────────────────────

    private void mensaje(WebSocket conn, String yo, JSONObject m) throws Exception {
        String id = m.getString("id");
        WebSocket para = conectados.get(m.getString("to"));
        if (para != null) {
            para.send(json("type", Protocolo.ENTRANTE, "from", yo, "id", id, "sobre", m.getString("sobre")));
        }
        conn.send(json("type", Protocolo.ACUSE, "id", id, "entregado", para != null));
    }

    // ── Tunnel ──────────────────────────────────────────────────────

    /** wg_alta {wg}: the phone's WireGuard key gets an address of 10.39.0.0/24, one per bh. */
    private void alta(WebSocket conn, String yo, JSONObject m) throws Exception {
        String wg = m.optString("wg");
        if (claveWg == null) { conn.send(json("type", "wg_error", "motivo", "sin túnel")); return; }
        if (Base64.getDecoder().decode(wg).length != 32) { conn.send(json("type", "wg_error", "motivo", "clave")); return; }
        int n;
        synchronized (this) {
            Integer d = direcciones.get(yo);
            if (d == null) {
                if (direcciones.size() >= 252) { conn.send(json("type", "wg_error", "motivo", "lleno")); return; }
                d = direcciones.size() + 2;
                direcciones.put(yo, d);
            }
            n = d;
            altas.put(yo, wg);
        }
        conn.send(json("type", "wg_ok", "direccion", "10.39.0." + n + "/32", "servidor_wg", claveWg,
                "endpoint", "127.0.0.1:" + PUERTO_WG));
    }

    /**
     * psk {capsula}: ct | wgPub | hasta | ahora | sigPk | sig. The capsule must be signed by the
     * registered identity, for its registered WireGuard key, made now and valid for the future.
     */
    private void psk(WebSocket conn, String yo, JSONObject m) throws Exception {
        try {
            byte[] c = Base64.getDecoder().decode(m.getString("capsula"));
            int cuerpo = X39Jni.KEM_CT + 32 + 16 + X39Jni.SIG_PK;
            if (c.length != cuerpo + X39Jni.SIG) throw new SecurityException("tamaño");
            byte[] wg = java.util.Arrays.copyOfRange(c, X39Jni.KEM_CT, X39Jni.KEM_CT + 32);
            ByteBuffer tiempos = ByteBuffer.wrap(c, X39Jni.KEM_CT + 32, 16);
            long hasta = tiempos.getLong(), ahora = tiempos.getLong();
            byte[] sigPk = java.util.Arrays.copyOfRange(c, X39Jni.KEM_CT + 48, cuerpo);
            byte[] firma, clave;
            String alta;
            synchronized (this) { firma = firmas.get(yo); alta = altas.get(yo); }
            if (firma == null || !MessageDigest.isEqual(firma, sigPk)) throw new SecurityException("identidad");
            X39Jni.verificar(java.util.Arrays.copyOf(c, cuerpo), java.util.Arrays.copyOfRange(c, cuerpo, c.length), sigPk, "firma");
            clave = Base64.getDecoder().decode(alta == null ? "" : alta);
            if (!MessageDigest.isEqual(clave, wg)) throw new SecurityException("clave sin alta");
            long s = System.currentTimeMillis() / 1000;
            if (Math.abs(s - ahora) > MARGEN_REGISTRO_MS / 1000 || hasta <= s || hasta - s > VIDA_PSK_MAX_S)
                throw new SecurityException("plazo");
            conn.send(json("type", "psk_ok", "hasta", hasta));
        } catch (SecurityException | IllegalArgumentException e) {
            conn.send(json("type", "psk_error", "motivo", e.getMessage() == null ? "capsula" : e.getMessage()));
        }
    }

    // ── Calls ───────────────────────────────────────────────────────

    private void llamar(WebSocket conn, String yo, JSONObject m) throws Exception {
        String ch = m.getString("call_hash"), to = m.getString("to");
        Curso previo = llamadas.get(ch);
        if (previo != null && !previo.llamante.equals(yo)) return; // someone else's call_hash
        WebSocket para = conectados.get(to);
        if (para == null || to.equals(yo)) { conn.send(noDisponible(ch)); return; }
        // A phone that is ringing does not ring twice.
        for (Curso otra : llamadas.values())
            if (!otra.conToken && otra.otro(to) != null) { conn.send(error("ocupado", ch)); return; }
        llamadas.put(ch, new Curso(yo, to));
        para.send(m.put("type", "ring").put("from", yo).toString());
    }

    private void enLlamada(WebSocket conn, String yo, String tipo, JSONObject m) throws Exception {
        String ch = m.getString("call_hash");
        Curso c = llamadas.get(ch);
        String otro = c == null ? null : c.otro(yo);
        if (otro == null) return; // not one of its two sides
        WebSocket para = conectados.get(otro);
        switch (tipo) {
            case "accept":
                if (!yo.equals(c.llamado)) return;
                if (para == null) { conn.send(noDisponible(ch)); return; }
                para.send(m.put("type", "accepted").put("from", yo).toString());
                break;
            case "kem":
                if (!yo.equals(m.getString("from")) || !otro.equals(m.getString("to"))) {
                    conn.send(error("kem", ch));
                    return;
                }
                if (para == null) { conn.send(noDisponible(ch)); return; }
                para.send(m.toString());
                if (yo.equals(c.llamante)) c.kemLlamante = true; else c.kemLlamado = true;
                if (c.kemLlamante && c.kemLlamado && !c.conToken) {
                    c.conToken = true;
                    String sala = sala(ch);
                    conn.send(token(yo, sala));
                    para.send(token(otro, sala));
                }
                break;
            default: // reject, hangup
                llamadas.remove(ch);
                if (para != null) para.send(m.put("from", yo).toString());
        }
    }

    /** "x39-" + the first 16 hex of call_hash + a random suffix. */
    private static String sala(String callHash) {
        String h = callHash.toLowerCase().replaceAll("[^0-9a-f]", "");
        return "x39-" + h.substring(0, Math.min(16, h.length())) + "-" + hex(rand(4));
    }

    /** HS256 JWT for one side of the call: {sub: bh, room, iat, exp}. */
    private String token(String bh, String sala) {
        long iat = System.currentTimeMillis() / 1000;
        String cuerpo = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64url(json("sub", bh, "room", sala, "iat", iat, "exp", iat + VIDA_TOKEN_S)
                        .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretoJwt, "HmacSHA256"));
            String jwt = cuerpo + "." + b64url(mac.doFinal(cuerpo.getBytes(StandardCharsets.US_ASCII)));
            return json("type", "token", "jwt", jwt, "room", sala);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private static String noDisponible(String ch) { return json("type", "unavailable", "call_hash", ch); }

    private static String error(String motivo, String ch) {
        return ch == null ? json("type", "error", "motivo", motivo)
                : json("type", "error", "motivo", motivo, "call_hash", ch);
    }

    /** A JSON object from key, value pairs, in that order. */
    private static String json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rand(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }
    private static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return s.toString();
    }

    // ── Command line ────────────────────────────────────────────────

    /** ServidorSenal &lt;port&gt; [--pin PIN] [--wg WG_PUBLIC_KEY_BASE64] */
    public static void main(String[] args) throws Exception {
        String pin = null, wg = null;
        int puerto = -1;
        ServidorSenal s;
        try {
            for (int i = 0; i < args.length; i++) {
                if ("--pin".equals(args[i])) pin = args[++i];
                else if ("--wg".equals(args[i])) wg = args[++i];
                else if (puerto < 0) puerto = Integer.parseInt(args[i]);
                else throw new IllegalArgumentException(args[i]);
            }
            if (puerto < 0 || puerto > 65535) throw new IllegalArgumentException();
            s = new ServidorSenal(puerto, pin, wg);
        } catch (RuntimeException e) {
            System.err.println("uso: ServidorSenal <puerto> [--pin PIN] [--wg CLAVE_WG_BASE64]");
            System.exit(2);
            return;
        }
        s.arrancar();
        Runtime.getRuntime().addShutdownHook(new Thread(s::parar));
        System.out.println("senal: escuchando en ws://127.0.0.1:" + s.puerto());
        System.out.flush();
        // The server's own (non-daemon) thread keeps the process alive until it is killed.
    }
}
