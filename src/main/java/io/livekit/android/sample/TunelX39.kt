package io.livekit.android.sample

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.os.ConfigurationCompat

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

import java.io.BufferedReader
import java.io.StringReader
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import org.x39.bolsillo.NucleoLlamadas
import org.x39.bolsillo.X39Core

/**
 * El túnel WireGuard hacia el servidor de señalización.
 *
 * La clave PRIVADA de WireGuard se genera en el móvil y se sella en la Bóveda. La PSK se
 * pide al servidor con una cápsula KEM hecha contra su clave pública fijada por huella.
 */
object TunelX39 : NucleoLlamadas.EscuchaTunel {

    private const val PREF = "x39tunel"
    private const val SELLADO_WG = "wg-privada"
    private const val SELLADO_PSK = "wg-psk"
    private const val RENOVAR_ANTES_S = 3600L   // pedir PSK nueva 1 h antes de que caduque
    private const val VIDA_PSK_S = 86400L       // vida pedida para la PSK: un día
    private const val COLAPSA_CAMBIOS_MS = 3000L
    private const val CUARENTENA_MS = 30000L
    private const val CUARENTENA_MAX_MS = 300000L
    private const val ESPERA_MAX_MS = 15000L
    private const val FALLOS_ASENTADO = 3
    private const val FALLOS_EN_PRUEBA = 1
    private const val OLVIDO_MS = 120000L
    private const val PARA_ASENTARSE_MS = 60000L
    private const val IP_SENAL_INTERNA = "10.39.0.1"
    private const val FIJO_DIRECCION = "10.39.0.2/32"
    private const val FIJO_ENDPOINT = "203.0.113.10:51820"
    private const val FIJO_SERVIDOR_WG = "4f4NuEiaBsQ6V0D0/2nfvbT3d1XMh/dK87BS/P4vpQ0="
    private const val SERVIDOR_KEM_PK_B64 = "nAI89HgXRfoQocXAA2SqR+pV0RCCH/gE7MIXugqdN7C/MLuueSm7epKBVyJbv6yyElcu79ZC7km2HdnILfNvQjMoQiNOdlyV/Mt/zMpsA4FiWmdo1ORdfCInG9eDLntZvDzIkfcVR6WjmzZt+7tZMyeEScd9tmTG9UmNePk33ys4S/hizTSqNWMRDCiGHMw7EHQ2Fny0oIWxOzPARmM0m+uSbTlQ1Jg86KqRxEIUu+VkRVNnbQo00LQEO/mcgCnLUuZqWrpfEDnCwGduHzNsU/KNSaQdGoeENlLJSDF5Kqg4qqqzm3Mus+SJsQRzSkyXclNZJ/Vl+OEadruChUGDxtKmIdBAfVuY+XnBI/wBsdccJqPFbqh963xPNfQfH4W9qPDEAncltCfFgXHMK+DPIsI81wpggxN7oEtxjYNlCUG5SkM7NLi2fXeIWMiXdIHCfaZ06xB74DMeLIB6/vOooLo4NDo2LXNlfnYHOsQHKCwG9UmA02gh8wp9FieWCicrLrkbERBySnFDd2nBPWVsuxF5YGGSdfuEpDNA72EX87TNnLdOxbi9HfSI88Og6hDPuSlqY6FhAhMbWBMg1GbOzVlGUPJxOIQjVqRZHZNPaluLe6PMVdwnVPSxSEFtFtx5nVlc92eiQEatBQQegnFqZvqzaiG83HwAdANqkkmTN8xvrfdn62BFMdjODmsha6BXbyJdf7uqLnysWeem9Yij74QPVYx+WvBEMeaezJULziWH1rwIEYd81ViNH7KPYLqogykkIPyI8pYUWsLIYSpp2poLiagi2OmYlSaLuwwewiPFa+yYg+POVrwl4mPFI4QC+qdHCzB/FYMFwlqeYjWMbbJZWsYHRKqMfEwgGwEcVTJZXFkmeQKGpmpgOKtOgjYGd9q4DqcPGfPKE+tBMAGM66kfmNC/AZym/iaqfeCceJoPizNm8cwh/Jc82mqAdtW/u6GQstQVzkFGisqGwrOY1zVsZMV3inA7Qbhqw5WVsUsQYTVKmLQ8V7at3sY8e7Smq/CoIVtx9ggxlwG0gJSs7FIWw6MjZ0gP+IKJR+eF+2IiD5HPM5BblNALJFw51pyks2kF1Xo6O2ppj3toRwnLwQpxfOWea1xOXpUd0SlSliFUwxZYGZaBtpG9nCC41Ko1mwiVHKFda8aup2MpNWQZ+5cWg1gUnEyfb6QGLuIoxtZjkAoX6nFUklkFPns8V3ZVANdBQzUc0ahVTZMW6wBr8kTO0cI6WUgXdbUyYWTFphl8CABE6hRtPIEY3mdrIGFYP/mYIFYrdJErGaM71je2Ympo0lrAKacwLPQWUVKCa8d6bzXK3kKaC/BihVcuE8SDyWInU7YhONnIELQ8WXtevRmHUlZuFUq/AfklP/prxpybtgcU0dM2liyXXrp+TatBo9Qu1QgVy7xlXokfNxFtqsGf0Og25JAzWGFHBThPD1fHkKkyE7ERgQl4qgUlTeYLf7fAsUdrmAoRK6C9CExLnRIqWzZS4NCk4xO8MdhSoBKw38pBbbRG0LCAtqS5YYwVsMNJqCo7rRhBX5BC6KcoK5B9QGvKIqOgWAsJBjwbr0fC2NxLN5l8ARqM++MB2rsuq+p7hupPEQpqZjs5fxeExUqRNCxbavkeRWZ6pSREauDHvsR/xbt8k1OS5VNG5JeCdBo0o/qyDMRHEQhK5QubZqAiZ4owfgmrcjPDaYZi1BZEeRYTrpKi/4ZilJajE2iYFoaov0SnyaS6uotc7zlpTrR7EMdsUkCFRESPjEIRx0F6oGJtsrRiD4Sw1xMhsqulq4dC2xHIW+XAJgsfgEZKimpy4txgAWlsWOXLtZB8/pi+KpdgL4EGnaJlddoIb+R4eYxJZACX4olVkOG8l8szKYmzWqYxmsglssoL52hBlBGe4EMjSeBsd7ZKoRovJ0dIiLVVLJyzbVKJ9dU31wyFzVY8KJU6TDR39ISG+oCXlBbLFOFtqUq/9HqvVNjJYdGLY/c1DFBlFUtTAxyiinCps9CrP7pPZBxkMxBPVMnIx+WO8Equy6xE/Blh5LCVchNUGoleRlqzZ2TJzHXPbEHbhbqUIM6XDb/T2dXOs3MkPbY="

