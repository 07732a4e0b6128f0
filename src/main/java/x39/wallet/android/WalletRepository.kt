package x39.wallet.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import x39.wallet.Billetera
import x39.wallet.EnvioInfo
import x39.wallet.EstadoEnvio
import x39.wallet.Movimiento
import x39.wallet.PsbtPendiente
import x39.wallet.R
import x39.wallet.Red
import x39.wallet.Saldo
import x39.wallet.nuevaSemilla

/**
 * Estado único de la billetera para toda la app: motor, escaneo y operaciones SIEMPRE fuera
 * del hilo principal. El motor expone comandos bloqueantes → coroutinas en
 * [Dispatchers.IO], serializadas por mutex.
 */
class WalletRepository(context: Context) : Repositorio {

    /**
     * The application context is kept so the long-lived singleton holds no Activity.
     */
    private val ctx = context.applicationContext
    /** Ajustes persistentes (también hacen de almacén de configuración del nodo). */
    override val ajustes = Ajustes(ctx)

    /** Almacén de la semilla: lazy porque necesita el keystore. */
    override val almacen: AlmacenSemilla by lazy {
        // The Android check runs on first access, before the keystore-backed store is built. A
        // failure leaves the lazy value unset, so the next access retries.
        Redes.exigirAndroid()
        AlmacenSemilla(ctx)
    }

    /** El motor y lo que lo rodea: juntos se crean, se abren y se cierran. */
    @Volatile internal var abierta: BilleteraAbierta? = null

    /** Fichero de estado del perfil activo (bajo noBackupFilesDir). */
    private val fichero: File = PerfilBilletera.actual.ficheroEstado(ctx.noBackupFilesDir)

    /** Marca de «escaneo completo pendiente», junto al fichero de estado. */
    private val marcaEscaneo: File = File(fichero.path + ".escaneo-pendiente")

    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines launched in this
     * scope.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Conexión al nodo. */
    override val nodo: NodeBridge = NodeBridgeImpl(
        ajustes = ajustes,
        ambito = ambito,
        hayVpnActiva = { hayVpnActiva(ctx) },
        // La altura ya alcanzada por la billetera abierta de esa red, sin tocar la red.
        alturaSuelo = { red -> abierta?.takeIf { it.red == red }?.motor?.altura() ?: 0u },
        diagnosticoTunel = { diagnosticoTunel(ctx) },
        senalRed = SenalRedVpn(ctx),
    )

    /** Un mutex por rol:
     *    - mutexEnvio: prepararEnvio, prepararCancelacion, firmar, difundir, cancelar.
     *    - mutexBilletera: crear, coincideSemilla, abrir.
     *    - mutexRed: todo uso de la conexión al nodo (ver [conRed]). */
    private val mutexEnvio = Mutex()
    private val mutexBilletera = Mutex()
    private val mutexRed = Mutex()

    /**
     * Holds the default empty Vista until the first refresh after opening.
     */
    private val _vista = MutableStateFlow(Vista())
    /** Vista a pintar. */
    override val vista: StateFlow<Vista> = _vista

    /** ¿Queda pendiente el escaneo completo tras restaurar? (hay marca de restauración). */
    override fun escaneoPendiente(): Boolean = marcaEscaneo.exists()

    /** Estado del dispositivo. [LISTA] = hay fichero y la semilla guardada es utilizable. */
    enum class Estado { SIN_BILLETERA, LISTA, CLAVE_INVALIDADA }

    /**
     * Instantánea de lo que muestra la app. Solo [sincronizando] y [ultimoError] reflejan lo
     * transitorio de la conexión.
     */
    data class Vista(
        val saldo: Saldo? = null,
        val altura: UInt = 0u,
        val movimientos: List<Movimiento> = emptyList(),
        val envios: List<EnvioInfo> = emptyList(),
        val envioEnCurso: EnvioInfo? = null,
        val sincronizando: Boolean = false,
        val ultimoError: String? = null,
        /** Hay un escaneo completo pendiente (ver [escaneoPendiente]). */
        val escaneoPendiente: Boolean = false,
    )

