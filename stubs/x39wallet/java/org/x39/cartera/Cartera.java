// Part of the stand-in for the native library x39wallet (stubs/x39wallet): the wallet work, on
// bitcoinj. Puente turns each uniffi call into one of these; a handle of the bindings is one Cartera.
// Strings that may be absent (huella, proxy) are null when absent; red is "mainnet"/"signet"/"regtest".
// A wallet is its file (JSON, public data only): the BIP84 account xpub m/84'/coin'/0', the
// transactions of its addresses as the Electrum server gave them, its sends and the pending PSBT.
package org.x39.cartera;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;

import org.bitcoinj.base.*;
import org.bitcoinj.core.*;
import org.bitcoinj.crypto.*;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.json.*;

import static org.x39.cartera.ClienteElectrum.HEX;
import static org.x39.cartera.ClienteElectrum.invertir;
import static org.x39.cartera.ClienteElectrum.sha256;

/**
 * Keeps a BIP84 watch-only wallet in a JSON file and does its Bitcoin work with bitcoinj, calling
 * an Electrum server through ClienteElectrum for heights, fee estimates, address histories and
 * broadcasts. Most instance methods are synchronized, and guardar rewrites the whole file through
 * a temporary file and an atomic move. Syncing walks the receive and change chains until a run of
 * unused scripts, rebuilds the transaction map and heights, then moves sends to CONFIRMADA,
 * ENVIADA or CANCELADA. A send starts in prepararPsbt or prepararCancelacion, which keep one
 * pending unsigned transaction for 900 seconds. firmarYExtraer then rederives the keys from the
 * phrase and signs, and difundir broadcasts the result. Only "mainnet" passes the network check
 * here.
 */
public final class Cartera {
    private static final int ESPERA_MS = 20_000, HUECO_SYNC = 5, HUECO_ESCANEO = 20, MADUREZ = 100;
    private static final long MINIMO_SAT = 546, CADUCA_S = 900, SECUENCIA_RBF = 0xfffffffdL;
    private static final Set<String> SIN_RESOLVER = Set.of("FIRMADA", "DIFUNDIENDO", "FALLIDA", "INCIERTA");

    private record Utxo(String txid, int vout, long valor, int altura, boolean coinbase, String guion) { }

    private final String fichero, red, xpub;
    private final BitcoinNetwork net;
    private final DeterministicKey[] ramas = new DeterministicKey[2];
    private final List<List<DeterministicKey>> claves = List.of(new ArrayList<>(), new ArrayList<>());
    /** Script (hex) of each derived address → {chain, index}. */
    private final Map<String, int[]> propios = new HashMap<>();
    private int siguiente, altura;
    private final Map<String, Transaction> txs = new LinkedHashMap<>();
    private final Map<String, Integer> alturas = new HashMap<>();
    private final List<Registros.Envio> envios = new ArrayList<>();
    /** Signed transaction (hex) of each send, by send id. */
    private final Map<String, String> firmadas = new HashMap<>();
    private Registros.Psbt psbt;
    private String psbtHex;
    private long psbtCaduca;
    private int esperaMs = ESPERA_MS;
    private String huella, proxy;

    private Cartera(String fichero, String red, String xpub) throws ErrorCartera {
        this.fichero = fichero;
        this.red = red;
        this.xpub = xpub;
        net = exigirRed(red);
        DeterministicKey cuenta = DeterministicKey.deserializeB58(xpub, net);
        for (int c = 0; c < 2; c++) ramas[c] = HDKeyDerivation.deriveChildKey(cuenta, c);
    }

    // ---- top-level functions ----
    public static String version() { return "x39wallet 0.1.0-stub"; }
    public static String redesPermitidas() { return "x39wallet-redes=mainnet"; }

