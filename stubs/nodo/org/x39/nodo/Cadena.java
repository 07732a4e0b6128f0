// The own node's chain, in memory, for NodoPropio: blocks from genesis (height 0), each with a
// SHA-256d hash over height|prev hash|time|nonce and a coinbase of subsidy + the fees it confirms;
// the mempool of payments; and what the pool's wallet monitor sees of both for its address (the
// balances and movements bitcoind's getbalances/listtransactions would give). Nothing is canned:
// every number comes from the blocks and payments made so far.
package org.x39.nodo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Cadena {

    static final long SUBSIDIO_SATS = 312_500_000L;
    /** A coinbase is spendable (mature) from this many confirmations on. */
    static final int MADUREZ = 100;
    /** Fee of each payment: one P2WPKH input and two outputs (141 vB) at 3 sat/vB. */
    static final long COMISION_PAGO = 141L * 3;
    static final long MAX_SATS = 21_000_000L * 100_000_000L;
    /** Movements listed, newest first (the balances cover all of them). */
    static final int LISTADO_MAX = 50;
    private static final long INTERVALO_S = 600;
    private static final HexFormat HEX = HexFormat.of();

    record Pago(String txid, String direccion, long sats, long comision, long tiempo) { }

    record Bloque(int altura, String hash, String previo, long tiempo, long nonce, String coinbaseTxid,
                  long recompensa, boolean delPool, List<Pago> pagos) { }

    private final String direccionPool;
    /** Makes this process's txids unlike any other run's. */
    private final String sal = Long.toHexString(new SecureRandom().nextLong());

    // Guarded by "this".
    private final List<Bloque> bloques = new ArrayList<>();
    private final List<Pago> mempool = new ArrayList<>();
    private long pagosHechos;
    private int encontrados;

    /** Genesis and the premined blocks belong to other miners: one each 10 minutes up to now. */
    Cadena(String direccionPool, int preminados) {
        this.direccionPool = direccionPool;
        long ahora = ahora();
        for (int i = 0; i <= preminados; i++) agregar(ahora - INTERVALO_S * (preminados - i), false, List.of());
    }

    synchronized int altura() { return bloques.size() - 1; }

    synchronized Bloque punta() { return bloques.get(bloques.size() - 1); }

    /** Blocks mined by this process (by the pool), genesis and premined ones excluded. */
    synchronized int encontrados() { return encontrados; }

    synchronized long comisionesMempool() {
        return mempool.stream().mapToLong(Pago::comision).sum();
    }

    /** The pool finds a block now: it confirms the whole mempool and pays subsidy + fees to the pool. */
    synchronized Bloque minar() {
        Bloque b = agregar(Math.max(ahora(), punta().tiempo() + 1), true, List.copyOf(mempool));
        mempool.clear();
        encontrados++;
        return b;
    }

    /** A payment of sats to direccion enters the mempool; returns its txid. */
    synchronized String pagar(String direccion, long sats) {
        String d = direccion == null ? "" : direccion.trim();
        if (!d.matches("[A-Za-z0-9]{14,90}")) throw new IllegalArgumentException("dirección no válida: " + direccion);
        if (sats <= 0 || sats > MAX_SATS) throw new IllegalArgumentException("importe no válido: " + sats);
        String unico = "pago|" + sal + "|" + (++pagosHechos) + "|" + d + "|" + sats + "|" + System.nanoTime();
        String txid = HEX.formatHex(sha256(unico.getBytes(StandardCharsets.UTF_8)));
        mempool.add(new Pago(txid, d, sats, COMISION_PAGO, ahora()));
        return txid;
    }

    /**
     * The wallet monitor of the pool address: mature coinbase + confirmed receives, immature
     * coinbase (fewer than MADUREZ confirmations), mempool receives; movements newest first.
     */
    synchronized JSONObject billetera(String nombre, String direccionMinero) throws JSONException {
        int punta = altura();
        long confirmado = 0, inmaduro = 0, pendiente = 0;
        JSONArray movimientos = new JSONArray();
        for (int i = mempool.size() - 1; i >= 0; i--) {
            Pago p = mempool.get(i);
            if (!p.direccion().equals(direccionPool)) continue;
            pendiente += p.sats();
            movimiento(movimientos, "receive", p.sats(), 0, p.txid());
        }
        for (int h = punta; h >= 0; h--) {
            Bloque b = bloques.get(h);
            int conf = punta - h + 1;
            for (int i = b.pagos().size() - 1; i >= 0; i--) {
                Pago p = b.pagos().get(i);
                if (!p.direccion().equals(direccionPool)) continue;
                confirmado += p.sats();
                movimiento(movimientos, "receive", p.sats(), conf, p.txid());
            }
            if (!b.delPool()) continue;
            boolean maduro = conf >= MADUREZ;
            if (maduro) confirmado += b.recompensa(); else inmaduro += b.recompensa();
            movimiento(movimientos, maduro ? "generate" : "immature", b.recompensa(), conf, b.coinbaseTxid());
        }
        return new JSONObject().put("name", nombre).put("monitored_address", direccionPool)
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

    private Bloque agregar(long tiempo, boolean delPool, List<Pago> pagos) {
        int altura = bloques.size();
        String previo = altura == 0 ? "0".repeat(64) : bloques.get(altura - 1).hash();
        // A token proof of work: the hash, shown byte-reversed as bitcoind does, starts with 12 zero bits.
        long nonce = -1;
        byte[] d;
        do {
            d = sha256(sha256((altura + "|" + previo + "|" + tiempo + "|" + (++nonce)).getBytes(StandardCharsets.UTF_8)));
        } while (d[31] != 0 || (d[30] & 0xF0) != 0);
        String hash = HEX.formatHex(invertido(d));
        String coinbase = HEX.formatHex(invertido(sha256(sha256(("coinbase|" + altura + "|" + hash)
                .getBytes(StandardCharsets.UTF_8)))));
        long recompensa = SUBSIDIO_SATS + pagos.stream().mapToLong(Pago::comision).sum();
        Bloque b = new Bloque(altura, hash, previo, tiempo, nonce, coinbase, recompensa, delPool, pagos);
        bloques.add(b);
        return b;
    }

    static long ahora() { return System.currentTimeMillis() / 1000; }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] invertido(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }
}
