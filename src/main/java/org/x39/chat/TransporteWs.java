package org.x39.chat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Enlace WebSocket con el servidor de señalización: conecta en su propio hilo, manda el PIN en
 * el saludo ({@code Authorization: Bearer <pin>}) cuando lo hay y, mientras no se cierre, vuelve
 * a conectar con espera creciente (1 s, doblando hasta 30 s).
 *
 * <p>Con {@link #ipInterna} el enlace va a otra dirección (la interna del túnel) con el mismo
 * puerto y ruta; sus fallos seguidos y su apertura se avisan por {@link AvisoRuta}.
 */
public final class TransporteWs {

    /** Lo que pasa en el enlace. */
    public interface Escucha {
        void alAbrir();
        void alRecibir(String json);
        void alCerrar(String codigo);
    }

    /** Cómo le va a la ruta interna. */
    public interface AvisoRuta {
        void rutaInternaFalla(int fallosSeguidos);
        void rutaInternaAbre();
    }

    private static final long ESPERA_MIN_MS = 1000, ESPERA_MAX_MS = 30_000;

    private final String url;
    private final String auth;
    private final Escucha escucha;
    private final OkHttpClient cliente = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();
    /** Un solo hilo abre, programa los reintentos y cambia de ruta: nada de esto se pisa. */
    private final ScheduledExecutorService reloj = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "x39-senal");
        t.setDaemon(true);
        return t;
    });

    private volatile WebSocket ws;
    private volatile boolean abierto;
    private volatile boolean parado = true;
    private volatile String hostInterno;
    private volatile AvisoRuta aviso;
    /** Cada socket lleva su número; los avisos de uno ya sustituido se ignoran. */
    private int generacion;
    private long espera = ESPERA_MIN_MS;
    private int fallosInternos;

    public TransporteWs(String url, String auth, Escucha e) {
        this.url = url == null ? "" : url.trim();
        this.auth = auth == null ? "" : auth.trim();
        this.escucha = e;
    }

    /** Empieza a conectar (y a reconectar) en su hilo. */
    public void conectar() {
        parado = false;
        reloj.execute(this::abrir);
    }

    /** Cierra el enlace y deja de reconectar. */
    public void cerrar() {
        parado = true;
        reloj.execute(() -> {
            generacion++;
            WebSocket w = ws;
            ws = null;
            boolean estaba = abierto;
            abierto = false;
            if (w != null) w.close(1000, "adios");
            if (estaba) escucha.alCerrar("cerrado");
        });
    }

    /** Reintenta ya, sin esperar a que venza la espera. */
    public void reconectarYa() {
        reloj.execute(() -> {
            espera = ESPERA_MIN_MS;
            if (!parado && !abierto) abrir();
        });
    }

    /** Manda un texto; false si el enlace no está abierto. */
    public boolean enviar(String json) {
        WebSocket w = ws;
        return abierto && w != null && w.send(json);
    }

    public boolean conectado() {
        return abierto;
    }

    /**
     * Lleva el enlace a {@code host} (la IP interna del túnel) o, con null, de vuelta al host de
     * la URL. Si cambia, se reconecta ya. Devuelve si cambió.
     */
    public boolean ipInterna(String host) {
        String h = host == null || host.isEmpty() ? null : host;
        if (h == null ? hostInterno == null : h.equals(hostInterno)) return false;
        hostInterno = h;
        reloj.execute(() -> {
            fallosInternos = 0;
            espera = ESPERA_MIN_MS;
            soltar("ruta");
            if (!parado) abrir();
        });
        return true;
    }

    public void avisoRuta(AvisoRuta a) {
        this.aviso = a;
    }

    // ── En el hilo del reloj ──

    private void abrir() {
        if (parado) return;
        WebSocket viejo = ws;
        if (viejo != null) return;
        final int gen = ++generacion;
        final boolean interna = hostInterno != null;
        Request.Builder r;
        try {
            r = new Request.Builder().url(destino());
        } catch (IllegalArgumentException e) {
            fallo(gen, interna, "url");
            return;
        }
        if (!auth.isEmpty()) r.header("Authorization", "Bearer " + auth);
        ws = cliente.newWebSocket(r.build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response resp) {
                reloj.execute(() -> {
                    if (gen != generacion) { w.close(1000, "sustituido"); return; }
                    abierto = true;
                    espera = ESPERA_MIN_MS;
                    if (interna) {
                        fallosInternos = 0;
                        AvisoRuta a = aviso;
                        if (a != null) a.rutaInternaAbre();
                    }
                    escucha.alAbrir();
                });
            }

            @Override public void onMessage(WebSocket w, String texto) {
                if (gen == generacion) escucha.alRecibir(texto);
            }

            @Override public void onClosing(WebSocket w, int codigo, String motivo) {
                w.close(1000, null);
            }

            @Override public void onClosed(WebSocket w, int codigo, String motivo) {
                reloj.execute(() -> fallo(gen, interna, String.valueOf(codigo)));
            }

            @Override public void onFailure(WebSocket w, Throwable t, Response resp) {
                String codigo = resp != null ? String.valueOf(resp.code()) : t.getClass().getSimpleName();
                reloj.execute(() -> fallo(gen, interna, codigo));
            }
        });
    }

    /** El socket {@code gen} se cayó o no llegó a abrir: se avisa y se programa el reintento. */
    private void fallo(int gen, boolean interna, String codigo) {
        if (gen != generacion) return;
        ws = null;
        abierto = false;
        escucha.alCerrar(codigo);
        if (interna) {
            AvisoRuta a = aviso;
            fallosInternos++;
            if (a != null) a.rutaInternaFalla(fallosInternos);
        }
        if (parado) return;
        long e = espera;
        espera = Math.min(espera * 2, ESPERA_MAX_MS);
        reloj.schedule(this::abrir, e, TimeUnit.MILLISECONDS);
    }

    private void soltar(String motivo) {
        generacion++;
        WebSocket w = ws;
        ws = null;
        boolean estaba = abierto;
        abierto = false;
        if (w != null) w.cancel();
        if (estaba) escucha.alCerrar(motivo);
    }

    /** La URL con el host interno puesto, si lo hay. */
    private String destino() {
        String h = hostInterno;
        if (h == null) return url;
        // OkHttp's HttpUrl only takes http(s); ws(s) maps onto it with the same port and path.
        HttpUrl u = HttpUrl.get(url.replaceFirst("(?i)^ws", "http"));
        return u.newBuilder().host(h).build().toString().replaceFirst("^http", "ws");
    }
}