    /** Huella fija de la clave KEM del servidor del túnel. */
    const val HUELLA_SERVIDOR =
        "ea49d777d751d3281bfe7e6ad2d832d1a650e82bbe4da42bca3423b0e42fd863"

    private var backend: GoBackend? = null
    private lateinit var ctx: Context

    enum class Fase {
        APAGADO,            // toggle off
        SIN_VPN_PERMISO,    // falta el permiso de VPN del sistema
        ESPERANDO_ALTA,     // alta de la clave pedida al servidor por la señalización
        ESPERANDO_PSK,      // PSK pedida, esperando la respuesta
        LEVANTANDO,         // WireGuard levantando el túnel
        PROTEGIDO,          // túnel arriba con PSK
        PROTEGIDO_SIN_PSK,  // túnel arriba sin PSK
        FALLO,              // se cayó, hubo error o no hubo respuesta
    }

    @Volatile
    var fase: Fase = Fase.APAGADO
        private set
    @Volatile
    private var motivo: Motivo = Motivo.NINGUNO
    @Volatile
    private var motivoDetalle: String = ""

    private enum class Motivo {
        NINGUNO, CAYO, ALTA, PSK, SIN_RESPUESTA_ALTA, SIN_RESPUESTA_PSK, OTRO,
    }

    /** Estado de la ruta de la señalización por el túnel. */
    private enum class RutaSenal {
        FUERA, EN_PRUEBA, ASENTADO,
    }

    /** La PSK pedida queda retenida hasta que el servidor confirma con psk_ok;
     *  solo entonces se sella en la Bóveda. */
    private var pskPendiente: ByteArray? = null

    /** Aviso de cada cambio de fase del túnel. */
    fun interface Oyente {
        fun tunelCambio()
    }

    @Volatile
    var oyente: Oyente? = null

    fun asegurar(c: Context) {
        ctx = c.applicationContext
        // Fijado de la clave del servidor: si no cuadra con la huella, no se sigue.
        val huella = X39Core.tunelHuellaServidor(servidorKemPk())
        // check() throws IllegalStateException on a mismatch, so nothing below runs, not even
        // creating the backend. The pin is checked again on every call.
        check(huella == HUELLA_SERVIDOR) { "la clave del servidor del túnel no cuadra con su huella" }
        if (backend == null) backend = GoBackend(ctx)
        // Al abrir la app con el toggle puesto y el túnel aún arriba se retoman la fase y la vigilancia.
        if (activado() && tunelRealmenteArriba()) {
            // Whether a PSK is sealed in the vault is the only thing that decides between
            // PROTEGIDO and PROTEGIDO_SIN_PSK when resuming.
            fase = if (Boveda.abrir(ctx, SELLADO_PSK) != null) Fase.PROTEGIDO
                   else Fase.PROTEGIDO_SIN_PSK
            arrancarVigilancia()
        }
    }