    override fun estado(): Estado {
        /**
         * Unsupported Android versions throw here instead of mapping to a state.
         */
        if (!Redes.androidCompatible()) {
            throw ErrorBilletera("la billetera exige Android 6 o superior")
        }
        return when {
            !fichero.exists() -> Estado.SIN_BILLETERA
            almacen.estado() == AlmacenSemilla.Estado.CLAVE_INVALIDADA -> Estado.CLAVE_INVALIDADA
            // A state file with no stored seed is reported as an invalidated key, not LISTA, so
            // LISTA always means the file exists and the seed store reports neither failure state.
            almacen.estado() == AlmacenSemilla.Estado.SIN_SEMILLA -> Estado.CLAVE_INVALIDADA
            else -> Estado.LISTA
        }
    }

    fun ficheroEstado(): File = fichero

    private suspend fun generarSemilla(): SemillaNueva = x39.wallet.android.semillaNueva()

    override suspend fun probarNodo(c: ConfigNodo): EstadoNodo = nodo.probar(c)

    /** Guarda [c] como el nodo de la billetera (el modo queda guardado con ella, por su túnel) y lo comprueba. */
    override suspend fun usarNodo(c: ConfigNodo, modo: ModoNodo) { nodo.configurar(c) }

    /** Cambia la red (solo sin billetera); el enlace pasa al nodo guardado para esa red. */
    override fun cambiarRed(red: Red) {
        ajustes.red = red
        ambito.launch { ajustes.leer()?.let { nodo.configurar(it) } }
    }

    // ───────── ciclo de vida ─────────

    /** Una semilla BIP-39 fresca. */
    override suspend fun semillaNueva(): SemillaNueva = withContext(NonCancellable) { generarSemilla() }

    /** Crea la billetera del perfil activo desde [mnemonico]. Devuelve `true` solo si, al
     *  restaurar, el escaneo completo llegó a hacerse. */
    override suspend fun crear(mnemonico: Mnemonico, restaurar: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Stays false when not restoring, when there is no node, or when the scan fails.
        var restaurada = false
        mutexBilletera.withLock {
            Redes.exigir(ajustes.red)
            fichero.parentFile?.mkdirs()
            // The previous engine is closed before the reference is replaced; otherwise it would
            // stay open with nothing pointing at it. cerrar also clears the reference, so a new
            // engine that fails leaves none behind and abrir opens the file again.
            cerrar()
            abierta = motor {
                Billeteras.crear(mnemonico, ajustes.red, fichero)
            }
            if (restaurar) {
                // Restaurar exige un escaneo completo; la marca queda hasta que se complete.
                marcaEscaneo.writeText("restaurada; escaneo completo pendiente\n")
                // Without a node no scan is tried; the marker written above defers it to the first
                // sincronizar.
                if (nodo.config != null) {
                    try {
                        conRed(CrearLambda(this@WalletRepository))
                        // Reached only when the full scan returned without throwing; any earlier
                        // failure keeps the marker.
                        marcaEscaneo.delete()
                        restaurada = true
                    } catch (e: ErrorBilletera) {
                        // Fallo del servidor: el escaneo queda pendiente (marca puesta).
                    }
                }
                // Sin nodo: queda pendiente hasta el primer sincronizar (marca puesta arriba).
            }
        }
        // The view is refreshed after mutexBilletera is released.
        refrescar()
        restaurada
    }

    /**
     * ¿La semilla tecleada corresponde a la billetera guardada? Abre el motor si aún no lo
     * está.
     */
    override suspend fun coincideSemilla(mnemonico: Mnemonico): Boolean = withContext(Dispatchers.IO) {
        mutexBilletera.withLock {
            // An already open engine is reused as is; only when none is open is the file opened
            // with the configured network.
            if (abierta == null) {
                abierta = motor {
                    Billeteras.abrir(fichero, ajustes.red)
                }
            }
            motor {
                mnemonico.usar(CoincideSemillaLambda(this@WalletRepository))
            }
        }
    }

    /** Abre la billetera existente (sin red). */
    override suspend fun abrir() = withContext(Dispatchers.IO) {
        mutexBilletera.withLock {
            if (abierta == null) {
                Redes.exigir(ajustes.red)
                abierta = motor {
                    Billeteras.abrir(fichero, ajustes.red)
                }
            }
        }
        refrescarLocal()
    }

    /**
     * After this, every call through billetera() fails until abrir or crear opens an engine again.
     */
    fun cerrar() {
        abierta?.close()
        abierta = null
    }

