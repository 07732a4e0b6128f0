package x39.wallet.android

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import x39.wallet.Exception.HuellaServidor
import x39.wallet.Exception.RedProhibida
import x39.wallet.Exception.RedServidor
import x39.wallet.Red
import x39.wallet.comprobarNodo

/**
 * Implementación de [NodeBridge]: comprueba el nodo configurado, publica su
 * estado en [estado] y, con [vigilar], lo vuelve a comprobar periódicamente o
 * al recibir una señal de cambio de red.
 *
 * Con [ConfigNodo.tunel] en [ModoTunel.X39] se consulta primero el estado del
 * túnel: si no hay túnel no se abre socket.
 *
 * Cualquier fallo acaba en un [EstadoNodo.Caido] con mensaje llano; solo la
 * cancelación se propaga.
 */
class NodeBridgeImpl(
    private val ajustes: AlmacenConfigNodo,
    private val ambito: CoroutineScope,
    private val hayVpnActiva: () -> Boolean,
    /** Espera inyectable; por defecto, `delay`. */
    private val esperar: suspend (Long) -> Unit = { delay(it) },
    private val comprobador: ConexionNodo = ConexionNodo { config, alturaMin ->
        comprobarNodo(
            config.red,
            config.electrum,
            config.huellaServidor,
            alturaMin,
            config.proxySocks5,
        )
    },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Altura mínima aceptable para cada red. */
    private val alturaSuelo: (Red) -> UInt = { 0u },
    /** Detector del estado del túnel. */
    private val diagnosticoTunel: DetectorTunel =
        DetectorTunel { DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "sin detector de túnel inyectado") },
    /** Canal de depuración (por defecto, el logcat con la etiqueta `x39.nodo`). */
    private val registrar: (String) -> Unit = { texto ->
        try {
            // Log throws RuntimeException when not running on a device, for example in plain JVM
            // tests. Logging failures are dropped.
            Log.i(ETIQUETA_REGISTRO, texto)
        } catch (e: RuntimeException) {
        }
    },
    /**
     * Escucha de cambios de red para despertar la comprobación del nodo;
     * devuelve la función que da de baja la escucha. Por defecto no escucha nada.
     */
    private val senalRed: SenalRed = SenalRed { {} },
    /** Rebote entre la señal de red y la comprobación. */
    private val reboteMs: Long = REBOTE_MS,
) : NodeBridge {

    companion object {
        /** Etiqueta del canal de depuración del enlace. */
        const val ETIQUETA_REGISTRO = "x39.nodo"

        /** Rebote por defecto entre la señal de red y la comprobación. */
        const val REBOTE_MS: Long = 500
    }

    /** Última altura vista. */
    private var alturaVista: UInt = 0u
    private var caidoDesde: Long = 0

    /** Baja del escuchador de red registrado por la vigilancia. */
    private var dejarDeEscuchar: (() -> Unit)? = null

    /** Trabajo de la vigilancia en curso; se cancela en [vigilar]. */
    private var vigilancia: Job? = null

    // Lee el nodo guardado al levantar: la primera emisión de estado ya
    // sabe si hay algo que comprobar o hay que pedirlo.
    @Volatile
    private var activa: ConfigNodo? = ajustes.leer()

    private val _estado = MutableStateFlow<EstadoNodo>(
        if (activa == null) EstadoNodo.SinConfigurar else EstadoNodo.Conectando,
    )
    override val estado: StateFlow<EstadoNodo> = _estado

    // Despertador de la vigilancia: capacidad CONFLATED, a lo sumo una
    // señal pendiente.
    private val despertador = Channel<Unit>(Channel.CONFLATED)

    /**
     * Se incrementa con cada cambio de configuración: un resultado obtenido
     * con otra generación no se publica.
     */
    private val generacion = AtomicInteger(0)

    /** Generación del último estado sano publicado; -1 si no hay. */
    @Volatile
    private var generacionSano: Int = -1

    /** Serializa los cambios de configuración y la publicación de resultados. */
    private val cerrojo = Mutex()

    override val config: ConfigNodo? get() = activa

    /** Espera tras el intento fallido [intento]: crece exponencialmente, con algo de azar y un tope de 5 min. */
    internal fun esperaMs(intento: Int): Long {
        // Backoff doubles per failure from 2 s: intento 0 gives 2000, intento 3 gives 16000, and
        // from intento 8 (512000) the 300000 ms cap applies.
        val base = (2000L shl minOf(intento, 8)).coerceAtMost(300_000L)
        // Adds up to 20% jitter, then caps again: intento 2 gives 8000 to 9599 ms, while at the
        // cap the result is exactly 300000.
        return (base + (base * Random.nextDouble(0.0, 0.2)).toLong()).coerceAtMost(300_000L)
    }

    override suspend fun configurar(config: ConfigNodo): EstadoNodo = withContext(io) {
        // Un rechazo por forma cae antes de tomar el cerrojo.
        config.invalida()?.let { msg ->
            val rechazo = EstadoNodo.Caido(0, msg, 0)
            // The rejection is published but neither the saved nor the active configuration
            // changes.
            _estado.value = rechazo
            return@withContext rechazo
        }
        val suelo = alturaSuelo(config.red)
        cerrojo.withLock {
            try {
                ajustes.guardar(config)
            } catch (e: Exception) {
                // On a save failure the active configuration and generation stay as they were.
                val rechazo = EstadoNodo.Caido(
                    0, "no se pudo guardar la configuración del nodo: " +
                        (e.message ?: e.javaClass.simpleName), 0,
                )
                _estado.value = rechazo
                return@withContext rechazo
            }
            activa = config
            generacion.incrementAndGet()
            // Height is reset to the network floor for the new node, so it is not held to the
            // height seen on the previous one. The floor is read again under the lock.
            alturaVista = maxOf(suelo, alturaSuelo(config.red))
            caidoDesde = 0
        }
        // Called after the lock is released: comprobar takes the same Mutex, and kotlinx Mutex is
        // not reentrant, so calling it inside withLock would deadlock.
        comprobar()
    }

    override suspend fun olvidar() {
        vigilar(activo = false)
        cerrojo.withLock {
            ajustes.borrar()
            // Read again after erasing, since leer may still return a configuration; the published
            // state follows that.
            activa = ajustes.leer()
            generacion.incrementAndGet()
            // Until a new healthy check, conexionSana returns null.
            generacionSano = -1
            // La altura conocida no se reinicia.
            _estado.value = if (activa == null) EstadoNodo.SinConfigurar else EstadoNodo.Conectando
        }
    }

    override suspend fun probar(config: ConfigNodo): EstadoNodo = withContext(io) {
        comprobarUnaVez(config, alturaSuelo(config.red))
    }

    override suspend fun adoptarSiSano(
        config: ConfigNodo,
        paquete: PaqueteEmparejamiento?,
    ): EstadoNodo = withContext(io) {
        // Generation captured before the slow check; any configuration change in between causes
        // the check to be rejected below instead of saved.
        val vigilada = generacion.get()
        val suelo = alturaSuelo(config.red)
        val estado = comprobarUnaVez(config, suelo)
        val sano = estado as? EstadoNodo.Sano ?: return@withContext estado
        // Solo se guarda si la configuración no cambió durante la comprobación
        // y el nodo no va por detrás de la altura ya vista.
        cerrojo.withLock {
            // If the caller was cancelled while waiting for the lock, nothing is saved.
            ensureActive()
            if (vigilada != generacion.get()) {
                return@withContext EstadoNodo.Caido(
                    0,
                    "la configuración del nodo cambió durante la comprobación: no se guarda",
                    0,
                )
            }
            val alturaMax = maxOf(suelo, alturaSuelo(config.red))
            if (sano.info.altura < alturaMax) {
                return@withContext EstadoNodo.Caido(
                    0,
                    "ese nodo va por detrás de lo ya visto: bloque ${sano.info.altura} frente a $alturaMax",
                    0,
                )
            }
            try {
                ajustes.guardar(config, paquete)
            } catch (e: Exception) {
                return@withContext EstadoNodo.Caido(
                    0,
                    "no se pudo guardar la configuración del nodo: " +
                        (e.message ?: e.javaClass.simpleName),
                    0,
                )
            }
            activa = config
            val nueva = generacion.incrementAndGet()
            alturaVista = maxOf(alturaMax, sano.info.altura)
            caidoDesde = 0
            generacionSano = nueva
            _estado.value = sano
        }
        sano
    }

    override suspend fun comprobar(): EstadoNodo = withContext(io) {
        // Generación, nodo y altura se leen juntos bajo el cerrojo.
        val (vigilada, nodo, alturaVistaVigilada) = cerrojo.withLock {
            Triple(generacion.get(), activa, alturaVista)
        }
        if (nodo == null) {
            val sinConfigurar = EstadoNodo.SinConfigurar
            cerrojo.withLock { if (vigilada == generacion.get()) _estado.value = sinConfigurar }
            return@withContext sinConfigurar
        }
        val alturaMin = maxOf(alturaVistaVigilada, alturaSuelo(nodo.red))
        // Puerta del túnel antes de abrir socket.
        val caidoPorTunel = if (nodo.invalida() == null) puertaTunel(nodo) else null
        val estado = caidoPorTunel ?: run {
            // Conectando is published only when the gate lets the attempt through, so an off
            // tunnel goes straight to Caido.
            // Published only while no newer configuration or adoption has published its own state.
            cerrojo.withLock { if (vigilada == generacion.get()) _estado.value = EstadoNodo.Conectando }
            comprobarUnaVez(nodo, alturaMin, puertaHecha = true)
        }
        // Si la configuración cambió mientras tanto, se devuelve lo ya
        // publicado en lugar de este resultado.
        return@withContext cerrojo.withLock {
            // A configurar, adoptarSiSano or olvidar ran during the check. The stale result is
            // dropped and the current published state is returned unchanged.
            if (vigilada != generacion.get()) {
                _estado.value
            } else {
                val resultado = when (estado) {
                    is EstadoNodo.Sano -> {
                        // Seen height only grows; later checks pass it as alturaMin, so a node
                        // that falls behind it fails.
                        alturaVista = maxOf(alturaVista, estado.info.altura)
                        caidoDesde = 0
                        estado
                    }
                    is EstadoNodo.Caido -> conCaida(estado)
                    else -> estado
                }
                // Ties the healthy state to this generation; conexionSana only hands out a
                // connection when this matches the generation it captured.
                generacionSano = if (!resultado.sano) -1 else vigilada
                _estado.value = resultado
                resultado
            }
        }
    }

    override suspend fun conexionSana(): ConexionMotor? {
        val vigilada = generacion.get()
        val nodo = activa ?: return null
        val estado = comprobar()
        // Returns a connection only if the check was healthy and no configuration change slipped
        // in before or during it.
        if (!estado.sano || vigilada != generacion.get() || generacionSano != vigilada) return null
        return ConexionMotor(
            nodo.electrum,
            nodo.huellaServidor?.takeIf { it.isNotBlank() },
            vigilada,
            nodo.proxySocks5?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Una comprobación del nodo [cfg] sin tocar el estado publicado.
     *
     * [puertaHecha]: el llamador ya consultó la puerta del túnel.
     */
    private fun comprobarUnaVez(
        cfg: ConfigNodo,
        alturaMin: UInt,
        puertaHecha: Boolean = false,
    ): EstadoNodo {
        cfg.invalida()?.let { return EstadoNodo.Caido(0, it, 0) }
        if (cfg.tunel == ModoTunel.EXTERNO && !hayVpnActiva()) {
            return EstadoNodo.Caido(
                0,
                "túnel externo no activo: se exige una VPN activa en el aparato",
                0,
            )
        }
        // Avoids a second tunnel diagnosis when comprobar already ran the gate.
        if (!puertaHecha) {
            puertaTunel(cfg)?.let { return it }
        }
        val nombre = if (cfg.tunel == ModoTunel.X39) "X-39" else "Mi nodo"
        return try {
            val info = comprobador.comprobar(cfg, alturaMin)
            if (cfg.tunel == ModoTunel.X39) {
                registrar("$nombre: nodo sano por el túnel (servidor ${info.versionServidor}, altura ${info.altura}, ${info.latenciaMs} ms)")
            }
            EstadoNodo.Sano(info, !info.cifrado)
        } catch (cancelado: CancellationException) {
            // La cancelación se propaga, nunca se devuelve como estado.
            throw cancelado
        } catch (red: RedServidor) {
            // Log lines pass through sinDirecciones, while the returned state keeps the unfiltered
            // message.
            registrar("$nombre: el servidor respondió pero es de otra red: ${red.message.orEmpty().sinDirecciones(cfg)}")
            EstadoNodo.RedIncorrecta(cfg.red, red.message.orEmpty())
        } catch (huella: HuellaServidor) {
            registrar("$nombre: certificado rechazado: ${huella.message.orEmpty().sinDirecciones(cfg)}")
            EstadoNodo.HuellaIncorrecta(huella.message.orEmpty())
        } catch (prohibida: RedProhibida) {
            EstadoNodo.Caido(0, "red no permitida en esta edición", 0)
        } catch (e: Exception) {
            // Un fallo de altura se informa tal cual; el diagnóstico del
            // túnel solo se consulta para los demás fallos.
            val mensajeAltura = mensajeAlturaSiAplica(e.message)
            val mensaje = mensajeAltura
                ?: mensajeLlano(e.message ?: e.javaClass.simpleName)
            if (mensajeAltura != null) {
                registrar("$nombre: ${mensajeAltura.sinDirecciones(cfg)}")
                return EstadoNodo.Caido(0, mensajeAltura, 0)
            }
            if (cfg.tunel == ModoTunel.X39) {
                val diag = diagnosticar()
                registrar("$nombre: conexión fallida (${mensaje.sinDirecciones(cfg)}); diagnóstico del túnel: ${diag.estado} (${diag.detalle.sinDirecciones(cfg)})")
                // For the X39 tunnel, the user sees a message chosen from the tunnel diagnosis
                // rather than the raw error.
                EstadoNodo.Caido(0, NodoX39.mensajeFallo(diag.estado), 0)
            } else {
                registrar("$nombre: conexión fallida (${mensaje.sinDirecciones(cfg)})")
                EstadoNodo.Caido(0, mensaje, 0)
            }
        }
    }

    /** Diagnóstico del túnel; un fallo del detector se informa como estado desconocido. */
    private fun diagnosticar(): DiagnosticoTunel =
        try {
            diagnosticoTunel.diagnosticar()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "el diagnóstico lanzó ${e.javaClass.simpleName}")
        }

    /**
     * Puerta del túnel: devuelve un Caído si el nodo va por el túnel X39 y
     * el diagnóstico dice que no hay túnel (no se abre socket); si no, nulo.
     */
    private fun puertaTunel(cfg: ConfigNodo): EstadoNodo.Caido? {
        if (cfg.tunel != ModoTunel.X39) return null
        val diag = diagnosticar()
        // Only SIN_TUNEL blocks; DESCONOCIDO, including a failed detector, lets the connection
        // attempt go ahead.
        if (diag.estado != EstadoTunel.SIN_TUNEL) return null
        registrar("X-39: túnel apagado, no se abre socket; diagnóstico del túnel: SIN_TUNEL (${diag.detalle.sinDirecciones(cfg)})")
        return EstadoNodo.Caido(
            0,
            NodoX39.MENSAJE_TUNEL,
            0,
        )
    }

    /** Rellena el tiempo caído con el instante del primer fallo tras un sano. */
    private fun conCaida(caido: EstadoNodo.Caido): EstadoNodo.Caido {
        val ahora = System.currentTimeMillis() / 1000
        // A zero caidoDesde means no failure since the last healthy state. The first Caido reports
        // 0 s; a failure at 1000 s followed by another at 1090 s reports 90.
        if (caidoDesde == 0L) caidoDesde = ahora
        return caido.copy(desdeHaceS = ahora - caidoDesde)
    }

    override fun vigilar(activo: Boolean) {
        // Any previous watch and listener are stopped first, so at most one watch loop runs.
        vigilancia?.cancel()
        vigilancia = null
        // Un fallo al dar de baja la escucha no impide el apagado.
        val dejar = dejarDeEscuchar
        dejarDeEscuchar = null
        if (dejar != null) {
            try {
                dejar()
            } catch (ignorada: Exception) {
            }
        }
        if (!activo) return
        // Las señales acumuladas sin escuchador se descartan.
        vaciarDespertador()
        // Lazy start so the loop does not run before the network listener is registered.
        val job = ambito.launch(io, CoroutineStart.LAZY) {
            var fallos = 0
            while (isActive) {
                val estado = comprobar()
                val espera: Long
                if (estado.sano) {
                    fallos = 0
                    espera = 60_000
                } else {
                    // Uses the count before incrementing, so the first failure waits esperaMs(0),
                    // 2000 to 2399 ms.
                    espera = esperaMs(fallos)
                    fallos++
                }
                if (estado is EstadoNodo.Caido) {
                    _estado.value = estado.copy(proximoIntentoEnS = espera / 1000)
                }
                // O pasa el plazo (se repite el ciclo), o llega una señal de
                // red: tras el rebote se comprueba ya, salvo que la señal no
                // tenga efecto, en cuyo caso se sigue esperando.
                while (esperarODespertar(espera)) {
                    // Debounce, then drain, so a burst of network signals triggers a single check.
                    esperar(reboteMs)
                    vaciarDespertador()
                    if (senalSinEfecto()) {
                        registrar("cambio de red sin efecto: el túnel sigue con ruta y el nodo sano")
                        // The full wait starts over; the time already waited is not subtracted.
                        continue
                    }
                    registrar("cambio de red: se comprueba el nodo ahora")
                    // A real network change restarts the backoff from its shortest wait.
                    fallos = 0
                    break
                }
            }
        }
        vigilancia = job
        // Sin escucha de red, la vigilancia sigue solo con la espera creciente.
        try {
            // trySend on a CONFLATED channel never suspends, and repeated signals merge into one.
            dejarDeEscuchar = senalRed.escuchar { despertador.trySend(Unit) }
        } catch (e: Exception) {
            registrar("sin señal de red (${e.javaClass.simpleName}): la vigilancia sigue con la espera creciente")
        }
        // El trabajo es perezoso: arranca tras registrar la escucha.
        job.start()
    }

    /** Vacía el despertador de cualquier señal pendiente. */
    private fun vaciarDespertador() {
        while (despertador.tryReceive().isSuccess) Unit
    }

    /**
     * Espera de la vigilancia: `false` si pasa el plazo, `true` si antes
     * llega una señal de red; la otra espera se cancela.
     */
    private suspend fun esperarODespertar(ms: Long): Boolean = coroutineScope {
        val despierta = async { despertador.receive(); true }
        val plazo = async { esperar(ms); false }
        try {
            select<Boolean> {
                despierta.onAwait { it }
                plazo.onAwait { it }
            }
        } finally {
            // coroutineScope waits for all its children, so both waits must be cancelled here;
            // otherwise it would wait for the losing side (a receive that may never finish, or the
            // full delay).
            despierta.cancel()
            plazo.cancel()
        }
    }

    /**
     * Señal de red sin efecto: el nodo está sano, va por el túnel X39 y el
     * túnel sigue con ruta.
     */
    private fun senalSinEfecto(): Boolean =
        _estado.value.sano &&
            activa?.tunel == ModoTunel.X39 &&
            diagnosticar().estado == EstadoTunel.CON_RUTA
}