    private fun prefs(): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun activado(): Boolean = prefs().getBoolean("activado", false)

    fun direccion(): String = prefs().getString("direccion", "") ?: ""
    fun servidorWg(): String = prefs().getString("servidor_wg", "") ?: ""
    fun endpoint(): String = prefs().getString("endpoint", "") ?: ""
    fun pskHasta(): Long = prefs().getLong("psk_hasta", 0L)

    fun rutaTodo(): Boolean = prefs().getBoolean("ruta_todo", false)

    fun rutaTodo(si: Boolean) {
        prefs().edit().putBoolean("ruta_todo", si).apply()
        // Allowed IPs depend on rutaTodo, so the tunnel is raised again with the stored PSK. The
        // gate is synced because llegable also requires rutaTodo.
        if (arriba()) { levantar(Boveda.abrir(ctx, SELLADO_PSK)); sincronizarSenalizacion() }
    }

    fun arriba(): Boolean = fase == Fase.PROTEGIDO || fase == Fase.PROTEGIDO_SIN_PSK

    /** Qué IP usa la señalización en cada momento: la interna del túnel o null (red normal). */
    private var senalInternaPuesta: String? = null
    private var buenasSeguidas: Int = 0
    private val relojEspera = Handler(Looper.getMainLooper())

    /** Reloj de la vigilancia del túnel: una vuelta cada 10 s mientras el túnel esté arriba. */
    private val relojTrafico = Handler(Looper.getMainLooper())
    @Volatile var rxLeido: Long = -1L; private set   // bytes recibidos del peer en la última lectura
    private var rxUltimo: Long = -1L
    private var rxCuando: Long = 0L                  // última vez que CRECIÓ el contador
    private var generacionVigilancia: Int = 0        // invalida vueltas de un arranque anterior
    private var vigilanciaViva: Boolean = false      // evita arrancar dos relojes

    /** Arranca la vigilancia del túnel si no está ya en marcha. */
    @Synchronized
    fun arrancarVigilancia() {
        // Without this guard, a second call would post a second 10 s loop alongside the first.
        if (vigilanciaViva) return
        vigilanciaViva = true
        generacionVigilancia++
        Log.i("X39_TUNEL", "vigilancia del túnel en marcha (gen $generacionVigilancia)")
        vigilarTrafico(generacionVigilancia)
    }

    private fun vigilarTrafico(gen: Int) {
        // apagar increments the generation, so a loop already posted from an earlier start ends
        // here instead of running in parallel.
        if (gen != generacionVigilancia) return            // vuelta de un arranque anterior: muere aquí
        if (!tunelRealmenteArriba()) {
            // This stops without touching the generation, so a later arrancarVigilancia can start
            // a new loop.
            synchronized(this) { vigilanciaViva = false }  // túnel abajo: se para
            Log.i("X39_TUNEL", "túnel abajo: paro la vigilancia (gen $gen)")
            return                                         // (no vuelve a agendarse)
        }
        val comunica = tunelComunica()
        // Reports -1 while the counter has never grown since the last reset.
        val segundosQuieto = if (rxCuando == 0L) -1L else (SystemClock.elapsedRealtime() - rxCuando) / 1000
        Log.i("X39_TUNEL_RX", "peerRx=$rxLeido comunica=$comunica sinCrecer=${segundosQuieto}s " +
                "senal=${senalInternaPuesta ?: "red-normal"}")
        // Madura el "a prueba" a asentado tras un minuto entero, y sincroniza la compuerta.
        revisarAsentamiento()
        sincronizarSenalizacion()
        relojTrafico.postDelayed({ vigilarTrafico(gen) }, 10_000L)
    }

