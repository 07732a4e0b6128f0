// Stand-in for the user's own node, which is not in the tree: a Raspberry Pi 5 running bitcoind,
// ckpool and electrs, plus a wallet monitor of the pool's address, that the app reads through its
// HTTP API (io.livekit.android.sample.TelemetriaPi5). An HTTP server on 127.0.0.1 that serves
// GET /api/v1/telemetry and GET /api/public/stats (node, pool, wallet, system, block template) and
// GET /api/public/miner?address= (the configured miner's stats), computed from an in-memory chain
// (Cadena: blocks in Bitcoin's real format, mempool, the wallet's balances and movements) and the
// pool's runtime; and an Electrum server over that chain (Electrum: TCP and TLS). Every
// request must carry the device signature of IdentidadDispositivoMiNodo: X-X39-Device-Id (first 16
// bytes of SHA-256 of the DER key), X-X39-Timestamp (within ±300 s), X-X39-Nonce (16 hex, never
// reused), X-X39-Public-Key (X.509 DER, EC P-256) and X-X39-Signature (SHA256withECDSA over
// "GET:<path>:<timestamp>:<nonce>", path without query) — else 401. Optional: a read token required
// as "Authorization: Bearer <token>" (401) and a list of authorized device ids (others get 403).
// Admin operations (methods, and stdin lines in main): minar, pagar, and a timer that mines.
// The chain is mainnet's unless the node is started as signet or regtest.
package org.x39.nodo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bitcoinj.base.Address;
import org.bitcoinj.base.BitcoinNetwork;
import org.bitcoinj.base.SegwitAddress;
import org.json.JSONException;
import org.json.JSONObject;

public final class NodoPropio {
    /** BouncyCastle's EC, the same in any JVM (Robolectric's leaves the JDK's without curves). */
    private static final java.security.Provider EC = new org.bouncycastle.jce.provider.BouncyCastleProvider();


    public static final String RUTA_TELEMETRIA = "/api/v1/telemetry";
    public static final String RUTA_STATS = "/api/public/stats";
    public static final String RUTA_MINERO = "/api/public/miner";
    /** Largest |server clock - X-X39-Timestamp| accepted, in seconds. */
    public static final long MARGEN_FIRMA_S = 300;
    /** BIP173's P2WPKH example and BIP84's first receive address: valid mainnet addresses. */
    public static final String DIRECCION_POOL_DEFECTO = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4";
    public static final String DIRECCION_MINERO_DEFECTO = "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu";
    /** Premined blocks of a node made without a count: enough for mature coinbases to pay from. */
    public static final int PREMINADOS_DEFECTO = 110;

    // The fixed part of the node's and the pool's configuration; the rest is computed.
    private static final List<String> VENTANAS = List.of("m1", "m5", "m15", "h1", "h6", "d1", "d7");
    private static final double[] HASHRATE_HS = {1.21e12, 1.2e12, 1.2e12, 1.19e12, 1.18e12, 1.17e12, 1.15e12};
    private static final int USUARIOS = 1, TRABAJADORES = 2, ENTRANTES = 2, SALIENTES = 8;
    private static final long MINDIFF = 1000;
    /** The network's difficulty (mainnet's, 2025); the chain's own blocks carry no proof of work. */
    private static final double DIFICULTAD_RED = 1.2698e14;
    private static final String CARTERA = "pool-monitor";
    private static final ECParameterSpec P256 = parametrosP256();

    private final int puertoPedido, puertoElectrumPedido, puertoElectrumTlsPedido;
    private final String token, direccionMinero;
    private final Address direccionPool;
    private final int cadaSegundos;
    private final Set<String> autorizados;
    private final Cadena cadena;
    private final Electrum electrum;
    private final long inicio = Cadena.ahora();
    /** Nonces seen, with the server time they were first seen. Guarded by itself. */
    private final Map<String, Long> nonces = new HashMap<>();

    // Guarded by "this".
    private HttpServer servidor;
    private ExecutorService hilos;
    private ScheduledExecutorService reloj;
    private int puertoElectrum = -1, puertoElectrumTls = -1;

    /** A mainnet node with the default miner address, PREMINADOS_DEFECTO blocks, Electrum on free ports, any device. */
    public NodoPropio(int puerto, String token, String direccionPool, int cadaSegundos) {
        this(puerto, token, direccionPool, DIRECCION_MINERO_DEFECTO, cadaSegundos, PREMINADOS_DEFECTO, Set.of());
    }

