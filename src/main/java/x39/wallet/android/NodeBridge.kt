package x39.wallet.android

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * NodeBridge: el puente entre app y nodo Electrum.
 */
interface NodeBridge {
    /** Estado vivo del nodo. */
    val estado: StateFlow<EstadoNodo>

    /** Configuración actual del nodo. */
    val config: ConfigNodo?

    /** Guarda una configuración nueva y reconecta. */
    suspend fun configurar(config: ConfigNodo): EstadoNodo

    /** Prueba una configuración y devuelve el estado resultante. */
    suspend fun probar(config: ConfigNodo): EstadoNodo

    /** Comprueba el servidor con la configuración vigente. */
    suspend fun comprobar(): EstadoNodo

    /** Estado de la conexión con la configuración vigente, con resultado tipado. */
    suspend fun conexionSana(): ConexionMotor?

    /** Adopta una configuración, opcionalmente con el paquete de emparejamiento del que viene. */
    suspend fun adoptarSiSano(config: ConfigNodo, paquete: PaqueteEmparejamiento? = null): EstadoNodo

    /** Encender/apagar la reconexión automática. */
    fun vigilar(activo: Boolean)

    /** Borra la config del nodo. */
    @Throws(IOException::class)
    suspend fun olvidar()
}

fun EstadoNodo.describir(): String = when (this) {
    is EstadoNodo.SinConfigurar -> "sin configurar"
    is EstadoNodo.Conectando -> "conectando"
    is EstadoNodo.Sano -> "sano"
    is EstadoNodo.Caido -> ultimoError
    is EstadoNodo.RedIncorrecta -> "es de otra red: $detalle"
    is EstadoNodo.HuellaIncorrecta -> "la huella del certificado no es la esperada: $detalle"
}

/**
 * Quita de un texto las direcciones de la configuración (servidor, host y proxy) y
 * cualquier otra URL, dirección `.onion` o IP que aparezca. Las sustituye por una marca.
 */
fun String.sinDirecciones(c: ConfigNodo): String {
    // The config's own strings go first, while they are still intact, so each becomes one marker
    // before the generic patterns below can split them.
    var s = this
    if (c.electrum.isNotBlank()) s = s.replace(c.electrum, "<servidor>")
    c.host().let { if (it.isNotBlank()) s = s.replace(it, "<servidor>") } // sin puerto ni esquema
    c.proxySocks5?.takeIf { it.isNotBlank() }?.trim()?.let { s = s.replace(it, "<proxy>") }
    s = s.replace(REGEX_URL, "<servidor>") // cualquier otro tcp:// o ssl:// que aparezca
    s = s.replace(REGEX_ONION, "<servidor>")
    // Runs before the IPv4 pattern, so a bracketed address with an embedded dotted part is removed
    // whole.
    s = s.replace(REGEX_IPV6_PUERTO, "<ip>")
    s = s.replace(REGEX_IP_PUERTO, "<ip>")
    // Must stay last. It only catches ports left next to markers made by the steps above.
    s = s.replace(REGEX_PUERTO_TRAS_MARCA, "<servidor>") // "<servidor>:50002" que queda en el texto
    return s
}

/** Una URL `tcp://` o `ssl://`. */
private val REGEX_URL = Regex("(tcp|ssl)://\\S+")

/** Una IPv4, con o sin puerto. */
private val REGEX_IP_PUERTO = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?\\b")

/** Una dirección IPv6 entre corchetes (`[::1]:50002`), con o sin puerto. */
private val REGEX_IPV6_PUERTO = Regex("\\[[0-9a-fA-F:.]+](:\\d{1,5})?")

/** El puerto que queda suelto tras ocultar la dirección (`<servidor>:50002`). */
private val REGEX_PUERTO_TRAS_MARCA = Regex("<servidor>:\\d{1,5}")

/** Una dirección `.onion`, con o sin puerto. */
private val REGEX_ONION = Regex("[A-Za-z2-7.-]+\\.onion(:\\d{1,5})?", RegexOption.IGNORE_CASE)

/** Aviso de un servidor que va por detrás de la altura ya vista. */
private val REGEX_ALTURA_ATRASADA =
    Regex("""el servidor va por detrás: altura (\d+), ya se había visto (\d+)""")

/** Traduce el aviso de altura atrasada; null si el mensaje no es ése. */
fun mensajeAlturaSiAplica(msg: String?): String? {
    // A null or non-matching message yields null. find scans anywhere, so the warning may sit
    // inside longer text.
    val m = REGEX_ALTURA_ATRASADA.find(msg ?: return null) ?: return null
    val (altura, visto) = m.destructured
    return "ese nodo va por detrás de lo ya visto: bloque $altura frente a $visto"
}

/** El sufijo `(os error N)` de los errores del sistema. */
private val REGEX_OS_ERROR = Regex("""\s*\(os error \d+\)""")

/** Explica en claro un error de conexión y conserva el texto original entre paréntesis. */
fun mensajeLlano(msg: String): String {
    // The "(os error N)" suffix is stripped before matching and before echoing. Lowercasing uses
    // ROOT so matching does not depend on the device locale.
    val limpio = msg.replace(REGEX_OS_ERROR, "").trim()
    val m = limpio.lowercase(Locale.ROOT)
    // Branch order matters. A SOCKS5 proxy message is returned as it is, even if it also says
    // "timed out". "certificate" is tested before "tls:", so TLS certificate errors get the
    // certificate hint.
    val frase = when {
        "proxy socks5" in m -> return limpio
        "connection refused" in m ->
            "nadie responde en esa dirección y puerto"
        "timed out" in m || "timeout" in m ->
            "sin respuesta a tiempo: comprueba la dirección, el túnel o el proxy"
        "resolviendo" in m || "failed to lookup" in m ||
            "name or service not known" in m || "no address associated" in m ->
            "no se encuentra ese nombre de servidor"
        "network is unreachable" in m || "no route to host" in m ||
            "host is unreachable" in m ->
            "red inalcanzable: sin conexión, o el túnel no está activo"
        "connection reset" in m || "broken pipe" in m || "unexpected eof" in m ->
            "el servidor cortó la conexión: ¿seguro que ese puerto habla Electrum?"
        "unknownissuer" in m || "invalid peer certificate" in m || "certificate" in m ->
            "el certificado del servidor no lo reconoce ninguna autoridad: si es tu propio certificado, activa «certificado propio»"
        "tls:" in m ->
            "fallo del cifrado TLS: ¿seguro que ese puerto habla ssl://?"
        else -> return limpio
    }
    // For example, "Connection refused (os error 111)" gives "nadie responde en esa dirección y
    // puerto (Connection refused)". Unrecognised text is returned cleaned, with no parentheses.
    return "$frase ($limpio)"
}