    /**
     * El núcleo avisa de un cambio de red. Los avisos a menos de 3 s del anterior se ignoran.
     * Si la señalización ya va por el túnel y no hay cuarentena, no se toca nada. Si no, la
     * cuarentena se pone a 0 y se vuelve a probar el túnel al momento.
     */
    @Synchronized
    fun cambioDeRed(motivo: String) {
        val ahora = SystemClock.elapsedRealtime()
        // Events less than 3 s after the previously accepted one are dropped. Only accepted events
        // move the 3 s window.
        if (ahora - ultimoCambioRed < COLAPSA_CAMBIOS_MS) return
        ultimoCambioRed = ahora

        val enCuarentena = ahora < vetadoHasta
        // Already on the tunnel and not in quarantine means the route works, so a network change
        // does not disturb it.
        if (senalInternaPuesta != null && !enCuarentena) {
            Log.i("X39_TUNEL", "cambio de red ($motivo): no hay espera pendiente " +
                    "(estado=$rutaSenal), no toco nada")
            return
        }
        Log.i("X39_TUNEL", "cambio de red ($motivo): espera a 0, me asomo")

        vetadoHasta = 0L
        salidasSeguidas = 0
        // Any pending 15 s response timeout armed by esperarRespuesta stays armed.
        // Cuenta como una buena ya: con la siguiente vuelta buena la señalización entra al túnel.
        buenasSeguidas = 1
        arrancarVigilancia()
        sincronizarSenalizacion()
    }

    /** La señalización avisa de que abrió por el túnel: empieza el minuto a prueba. */
    @Synchronized
    fun senalAbrePorElTunel() {
        // Only the first notice while EN_PRUEBA starts the clock. Repeated notices do not restart
        // the minute.
        if (rutaSenal == RutaSenal.EN_PRUEBA && abiertoDesde == 0L) {
            abiertoDesde = SystemClock.elapsedRealtime()
            Log.i("X39_TUNEL", "la señalización abrió por el túnel: a prueba un minuto")
        } else {
            Log.i("X39_TUNEL", "aviso de apertura por el túnel ignorado · estado=$rutaSenal " +
                    "abiertoDesde=$abiertoDesde")
        }
    }

    /** Tras un minuto abierta por el túnel, la ruta a prueba pasa a asentada. */
    @Synchronized
    private fun revisarAsentamiento() {
        if (rutaSenal != RutaSenal.EN_PRUEBA || abiertoDesde == 0L) return
        // Example: opened at t=10 000 ms, so it settles on the first pass at or after t=70 000 ms.
        if (SystemClock.elapsedRealtime() - abiertoDesde < PARA_ASENTARSE_MS) return
        rutaSenal = RutaSenal.ASENTADO
        salidasSeguidas = 0
        Log.i("X39_TUNEL", "la ruta por el túnel queda asentada (aguantó 60 s)")
    }

    /** La señalización no tira por el túnel. Con 1 fallo (a prueba) o 3 (asentada) vuelve a la
     *  red normal y queda en cuarentena: 30 s que se doblan con cada salida seguida, hasta 5 min.
     *  Una salida a más de 2 min de la anterior vuelve a contar desde cero. */
    @Synchronized
    fun senalNoTiraPorElTunel(fallosSeguidos: Int) {
        if (senalInternaPuesta == null) return                   // no estaba por el túnel: nada que soltar
        // A settled route tolerates 3 consecutive failures. A route under trial leaves on the
        // first one.
        val topeFallos = if (rutaSenal == RutaSenal.ASENTADO) FALLOS_ASENTADO else FALLOS_EN_PRUEBA
        if (fallosSeguidos < topeFallos) return                  // aún bajo el tope de este estado
        val ahora = SystemClock.elapsedRealtime()
        // This is the first exit, or the previous one was more than 120 s ago, so backoff starts
        // again at 30 s.
        if (ultimaSalida == 0L || ahora - ultimaSalida > OLVIDO_MS) salidasSeguidas = 0
        val extra = salidasSeguidas
        salidasSeguidas++
        ultimaSalida = ahora
        // The wait is 30 s shifted left by the number of previous exits. Example: extra 0, 1, 2, 3
        // gives 30, 60, 120, 240 s. At extra 4 the result is 480 s, which is capped to 300 s.
        val espera = minOf(CUARENTENA_MS shl extra, CUARENTENA_MAX_MS)
        Log.w("X39_TUNEL", "la señalización no tira por el túnel ($fallosSeguidos de $topeFallos " +
                "fallos, estado $rutaSenal): vuelvo a la red normal y no reintento en ${espera / 1000}s " +
                "(salida nº $salidasSeguidas)")
        rutaSenal = RutaSenal.FUERA
        abiertoDesde = 0L
        vetadoHasta = ahora + espera
        // Clearing the count means entering again after the quarantine needs two fresh good
        // passes.
        buenasSeguidas = 0
        sincronizarSenalizacion()
    }

