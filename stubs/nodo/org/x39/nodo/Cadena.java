// Part of the own node stand-in (NodoPropio): its chain, in memory, in Bitcoin's real format
// (bitcoinj). Block 0 is the network's genesis; each later block is a header (no proof of work is
// made) over a coinbase (BIP34 height, subsidy + fees, BIP141 witness commitment) and the mempool it
// confirms. Premined blocks pay the stand-in's own key (P2WPKH), the pool's blocks the pool's
// address. pagar signs a spend of the own key's outputs; aceptar takes any transaction whose inputs
// are unspent and whose scripts verify (a conflict only as a BIP125-style replacement paying more).
// The Electrum answers (by scripthash) and what the pool's wallet monitor sees of its address
// (bitcoind's getbalances/listtransactions) come from these blocks and the mempool.
package org.x39.nodo;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.base.Address;
import org.bitcoinj.base.AddressParser;
import org.bitcoinj.base.BitcoinNetwork;
import org.bitcoinj.base.Coin;
import org.bitcoinj.base.Sha256Hash;
import org.bitcoinj.core.Block;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.crypto.ECKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Cadena {

    static final long SUBSIDIO_SATS = 312_500_000L;
    /** A coinbase is spendable (mature) from this many confirmations on. */
    static final int MADUREZ = 100;
    /** Movements listed, newest first (the balances cover all of them). */
    static final int LISTADO_MAX = 50;
    private static final long INTERVALO_S = 600, POLVO = 546;
    private static final HexFormat HEX = HexFormat.of();

    /** An output of a scripthash not spent in a block; gastada: spent by the mempool; altura 0: in the mempool. */
    record Salida(Sha256Hash txid, int pos, int altura, long valor, boolean gastada) { }

    final BitcoinNetwork red;
    final Block genesis;
    private final ECKey clave = new ECKey();
    private final Script propio = ScriptBuilder.createP2WPKHOutputScript(clave), pool;
    /** Makes this process's coinbases unlike any other run's. */
    private final byte[] sal = new byte[8];

    // Guarded by "this".
    private final List<Block> bloques = new ArrayList<>();
    private final Set<Integer> delPool = new HashSet<>();
    /** Confirmed and mempool transactions; heights of the confirmed ones; outpoints spent in blocks. */
    private final Map<Sha256Hash, Transaction> txs = new HashMap<>();
    private final Map<Sha256Hash, Integer> alturas = new HashMap<>();
    private final Set<String> gastadas = new HashSet<>();
    /** Mempool txid → its fee, parents before children. */
    private final LinkedHashMap<Sha256Hash, Long> mempool = new LinkedHashMap<>();
    private double satVb = 2.0;

    /** Genesis and the premined blocks (the own key's) come one each 10 minutes up to now. */
    Cadena(BitcoinNetwork red, Address direccionPool, int preminados) {
        this.red = red;
        new SecureRandom().nextBytes(sal);
        this.pool = ScriptBuilder.createOutputScript(direccionPool);
        genesis = NetworkParameters.of(red).getGenesisBlock();
        anotar(genesis, 0);
        long ahora = ahora();
        for (int i = 1; i <= preminados; i++) agregar(ahora - INTERVALO_S * (preminados - i), false);
    }

    static Address direccion(BitcoinNetwork red, String d) {
        try {
            return AddressParser.getDefault(red).parseAddress(d == null ? "" : d.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("dirección no válida en " + red + ": " + d, e);
        }
    }

    synchronized int altura() { return bloques.size() - 1; }

    synchronized Block punta() { return bloques.get(bloques.size() - 1); }

    /** The 80-byte header at altura, or null. */
    synchronized byte[] cabecera(int altura) {
        return altura < 0 || altura >= bloques.size() ? null : Arrays.copyOf(bloques.get(altura).serialize(), 80);
    }

    /** Blocks mined by the pool (by minar), genesis and premined ones excluded. */
    synchronized int encontrados() { return delPool.size(); }

    synchronized long comisionesMempool() { return mempool.values().stream().mapToLong(Long::longValue).sum(); }

    synchronized double comision() { return satVb; }

    synchronized void fijarComision(double satVb) {
        if (!(satVb > 0)) throw new IllegalArgumentException("comisión no válida: " + satVb);
        this.satVb = satVb;
    }

    /** The pool finds a block now: it confirms the whole mempool and pays subsidy + fees to the pool. */
    synchronized int minar() {
        agregar(Math.max(ahora(), punta().getTimeSeconds() + 1), true);
        return altura();
    }

    /** A signed payment of sats from the own key's outputs to direccion enters the mempool; returns its txid. */
    synchronized String pagar(String direccion, long sats) {
        Address a = direccion(red, direccion);
        if (sats < POLVO || sats > red.maxMoney().value) throw new IllegalArgumentException("importe no válido: " + sats);
        Transaction tx = new Transaction();
        List<Salida> usadas = new ArrayList<>();
        long suma = 0, comision = 0;
        for (Salida s : salidas(scripthash(propio.program()))) {
            if (s.gastada() || !madura(s.txid())) continue;
            usadas.add(s);
            suma += s.valor();
            comision = (long) Math.ceil(satVb * (11 + 68L * usadas.size() + 2 * 43));
            if (suma >= sats + comision) break;
        }
        if (suma < sats + comision || usadas.isEmpty()) throw new IllegalStateException("sin fondos maduros para " + sats + " sats");
        for (Salida s : usadas)
            tx.addInput(new TransactionInput(tx, new byte[0], new TransactionOutPoint(s.pos(), s.txid()), Coin.valueOf(s.valor())));
        tx.addOutput(Coin.valueOf(sats), a);
        if (suma - sats - comision >= POLVO) tx.addOutput(Coin.valueOf(suma - sats - comision), propio);
        Script codigo = ScriptBuilder.createP2PKHOutputScript(clave);
        for (int i = 0; i < usadas.size(); i++) {
            var firma = tx.calculateWitnessSignature(i, clave, codigo, Coin.valueOf(usadas.get(i).valor()), Transaction.SigHash.ALL, false);
            tx.replaceInput(i, tx.getInput(i).withWitness(TransactionWitness.redeemP2WPKH(firma, clave)));
        }
        return aceptar(tx).toString();
    }

    /** Checks tx against the unspent outputs and its scripts, then puts it in the mempool; returns its txid. */
    synchronized Sha256Hash aceptar(Transaction tx) {
        Sha256Hash id = tx.getTxId();
        if (txs.containsKey(id)) return id;
        if (tx.isCoinBase() || tx.getInputs().isEmpty() || tx.getOutputs().isEmpty()) throw new IllegalArgumentException("bad-txns-empty-or-coinbase");
        Map<String, Sha256Hash> gastoMempool = gastoMempool();
        Set<String> propias = new HashSet<>();
        Set<Sha256Hash> fuera = new HashSet<>();
        long entra = 0, sale = 0;
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput in = tx.getInput(i);
            String k = punto(in.getOutpoint().hash(), in.getOutpoint().index());
            Transaction previa = txs.get(in.getOutpoint().hash());
            if (!propias.add(k) || previa == null || in.getOutpoint().index() >= previa.getOutputs().size() || gastadas.contains(k))
                throw new IllegalArgumentException("bad-txns-inputs-missingorspent");
            if (!madura(previa.getTxId())) throw new IllegalArgumentException("bad-txns-premature-spend-of-coinbase");
            if (gastoMempool.containsKey(k)) fuera.add(gastoMempool.get(k));
            TransactionOutput o = previa.getOutput(in.getOutpoint().index());
            try {
                in.getScriptSig().correctlySpends(tx, i, in.getWitness(), o.getValue(), o.getScriptPubKey(), Script.ALL_VERIFY_FLAGS);
            } catch (ScriptException | IllegalArgumentException e) {
                throw new IllegalArgumentException("mandatory-script-verify-flag-failed (" + e.getMessage() + ")");
            }
            entra += o.getValue().value;
        }
        for (TransactionOutput o : tx.getOutputs()) {
            if (o.getValue().value < 0) throw new IllegalArgumentException("bad-txns-vout-negative");
            sale += o.getValue().value;
        }
        if (sale > entra) throw new IllegalArgumentException("bad-txns-in-belowout");
        if (!fuera.isEmpty()) { // a replacement: the conflicting transactions and their descendants leave
            for (Sha256Hash m : mempool.keySet())
                if (tx(m).getInputs().stream().anyMatch(in -> fuera.contains(in.getOutpoint().hash()))) fuera.add(m);
            if (tx.getInputs().stream().anyMatch(in -> fuera.contains(in.getOutpoint().hash())))
                throw new IllegalArgumentException("bad-txns-spends-conflicting-tx");
            long previas = fuera.stream().mapToLong(mempool::get).sum();
            if (entra - sale <= previas) throw new IllegalArgumentException("insufficient fee, rejecting replacement " + id);
            for (Sha256Hash m : fuera) { mempool.remove(m); txs.remove(m); }
        }
        txs.put(id, tx);
        mempool.put(id, entra - sale);
        return id;
    }

    /** The confirmed or mempool transaction, or null. */
    synchronized Transaction tx(Sha256Hash id) { return txs.get(id); }

    /** Electrum's history of a scripthash: [txid, height] in block order, then the mempool's (height 0). */
    synchronized List<Object[]> historial(String sh) {
        List<Object[]> r = new ArrayList<>();
        for (Block b : bloques)
            for (Transaction t : b.getTransactions()) if (toca(t, sh)) r.add(new Object[] {t.getTxId(), alturas.get(t.getTxId())});
        for (Sha256Hash m : mempool.keySet()) if (toca(tx(m), sh)) r.add(new Object[] {m, 0});
        return r;
    }

    /** The outputs paying sh that no block spends (confirmed and mempool ones). */
    synchronized List<Salida> salidas(String sh) {
        Map<String, Sha256Hash> gastoMempool = gastoMempool();
        List<Salida> r = new ArrayList<>();
        for (Block b : bloques) for (Transaction t : b.getTransactions()) salidas(t, sh, gastoMempool, r);
        for (Sha256Hash m : mempool.keySet()) salidas(tx(m), sh, gastoMempool, r);
        return r;
    }

    private void salidas(Transaction t, String sh, Map<String, Sha256Hash> gastoMempool, List<Salida> r) {
        Sha256Hash id = t.getTxId();
        for (TransactionOutput o : t.getOutputs()) {
            String k = punto(id, o.getIndex());
            if (!gastadas.contains(k) && scripthash(o.getScriptBytes()).equals(sh))
                r.add(new Salida(id, o.getIndex(), alturas.getOrDefault(id, 0), o.getValue().value, gastoMempool.containsKey(k)));
        }
    }

    private boolean toca(Transaction t, String sh) {
        for (TransactionOutput o : t.getOutputs()) if (scripthash(o.getScriptBytes()).equals(sh)) return true;
        if (t.isCoinBase()) return false;
        for (TransactionInput in : t.getInputs()) {
            Transaction p = txs.get(in.getOutpoint().hash());
            if (p != null && scripthash(p.getOutput(in.getOutpoint().index()).getScriptBytes()).equals(sh)) return true;
        }
        return false;
    }

    /** Not a coinbase, or one with MADUREZ confirmations by the next block. */
    private boolean madura(Sha256Hash id) {
        Integer h = alturas.get(id);
        return !txs.get(id).isCoinBase() || h != null && h > 0 && bloques.size() - h >= MADUREZ;
    }

    private Map<String, Sha256Hash> gastoMempool() {
        Map<String, Sha256Hash> r = new HashMap<>();
        for (Sha256Hash m : mempool.keySet())
            for (TransactionInput in : tx(m).getInputs()) r.put(punto(in.getOutpoint().hash(), in.getOutpoint().index()), m);
        return r;
    }

    /**
     * The wallet monitor of the pool address: mature coinbase + confirmed receives, immature
     * coinbase (fewer than MADUREZ confirmations), mempool receives; movements newest first.
     */
    synchronized JSONObject billetera(String nombre, Address direccionPool, String direccionMinero) throws JSONException {
        int punta = altura();
        long confirmado = 0, inmaduro = 0, pendiente = 0;
        JSONArray movimientos = new JSONArray();
        String sh = scripthash(pool.program());
        List<Sha256Hash> orden = new ArrayList<>();
        for (Block b : bloques) b.getTransactions().forEach(t -> orden.add(t.getTxId()));
        orden.addAll(mempool.keySet());
        Collections.reverse(orden);
        Set<String> gastoMempool = gastoMempool().keySet();
        for (Sha256Hash id : orden) {
            Transaction t = tx(id);
            int conf = alturas.containsKey(id) ? punta - alturas.get(id) + 1 : 0;
            for (TransactionOutput o : t.getOutputs()) {
                if (!scripthash(o.getScriptBytes()).equals(sh)) continue;
                long v = o.getValue().value;
                boolean libre = !gastadas.contains(punto(id, o.getIndex())) && !gastoMempool.contains(punto(id, o.getIndex()));
                String categoria = !t.isCoinBase() ? "receive" : conf >= MADUREZ ? "generate" : "immature";
                if (libre && conf == 0) pendiente += v;
                else if (libre && categoria.equals("immature")) inmaduro += v;
                else if (libre) confirmado += v;
                movimiento(movimientos, categoria, v, conf, id.toString());
            }
        }
        return new JSONObject().put("name", nombre).put("monitored_address", direccionPool.toString())
                .put("miner_address", direccionMinero).put("confirmed_sats", confirmado)
                .put("immature_sats", inmaduro).put("unconfirmed_sats", pendiente)
                .put("transactions", movimientos);
    }

    private static void movimiento(JSONArray a, String categoria, long sats, int conf, String txid)
            throws JSONException {
        if (a.length() >= LISTADO_MAX) return;
        a.put(new JSONObject().put("category", categoria).put("amount_sats", sats)
                .put("confirmations", conf).put("txid", txid));
    }

    private void agregar(long tiempo, boolean delPool) {
        int altura = bloques.size();
        List<Transaction> lista = new ArrayList<>();
        lista.add(coinbase(altura, 0, null, null));
        mempool.keySet().forEach(m -> lista.add(tx(m)));
        long valor = SUBSIDIO_SATS + comisionesMempool();
        // BIP141: the coinbase commits to the witness root with a zero reserved value.
        Sha256Hash raizW = new Block(0x20000000L, punta().getHash(), null, Instant.EPOCH, 0, 0, lista).getWitnessRoot();
        lista.set(0, coinbase(altura, valor, delPool ? pool : propio, raizW));
        Block b = new Block(0x20000000L, punta().getHash(), null, Instant.ofEpochSecond(tiempo),
                genesis.getDifficultyTarget(), 0, lista);
        mempool.clear();
        anotar(b, altura);
        if (delPool) this.delPool.add(altura);
    }

    private Transaction coinbase(int altura, long valor, Script a, Sha256Hash raizW) {
        Transaction cb = new Transaction();
        cb.addInput(TransactionInput.coinbaseInput(cb, new ScriptBuilder().number(altura).data(sal).build().program())
                .withWitness(TransactionWitness.of(new byte[32])));
        if (a == null) return cb;
        cb.addOutput(Coin.valueOf(valor), a);
        byte[] compromiso = Arrays.copyOf(HEX.parseHex("aa21a9ed"), 36);
        System.arraycopy(Sha256Hash.hashTwice(raizW.getReversedBytes(), new byte[32]), 0, compromiso, 4, 32);
        cb.addOutput(Coin.ZERO, ScriptBuilder.createOpReturnScript(compromiso));
        return cb;
    }

    private void anotar(Block b, int altura) {
        bloques.add(b);
        for (Transaction t : b.getTransactions()) {
            txs.put(t.getTxId(), t);
            alturas.put(t.getTxId(), altura);
            if (!t.isCoinBase()) for (TransactionInput in : t.getInputs()) gastadas.add(punto(in.getOutpoint().hash(), in.getOutpoint().index()));
        }
    }

    private static String punto(Sha256Hash txid, long pos) { return txid + ":" + pos; }

    static Transaction leer(String hex) { return Transaction.read(ByteBuffer.wrap(HEX.parseHex(hex))); }

    /** Electrum's scripthash: SHA-256 of the output script, byte-reversed, hex. */
    static String scripthash(byte[] script) {
        byte[] d = sha256(script);
        for (int i = 0; i < 16; i++) { byte x = d[i]; d[i] = d[31 - i]; d[31 - i] = x; }
        return HEX.formatHex(d);
    }

    static long ahora() { return System.currentTimeMillis() / 1000; }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