    // ───────── red y sincronización ─────────

    /**
     * Sincroniza con el servidor de la conexión y refresca la vista. Si hay marca de
     * restauración pendiente, fuerza el escaneo completo y, al terminar, borra la marca.
     */
    override suspend fun sincronizar(completo: Boolean) = withContext(Dispatchers.IO) {
        _vista.value = _vista.value.copy(sincronizando = true, ultimoError = null)
        try {
            val b = billetera()
            // The marker is read once, before syncing. The same value decides both the forced full
            // scan and whether the marker is deleted afterwards.
            val forzarRestauracion = marcaEscaneo.exists()
            conRed(SincronizarLambda(this@WalletRepository, completo, forzarRestauracion, b))
            // Deleted only if this run forced the full scan and the sync returned normally. A
            // marker created during the call is left alone.
            if (forzarRestauracion) marcaEscaneo.delete()
            // This builds a fresh Vista, which also resets sincronizando to false and ultimoError
            // to null.
            refrescarLocal()
        } catch (e: Exception) {
            _vista.value = _vista.value.copy(
                sincronizando = false,
                // Si el estado del nodo ya describe el fallo, la vista no lo repite.
                ultimoError = errorParaLaVista(e, nodo.estado.value),
            )
            // NodoNoDisponible is rethrown unchanged so callers can compare it with the node state
            // (see loMuestraElNodo). Other failures are wrapped with the short user message.
            throw if (e !is NodoNoDisponible) ErrorBilletera(mensaje(e), e) else e
        }
    }

    private suspend fun refrescar() {
        withContext(Dispatchers.IO) { refrescarLocal() }
    }

    /** Solo lecturas del fichero local; no toca la red. */
    private fun refrescarLocal() {
        // With no engine open the view is left exactly as it was.
        abierta?.motor?.let { m ->
            _vista.value = Vista(
                saldo = m.saldo(),
                altura = m.altura(),
                movimientos = m.movimientos(),
                envios = m.envios(),
                envioEnCurso = m.envioEnCurso(),
                escaneoPendiente = marcaEscaneo.exists(),
            )
        }
    }

    // ───────── cara pública (todo en IO y por rol) ─────────

    /** Próxima dirección de recepción. */
    override suspend fun nuevaDireccion(): String = withContext(Dispatchers.IO) {
        motor { billetera().nuevaDireccion().direccion }
    }

    /** Comisión estimada para confirmar en [bloques] bloques. */
    override suspend fun estimarComision(bloques: UInt): Double = withContext(Dispatchers.IO) {
        // The engine is fetched before taking mutexRed, so a closed wallet fails without touching
        // the node.
        val b = billetera()
        conRed(EstimarComisionLambda(this@WalletRepository, bloques, b))
    }

    /** Huella del servidor [electrum], consultada a través de [proxySocks5]. */
    override suspend fun huellaServidor(electrum: String, proxySocks5: String?): String =
        withContext(Dispatchers.IO) {
            motor { x39.wallet.huellaServidor(electrum, proxySocks5) }
        }

    /** Prepara el PSBT sin firmar de un envío. */
    override suspend fun prepararEnvio(
        destino: String,
        cantidadSat: ULong,
        satVb: Double,
        maxComisionSat: ULong
    ): PsbtPendiente = withContext(Dispatchers.IO) {
        // Sin el escaneo completo tras restaurar, el saldo no es el definitivo: no se envía.
        if (marcaEscaneo.exists()) {
            throw ErrorBilletera("falta el escaneo completo tras restaurar: configura el servidor y sincroniza antes de enviar")
        }
        mutexEnvio.withLock { motor { billetera().prepararPsbt(destino, cantidadSat, satVb, maxComisionSat) } }
    }

    /** Prepara el PSBT que cancela por RBF el envío [txid]. */
    override suspend fun prepararCancelacion(txid: String, satVb: Double): PsbtPendiente =
        withContext(Dispatchers.IO) {
            mutexEnvio.withLock { motor { billetera().prepararCancelacion(txid, satVb) } }
    }

    /** Firma el envío [id] con la semilla de [mnemonico]; la semilla no se guarda. */
    override suspend fun firmar(id: String, mnemonico: Mnemonico): EnvioInfo = withContext(Dispatchers.IO) {
        // The view is refreshed after mutexEnvio is released.
        mutexEnvio.withLock { motor { mnemonico.usar(FirmarLambda(this@WalletRepository, id)) } }
            .also { refrescarLocal() }
    }

