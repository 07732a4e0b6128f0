// Part of the own node stand-in (NodoPropio): its Electrum server (electrs on the Pi), protocol 1.4.
// JSON-RPC 2.0, one JSON object (or a batch array) per line, over TCP on 127.0.0.1 and over TLS with
// a self-signed certificate (RSA, made at start with bcpkix) whose SPKI SHA-256 is huella(). Answers
// come from Cadena; new blocks (blockchain.headers.subscribe) and changed scripthash statuses
// (blockchain.scripthash.subscribe) are pushed to the clients that subscribed.
package org.x39.nodo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bitcoinj.base.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Electrum {
    static final String VERSION = "x39-nodo/1.0";
    private static final HexFormat HEX = HexFormat.of();

    private final Cadena cadena;
    /** Called after a broadcast changes the mempool. */
    private final Runnable alCambiar;
    private final List<Conexion> conexiones = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servidores = new CopyOnWriteArrayList<>();
    private volatile String huella;

    Electrum(Cadena cadena, Runnable alCambiar) {
        this.cadena = cadena;
        this.alCambiar = alCambiar;
    }

    private static final class Conexion {
        final Socket s;
        final Writer w;
        volatile boolean cabeceras;
        volatile int alturaAvisada;
        /** Subscribed scripthash → the status last sent ("" for null). */
        final Map<String, String> estados = new ConcurrentHashMap<>();

        Conexion(Socket s) throws IOException {
            this.s = s;
            w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void enviar(Object json) throws IOException {
            w.write(json + "\n");
            w.flush();
        }
    }

    /** Listens on puerto (0: a free one) in plain TCP or TLS; returns the port. */
    int escuchar(int puerto, boolean tls) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket s = tls ? contextoTls().getServerSocketFactory().createServerSocket(puerto, 50, local)
                : new ServerSocket(puerto, 50, local);
        servidores.add(s);
        hilo(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    hilo(() -> atender(c));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return s.getLocalPort();
    }

    String huella() { return huella; }

    void parar() {
        for (ServerSocket s : servidores) cerrar(s);
        for (Conexion c : conexiones) cerrar(c.s);
        servidores.clear();
    }

    private void atender(Socket s) {
        Conexion c = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            conexiones.add(c = new Conexion(s));
            for (String linea; (linea = r.readLine()) != null; ) {
                if (linea.isBlank()) continue;
                Object respuesta;
                try {
                    if (linea.trim().startsWith("[")) {
                        JSONArray lote = new JSONArray(linea), rs = new JSONArray();
                        for (int i = 0; i < lote.length(); i++) rs.put(responder(c, lote.getJSONObject(i)));
                        respuesta = rs;
                    } else {
                        respuesta = responder(c, new JSONObject(linea));
                    }
                } catch (JSONException e) {
                    respuesta = respuesta(JSONObject.NULL, null, -32700, "parse error");
                }
                c.enviar(respuesta);
            }
        } catch (IOException e) {
            // The client left.
        } finally {
            conexiones.remove(c);
            cerrar(s);
        }
    }

    private JSONObject responder(Conexion c, JSONObject pedido) throws JSONException {
        Object id = pedido.has("id") ? pedido.get("id") : JSONObject.NULL;
        String metodo = pedido.optString("method");
        JSONArray p = pedido.optJSONArray("params");
        try {
            return respuesta(id, llamar(c, metodo, p == null ? new JSONArray() : p), 0, null);
        } catch (UnsupportedOperationException e) {
            return respuesta(id, null, -32601, "unknown method \"" + metodo + "\"");
        } catch (Exception e) {
            return respuesta(id, null, 1, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static JSONObject respuesta(Object id, Object resultado, int codigo, String mensaje) {
        try {
            JSONObject r = new JSONObject().put("jsonrpc", "2.0").put("id", id);
            return mensaje == null ? r.put("result", resultado)
                    : r.put("error", new JSONObject().put("code", codigo).put("message", mensaje));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object llamar(Conexion c, String metodo, JSONArray p) throws JSONException {
        switch (metodo) {
            case "server.version": return new JSONArray().put(VERSION).put("1.4");
            case "server.features":
                return new JSONObject().put("genesis_hash", cadena.genesis.getHashAsString()).put("hosts", new JSONObject())
                        .put("protocol_max", "1.4").put("protocol_min", "1.4").put("pruning", JSONObject.NULL)
                        .put("server_version", VERSION).put("hash_function", "sha256");
            case "server.ping": return JSONObject.NULL;
            case "blockchain.headers.subscribe":
                c.cabeceras = true;
                return cabecera(c);
            case "blockchain.block.header": {
                // A nonzero checkpoint height gets an error here, where the Electrum protocol
                // answers it with the header plus a Merkle branch and root.
                if (p.optInt(1, 0) != 0) throw new IllegalArgumentException("cp_height not supported");
                byte[] h = cadena.cabecera(p.getInt(0));
                if (h == null) throw new IllegalArgumentException("height " + p.get(0) + " out of range");
                return HEX.formatHex(h);
            }
            case "blockchain.scripthash.get_history": {
                JSONArray r = new JSONArray();
                // Every mempool entry carries height 0 here, while the protocol gives -1 to a
                // mempool transaction that has unconfirmed inputs.
                for (Object[] e : cadena.historial(scripthash(p))) r.put(new JSONObject().put("tx_hash", e[0].toString()).put("height", e[1]));
                return r;
            }
            case "blockchain.scripthash.listunspent": {
                JSONArray r = new JSONArray();
                for (Cadena.Salida s : cadena.salidas(scripthash(p)))
                    if (!s.gastada()) r.put(new JSONObject().put("tx_hash", s.txid().toString()).put("tx_pos", s.pos())
                            .put("height", s.altura()).put("value", s.valor()));
                return r;
            }
            case "blockchain.scripthash.get_balance": {
                long confirmado = 0, pendiente = 0;
                for (Cadena.Salida s : cadena.salidas(scripthash(p))) {
                    if (s.altura() > 0) confirmado += s.valor(); else pendiente += s.valor();
                    if (s.gastada()) pendiente -= s.valor();
                }
                return new JSONObject().put("confirmed", confirmado).put("unconfirmed", pendiente);
            }
            case "blockchain.scripthash.subscribe": {
                String sh = scripthash(p), e = estado(sh);
                c.estados.put(sh, e == null ? "" : e);
                return e == null ? JSONObject.NULL : e;
            }
            case "blockchain.transaction.get": {
                if (p.optBoolean(1)) throw new IllegalArgumentException("verbose not supported");
                Transaction t = cadena.tx(Sha256Hash.wrap(p.getString(0)));
                if (t == null) throw new IllegalArgumentException("No such mempool or blockchain transaction");
                return HEX.formatHex(t.serialize());
            }
            case "blockchain.transaction.broadcast": {
                Transaction t;
                try {
                    t = Cadena.leer(p.getString(0));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("TX decode failed");
                }
                String id = cadena.aceptar(t).toString();
                alCambiar.run();
                return id;
            }
            // The requested block target is ignored and the fixed rate from Cadena.fijarComision
            // is returned, converted from sat/vB to BTC/kB. For example, 2 sat/vB gives 2 * 1000 /
            // 1e8 = 0.00002.
            case "blockchain.estimatefee": return cadena.comision() * 1000 / 1e8; // sat/vB → BTC/kB
            default: throw new UnsupportedOperationException();
        }
    }

    /** Pushes the new tip and the changed statuses to the clients that subscribed to them. */
    synchronized void avisar() {
        for (Conexion c : conexiones) {
            try {
                if (c.cabeceras && c.alturaAvisada < cadena.altura())
                    c.enviar(aviso("blockchain.headers.subscribe", new JSONArray().put(cabecera(c))));
                for (Map.Entry<String, String> s : c.estados.entrySet()) {
                    String e = estado(s.getKey());
                    if ((e == null ? "" : e).equals(s.getValue())) continue;
                    s.setValue(e == null ? "" : e);
                    c.enviar(aviso("blockchain.scripthash.subscribe", new JSONArray().put(s.getKey()).put(e == null ? JSONObject.NULL : e)));
                }
            } catch (IOException | JSONException e) {
                cerrar(c.s);
            }
        }
    }

    private static JSONObject aviso(String metodo, JSONArray params) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("method", metodo).put("params", params);
    }

    private JSONObject cabecera(Conexion c) throws JSONException {
        int h;
        byte[] cab;
        synchronized (cadena) {
            h = cadena.altura();
            cab = cadena.cabecera(h);
        }
        c.alturaAvisada = h;
        return new JSONObject().put("height", h).put("hex", HEX.formatHex(cab));
    }

    /** Electrum's status: SHA-256 of "tx_hash:height:" over the history, or null for none. */
    private String estado(String sh) {
        StringBuilder b = new StringBuilder();
        for (Object[] e : cadena.historial(sh)) b.append(e[0]).append(':').append(e[1]).append(':');
        return b.length() == 0 ? null : HEX.formatHex(Cadena.sha256(b.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String scripthash(JSONArray p) throws JSONException {
        String sh = p.getString(0).toLowerCase();
        if (!sh.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("invalid scripthash " + sh);
        return sh;
    }

    private SSLContext contextoTls() throws IOException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair par = g.generateKeyPair();
            X500Name nombre = new X500Name("CN=127.0.0.1");
            long ahora = System.currentTimeMillis();
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(nombre,
                    BigInteger.valueOf(ahora), new Date(ahora - 86_400_000L), new Date(ahora + 3650 * 86_400_000L), nombre, par.getPublic())
                    .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
            char[] clave = "nodo".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("nodo", par.getPrivate(), clave, new Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, clave);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            huella = HEX.formatHex(Cadena.sha256(cert.getPublicKey().getEncoded()));
            return ctx;
        } catch (Exception e) {
            throw new IOException("nodo: certificado TLS", e);
        }
    }

    private static void hilo(Runnable r) {
        Thread t = new Thread(r, "nodo-electrum");
        t.setDaemon(true);
        t.start();
    }

    private static void cerrar(java.io.Closeable c) {
        try { c.close(); } catch (IOException e) { /* closed */ }
    }
}
