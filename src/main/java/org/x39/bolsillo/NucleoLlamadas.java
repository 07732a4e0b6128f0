package org.x39.bolsillo;

import java.util.Base64;
import java.util.Objects;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.x39.chat.Protocolo;
import org.x39.chat.TransporteWs;

/**
 * Teléfono móvil sobre X39: la {@link Llamada} cableada al
 * {@link TransporteWs} y a la {@link Agenda}.
 *
 * <p>Uso mínimo:
 * <pre>
 *   NucleoLlamadas nc = new NucleoLlamadas(yo, agenda, "wss://..", "tok",
 *       new NucleoLlamadas.Eventos() {...});
 *   nc.arrancar();
 *   nc.llamar(bolsilloBh, true);            // saliente
 *   ... evento listaParaLiveKit(clave, sas, token, room, ...)
 *   nc.aceptar() / nc.colgar()
 * </pre>
 *
 * <p>Toda la máquina de estados corre en un solo hilo de trabajo. Los
 * {@link Eventos} llegan en ese mismo hilo (post a la UI por tu cuenta).
 */
public final class NucleoLlamadas
        implements TransporteWs.Escucha, Llamada.Escucha {

    /** Eventos de negocio para la UI. */
    public interface Eventos {
        /** Estado de la conexión con el servidor. */
        void enLinea(boolean si);
        /** Llamada entrante sonando. */
        void sonando(String bhOtro, String nombre, String callHash, boolean conVideo);
        /** Clave y token disponibles → hora de LiveKit. */
        void listaParaLiveKit(String claveBase64, String sas,
                              String token, String room, boolean soyLlamante,
                              String bhOtro, String nombre, boolean conVideo);
        void colgado();
        void fallo(String motivo);
    }

    public static final String MOTIVO_NO_EN_AGENDA = "x39:no_en_agenda";

    private final Identidad yo;
    private final Agenda agenda;
    private final Eventos eventos;
    private final TransporteWs transporte;
    private final Llamada llamada;
    /**
     * Call state fields are not volatile, so calls, accepts and transport callbacks are posted to
     * this one thread. It is a daemon thread, so it never keeps the process alive.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(tarea -> {
        Thread t = new Thread(tarea, "x39-hilo-llamada"); t.setDaemon(true); return t;
    });

    /**
     * reset() clears these fields. A null claveBase64 or token means the LiveKit launch is still
     * waiting.
     */
    private boolean soyLlamante;
    private String bhOtro;
    private boolean conVideo;
    private String claveBase64, sas, token, room;

    /** Escucha opcional que recibe los mensajes del túnel. */
    public interface EscuchaTunel {
        /** Tipos wg_* / psk: devuelve true si lo atendió. */
        boolean mensajeTunel(String tipo, String texto);
        /** Registro confirmado: indica si venía {@code "tunel": true}. */
        void registrados(boolean tunel);
    }
    /**
     * Volatile because it is set from caller threads and read on the worker. It is copied to a
     * local before use, so a concurrent null cannot slip in between the check and the call.
     */
    private volatile EscuchaTunel escuchaTunel;

    /** Suscriptor de los mensajes del chat ({@link Protocolo}). */
    public interface EscuchaMensajes extends Protocolo.Escucha {}
    private volatile EscuchaMensajes escuchaMensajes;

    public NucleoLlamadas(Identidad yo, Agenda agenda, String urlWs,
                          String authWs, Eventos eventos) {
        this.yo = yo;
        this.agenda = agenda;
        this.eventos = eventos;
        this.transporte = new TransporteWs(urlWs, authWs, this);
        this.llamada = new Llamada(yo.seed, yo.sigPk, yo.bh,
                transporte::enviar, agenda, this);
    }

    /** Tu identidad (huella) — para mostrarla / anunciarla. */
    public String miHuella() { return yo.bh; }
    public byte[] miClaveFirma() { return yo.sigPk; }

    /** Arranca el enlace al WS. */
    public void arrancar() { transporte.conectar(); }
    /**
     * shutdownNow drops queued tasks. Any later execute, including late transport callbacks,
     * throws RejectedExecutionException.
     */
    public void parar() { transporte.cerrar(); hilo.shutdownNow(); }

    /** Fuerza un reintento inmediato (p. ej. al volver la red al teléfono). */
    public void reconectarYa() { transporte.reconectarYa(); }

    /** Pregunta al transporte si {@code host} es una IP interna. */
    public boolean senalPorIpInterna(String host) {
        return transporte.ipInterna(host);
    }

    /** Pasa un aviso de ruta al transporte. */
    public void avisoRutaSenal(TransporteWs.AvisoRuta aviso) {
        transporte.avisoRuta(aviso);
    }

    /** Llama a otro bolsillo. En {@link Eventos#listaParaLiveKit} ya tienes
     *  clave, sas y token. */
    public void llamar(String bhOtro, boolean conVideo) {
        hilo.execute(() -> {
            // The lookup runs before reset(), so an unknown peer reports MOTIVO_NO_EN_AGENDA
            // without touching the current session.
            byte[] sigOtro = agenda.claveFirma(bhOtro);
            if (sigOtro == null) { eventos.fallo(MOTIVO_NO_EN_AGENDA); return; }
            reset();
            soyLlamante = true;
            this.bhOtro = bhOtro;
            this.conVideo = conVideo;
            llamada.llamar(bhOtro, sigOtro, conVideo);
        });
    }

    /** ¿La sesión actual pidió vídeo? */
    public boolean conVideo() { return conVideo; }

    /**
     * Posted to the worker so these run in order after any pending llamar or received message.
     */
    public void aceptar() { hilo.execute(llamada::aceptar); }
    public void rechazar() { hilo.execute(llamada::rechazar); }
    public void colgar() { hilo.execute(llamada::colgar); }



    /** Vincula el receptor de mensajes del túnel ({@code null} para quitarlo). */
    public void escuchaTunel(EscuchaTunel e) {
        this.escuchaTunel = e;
    }

    /** Vincula el suscriptor de mensajes del chat. */
    public void escuchaMensajes(EscuchaMensajes e) {
        this.escuchaMensajes = e;
    }

    /** Pasa un mensaje crudo al servidor. Va en el hilo del núcleo. */
    public void enviarCrudo(String json) {
        // Sent from the worker so it keeps its order relative to call signalling.
        hilo.execute(() -> transporte.enviar(json));
    }

    /** ¿El enlace con el servidor está conectado? */
    public boolean conectado() { return transporte.conectado(); }

    // ── Escucha del transporte ─────────────────────
    @Override public void alAbrir() { hilo.execute(llamada::registrar); }

    @Override public void alRecibir(String json) {
        hilo.execute(() -> {
            String t = tipoDe(json);
            // Online is reported even when no tunnel listener is set.
            if ("registered".equals(t)) eventos.enLinea(true);
            EscuchaTunel et = escuchaTunel;
            if (et != null) {
                if ("registered".equals(t)) {
                    // This is a plain text match that accepts only these two spacings. Any other
                    // layout reads as false.
                    et.registrados(json.contains("\"tunel\": true")
                            || json.contains("\"tunel\":true"));
                } else if (t.startsWith("psk") || t.startsWith("wg_")) {
                    // If the listener returns false, the message falls through to chat or call
                    // routing.
                    if (et.mensajeTunel(t, json)) return;
                }
            }
            // Los tipos del chat van a su suscriptor; el resto, a la Llamada.
            EscuchaMensajes em = escuchaMensajes;
            // Chat types reach the subscriber only if one is set. Otherwise they go to the
            // Llamada.
            if (em != null && esDeMensajes(t)) { repartirMensaje(em, t, json); return; }
            llamada.recibir(json);
        });
    }


    /** ¿El tipo pertenece al chat? */
    private static boolean esDeMensajes(String t) {
        return Protocolo.esDelChat(t);
    }

    /** Reparte el mensaje ya clasificado por {@link Protocolo#repartir}. */
    private void repartirMensaje(EscuchaMensajes em, String t, String json) {
        Protocolo.repartir(t, json, em);
    }

    /** Extrae a mano el valor del campo {@code "type"}; "" si no lo hay. */
    private static String tipoDe(String json) {
        // Uses the first "type" key. The value is the text between the next two quotes after the
        // colon, so {"type":"registered"} gives "registered". It never returns null, so callers
        // can call startsWith safely.
        int k = json.indexOf("\"type\"");
        if (k < 0) return "";
        int a = json.indexOf('"', json.indexOf(':', k) + 1);
        int b = json.indexOf('"', a + 1);
        return (a < 0 || b < 0) ? "" : json.substring(a + 1, b);
    }

    @Override public void alCerrar(String codigo) {
        hilo.execute(() -> eventos.enLinea(false));
    }

    // ── Llamada.Escucha ──
    @Override public void sonando(String bhOtro, String callHash, boolean conVideo) {
        // A new ring starts clean: no token or key of an earlier call may launch this one.
        reset();
        // Records us as the callee and the peer, so intentarLanzar can name the peer later.
        this.soyLlamante = false;
        this.bhOtro = bhOtro;
        this.conVideo = conVideo;
        Agenda.Contacto c = agenda.contacto(bhOtro);
        // Falls back to the bh when the contact has no agenda entry.
        eventos.sonando(bhOtro, c != null ? c.nombre : bhOtro, callHash, conVideo);
    }

    @Override public void claveLista(byte[] secreto, String sas) {
        // Unpadded Base64, so a 32-byte secret becomes 43 characters instead of 44.
        this.claveBase64 = Base64.getEncoder().withoutPadding()
                .encodeToString(secreto);
        this.sas = sas;
        intentarLanzar();
    }

    @Override public void token(String lkToken, String room) {
        this.token = lkToken;
        this.room = room;
        intentarLanzar();
    }

    /** A failed call leaves nothing behind for the next one. */
    @Override public void error(String motivo) { reset(); eventos.fallo(motivo); }

    /**
     * Clears the state before notifying, so a new llamar from the UI starts clean.
     */
    @Override public void colgado() { reset(); eventos.colgado(); }

    /** Clave y token pueden llegar en cualquier orden: cuando están ambos,
     *  dispara el LiveKit. */
    private void intentarLanzar() {
        // Fires only once both key and token have arrived, whichever came first.
        if (claveBase64 == null || token == null) return;
        Agenda.Contacto c = agenda.contacto(bhOtro);
        eventos.listaParaLiveKit(claveBase64, sas, token, room,
                soyLlamante, bhOtro, c != null ? c.nombre : bhOtro, conVideo);
    }

    private void reset() {
        soyLlamante = false;
        bhOtro = null;
        conVideo = false;
        claveBase64 = sas = token = room = null;
    }
}