    /** The 12 words, UTF-8, separated by single spaces. */
    public static byte[] nuevaSemilla() throws ErrorCartera {
        byte[] entropia = new byte[16];
        new SecureRandom().nextBytes(entropia);
        try {
            return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(entropia)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.SEMILLA, "no se pudo generar la semilla: " + e.getMessage());
        } finally {
            Arrays.fill(entropia, (byte) 0);
        }
    }

    public static int alturaRed(String red, String servidor, String huellaSpki, int alturaVista, String proxy) throws ErrorCartera {
        exigirRed(red);
        try (ClienteElectrum c = ClienteElectrum.conectar(red, servidor, nada(huellaSpki), nada(proxy), ESPERA_MS)) {
            return alMenos(c.altura(), alturaVista);
        }
    }

    public static Registros.Nodo comprobarNodo(String red, String servidor, String huellaSpki, int alturaMinima, String proxy) throws ErrorCartera {
        exigirRed(red);
        try (ClienteElectrum c = ClienteElectrum.conectar(red, servidor, nada(huellaSpki), nada(proxy), ESPERA_MS)) {
            long t = System.nanoTime();
            Registros.Nodo n = new Registros.Nodo();
            n.altura = alMenos(c.altura(), alturaMinima);
            n.latenciaMs = (System.nanoTime() - t) / 1_000_000;
            n.servidor = servidor;
            n.versionServidor = c.versionServidor;
            n.protocolo = c.cifrado ? "ssl" : "tcp";
            n.cifrado = c.cifrado;
            n.huellaVista = c.huellaVista;
            n.red = c.red;
            return n;
        }
    }

    public static double estimarComision(String red, String servidor, int bloques, String huellaSpki, int alturaVista, String proxy) throws ErrorCartera {
        exigirRed(red);
        try (ClienteElectrum c = ClienteElectrum.conectar(red, servidor, nada(huellaSpki), nada(proxy), ESPERA_MS)) {
            alMenos(c.altura(), alturaVista);
            Object r = c.llamar("blockchain.estimatefee", Math.max(1, bloques));
            double btcKb = r instanceof Number ? ((Number) r).doubleValue() : -1;
            // BTC/kB → sat/vB; with no estimate (-1) the relay minimum of 1 sat/vB.
            return Math.max(1.0, Math.round(btcKb * 100_000 * 1000) / 1000.0);
        }
    }

    public static String huellaServidor(String servidor, String proxy) throws ErrorCartera {
        return ClienteElectrum.huella(servidor, nada(proxy), ESPERA_MS);
    }

    // ---- constructors (mnemonico: the phrase's UTF-8 bytes, the caller wipes its copy) ----
    public static Cartera abrir(String fichero, String red) throws ErrorCartera {
        exigirRed(red);
        JSONObject j;
        try {
            j = new JSONObject(Files.readString(Path.of(fichero)));
        } catch (IOException | JSONException e) {
            throw new ErrorCartera(ErrorCartera.FICHERO, "no se pudo leer la billetera: " + e.getMessage());
        }
        if (!red.equals(j.optString("red"))) throw new ErrorCartera(ErrorCartera.FICHERO, "la billetera es de " + j.optString("red"));
        try {
            Cartera b = new Cartera(fichero, red, j.getString("xpub"));
            b.cargar(j);
            return b;
        } catch (JSONException | RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.FICHERO, "fichero de billetera dañado: " + e.getMessage());
        }
    }

    public static Cartera crear(byte[] mnemonico, String red, String fichero) throws ErrorCartera {
        BitcoinNetwork net = exigirRed(red);
        String xpub = cuenta(mnemonico, net).serializePubB58(net);
        // Restoring over the same wallet's file keeps what it knew (its sends among them).
        if (Files.exists(Path.of(fichero))) {
            try {
                Cartera b = abrir(fichero, red);
                if (b.xpub.equals(xpub)) return b;
            } catch (ErrorCartera otra) {
                // Another network or an unreadable file: replaced below.
            }
        }
        Cartera b = new Cartera(fichero, red, xpub);
        b.guardar();
        return b;
    }

    // ---- methods ----
    public synchronized int altura() { return altura; }

    public synchronized Registros.Envio cancelar(String txid) throws ErrorCartera {
        Registros.Envio e = envio(txid);
        if (!e.puedeCancelar) throw new ErrorCartera(ErrorCartera.ENVIO, "solo se cancela un envío que no se ha difundido (está " + e.estado.toLowerCase() + ")");
        marcar(e, "CANCELADA", "cancelado antes de difundirse: los fondos quedan libres");
        guardar();
        return e;
    }

    public boolean coincideSemilla(byte[] mnemonico) {
        try {
            return xpub.equals(cuenta(mnemonico, net).serializePubB58(net));
        } catch (ErrorCartera e) {
            return false;
        }
    }

    public synchronized Registros.Envio difundir(String servidor, String txid) throws ErrorCartera {
        Registros.Envio e = envio(txid);
        if (!SIN_RESOLVER.contains(e.estado) && !e.estado.equals("ENVIADA"))
            throw new ErrorCartera(ErrorCartera.ENVIO, "el envío ya está " + e.estado.toLowerCase());
        e.intentosDifusion++;
        marcar(e, "DIFUNDIENDO", "");
        guardar();
        ClienteElectrum c = null;
        try {
            c = ClienteElectrum.conectar(red, servidor, huella, proxy, esperaMs);
            Object r = c.llamar("blockchain.transaction.broadcast", firmadas.get(e.id));
            if (txid.equals(r)) aceptada(e);
            else marcar(e, "INCIERTA", "el servidor respondió " + r);
        } catch (ErrorCartera x) {
            if (c != null && c.rechazado && x.getMessage().toLowerCase().contains("already")) aceptada(e);
            // Sent with no answer: it may have reached the network.
            else marcar(e, c != null && c.escrito && !c.rechazado ? "INCIERTA" : "FALLIDA", x.getMessage());
        } finally {
            if (c != null) c.close();
        }
        guardar();
        return e;
    }

    /** The newest send that is not settled (confirmed or cancelled). */
    public synchronized Registros.Envio envioEnCurso() {
        for (int i = envios.size() - 1; i >= 0; i--) {
            Registros.Envio e = envios.get(i);
            if (!e.estado.equals("CONFIRMADA") && !e.estado.equals("CANCELADA")) return e;
        }
        return null;
    }

    public synchronized List<Registros.Envio> envios() { return new ArrayList<>(envios); }

    public synchronized void escanear(String servidor) throws ErrorCartera { actualizar(servidor, 0, 0, HUECO_ESCANEO); }

    public synchronized Registros.Envio estadoEnvio(String txid) {
        for (Registros.Envio e : envios) if (e.txid.equals(txid) || e.id.equals(txid)) return e;
        return null;
    }

    public synchronized void fijarEsperaS(long segundos) { esperaMs = (int) Math.min(600_000, Math.max(1, segundos) * 1000); }
    public synchronized void fijarHuellaServidor(String huellaSpki) { huella = nada(huellaSpki); }
    public synchronized void fijarProxySocks5(String proxy) { this.proxy = nada(proxy); }

    public synchronized Registros.Envio firmarYExtraer(String id, byte[] mnemonico) throws ErrorCartera {
        if (psbt == null || !psbt.id.equals(id) || ahora() > psbtCaduca) {
            psbt = null;
            throw new ErrorCartera(ErrorCartera.PENDIENTE, "no hay revisión vigente con ese id");
        }
        byte[] sinFirmar = HEX.parseHex(psbtHex);
        if (!HEX.formatHex(sha256(sinFirmar)).equals(psbt.hashPsbt))
            throw new ErrorCartera(ErrorCartera.REVISION, "la transacción guardada no es la revisada");
        DeterministicKey cuenta = cuenta(mnemonico, net);
        if (!xpub.equals(cuenta.serializePubB58(net))) throw new ErrorCartera(ErrorCartera.SEMILLA, "la semilla no es la de esta billetera");
        if (alturas.getOrDefault(psbt.reemplazaA, 0) > 0) throw new ErrorCartera(ErrorCartera.UTXO, "el envío a reemplazar ya se confirmó");
        Transaction tx = leer(psbtHex);
        Map<String, Utxo> libres = libres(psbt.reemplazaA);
        try {
            for (int i = 0; i < tx.getInputs().size(); i++) {
                Utxo u = libres.get(punto(tx.getInput(i).getOutpoint()));
                if (u == null) throw new ErrorCartera(ErrorCartera.UTXO, "la entrada " + punto(tx.getInput(i).getOutpoint()) + " ya no está disponible");
                int[] ruta = propios.get(u.guion);
                DeterministicKey k = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(cuenta, ruta[0]), ruta[1]);
                Coin valor = Coin.valueOf(u.valor);
                TransactionSignature firma = tx.calculateWitnessSignature(i, k, ScriptBuilder.createP2PKHOutputScript(k), valor, Transaction.SigHash.ALL, false);
                TransactionWitness testigo = TransactionWitness.redeemP2WPKH(firma, k);
                tx.replaceInput(i, tx.getInput(i).withWitness(testigo));
                tx.getInput(i).getScriptSig().correctlySpends(tx, i, testigo, valor,
                        Script.parse(HEX.parseHex(u.guion)), Script.ALL_VERIFY_FLAGS);
            }
        } catch (RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.FIRMA, "no se pudo firmar: " + e.getMessage());
        }
        Registros.Envio e;
        try {
            e = deJson(aJson(psbt), Registros.Envio.class);   // the fields both records have
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
        e.txid = tx.getTxId().toString();
        e.vbytes = tx.getVsize();
        e.firmadaEn = ahora();
        firmadas.put(e.id, HEX.formatHex(tx.serialize()));
        envios.add(e);
        marcar(e, "FIRMADA", "");
        psbt = null;
        guardar();
        return e;
    }

    public synchronized List<Registros.Movimiento> movimientos() {
        List<Registros.Movimiento> r = new ArrayList<>();
        for (Map.Entry<String, Transaction> x : txs.entrySet()) {
            Transaction t = x.getValue();
            Registros.Movimiento m = new Registros.Movimiento();
            m.txid = x.getKey();
            int h = alturas.getOrDefault(m.txid, 0);
            m.altura = h > 0 ? h : null;
            long entra = 0, sale = 0;
            boolean conocidas = !t.isCoinBase();
            for (TransactionInput in : t.getInputs()) {
                TransactionOutput previa = salidaDe(in.getOutpoint());
                if (previa == null) { conocidas = false; continue; }
                entra += previa.getValue().value;
                if (esPropia(previa)) m.enviadoSat += previa.getValue().value;
            }
            for (TransactionOutput o : t.getOutputs()) {
                sale += o.getValue().value;
                if (esPropia(o)) m.recibidoSat += o.getValue().value;
            }
            m.comisionSat = conocidas ? entra - sale : null;
            r.add(m);
        }
        // Unconfirmed first, then newest block first.
        r.sort(Comparator.comparingInt((Registros.Movimiento m) -> m.altura == null ? Integer.MAX_VALUE : m.altura).reversed());
        return r;
    }

    public synchronized Registros.Direccion nuevaDireccion() throws ErrorCartera {
        Registros.Direccion d = new Registros.Direccion();
        d.indice = siguiente++;
        d.direccion = direccion(0, d.indice);
        guardar();
        return d;
    }

    public synchronized Registros.Psbt prepararCancelacion(String txid, double satVb) throws ErrorCartera {
        Registros.Envio e = envio(txid);
        if (!e.puedeReemplazar) throw new ErrorCartera(ErrorCartera.ENVIO, "solo se reemplaza un envío difundido y sin confirmar (está " + e.estado.toLowerCase() + ")");
        tasaValida(satVb);
        if (satVb <= e.satVb) throw new ErrorCartera(ErrorCartera.ENVIO, "la nueva comisión debe superar " + e.satVb + " sat/vB");
        Map<String, Utxo> libres = libres(txid);
        List<Utxo> entradas = new ArrayList<>();
        long suma = 0;
        for (TransactionInput in : leer(firmadas.get(e.id)).getInputs()) {
            Utxo u = libres.get(punto(in.getOutpoint()));
            if (u == null) throw new ErrorCartera(ErrorCartera.UTXO, "una entrada del envío ya no está disponible");
            entradas.add(u);
            suma += u.valor;
        }
        Address propia = SegwitAddress.fromBech32(direccion(1, cambioLibre()), net);
        long vb = vbytes(entradas, propia, suma, null, 0);
        // BIP125: the replacement pays at least the old fee plus its own size at 1 sat/vB.
        long comision = Math.max(tarifa(vb, satVb), e.comisionSat + vb);
        if (suma - comision < MINIMO_SAT) throw new ErrorCartera(ErrorCartera.FONDOS, "el envío no cubre la comisión del reemplazo");
        return pendiente(entradas, propia, suma - comision, null, 0, comision, comision, vb, satVb, txid);
    }

    public synchronized Registros.Psbt prepararPsbt(String destino, long cantidadSat, double satVb, long maxComisionSat) throws ErrorCartera {
        Address a;
        try {
            a = AddressParser.getDefault(net).parseAddress(destino.trim());
        } catch (RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.DIRECCION, "dirección inválida o de otra red: " + destino);
        }
        for (Registros.Envio e : envios)
            if (SIN_RESOLVER.contains(e.estado)) throw new ErrorCartera(ErrorCartera.ENVIO_EN_CURSO, "el envío " + e.txid + " está " + e.estado.toLowerCase());
        tasaValida(satVb);
        if (cantidadSat < MINIMO_SAT) throw new ErrorCartera(ErrorCartera.ENVIO, "importe por debajo del mínimo (" + MINIMO_SAT + " sat)");
        Set<String> reservadas = new HashSet<>();
        for (Registros.Envio e : envios) if (!e.estado.equals("CANCELADA")) reservadas.addAll(entradas(e));
        List<Utxo> libres = new ArrayList<>();
        for (Utxo u : utxos(null)) if (!inmaduro(u) && !reservadas.contains(u.txid + ":" + u.vout)) libres.add(u);
        // Confirmed coins first, the largest first.
        libres.sort(Comparator.comparing((Utxo u) -> u.altura <= 0).thenComparing(Utxo::valor, Comparator.reverseOrder()));
        Address cambio = SegwitAddress.fromBech32(direccion(1, cambioLibre()), net);
        List<Utxo> elegidas = new ArrayList<>();
        long suma = 0;
        for (Utxo u : libres) {
            elegidas.add(u);
            suma += u.valor;
            long vb = vbytes(elegidas, a, cantidadSat, cambio, 1), comision = tarifa(vb, satVb);
            if (suma >= cantidadSat + comision + MINIMO_SAT)
                return pendiente(elegidas, a, cantidadSat, cambio, suma - cantidadSat - comision, comision, maxComisionSat, vb, satVb, "");
            vb = vbytes(elegidas, a, cantidadSat, null, 0);
            // Without change what is left over goes to the fee.
            if (suma >= cantidadSat + tarifa(vb, satVb))
                return pendiente(elegidas, a, cantidadSat, null, 0, suma - cantidadSat, maxComisionSat, vb, satVb, "");
        }
        throw new ErrorCartera(ErrorCartera.FONDOS, "fondos insuficientes: hay " + suma + " sat disponibles");
    }

    public synchronized Registros.Psbt psbtPendiente() {
        if (psbt == null || ahora() > psbtCaduca) return null;
        psbt.caducaEnS = psbtCaduca - ahora();
        return psbt;
    }

    public synchronized Registros.Saldo saldo() {
        Registros.Saldo s = new Registros.Saldo();
        for (Utxo u : utxos(null)) {
            if (inmaduro(u)) s.inmaduro += u.valor;
            else if (u.altura > 0) s.confirmado += u.valor;
            else s.pendiente += u.valor;
        }
        s.total = s.confirmado + s.pendiente + s.inmaduro;
        return s;
    }

    public synchronized void sincronizar(String servidor) throws ErrorCartera {
        actualizar(servidor, siguiente, cambioLibre(), HUECO_SYNC);
    }

    // ---- sync ----

    /** Walks both chains (at least the given indexes, then until hueco unused in a row) and reloads the history. */
    private void actualizar(String servidor, int minimoRecibir, int minimoCambio, int hueco) throws ErrorCartera {
        try (ClienteElectrum c = ClienteElectrum.conectar(red, servidor, huella, proxy, esperaMs)) {
            int punta = alMenos(c.altura(), altura);
            Map<String, Integer> vistas = new LinkedHashMap<>();
            recorrer(c, 0, minimoRecibir, hueco, vistas);
            recorrer(c, 1, minimoCambio, hueco, vistas);
            Map<String, Transaction> nuevas = new LinkedHashMap<>();
            for (String id : vistas.keySet()) {
                Transaction t = txs.get(id);
                nuevas.put(id, t != null ? t : leer((String) c.llamar("blockchain.transaction.get", id)));
            }
            txs.clear();
            txs.putAll(nuevas);
            alturas.clear();
            vistas.forEach((id, h) -> alturas.put(id, Math.max(0, h)));
            altura = punta;
            revisarEnvios();
        } catch (RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.RED, "respuesta no válida del servidor: " + e);
        }
        guardar();
    }

    private void recorrer(ClienteElectrum c, int cadena, int minimo, int hueco, Map<String, Integer> vistas) throws ErrorCartera {
        for (int i = 0, vacias = 0; i < minimo || vacias < hueco; i++) {
            String guion = guion(clave(cadena, i));
            String scripthash = HEX.formatHex(invertir(sha256(HEX.parseHex(guion))));
            JSONArray h = (JSONArray) c.llamar("blockchain.scripthash.get_history", scripthash);
            if (h.length() == 0) { vacias++; continue; }
            vacias = 0;
            if (cadena == 0) siguiente = Math.max(siguiente, i + 1);
            for (int k = 0; k < h.length(); k++) {
                JSONObject e = h.optJSONObject(k);
                if (e != null) vistas.put(e.optString("tx_hash"), e.optInt("height"));
            }
        }
    }

    /** Sends seen in the history: mined → CONFIRMADA (and those spending the same coins → CANCELADA), in the mempool → ENVIADA. */
    private void revisarEnvios() {
        for (Registros.Envio e : envios) {
            Integer h = alturas.get(e.txid);
            if (h == null || e.estado.equals("CONFIRMADA")) continue;
            if (h > 0) {
                marcar(e, "CONFIRMADA", "");
                for (Registros.Envio otro : envios)
                    if (otro != e && !otro.estado.equals("CONFIRMADA") && !otro.estado.equals("CANCELADA")
                            && !java.util.Collections.disjoint(entradas(otro), entradas(e)))
                        marcar(otro, "CANCELADA", "sustituida por " + e.txid);
            } else if (!e.estado.equals("ENVIADA") && !e.estado.equals("CANCELADA")) marcar(e, "ENVIADA", "");
        }
    }

    private void aceptada(Registros.Envio e) {
        marcar(e, "ENVIADA", "");
        txs.put(e.txid, leer(firmadas.get(e.id)));
        alturas.put(e.txid, 0);
        if (e.reemplazaA.isEmpty()) return;
        txs.remove(e.reemplazaA);
        for (Registros.Envio viejo : envios)
            if (viejo.txid.equals(e.reemplazaA) && !viejo.estado.equals("CONFIRMADA")) marcar(viejo, "CANCELADA", "reemplazada por " + e.txid);
    }

    // ---- coins and transactions ----

    /** Own unspent outputs of the known transactions; excepto: a transaction whose spends are ignored. */
    private List<Utxo> utxos(String excepto) {
        Set<String> gastadas = new HashSet<>();
        txs.forEach((id, t) -> {
            if (!id.equals(excepto)) for (TransactionInput in : t.getInputs()) gastadas.add(punto(in.getOutpoint()));
        });
        List<Utxo> r = new ArrayList<>();
        txs.forEach((id, t) -> {
            for (TransactionOutput o : t.getOutputs())
                if (esPropia(o) && !gastadas.contains(id + ":" + o.getIndex()))
                    r.add(new Utxo(id, o.getIndex(), o.getValue().value, alturas.getOrDefault(id, 0), t.isCoinBase(),
                            HEX.formatHex(o.getScriptBytes())));
        });
        return r;
    }

    private Map<String, Utxo> libres(String excepto) {
        Map<String, Utxo> r = new HashMap<>();
        for (Utxo u : utxos(excepto)) r.put(u.txid + ":" + u.vout, u);
        return r;
    }

    private static String punto(TransactionOutPoint op) { return op.hash() + ":" + op.index(); }

    private boolean inmaduro(Utxo u) { return u.coinbase && (u.altura <= 0 || altura - u.altura + 1 < MADUREZ); }

    private boolean esPropia(TransactionOutput o) { return propios.containsKey(HEX.formatHex(o.getScriptBytes())); }

    private TransactionOutput salidaDe(TransactionOutPoint op) {
        Transaction t = txs.get(op.hash().toString());
        return t == null || op.index() >= t.getOutputs().size() ? null : t.getOutput(op.index());
    }

    private Set<String> entradas(Registros.Envio e) {
        Set<String> r = new HashSet<>();
        String hex = firmadas.get(e.id);
        if (hex != null) for (TransactionInput in : leer(hex).getInputs()) r.add(punto(in.getOutpoint()));
        return r;
    }

    /** First change index with no history and no send using it. */
    private int cambioLibre() {
        Set<String> usados = new HashSet<>();
        for (Transaction t : txs.values()) for (TransactionOutput o : t.getOutputs()) usados.add(HEX.formatHex(o.getScriptBytes()));
        for (Registros.Envio e : envios) usados.add(e.cambio);
        int i = 0;
        while (usados.contains(guion(clave(1, i))) || usados.contains(direccion(1, i))) i++;
        return i;
    }

    /** The unsigned transaction (v2, every input signalling replace-by-fee); ficticio adds dummy witnesses to measure it. */
    private static Transaction armar(List<Utxo> entradas, Address destino, long importe, Address cambio, long cambioSat, boolean ficticio) {
        Transaction t = new Transaction();
        t.setVersion(2);
        for (Utxo u : entradas) {
            TransactionInput in = new TransactionInput(t, new byte[0], new TransactionOutPoint(u.vout, Sha256Hash.wrap(u.txid)), Coin.valueOf(u.valor));
            in = in.withSequence(SECUENCIA_RBF);
            t.addInput(ficticio ? in.withWitness(TransactionWitness.of(new byte[72], new byte[33])) : in);
        }
        t.addOutput(Coin.valueOf(importe), destino);
        if (cambio != null) t.addOutput(Coin.valueOf(cambioSat), cambio);
        return t;
    }

    private static long vbytes(List<Utxo> entradas, Address destino, long importe, Address cambio, long cambioSat) {
        return armar(entradas, destino, importe, cambio, cambioSat, true).getVsize();
    }

    private static long tarifa(long vbytes, double satVb) { return (long) Math.ceil(vbytes * satVb); }

    private static void tasaValida(double satVb) throws ErrorCartera {
        if (!(satVb >= 1) || satVb > 10_000) throw new ErrorCartera(ErrorCartera.ENVIO, "la comisión debe estar entre 1 y 10000 sat/vB");
    }

    private Registros.Psbt pendiente(List<Utxo> entradas, Address destino, long importe, Address cambio, long cambioSat,
                                     long comision, long maxComision, long vb, double satVb, String reemplazaA) throws ErrorCartera {
        if (comision > maxComision)
            throw new ErrorCartera(ErrorCartera.REVISION, "la comisión (" + comision + " sat) supera el máximo (" + maxComision + " sat)");
        byte[] sinFirmar = armar(entradas, destino, importe, cambio, cambioSat, false).serialize();
        Registros.Psbt p = new Registros.Psbt();
        p.id = UUID.randomUUID().toString();
        p.hashPsbt = HEX.formatHex(sha256(sinFirmar));
        p.red = red;
        p.destino = destino.toString();
        p.importeSat = importe;
        p.comisionSat = comision;
        p.maxComisionSat = maxComision;
        p.vbytes = vb;
        p.satVb = satVb;
        p.cambio = cambio == null ? "" : cambio.toString();
        p.cambioSat = cambioSat;
        p.reemplazaA = reemplazaA;
        p.caducaEnS = CADUCA_S;
        psbt = p;
        psbtHex = HEX.formatHex(sinFirmar);
        psbtCaduca = ahora() + CADUCA_S;
        guardar();
        return p;
    }

    private Registros.Envio envio(String txid) throws ErrorCartera {
        Registros.Envio e = estadoEnvio(txid);
        if (e == null) throw new ErrorCartera(ErrorCartera.ENVIO, "no hay ningún envío " + txid);
        return e;
    }

    private static void marcar(Registros.Envio e, String estado, String motivo) {
        e.estado = estado;
        e.motivo = motivo;
        e.actualizadaEn = ahora();
        e.puedeReintentar = SIN_RESOLVER.contains(estado);
        e.puedeCancelar = estado.equals("FIRMADA") || estado.equals("FALLIDA");
        e.puedeReemplazar = estado.equals("ENVIADA") || estado.equals("INCIERTA");
    }

    private static Transaction leer(String hex) { return Transaction.read(ByteBuffer.wrap(HEX.parseHex(hex))); }

    // ---- keys ----

    private DeterministicKey clave(int cadena, int i) {
        List<DeterministicKey> l = claves.get(cadena);
        while (l.size() <= i) {
            DeterministicKey k = HDKeyDerivation.deriveChildKey(ramas[cadena], l.size());
            propios.put(guion(k), new int[] {cadena, l.size()});
            l.add(k);
        }
        return l.get(i);
    }

    /** The P2WPKH output script of a key, in hex. */
    private static String guion(DeterministicKey k) { return HEX.formatHex(ScriptBuilder.createP2WPKHOutputScript(k.getPubKeyHash()).program()); }

    private String direccion(int cadena, int i) { return SegwitAddress.fromHash(net, clave(cadena, i).getPubKeyHash()).toString(); }

    /** The account key m/84'/coin'/0' (with its private part) of a BIP39 phrase. */
    private static DeterministicKey cuenta(byte[] mnemonico, BitcoinNetwork net) throws ErrorCartera {
        List<String> palabras = Arrays.asList(new String(mnemonico, StandardCharsets.UTF_8).trim().toLowerCase().split("\\s+"));
        byte[] semilla = null;
        try {
            MnemonicCode.INSTANCE.check(palabras);
            semilla = MnemonicCode.toSeed(palabras, "");
            DeterministicKey k = HDKeyDerivation.createMasterPrivateKey(semilla);
            for (ChildNumber n : new ChildNumber[] {ChildNumber.PURPOSE_BIP84,
                    new ChildNumber(net == BitcoinNetwork.MAINNET ? 0 : 1, true), ChildNumber.ZERO_HARDENED})
                k = HDKeyDerivation.deriveChildKey(k, n);
            return k;
        } catch (org.bitcoinj.crypto.MnemonicException e) {
            throw new ErrorCartera(ErrorCartera.DERIVACION, "la frase no es una semilla BIP39 válida");
        } catch (RuntimeException e) {
            throw new ErrorCartera(ErrorCartera.DERIVACION, "no se pudo derivar la cuenta: " + e.getMessage());
        } finally {
            if (semilla != null) Arrays.fill(semilla, (byte) 0);
        }
    }

    // ---- the file ----

    private void cargar(JSONObject j) throws JSONException {
        siguiente = j.getInt("siguiente");
        altura = j.getInt("altura");
        JSONArray d = j.getJSONArray("derivadas");
        for (int c = 0; c < 2; c++) if (d.getInt(c) > 0) clave(c, d.getInt(c) - 1);
        JSONObject t = j.getJSONObject("txs");
        for (Iterator<String> it = t.keys(); it.hasNext(); ) {
            String id = it.next();
            txs.put(id, leer(t.getJSONObject(id).getString("hex")));
            alturas.put(id, t.getJSONObject(id).getInt("altura"));
        }
        JSONArray e = j.getJSONArray("envios");
        for (int i = 0; i < e.length(); i++) {
            Registros.Envio x = deJson(e.getJSONObject(i), Registros.Envio.class);
            envios.add(x);
            firmadas.put(x.id, e.getJSONObject(i).getString("hex"));
        }
        JSONObject p = j.optJSONObject("psbt");
        if (p != null) {
            psbt = deJson(p, Registros.Psbt.class);
            psbtHex = p.getString("hex");
            psbtCaduca = p.getLong("caduca");
        }
    }

    private void guardar() throws ErrorCartera {
        try {
            JSONObject t = new JSONObject();
            for (Map.Entry<String, Transaction> x : txs.entrySet())
                t.put(x.getKey(), new JSONObject().put("hex", HEX.formatHex(x.getValue().serialize()))
                        .put("altura", alturas.getOrDefault(x.getKey(), 0)));
            JSONArray e = new JSONArray();
            for (Registros.Envio x : envios) e.put(aJson(x).put("hex", firmadas.get(x.id)));
            JSONObject j = new JSONObject().put("red", red).put("xpub", xpub).put("siguiente", siguiente).put("altura", altura)
                    .put("derivadas", new JSONArray().put(claves.get(0).size()).put(claves.get(1).size()))
                    .put("txs", t).put("envios", e);
            if (psbt != null) j.put("psbt", aJson(psbt).put("hex", psbtHex).put("caduca", psbtCaduca));
            Path f = Path.of(fichero), tmp = Path.of(fichero + ".tmp");
            Files.writeString(tmp, j.toString());
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | JSONException e) {
            throw new ErrorCartera(ErrorCartera.FICHERO, "no se pudo guardar la billetera: " + e.getMessage());
        }
    }

    private static JSONObject aJson(Object o) throws JSONException {
        JSONObject j = new JSONObject();
        try {
            for (Field f : o.getClass().getFields()) j.put(f.getName(), f.get(o));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    private static <T> T deJson(JSONObject j, Class<T> c) throws JSONException {
        try {
            T o = c.getDeclaredConstructor().newInstance();
            for (Field f : c.getFields()) {
                String n = f.getName();
                if (!j.has(n)) continue;
                Class<?> t = f.getType();
                f.set(o, t == long.class ? (Object) j.getLong(n) : t == int.class ? (Object) j.getInt(n)
                        : t == double.class ? (Object) j.getDouble(n) : t == boolean.class ? (Object) j.getBoolean(n) : j.getString(n));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static BitcoinNetwork exigirRed(String red) throws ErrorCartera {
        if (!"mainnet".equals(red)) throw new ErrorCartera(ErrorCartera.RED_PROHIBIDA, "red no permitida en esta edición: " + red);
        return BitcoinNetwork.MAINNET;
    }

    /** The height, unless the server is behind what was already seen (NodeBridgeKt knows this phrase). */
    private static int alMenos(int altura, int vista) throws ErrorCartera {
        if (Integer.compareUnsigned(altura, vista) < 0)
            throw new ErrorCartera(ErrorCartera.RED, "el servidor va por detrás: altura " + altura + ", ya se había visto " + Integer.toUnsignedString(vista));
        return altura;
    }

    private static String nada(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    private static long ahora() { return System.currentTimeMillis() / 1000; }
}
