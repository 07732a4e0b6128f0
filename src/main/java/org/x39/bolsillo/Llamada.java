/*
 * Runs one 1:1 call at a time over a string Transporte: outgoing messages are built as JSON and
 * sent with tx.enviar, incoming frames enter through recibir and are dispatched by their "type",
 * and results reach the app only through Escucha callbacks. All call state lives in instance
 * fields that reset() clears, so starting a call or receiving a ring discards any call in
 * progress. Key material comes from X39Core: each side makes a signed offer, verifies the other's,
 * encapsulates against the other's key, and derivar combines both secrets once the second one
 * exists. Failures in the public entry points go to esc.error instead of being thrown, while
 * enviarSimple drops send failures silently.
 */
package org.x39.bolsillo;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import java.security.SecureRandom;

import org.json.JSONObject;
import org.x39.chat.Protocolo;

/**
 * Estado y negociación de una llamada 1:1 (protocolo v2).
 *
 * Flujo:
 *  - A llama: envía "call" con su oferta firmada (clave de encapsulado).
 *  - B recibe "ring": verifica la oferta con la clave de firma de A que
 *    tiene en su agenda; al aceptar envía "accept" con su propia oferta.
 *  - Cada parte encapsula contra la clave del otro y envía "kem" firmado.
 *  - Con ambos secretos, cada parte deriva la clave compartida y el SAS.
 */
public final class Llamada {

    /**
     * Every outbound message, including registration, leaves through enviar as a JSON string.
     */
    public interface Transporte { void enviar(String json); }
    /** Clave de firma conocida para el bh del otro (null = desconocida). */
    public interface Contactos { byte[] claveFirma(String bh); }

    /**
     * Callbacks run synchronously on the thread that called recibir or the public method;
     * claveLista fires only once both secrets are known.
     */
    public interface Escucha {
        void sonando(String deBh, String callHash, boolean video);
        void claveLista(byte[] key, String sas);
        void token(String jwt, String room); // token de sala listo
        void colgado();
        void error(String motivo);
    }

    /**
     * Sent as "v" on call, accept and kem; exigirVersion rejects incoming ring, accepted and kem
     * frames whose "v" differs.
     */
    public static final int PROTO = 2;
    public static final String MOTIVO_NO_DISPONIBLE = "x39:no_disponible";
    public static final String MOTIVO_ERROR_SERVIDOR = "x39:error_servidor";
    /** Motivo de error para versiones de protocolo incompatibles. */
    public static final String MOTIVO_VERSION = "x39:version_incompatible";

    /**
     * Length of the signature cut from each offer; with PK_LEN and SK_LEN it fixes how callOffer's
     * output is sliced.
     */
    private static final int SIG_LEN = 4627;
    private static final int PK_LEN = Mensajeria.KEM_PK;
    private static final int SK_LEN = Mensajeria.KEM_SK;
    private static final SecureRandom RNG = new SecureRandom();

    private final byte[] miSeed;
    private final byte[] miSigPk;
    private final String miBh;
    private final Transporte tx;
    private final Escucha esc;
    private final Contactos contactos;

    // estado de la llamada en curso
    private String callHash, bhOtro;
    /**
     * The caller draws callSalt and the callee copies it from the ring, so both feed the same salt
     * into offers and derivation.
     */
    private byte[] callSalt, sigPkOtro;
    /**
     * miDk never leaves the device; alKem uses it to decapsulate the other side's ciphertext.
     */
    private byte[] miEk, miDk, ssMio;        // mis claves de encapsulado y mi secreto
    private byte[] ekOtro, ssOtro, sigOtro;  // los del otro
    private String tsOtro;
    /**
     * Fixes the argument order in derivar so both sides pass the caller's values first.
     */
    private boolean soyLlamante;

    public Llamada(byte[] miSeed, byte[] miSigPk, String miBh,
                   Transporte tx, Contactos contactos, Escucha esc) {
        this.miSeed = miSeed; this.miSigPk = miSigPk; this.miBh = miBh;
        this.tx = tx; this.contactos = contactos; this.esc = esc;
    }

    /** Envía el mensaje de registro por el transporte. */
    public void registrar() {
        try {
            tx.enviar(Protocolo.registro(MotorX39.UNICO, miSeed, miSigPk, miBh));
        } catch (Exception e) {
            esc.error(msg(e));
        }
    }

    // ── A llama a B ────────────────────────────────────────────────

