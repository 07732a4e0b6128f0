package io.livekit.android.sample

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import org.x39.bolsillo.Agenda
import org.x39.bolsillo.Identidad
import org.x39.bolsillo.NucleoLlamadas
import org.x39.chat.TransporteWs

/**
 * El motor de la app, desacoplado de la vista: identidad, agenda y el
 * [org.x39.bolsillo.NucleoLlamadas]. Guarda solo el contexto de Application y un Handler del hilo
 * principal, así el motor puede existir con la vista muerta.
 */
object X39App {
    lateinit var identidad: Identidad
        private set
    lateinit var agenda: Agenda
        private set
    lateinit var nucleo: NucleoLlamadas
        private set

    /** true una vez que [asegurar] dejó el motor arrancado. */
    @Volatile private var listo = false

    /**
     * Every event below is posted here, so BusUi, Mensajes and TunelX39 are only touched on the
     * main thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** El sistema avisa de cada red por defecto nueva (de Wi-Fi a datos…); TunelX39 se asoma al túnel. */
    private val cambiosDeRed = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            principal.post { TunelX39.cambioDeRed("nueva red por defecto $network") }
        }
    }

    /** Vuelve a montar el motor con los ajustes de ahora (otra URL o PIN de señalización). */
    @Synchronized
    fun reiniciar(ctx: Context) {
        if (listo) {
            nucleo.parar()
            listo = false
        }
        asegurar(ctx)
    }

    @Synchronized
    fun asegurar(ctx: Context) {
        // Without @Synchronized, two threads could pass this check together and build two engines.
        if (listo) return
        // Only the application context is kept, so no activity is held once the view dies.
        val app = ctx.applicationContext
        identidad = Boveda.identidad(app)
        // El contenido de la agenda se guarda y se lee a través de la Boveda.
        agenda = Agenda(
            File(app.filesDir, "agenda.txt"),
            object : Agenda.Almacen {
                override fun leer(): ByteArray? = Boveda.abrir(app, "agenda")
                override fun escribir(datos: ByteArray) = Boveda.sellar(app, "agenda", datos)
            },
        )
        // Eventos del núcleo → hilo principal, hacia el BusUi y sus oyentes.
        nucleo = NucleoLlamadas(
            identidad,
            agenda,
            Config.urlSenal(app),
            Config.pinSenal(app),
            object : NucleoLlamadas.Eventos {
                override fun enLinea(si: Boolean) {
                    principal.post {
                        BusUi.enLinea = si
                        BusUi.fondo?.enLinea(si)
                        BusUi.oyente?.enLinea(si)
                        if (si) Mensajes.reintentarTodo()  // al reconectar se reintentan los pendientes
                    }
                }
                override fun sonando(bhOtro: String, nombre: String, callHash: String, conVideo: Boolean) {
                    principal.post {
                        // El timbre queda guardado en el bus para quien llegue tarde.
                        BusUi.entrante = BusUi.Entrante(bhOtro, nombre, callHash, conVideo)
                        BusUi.fondo?.sonando(bhOtro, nombre, callHash, conVideo)
                        BusUi.oyente?.sonando(bhOtro, nombre, callHash, conVideo)
                    }
                }
                override fun listaParaLiveKit(claveBase64: String, sas: String, token: String, room: String, soyLlamante: Boolean, bhOtro: String, nombreOtro: String, conVideo: Boolean) {
                    principal.post {
                        // A call that reaches the room, hangs up or fails is no longer incoming,
                        // so the stored ring is cleared.
                        BusUi.entrante = null
                        BusUi.fondo?.enSala(claveBase64, sas, token, nombreOtro, conVideo)
                        BusUi.oyente?.lista(claveBase64, sas, token, room, soyLlamante, bhOtro, nombreOtro, conVideo)
                    }
                }
                override fun colgado() {
                    principal.post {
                        BusUi.entrante = null
                        BusUi.fondo?.finLlamada()
                        BusUi.oyente?.colgado()
                    }
                }
                override fun fallo(motivo: String) {
                    principal.post {
                        BusUi.entrante = null
                        BusUi.fondo?.finLlamada()
                        BusUi.oyente?.fallo(motivo)
                    }
                }
            },
        )
        // These are initialised before the message listener is registered and before arrancar.
        Mensajes.init(app)
        Fotos.init(app)
        Adjuntos.init(app)
        // Mensajes recibidos y acuses de entrega llegan por este canal y se pasan al historial.
        nucleo.escuchaMensajes(object : NucleoLlamadas.EscuchaMensajes {
            override fun sobreRecibido(deBh: String, id: String, sobre: String) {
                principal.post { Mensajes.recibido(deBh, id, sobre) }
            }
            override fun acuseRecibo(id: String, entregado: Boolean) {
                principal.post { Mensajes.acuse(id, entregado) }
            }
        })
        // El núcleo avisa cómo le va a la ruta interna de la señalización; TunelX39 lo registra.
        nucleo.avisoRutaSenal(object : TransporteWs.AvisoRuta {
            override fun rutaInternaFalla(fallosSeguidos: Int) {
                principal.post {
                    TunelX39.senalNoTiraPorElTunel(fallosSeguidos)
                }
            }
            override fun rutaInternaAbre() {
                principal.post {
                    TunelX39.senalAbrePorElTunel()
                }
            }
        })
        Log.i("X39_TUNEL", "aviso de ruta de señalización enganchado")
        // The tunnel is set up before it is handed to the núcleo and before the núcleo starts.
        TunelX39.asegurar(app)
        nucleo.escuchaTunel(TunelX39)
        // Al volver a montar el motor el sistema rechaza el mismo aviso otra vez: sigue el de antes.
        runCatching { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(cambiosDeRed) }
        nucleo.arrancar()
        // Set only after arrancar returns, so if any earlier step throws, the flag stays false and
        // the next asegurar call rebuilds everything.
        listo = true
    }
}