    /** A mainnet node with Electrum (TCP and TLS) on free ports. */
    public NodoPropio(int puerto, String token, String direccionPool, String direccionMinero,
                      int cadaSegundos, int preminados, Set<String> dispositivos) {
        this(puerto, token, direccionPool, direccionMinero, cadaSegundos, preminados, dispositivos, "mainnet", 0, 0);
    }

    /**
     * @param puerto 0 for a free port; token null or blank for none; direccionPool null for the
     *     default (on red); cadaSegundos 0 for no timer; preminados: blocks of other miners before
     *     the node starts, their coinbases the node's own funds (mature after 100); dispositivos
     *     empty to accept any signing device; red "mainnet", "signet" or "regtest"; the Electrum
     *     ports 0 for a free one, -1 for none.
     */
    public NodoPropio(int puerto, String token, String direccionPool, String direccionMinero,
                      int cadaSegundos, int preminados, Set<String> dispositivos,
                      String red, int puertoElectrum, int puertoElectrumTls) {
        if (puerto < 0 || puerto > 65535 || cadaSegundos < 0 || preminados < 0 || puertoElectrum > 65535
                || puertoElectrumTls > 65535) throw new IllegalArgumentException();
        BitcoinNetwork r = BitcoinNetwork.fromString(red).orElseThrow(() -> new IllegalArgumentException("red: " + red));
        this.puertoPedido = puerto;
        this.puertoElectrumPedido = puertoElectrum;
        this.puertoElectrumTlsPedido = puertoElectrumTls;
        this.token = token == null || token.isBlank() ? null : token;
        this.direccionPool = direccionPool != null ? Cadena.direccion(r, direccionPool)
                : SegwitAddress.fromProgram(r, 0, SegwitAddress.fromBech32(DIRECCION_POOL_DEFECTO, BitcoinNetwork.MAINNET).getWitnessProgram());
        this.direccionMinero = direccionMinero == null ? DIRECCION_MINERO_DEFECTO : direccionMinero.trim();
        this.cadaSegundos = cadaSegundos;
        this.autorizados = Set.copyOf(dispositivos);
        this.cadena = new Cadena(r, this.direccionPool, preminados);
        this.electrum = new Electrum(cadena, this::avisar);
    }