    /** Compuerta de la señalización: ¿la IP interna del túnel o la red normal? Solo por el túnel
     *  si está arriba, con ruta todo, comunica, el sistema enruta por la VPN y no hay cuarentena.
     *  Para entrar hacen falta dos vueltas buenas seguidas; para quedarse basta una. */
    @Synchronized
    private fun sincronizarSenalizacion() {
        val ahora = SystemClock.elapsedRealtime()
        val enCuarentena = ahora < vetadoHasta
        // Every condition must hold at once. Any false one sends signalling back to the normal
        // network on this same pass.
        val llegable = tunelRealmenteArriba() && rutaTodo() && tunelComunica() && sistemaEnrutaPorVpn() && !enCuarentena
        // Any bad pass resets the streak to zero.
        buenasSeguidas = if (llegable) buenasSeguidas + 1 else 0
        val destino: String? = when {
            !llegable           -> null
            // Once inside, a single good pass is enough to stay.
            senalInternaPuesta != null -> IP_SENAL_INTERNA      // ya por el túnel y todavía va → se queda
            buenasSeguidas >= 2 -> IP_SENAL_INTERNA             // dos seguidas a la entrada → se mueve
            else                -> null        // una sola → todavía no se mueve
        }
        // When the destination does not change, rutaSenal and abiertoDesde are left alone, so
        // EN_PRUEBA and ASENTADO survive repeated passes.
        if (destino == senalInternaPuesta) return   // sin cambio de dirección: nada que reportar
        // Entrar al túnel deja la ruta a prueba; volver a la red la deja fuera.
        if (destino != null && senalInternaPuesta == null) {
            rutaSenal = RutaSenal.EN_PRUEBA
            abiertoDesde = 0L
        } else if (destino == null) {
            rutaSenal = RutaSenal.FUERA
            abiertoDesde = 0L
        }
        senalInternaPuesta = destino
        Log.i("X39_TUNEL", "señalización por ${destino ?: "la red normal"} · " +
                "interfaz=${if (tunelRealmenteArriba()) "UP" else "no"} rutaTodo=${rutaTodo()} " +
                "comunica=${tunelComunica()} vpnActiva=${sistemaEnrutaPorVpn()} " +
                "cuarentena=$enCuarentena fase=$fase")
        // Any exception from the core is swallowed. The local state is already updated even if the
        // core call fails.
        runCatching { X39App.nucleo.senalPorIpInterna(destino) }
    }

    /** El túnel está de pie según el backend de WireGuard. */
    private fun tunelRealmenteArriba(): Boolean =
        try { backend?.getState(tunel) == Tunnel.State.UP } catch (e: Exception) { false }

    /** El latido del túnel: ¿creció hace menos de 75 s el contador de bytes recibidos del peer? */
    private fun tunelComunica(): Boolean {
        val rx = try {
            val stats: Statistics = backend?.getStatistics(tunel) ?: return false
            // Without a stored server key, or without that peer in the statistics, there is no
            // counter to read, so the tunnel counts as not communicating.
            val peer = servidorWg().ifEmpty { return false }
            stats.peer(Key.fromBase64(peer))?.rxBytes ?: return false
        } catch (e: Exception) { return false }
        val ahora = SystemClock.elapsedRealtime()
        rxLeido = rx
        // A counter lower than the last reading means a new tunnel session. The baseline goes back
        // to -1, so the current value counts as growth on the next line.
        if (rx < rxUltimo) { rxUltimo = -1L; rxCuando = 0L }   // el contador volvió atrás: cuentas nuevas
        if (rx > rxUltimo) { rxUltimo = rx; rxCuando = ahora }
        // This is true only if the counter grew in the last 75 s. Right after a reset, the first
        // reading (even 0 > -1) counts as growth.
        return rxCuando > 0L && ahora - rxCuando < 75_000L
    }

    /** El sistema anuncia que la red activa es una VPN. */
    private fun sistemaEnrutaPorVpn(): Boolean = try {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red: Network? = manager.activeNetwork
        val capacidades: NetworkCapabilities? = red?.let { manager.getNetworkCapabilities(it) }
        capacidades?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    } catch (e: Exception) { false }

    /** Salidas seguidas del túnel: hacen crecer la cuarentena. */
    private var salidasSeguidas: Int = 0
    private var ultimaSalida: Long = 0L

    private var rutaSenal: RutaSenal = RutaSenal.FUERA
    private var abiertoDesde: Long = 0L   // cuándo la señalización abrió por el túnel estando a prueba
    private var ultimoCambioRed: Long = 0L
    private var vetadoHasta: Long = 0L
    private val tunel = object : Tunnel {
        override fun getName() = "x39tunel"
        override fun onStateChange(newState: Tunnel.State) {
            // Una caída real con el túnel protegido pasa a FALLO.
            if (newState == Tunnel.State.DOWN && arriba()) {
                cambiar(Fase.FALLO, Motivo.CAYO)
            }
            sincronizarSenalizacion()
        }
    }

    // --- primera puerta: instalar ---

    fun permisoVpn(): Intent? = VpnService.prepare(ctx)