    /** Difunde el envío firmado por la conexión al nodo. */
    override suspend fun difundir(txid: String): EnvioInfo = withContext(Dispatchers.IO) {
        // Lock order is always mutexEnvio, then mutexRed inside conRed, and crear likewise takes
        // mutexBilletera before mutexRed. No path takes mutexRed first, so these nestings cannot
        // wait on each other in a cycle.
        val r = mutexEnvio.withLock {
            conRed(DifundirLambda(this@WalletRepository, txid))
        }
        refrescarLocal()
        r
    }

    /** Cancela un envío por RBF. */
    override suspend fun cancelar(txid: String): EnvioInfo = withContext(Dispatchers.IO) {
        val v = mutexEnvio.withLock { motor { billetera().cancelar(txid) } }
        refrescarLocal()
        v
    }

    /** Envíos vigentes. */
    suspend fun envios(): List<EnvioInfo> = withContext(Dispatchers.IO) {
        motor { billetera().envios() }
    }

    /** El motor abierto. Sin él: error seco. */
    internal fun billetera(): Billetera =
        abierta?.motor ?: throw ErrorBilletera("la billetera no está abierta")

    /** Ejecuta [f] con una conexión sana al nodo, bajo `mutexRed`. Antes fija en el motor la
     *  huella y el proxy de esa conexión. Si no hay conexión, lanza [NodoNoDisponible] con el
     *  estado actual del nodo. */
    private suspend fun <T> conRed(f: (ConexionMotor) -> T): T = mutexRed.withLock {
        // An unconfigured node fails here with a settings hint, before any connection is
        // attempted.
        if (nodo.config == null) throw ErrorBilletera("no hay nodo configurado: elígelo en Ajustes → Nodo")
        val c = nodo.conexionSana()
            ?: throw NodoNoDisponible(nodo.estado.value.describir())
        // The connection's fingerprint and proxy are set on the engine before f runs, so calls
        // made inside f use them. With no engine open this step is skipped.
        abierta?.motor?.run {
            fijarHuellaServidor(c.huella)
            fijarProxySocks5(c.proxy)
        }
        f(c)
    }

    /** Traduce los fallos del motor a [ErrorBilletera]. */
    private inline fun <T> motor(f: () -> T): T = try {
        f()
    } catch (e: x39.wallet.Exception) {
        throw ErrorBilletera(mensaje(e), e)
    } catch (e: IllegalStateException) {
        // A null message becomes "error" so the view always gets text.
        throw ErrorBilletera(e.message ?: "error", e)
    }