    public void llamar(String bhOtro, byte[] sigPkOtro, boolean video) {
        try {
            // Clears leftovers from any earlier call before new values are set.
            reset();
            soyLlamante = true;
            this.bhOtro = bhOtro; this.sigPkOtro = sigPkOtro;
            // 32 random bytes become a 64-character lowercase hex call id.
            this.callHash = hex(rand(32));
            this.callSalt = rand(32);
            String ts = ahora();
            byte[] of = X39Core.callOffer(callHash, miBh, bhOtro, 0,
                    callSalt, miSeed, ts);
            // The offer is split in order into encapsulation key, decapsulation key and signature;
            // only ek and sig are sent.
            miEk = corte(of, 0, PK_LEN);
            miDk = corte(of, PK_LEN, PK_LEN + SK_LEN);
            byte[] sig = corte(of, PK_LEN + SK_LEN, PK_LEN + SK_LEN + SIG_LEN);
            JSONObject inv = new JSONObject()
                    .put("type", "call").put("v", PROTO)
                    .put("to", bhOtro).put("call_hash", callHash)
                    .put("call_salt", b64(callSalt))
                    .put("media", video ? "video" : "audio")
                    .put("offer", ofertaJson(miEk, sig, miBh, ts));
            tx.enviar(inv.toString());
        } catch (Exception e) {
            esc.error(msg(e));
        }
    }

    // ── B responde ─────────────────────────────────────────────────

    public void aceptar() {
        try {
            // Relies on callHash, callSalt and bhOtro stored by the preceding ring.
            String ts = ahora();
            byte[] of = X39Core.callOffer(callHash, miBh, bhOtro, 0,
                    callSalt, miSeed, ts);
            miEk = corte(of, 0, PK_LEN);
            miDk = corte(of, PK_LEN, PK_LEN + SK_LEN);
            byte[] sig = corte(of, PK_LEN + SK_LEN, PK_LEN + SK_LEN + SIG_LEN);
            JSONObject acc = new JSONObject()
                    .put("type", "accept").put("v", PROTO).put("call_hash", callHash)
                    .put("offer", ofertaJson(miEk, sig, miBh, ts));
            tx.enviar(acc.toString());
            // The callee encapsulates at once because ekOtro is already known from the ring; the
            // caller does this only in alAceptar.
            encapsularYEnviar();
        } catch (Exception e) {
            esc.error(msg(e));
        }
    }

    public void rechazar() {
        // The listener is told the call ended even when nothing was sent because callHash is null
        // or the send failed.
        enviarSimple("reject");
        esc.colgado();
    }

    public void colgar() {
        enviarSimple("hangup");
        esc.colgado();
    }

    // ── despacho de mensajes entrantes ─────────────────────────────

    public void recibir(String json) {
        try {
            JSONObject m = new JSONObject(json);
            // Unknown types pass with no effect; bad JSON or a missing field ends in esc.error.
            switch (m.getString("type")) {
                case "ring":        alSonar(m); break;
                case "accepted":    alAceptar(m); break;
                case "kem":         alKem(m); break;
                case "token":       esc.token(m.getString("jwt"), m.getString("room")); break;
                case "unavailable": esc.error(MOTIVO_NO_DISPONIBLE); break;
                case "reject": case "hangup": esc.colgado(); break;
                case "error":       esc.error(m.optString("motivo", MOTIVO_ERROR_SERVIDOR)); break;
                case "registered":  break;
            }
        } catch (Exception e) {
            esc.error(msg(e));
        }
    }

    private void alSonar(JSONObject m) throws Exception {
        exigirVersion(m);
        reset();
        soyLlamante = false;
        this.callHash = m.getString("call_hash");
        this.callSalt = unb64(m.getString("call_salt"));
        this.bhOtro = m.getString("from");
        this.sigPkOtro = contactos.claveFirma(bhOtro);
        // callHash is already set, so the reject is really sent; the app's listener is not told of
        // this ring.
        if (sigPkOtro == null) { enviarSimple("reject"); return; } // llamante desconocido: se rechaza
        JSONObject of = m.getJSONObject("offer");
        this.ekOtro = unb64(of.getString("ek"));
        this.tsOtro = of.getString("ts");
        this.sigOtro = unb64(of.getString("sig"));
        // The app hears of the ring only if this returns normally; anything it throws goes to
        // esc.error.
        X39Core.callVerifyOffer(callHash, bhOtro, miBh, 0, ekOtro,
                callSalt, tsOtro, sigOtro, sigPkOtro);
        esc.sonando(bhOtro, callHash, "video".equals(m.optString("media", "audio")));
    }

    private void alAceptar(JSONObject m) throws Exception {
        exigirVersion(m);
        JSONObject of = m.getJSONObject("offer");
        this.ekOtro = unb64(of.getString("ek"));
        this.tsOtro = of.getString("ts");
        this.sigOtro = unb64(of.getString("sig"));
        // Checked with the sigPkOtro given to llamar and the hash and salt this side generated.
        X39Core.callVerifyOffer(callHash, bhOtro, miBh, 0, ekOtro,
                callSalt, tsOtro, sigOtro, sigPkOtro);
        encapsularYEnviar();
    }