    fun encender(nucleo: NucleoLlamadas) {
        prefs().edit().putBoolean("activado", true).apply()
        // VpnService.prepare returns an Intent while user consent is still needed. "activado"
        // remains true, so the user's choice is kept.
        if (permisoVpn() != null) { cambiar(Fase.SIN_VPN_PERMISO); return }
        nucleo.escuchaTunel(this)
        // Already connected to signalling, so the registration path runs now instead of waiting
        // for the core to call it.
        if (nucleo.conectado()) registrados(true)   // ya conectado: pedir el alta ahora
        else cambiar(Fase.ESPERANDO_ALTA)           // si no, queda a la espera de la conexión
    }

    @Synchronized
    fun apagar() {
        relojEspera.removeCallbacksAndMessages(null)
        relojTrafico.removeCallbacksAndMessages(null)   // muere el reloj del latido
        generacionVigilancia++; vigilanciaViva = false; buenasSeguidas = 0; vetadoHasta = 0L
        salidasSeguidas = 0; ultimaSalida = 0L
        rutaSenal = RutaSenal.FUERA; abiertoDesde = 0L
        rxUltimo = -1L; rxCuando = 0L
        prefs().edit().putBoolean("activado", false).apply()
        try { backend?.setState(tunel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
        cambiar(Fase.APAGADO)
    }

    // --- segunda puerta: que suba el túnel solo ---

    override fun registrados(servidorConTunel: Boolean) {
        if (!activado()) return
        // Túnel ya arriba y comunicando: no se toca, solo se retoman vigilancia y compuerta.
        if (tunelRealmenteArriba() && tunelComunica()) {
            Log.i("X39_TUNEL", "socket reabierto con el túnel ya arriba: no lo toco")
            arrancarVigilancia()
            sincronizarSenalizacion()
            return
        }
        // El servidor no ofrece alta de túnel: se levanta con la configuración fija, sin PSK.
        if (!servidorConTunel) {
            Log.i("X39_TUNEL", "el servidor no ofrece alta de túnel: uso la configuración fija")
            prefs().edit()
                .putString("direccion", FIJO_DIRECCION)
                .putString("servidor_wg", FIJO_SERVIDOR_WG)
                .putString("endpoint", FIJO_ENDPOINT)
                .apply()
            levantar(null)
            return
        }
        if (tunelRealmenteArriba() && tunelComunica()) {
            Log.i("X39_TUNEL", "socket reabierto con el túnel ya arriba: no repito el alta")
            arrancarVigilancia()
            sincronizarSenalizacion()
            return
        }
        cambiar(Fase.ESPERANDO_ALTA)
        X39App.nucleo.enviarCrudo(JSONObject()
            .put("type", "wg_alta")
            .put("wg", miClaveWg())
            .toString())
        // Arms the 15 s timeout. It only acts if the phase is still ESPERANDO_ALTA when it fires.
        esperarRespuesta(Fase.ESPERANDO_ALTA, Motivo.SIN_RESPUESTA_ALTA)
    }

    override fun mensajeTunel(tipo: String, json: String): Boolean {
        val j = JSONObject(json)
        when (tipo) {
            "wg_ok" -> {
                prefs().edit()
                    .putString("direccion", j.getString("direccion"))
                    .putString("servidor_wg", j.getString("servidor_wg"))    // su clave pública
                    .putString("endpoint", j.getString("endpoint"))
                    .apply()
                pedirPsk()
                return true
            }
            "psk_ok" -> {
                // A psk_ok with nothing pending is consumed but changes nothing.
                val psk = pskPendiente ?: return true   // no hay PSK pendiente que confirmar
                pskPendiente = null
                // The PSK is sealed only after the server confirms, so an unconfirmed key never
                // replaces the stored one.
                Boveda.sellar(ctx, SELLADO_PSK, psk)
                prefs().edit().putLong("psk_hasta", j.getLong("hasta")).apply()
                levantar(psk)
                return true
            }
            "wg_error" -> {
                // optString yields "" when "motivo" is missing, so the detail may be empty.
                val razon = j.optString("motivo")
                cambiar(Fase.FALLO, Motivo.ALTA, razon)
                return true
            }
            "psk_error" -> {
                // The pending PSK is discarded, so a late psk_ok is ignored.
                pskPendiente = null
                val razon = j.optString("motivo")
                cambiar(Fase.FALLO, Motivo.PSK, razon)
                return true
            }
        }
        return false
    }

    private fun pedirPsk() {
        val ahora = System.currentTimeMillis() / 1000
        val guardada = Boveda.abrir(ctx, SELLADO_PSK)
        // The stored PSK is reused only if more than 3600 s of validity remain. Example: hasta =
        // now+7200 is reused; now+3000 triggers a new request. The default hasta of 0 always
        // requests a new one.
        if (guardada != null && pskHasta() - ahora > RENOVAR_ANTES_S) {
            levantar(guardada)   // la de antes todavía rige por más de una hora
            return
        }
        cambiar(Fase.ESPERANDO_PSK)
        // The timeout is armed before building and sending the capsule.
        esperarRespuesta(Fase.ESPERANDO_PSK, Motivo.SIN_RESPUESTA_PSK)
        val capsula = X39Core.tunelPedirPsk(
            servidorKemPk(),
            X39App.identidad.seed,
            parWg().publicKey.bytes,
            ahora + VIDA_PSK_S,
            ahora)!!
        // capsula = [PSK(32) | resto]. La PSK se queda en memoria hasta el psk_ok;
        // el resto se codifica y viaja.
        pskPendiente = capsula.copyOfRange(0, 32)
        // Only the bytes after the first 32 are sent. The PSK never leaves the device.
        val kem = Base64.encodeToString(capsula.copyOfRange(32, capsula.size), Base64.NO_WRAP)
        // Zeroes the whole capsule once both parts have been copied out. pskPendiente keeps its
        // own copy.
        capsula.fill(0)
        X39App.nucleo.enviarCrudo(JSONObject()
            .put("type", "psk")
            .put("capsula", kem)
            .toString())
    }

    private fun levantar(psk: ByteArray?) {
        try {
            cambiar(Fase.LEVANTANDO)
            val privada = parWg()
            val cfg = com.wireguard.config.Config.Builder()
                .setInterface(Interface.Builder()
                    .setKeyPair(privada)
                    .addAddress(InetNetwork.parse(direccion()))
                    .build())
                .addPeer(Peer.Builder()
                    .setPublicKey(Key.fromBase64(servidorWg()))
                    .apply { if (psk != null) setPreSharedKey(Key.fromBytes(psk)) }
                    .setEndpoint(InetEndpoint.parse(endpoint()))
                    .apply { rutas().forEach { addAllowedIp(InetNetwork.parse(it)) } }
                    .setPersistentKeepalive(25)   // mantiene viva la entrada del NAT
                    .build())
                .build()
            // Reset before setState so the first reading of the new session counts as growth, not
            // as the counter going back.
            rxUltimo = -1L; rxCuando = 0L   // túnel nuevo, cuentas nuevas: el latido recalibra
            // If asegurar never created the backend, this throws. The catch below turns that into
            // FALLO/OTRO.
            backend!!.setState(tunel, Tunnel.State.UP, cfg)
            cambiar(if (psk != null) Fase.PROTEGIDO else Fase.PROTEGIDO_SIN_PSK)
            arrancarVigilancia()
        } catch (e: Exception) {
            cambiar(Fase.FALLO, Motivo.OTRO, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Qué entra al túnel: todo si `rutaTodo`; si no, la red interna del túnel y la IP de la
     *  señalización (/32). */
    private fun rutas(): List<String> {
        // Everything, both IPv4 and IPv6, goes through the tunnel.
        if (rutaTodo()) return listOf("0.0.0.0/0", "::/0")
        val r = mutableListOf("10.39.0.0/24")
        // If the signalling host does not resolve, only the tunnel's /24 is routed.
        ipSenalizacion()?.let { r += "$it/32" }
        return r
    }

    /** La IP del host de la URL de señalización vigente, o null si no resuelve. */
    private fun ipSenalizacion(): String? =
        try { InetAddress.getByName(
                Config.urlSenal(ctx).substringAfter("://").substringBefore("/").substringBefore(":"))
            .hostAddress } catch (e: Exception) { null }

    /** Importa un `.conf` de WireGuard: sella su clave privada y guarda la dirección, la clave
     *  pública del servidor y el endpoint. Devuelve null si fue bien, o el mensaje de error. */
    fun importarConf(texto: String): String? = try {
        val cfg = com.wireguard.config.Config.parse(BufferedReader(StringReader(texto)))
        val interfaz = cfg.getInterface()
        // error() throws IllegalStateException. Its message is what importarConf returns.
        val peer = cfg.getPeers().firstOrNull() ?: error(ctx.getString(R.string.x39_conf_sin_peer))
        val direccion = interfaz.getAddresses().firstOrNull()?.toString()
            ?: error(ctx.getString(R.string.x39_conf_sin_direccion))
        val endpoint = peer.getEndpoint().orElse(null)?.toString()
            ?: error(ctx.getString(R.string.x39_conf_sin_endpoint))
        // Only the first peer and the first address of the file are used. Later ones are ignored.
        Boveda.sellar(ctx, SELLADO_WG, interfaz.getKeyPair().getPrivateKey().bytes)
        prefs().edit()
            .putString("direccion", direccion)
            .putString("servidor_wg", peer.getPublicKey().toBase64())
            .putString("endpoint", endpoint)
            .apply()
        null
    } catch (e: Exception) { e.message ?: e.javaClass.simpleName }

    private fun cambiar(nuevaFase: Fase, nuevoMotivo: Motivo = Motivo.NINGUNO, detalle: String = "") {
        // Every phase change, including LEVANTANDO, cancels the pending timeout.
        relojEspera.removeCallbacksAndMessages(null)  // salimos de la espera: ya habló
        fase = nuevaFase
        motivo = nuevoMotivo
        motivoDetalle = detalle
        sincronizarSenalizacion()
        oyente?.tunelCambio()
    }

    /** Si el servidor no responde en 15 s y la fase sigue siendo la esperada, se desactiva,
     *  se baja el túnel y queda en FALLO. */
    private fun esperarRespuesta(faseEsperada: Fase, queFalto: Motivo) {
        relojEspera.removeCallbacksAndMessages(null)
        relojEspera.postDelayed({
            // Any phase change in between has already cancelled this callback. The check covers a
            // phase that was set directly without cambiar.
            if (fase == faseEsperada) {
                // Unlike a normal failure, a timeout also turns off "activado", so the tunnel does
                // not try again on its own.
                prefs().edit().putBoolean("activado", false).apply()
                try { backend?.setState(tunel, Tunnel.State.DOWN, null) } catch (_: Throwable) {}
                fase = Fase.FALLO
                motivo = queFalto
                motivoDetalle = ""
                sincronizarSenalizacion()
                oyente?.tunelCambio()
                Log.w("X39_TUNEL", "sin respuesta del servidor: $queFalto")
            }
        }, ESPERA_MAX_MS)
    }

    fun estado(c: Context): String = when (fase) {
        Fase.APAGADO -> c.getString(R.string.x39_tunel_estado_apagado)
        Fase.SIN_VPN_PERMISO -> c.getString(R.string.x39_tunel_estado_sin_permiso)
        Fase.ESPERANDO_ALTA -> c.getString(R.string.x39_tunel_estado_alta)
        Fase.ESPERANDO_PSK -> c.getString(R.string.x39_tunel_estado_psk)
        Fase.LEVANTANDO -> c.getString(R.string.x39_tunel_estado_levantando)
        Fase.PROTEGIDO -> c.getString(R.string.x39_tunel_estado_protegido, direccion(), hora(c, pskHasta()))
        Fase.PROTEGIDO_SIN_PSK -> c.getString(R.string.x39_tunel_estado_protegido_sin_psk, direccion())
        Fase.FALLO -> when (motivo) {
            Motivo.CAYO -> c.getString(R.string.x39_tunel_fallo_cayo)
            Motivo.ALTA -> c.getString(R.string.x39_tunel_fallo_alta, motivoDetalle)
            Motivo.PSK -> c.getString(R.string.x39_tunel_fallo_psk, motivoDetalle)
            Motivo.SIN_RESPUESTA_ALTA -> c.getString(R.string.x39_tunel_fallo_sin_respuesta_alta)
            Motivo.SIN_RESPUESTA_PSK -> c.getString(R.string.x39_tunel_fallo_sin_respuesta_psk)
            Motivo.OTRO, Motivo.NINGUNO -> c.getString(R.string.x39_tunel_fallo_otro, motivoDetalle)
        }
    }

    private fun hora(c: Context, unix: Long): String =
        SimpleDateFormat("dd/MM HH:mm",
            ConfigurationCompat.getLocales(c.resources.configuration).get(0) ?: Locale.getDefault())
            .format(Date(unix * 1000))

    // --- las llaves de este aparato ---

    private fun servidorKemPk(): ByteArray = Base64.decode(SERVIDOR_KEM_PK_B64, Base64.NO_WRAP)

    /** El par de WireGuard del móvil: el sellado, o uno nuevo que se sella al crearlo. */
    private fun parWg(): KeyPair {
        val guardada = Boveda.abrir(ctx, SELLADO_WG)
        // The public key is derived from the sealed private key.
        if (guardada != null) return KeyPair(Key.fromBytes(guardada))
        val par = KeyPair()
        // The first call seals the new key. Later calls get the same pair back from the vault.
        Boveda.sellar(ctx, SELLADO_WG, par.privateKey.bytes)
        return par
    }

    /**
     * This can create and seal a new key pair if none is stored yet.
     */
    fun miClaveWg(): String = parWg().publicKey.toBase64()
}