    companion object {
        @Volatile private var instancia: WalletRepository? = null

        /** Repositorio de pruebas (null = el real). */
        @Volatile private var paraPruebas: Repositorio? = null

        /** Mensaje breve de un fallo para mostrar al usuario. */
        internal fun mensaje(e: Throwable): String = when (e) {
            is ErrorBilletera -> e.message ?: "error"
            is x39.wallet.Exception.Fondos -> "fondos insuficientes para el envío y la comisión"
            is x39.wallet.Exception.Direccion -> "dirección inválida o de otra red"
            is x39.wallet.Exception.RedServidor -> "ese servidor es de otra red: ${e.message}"
            is x39.wallet.Exception.Red -> mensajeAlturaSiAplica(e.message)
                ?: "sin respuesta del servidor: ${mensajeLlano(e.message ?: "")}"
            is x39.wallet.Exception.EnvioEnCurso -> "hay un envío sin resolver; reintenta o cancela antes"
            is x39.wallet.Exception.Revision -> "la revisión no coincide con lo que se iba a firmar: ${e.message}"
            is x39.wallet.Exception.Pendiente -> "la revisión caducó; prepara el envío otra vez"
            is x39.wallet.Exception.Semilla -> "la semilla no es la de esta billetera"
            is x39.wallet.Exception.RedProhibida -> "red no permitida en esta edición"
            else -> e.message ?: e.javaClass.simpleName
        }

        /** ¿El fallo es la no disponibilidad que ya describe el estado actual del nodo? */
        fun loMuestraElNodo(e: Throwable, nodo: EstadoNodo): Boolean =
            e is NodoNoDisponible && e.estadoNodo == nodo.describir()

        /** Lo que escribe la vista: nada si el estado del nodo ya lo muestra. */
        internal fun errorParaLaVista(e: Throwable, nodo: EstadoNodo): String? =
            if (loMuestraElNodo(e, nodo)) null else mensaje(e)

        fun de(context: Context): Repositorio {
            // A test repository always wins, even over an already built real instance.
            paraPruebas?.let { return it }
            // Double-checked creation: the second read inside synchronized keeps two racing
            // callers from building two repositories.
            return instancia ?: synchronized(this) {
                instancia ?: WalletRepository(context).also { instancia = it }
            }
        }

        /** Sustituye el repositorio (solo pruebas). */
        fun fijarParaPruebas(r: Repositorio?) { paraPruebas = r }

        /**
         * Cuenta las redes VPN del dispositivo y cuántas tienen ruta o dirección en
         * 10.39.0.0/24; añade si el túnel de la app está activo.
         */
        fun diagnosticoTunel(ctx: Context): DiagnosticoTunel {
            // A failure or a missing tunnel hook yields null, which shows as "null" in the text;
            // the network scan still runs.
            val deLaApp = try {
                NodoX39.tunelActivo?.invoke()
            } catch (e: Exception) {
                null
            }
            return try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "sin ConnectivityManager; túnel de la app: $deLaApp")
                var redesVpn = 0
                var conRutaNodo = 0
                for (red in cm.allNetworks) {
                    // Networks without capabilities are skipped entirely and are not counted as
                    // VPNs.
                    val caps = cm.getNetworkCapabilities(red) ?: continue
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                    redesVpn++
                    val lp = cm.getLinkProperties(red) ?: continue
                    val rutaNodo = lp.routes.any {
                        NodoX39.rutaCubreNodo(it.destination.address.address, it.destination.prefixLength)
                    }
                    val interfazEnBloque = lp.linkAddresses.any { la ->
                        NodoX39.direccionEnRedTunel(la.address.address)
                    }
                    // A VPN counts once, whether it matches by route, by interface address or by
                    // both.
                    if (rutaNodo || interfazEnBloque) conRutaNodo++
                }
                when {
                    conRutaNodo > 0 -> DiagnosticoTunel(
                        EstadoTunel.CON_RUTA,
                        "redes VPN: $redesVpn, con ruta a 10.39.0.0/24: $conRutaNodo; túnel de la app: $deLaApp",
                    )
                    else -> DiagnosticoTunel(
                        EstadoTunel.SIN_TUNEL,
                        "redes VPN: $redesVpn, ninguna con ruta a 10.39.0.0/24; túnel de la app: $deLaApp",
                    )
                }
            } catch (e: Exception) {
                // Any failure while listing networks gives DESCONOCIDO instead of propagating.
                DiagnosticoTunel(EstadoTunel.DESCONOCIDO, "fallo al consultar las redes: ${e.javaClass.simpleName}; túnel de la app: $deLaApp")
            }
        }

        /** ¿La red activa es una VPN del sistema? */
        fun hayVpnActiva(ctx: Context): Boolean {
            // Every missing piece answers false: no manager, no active network or no capabilities
            // means no VPN.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

        /** Texto de cada estado del envío. */
        fun texto(e: EstadoEnvio, c: Context): String = c.getString(when (e) {
            EstadoEnvio.FIRMADA     -> R.string.x39w_envio_firmada
            EstadoEnvio.DIFUNDIENDO -> R.string.x39w_envio_difundiendo
            EstadoEnvio.ENVIADA     -> R.string.x39w_envio_enviada
            EstadoEnvio.FALLIDA     -> R.string.x39w_envio_fallida
            EstadoEnvio.INCIERTA    -> R.string.x39w_envio_incierta
            EstadoEnvio.CONFIRMADA  -> R.string.x39w_envio_confirmada
            EstadoEnvio.CANCELADA   -> R.string.x39w_envio_cancelada
        })
    }
}

/**
 * Runs on Dispatchers.IO, so a main-thread caller is not blocked.
 */
suspend fun semillaNueva(): SemillaNueva = withContext(Dispatchers.IO) {
    SemillaNueva(nuevaSemilla())
}