    private void alKem(JSONObject m) throws Exception {
        exigirVersion(m);
        byte[] ct = unb64(m.getString("ct"));
        String ts = m.getString("ts");
        byte[] sig = unb64(m.getString("sig"));
        // A kem for a different pair of parties is refused and reported as MOTIVO_ERROR_SERVIDOR.
        if (!bhOtro.equals(m.getString("from")) || !miBh.equals(m.getString("to")))
            throw new Exception(MOTIVO_ERROR_SERVIDOR);
        X39Core.callKemVerify(callHash, bhOtro, miBh, 0, ct, ts, sig, sigPkOtro);
        this.ssOtro = X39Core.callDecapsulate(miDk, ct);
        derivar();
    }

    // ── internos ───────────────────────────────────────────────────

    private void encapsularYEnviar() throws Exception {
        byte[] enc = X39Core.callEncapsulate(ekOtro);
        // The first PK_LEN bytes are sent as the ciphertext and the next 32 are kept as this
        // side's secret.
        byte[] ct = corte(enc, 0, PK_LEN);
        ssMio = corte(enc, PK_LEN, PK_LEN + 32);
        String ts = ahora();
        byte[] sig = X39Core.callKemSign(callHash, miBh, bhOtro, 0, ct, ts, miSeed);
        JSONObject m = new JSONObject()
                .put("type", "kem").put("v", PROTO).put("call_hash", callHash)
                .put("from", miBh).put("to", bhOtro).put("ts", ts)
                .put("ct", b64(ct)).put("sig", b64(sig));
        tx.enviar(m.toString());
        // For the caller this normally runs before the callee's kem arrives, so derivar returns
        // early and alKem finishes the job.
        derivar();
    }

    // rechaza mensajes de otra versión de protocolo
    private void exigirVersion(JSONObject m) throws Exception {
        // A missing "v" reads as -1, which never equals PROTO, so it is rejected too.
        if (m.optInt("v", -1) != PROTO) throw new Exception(MOTIVO_VERSION);
    }

    private void derivar() {
        // Called once per secret; only the second call produces the key and SAS.
        if (ssMio == null || ssOtro == null) return;
        byte[] k;
        if (soyLlamante) { // ss_A = mi ss, ss_B = la suya
            k = X39Core.callDerive(miBh, bhOtro, miEk, ekOtro, ssMio, ssOtro, callHash, callSalt, 0);
        } else {           // del destinatario: ss_A = la suya, ss_B = mia
            k = X39Core.callDerive(bhOtro, miBh, ekOtro, miEk, ssOtro, ssMio, callHash, callSalt, 0);
        }
        esc.claveLista(k, X39Core.callSas(k, callHash));
    }

    private void enviarSimple(String type) {
        // Without a call in progress nothing is sent.
        if (callHash == null) return;
        try { tx.enviar(new JSONObject().put("type", type).put("call_hash", callHash).toString()); }
        catch (Exception ignored) { }
    }

    private void reset() {
        callHash = null; callSalt = null; bhOtro = null; sigPkOtro = null;
        miEk = miDk = ekOtro = sigOtro = ssMio = ssOtro = null;
        tsOtro = null;
        soyLlamante = false;
    }

    private static JSONObject ofertaJson(byte[] ek, byte[] sig, String fromBh, String ts) throws Exception {
        return new JSONObject().put("ek", b64(ek)).put("sig", b64(sig))
                .put("from_bh", fromBh).put("ts", ts);
    }

    /**
     * Seconds precision in UTC; the pattern appends a literal Z.
     */
    private static String ahora() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .format(OffsetDateTime.now(ZoneOffset.UTC));
    }

    private static byte[] rand(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }
    /**
     * Copies bytes [a, b); if b is past src.length it throws, and the public callers turn that
     * into esc.error.
     */
    private static byte[] corte(byte[] src, int a, int b) {
        byte[] out = new byte[b - a]; System.arraycopy(src, a, out, 0, out.length); return out;
    }
    private static String b64(byte[] b) { return Base64.getEncoder().withoutPadding().encodeToString(b); }
    /**
     * The JDK decoder accepts the unpadded output of b64 as well as padded input.
     */
    private static byte[] unb64(String s) { return Base64.getDecoder().decode(s); }
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        // For byte 0xFF, x >> 4 gives -1 and & 0xF masks it to 15, so it prints "ff".
        for (byte x : b) { s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16)); }
        return s.toString();
    }
    /**
     * Some exceptions have no message, so the class name keeps esc.error from getting null.
     */
    private static String msg(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
}