    /** Starts listening (and the mining timer, if any). */
    public synchronized void arrancar() throws IOException {
        if (servidor != null) throw new IllegalStateException("nodo: ya arrancado");
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puertoPedido), 0);
        servidor.createContext("/", this::atender);
        servidor.setExecutor(hilos = Executors.newFixedThreadPool(4, demonio("nodo-http")));
        servidor.start();
        if (puertoElectrumPedido >= 0) puertoElectrum = electrum.escuchar(puertoElectrumPedido, false);
        if (puertoElectrumTlsPedido >= 0) puertoElectrumTls = electrum.escuchar(puertoElectrumTlsPedido, true);
        if (cadaSegundos > 0) {
            reloj = Executors.newSingleThreadScheduledExecutor(demonio("nodo-minero"));
            reloj.scheduleAtFixedRate(this::minar, cadaSegundos, cadaSegundos, TimeUnit.SECONDS);
        }
    }

    public synchronized void parar() {
        electrum.parar();
        if (reloj != null) reloj.shutdownNow();
        if (servidor != null) servidor.stop(0);
        if (hilos != null) hilos.shutdownNow();
        reloj = null;
        servidor = null;
        hilos = null;
    }

    public synchronized int puerto() {
        if (servidor == null) throw new IllegalStateException("nodo: parado");
        return servidor.getAddress().getPort();
    }

    /** The Electrum ports (-1 if not listening). */
    public synchronized int puertoElectrum() { return puertoElectrum; }

    public synchronized int puertoElectrumTls() { return puertoElectrumTls; }

    /** SHA-256 of the TLS certificate's SubjectPublicKeyInfo, lowercase hex (null without TLS). */
    public String huellaTls() { return electrum.huella(); }

    /** The fee rate blockchain.estimatefee answers and pagar pays, in sat/vB. */
    public void fijarComision(double satVb) { cadena.fijarComision(satVb); }

    /** Height of the chain's tip (genesis is 0). */
    public int altura() { return cadena.altura(); }

    /** Mines one block now, confirming the mempool; returns the new height. */
    public int minar() {
        int h = cadena.minar();
        avisar();
        return h;
    }

    /**
     * Puts a signed payment of the node's own funds to direccion (an address of the node's network)
     * into the mempool; returns its txid.
     */
    public String pagar(String direccion, long sats) {
        String txid = cadena.pagar(direccion, sats);
        avisar();
        return txid;
    }

    public int bloquesEncontrados() { return cadena.encontrados(); }

    public String hashPunta() { return cadena.punta().getHashAsString(); }

    private void avisar() { electrum.avisar(); }

    /** The device id of IdentidadDispositivoMiNodo: the first 16 bytes of SHA-256 of the DER key, hex. */
    public static String idDispositivo(byte[] clavePublicaDer) {
        return HexFormat.of().formatHex(Arrays.copyOf(Cadena.sha256(clavePublicaDer), 16));
    }

    // ── HTTP ────────────────────────────────────────────────────────

    private void atender(HttpExchange x) throws IOException {
        int codigo = 200;
        JSONObject cuerpo;
        try {
            String ruta = x.getRequestURI().getRawPath();
            if (!ruta.equals(RUTA_TELEMETRIA) && !ruta.equals(RUTA_STATS) && !ruta.equals(RUTA_MINERO)) {
                codigo = 404;
                cuerpo = error("no encontrado: " + ruta);
            } else if (!"GET".equals(x.getRequestMethod())) {
                codigo = 405;
                x.getResponseHeaders().set("Allow", "GET");
                cuerpo = error("solo GET");
            } else {
                autenticar(x.getRequestHeaders(), ruta);
                cuerpo = ruta.equals(RUTA_MINERO) ? minero(parametro(x.getRequestURI().getRawQuery(), "address")) : estado();
            }
        } catch (Rechazo r) {
            codigo = r.codigo;
            cuerpo = error(r.getMessage());
        } catch (Exception e) {
            codigo = 500;
            cuerpo = error(String.valueOf(e));
        }
        byte[] b = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private static final class Rechazo extends Exception {
        private static final long serialVersionUID = 1L;
        final int codigo;
        Rechazo(int codigo, String motivo) { super(motivo, null, false, false); this.codigo = codigo; }
    }

    /** The checks of IdentidadDispositivoMiNodo's signature, the read token and the device list. */
    private void autenticar(Headers h, String ruta) throws Rechazo {
        String id = h.getFirst("X-X39-Device-Id"), ts = h.getFirst("X-X39-Timestamp"),
                nonce = h.getFirst("X-X39-Nonce"), pk = h.getFirst("X-X39-Public-Key"),
                firma = h.getFirst("X-X39-Signature");
        if (id == null || ts == null || nonce == null || pk == null || firma == null)
            throw new Rechazo(401, "faltan cabeceras de la firma del dispositivo");
        if (token != null) {
            String dado = h.getFirst("Authorization");
            if (dado == null || !MessageDigest.isEqual(dado.getBytes(StandardCharsets.UTF_8),
                    ("Bearer " + token).getBytes(StandardCharsets.UTF_8)))
                throw new Rechazo(401, "token de lectura ausente o incorrecto");
        }
        long ahora = Cadena.ahora(), t;
        try { t = Long.parseLong(ts); } catch (NumberFormatException e) { throw new Rechazo(401, "timestamp no válido"); }
        if (Math.abs(ahora - t) > MARGEN_FIRMA_S) throw new Rechazo(401, "timestamp fuera de ±" + MARGEN_FIRMA_S + " s");
        if (!nonce.matches("[0-9a-fA-F]{16}")) throw new Rechazo(401, "nonce no válido");
        byte[] der;
        PublicKey clave;
        try {
            der = Base64.getDecoder().decode(pk);
            clave = KeyFactory.getInstance("EC", EC).generatePublic(new X509EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new Rechazo(401, "clave pública no válida");
        }
        if (!(clave instanceof ECPublicKey ec) || !ec.getParams().getCurve().equals(P256.getCurve())
                || !ec.getParams().getOrder().equals(P256.getOrder()))
            throw new Rechazo(401, "la clave no es EC P-256");
        if (!idDispositivo(der).equals(id)) throw new Rechazo(401, "el id de dispositivo no es el de la clave");
        boolean valida;
        try {
            Signature s = Signature.getInstance("SHA256withECDSA", EC);
            s.initVerify(clave);
            s.update(("GET:" + ruta + ":" + ts + ":" + nonce).getBytes(StandardCharsets.UTF_8));
            valida = s.verify(Base64.getDecoder().decode(firma));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            valida = false;
        }
        if (!valida) throw new Rechazo(401, "firma no válida");
        synchronized (nonces) {
            // A nonce older than twice the margin can no longer come with a valid timestamp.
            nonces.values().removeIf(visto -> ahora - visto > 2 * MARGEN_FIRMA_S);
            if (nonces.putIfAbsent(nonce.toLowerCase(), ahora) != null) throw new Rechazo(401, "nonce repetido");
        }
        if (!autorizados.isEmpty() && !autorizados.contains(id)) throw new Rechazo(403, "dispositivo no autorizado");
    }

    // ── The answers ─────────────────────────────────────────────────

    private JSONObject estado() throws JSONException {
        long ahora = Cadena.ahora(), runtime = ahora - inicio, comisiones;
        int altura, encontrados;
        JSONObject billetera;
        synchronized (cadena) { // one snapshot of the chain
            altura = cadena.altura();
            encontrados = cadena.encontrados();
            comisiones = cadena.comisionesMempool();
            billetera = cadena.billetera(CARTERA, direccionPool, direccionMinero);
        }
        String chain = cadena.red == BitcoinNetwork.MAINNET ? "main" : cadena.red == BitcoinNetwork.TESTNET ? "test" : cadena.red.toString();
        JSONObject nodo = new JSONObject().put("online", true).put("chain", chain).put("blocks", altura)
                .put("headers", altura).put("verificationprogress", 1.0).put("initialblockdownload", false)
                .put("synced", true).put("connections", ENTRANTES + SALIENTES).put("connections_in", ENTRANTES)
                .put("connections_out", SALIENTES).put("warnings", "").put("difficulty", DIFICULTAD_RED);
        long aceptadas = aceptadas(runtime);
        JSONObject shares = new JSONObject().put("accepted", aceptadas).put("rejected", aceptadas / 250)
                .put("bestShare", aceptadas * MINDIFF).put("sps1m", Math.round(sps() * 1000) / 1000.0)
                // ckpool's "diff": the round's accepted work as a percentage of the network difficulty.
                .put("difficulty", aceptadas * MINDIFF * 100 / DIFICULTAD_RED)
                .put("counterSemantics", "share_counts");
        JSONObject pool = new JSONObject().put("status", "running").put("runtimeSeconds", runtime)
                .put("lastUpdateEpoch", ahora).put("users", USUARIOS).put("workers", TRABAJADORES)
                .put("idle", 0).put("disconnected", 0).put("hashrate", hashrates(VENTANAS))
                .put("shares", shares).put("blocks_found", encontrados).put("mindiff", MINDIFF);
        // A Pi 5 under load: 51.5 °C ± 2.5 over a 15-minute cycle, plus noise.
        double temp = 51.5 + 2.5 * Math.sin(2 * Math.PI * ahora / 900.0) + ThreadLocalRandom.current().nextDouble(-0.3, 0.3);
        return new JSONObject().put("node", nodo).put("mining_pool", pool).put("wallet", billetera)
                .put("system", new JSONObject().put("temp_c", Math.round(temp * 10) / 10.0).put("electrs", "activo"))
                .put("block_template", new JSONObject().put("subsidy_sats", Cadena.SUBSIDIO_SATS)
                        .put("fees_sats", comisiones).put("total_reward_sats", Cadena.SUBSIDIO_SATS + comisiones))
                .put("meta", new JSONObject().put("stale", false).put("lastSuccessAgeSeconds", 0))
                .put("server_time", ahora);
    }

    /** Found only for the configured miner address, the pool's only user. */
    private JSONObject minero(String direccion) throws JSONException {
        if (direccion == null || !direccion.trim().equals(direccionMinero))
            return new JSONObject().put("found", false);
        long aceptadas = aceptadas(Cadena.ahora() - inicio);
        return new JSONObject().put("found", true).put("miner", new JSONObject()
                .put("hashrate", hashrates(List.of("m1", "m5", "h1", "d1", "d7")))
                .put("workersConnected", TRABAJADORES).put("bestShareEver", aceptadas * MINDIFF)
                .put("acceptedDifficulty", aceptadas * MINDIFF));
    }

    /** Shares per second at mindiff for the 1-minute hashrate: H / (D · 2³²). */
    private static double sps() { return HASHRATE_HS[0] / (MINDIFF * 4294967296.0); }

    private static long aceptadas(long runtime) { return Math.round(sps() * runtime); }

    private static JSONObject hashrates(List<String> ventanas) throws JSONException {
        JSONObject o = new JSONObject();
        for (String v : ventanas)
            o.put(v, new JSONObject().put("display", formatoHash(HASHRATE_HS[VENTANAS.indexOf(v)])));
        return o;
    }

    /** ckpool's style: three significant digits and a unit letter, e.g. "1.21T". */
    static String formatoHash(double hs) {
        String unidades = "KMGTPE";
        int i = -1;
        while (hs >= 1000 && i < unidades.length() - 1) { hs /= 1000; i++; }
        String n = new BigDecimal(hs).round(new MathContext(3)).stripTrailingZeros().toPlainString();
        return i < 0 ? n : n + unidades.charAt(i);
    }

    private static String parametro(String consulta, String nombre) {
        if (consulta == null) return null;
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            String k = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), StandardCharsets.UTF_8);
            if (k.equals(nombre)) return igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONObject error(String motivo) {
        try {
            return new JSONObject().put("error", motivo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ThreadFactory demonio(String nombre) {
        return r -> { Thread t = new Thread(r, nombre); t.setDaemon(true); return t; };
    }

    private static ECParameterSpec parametrosP256() {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            return p.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Command line ────────────────────────────────────────────────

    private static final String USO = "uso: NodoPropio <puerto> [--token T] [--cada SEG] [--direccion DIR_POOL]"
            + " [--minero DIR_MINERO] [--premin N (" + PREMINADOS_DEFECTO + ")] [--dispositivo ID]..."
            + " [--red mainnet|signet|regtest] [--electrum PUERTO] [--electrum-tls PUERTO] (0 libre, -1 ninguno)";

    /** Then reads stdin lines: "minar [N]" (prints the new height) and "pagar DIR SATS" (prints the txid). */
    public static void main(String[] args) throws Exception {
        String token = null, direccion = null, minero = null, red = "mainnet";
        int puerto = -1, cada = 0, premin = PREMINADOS_DEFECTO, electrum = 0, electrumTls = 0;
        Set<String> dispositivos = new HashSet<>();
        NodoPropio n;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--token": token = args[++i]; break;
                    case "--cada": cada = Integer.parseInt(args[++i]); break;
                    case "--direccion": direccion = args[++i]; break;
                    case "--minero": minero = args[++i]; break;
                    case "--premin": premin = Integer.parseInt(args[++i]); break;
                    case "--dispositivo": dispositivos.add(args[++i]); break;
                    case "--red": red = args[++i]; break;
                    case "--electrum": electrum = Integer.parseInt(args[++i]); break;
                    case "--electrum-tls": electrumTls = Integer.parseInt(args[++i]); break;
                    default:
                        if (puerto >= 0) throw new IllegalArgumentException(args[i]);
                        puerto = Integer.parseInt(args[i]);
                }
            }
            n = new NodoPropio(puerto, token, direccion, minero, cada, premin, dispositivos, red, electrum, electrumTls);
        } catch (RuntimeException e) {
            System.err.println(USO);
            System.exit(2);
            return;
        }
        n.arrancar();
        Runtime.getRuntime().addShutdownHook(new Thread(n::parar));
        System.out.println("nodo: escuchando en http://127.0.0.1:" + n.puerto() + ", electrum tcp://127.0.0.1:"
                + n.puertoElectrum() + " ssl://127.0.0.1:" + n.puertoElectrumTls() + " (huella " + n.huellaTls() + ")");
        System.out.flush();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = entrada.readLine()) != null; ) {
            String[] p = linea.trim().split("\\s+");
            try {
                if (p[0].equals("minar") && p.length <= 2) {
                    for (int i = p.length == 2 ? Integer.parseInt(p[1]) : 1; i > 0; i--) n.minar();
                    System.out.println("altura " + n.altura() + " " + n.hashPunta());
                } else if (p[0].equals("pagar") && p.length == 3) {
                    System.out.println("txid " + n.pagar(p[1], Long.parseLong(p[2])));
                } else if (!p[0].isEmpty()) {
                    System.err.println("órdenes: minar [N] | pagar <dirección> <sats>");
                }
            } catch (RuntimeException e) {
                System.err.println("nodo: " + e.getMessage());
            }
            System.out.flush();
        }
        // With stdin closed, the server's own (non-daemon) thread keeps serving until the process is killed.
    }
}
