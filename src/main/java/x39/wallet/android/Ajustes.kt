package x39.wallet.android

import android.content.Context
import android.content.SharedPreferences
import x39.wallet.Red
import java.io.IOException

/** Preferencias durables de la billetera (no son secretos: URL del servidor y red). */
class Ajustes(context: Context, nombrePrefs: String = PerfilBilletera.actual.preferencias) : AlmacenConfigNodo {

    /**
     * Claves de la CONFIG DEL NODO. `guardar` las RESPALDA (con su `emparejadoEn`) antes de
     * escribir y, si la escritura falla, las RESTAURA.
     */
    private val CLAVES_NODO = listOf(
        CLAVE_MODO, CLAVE_SERVIDOR, CLAVE_HUELLA, CLAVE_TUNEL, CLAVE_NOMBRE_NODO, CLAVE_PROXY,
        CLAVE_PROXY_DIRECCION,
        CLAVE_TUNEL_CLAVE_NODO, CLAVE_TUNEL_ENDPOINT, CLAVE_TUNEL_IPS, CLAVE_TUNEL_MOVIL,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences(nombrePrefs, Context.MODE_PRIVATE)

    /**
     * X39 mode ignores the stored server settings and builds its config only from the network.
     */
    override fun leer(): ConfigNodo? = when (modoNodo) {
        ModoNodo.X39 -> NodoX39.config(red)
        ModoNodo.PROPIO -> configNodo()
    }

    @Throws(IOException::class)
    override fun guardar(c: ConfigNodo, paquete: PaqueteEmparejamiento?) {
        // Respaldo de lo vigente para restaurarlo si el disco no acepta la escritura.
        val anteriores = CLAVES_NODO.associateWith { prefs.getString(it, null) }
        // contains() tells an absent key apart from a stored 0, so a failed save can remove the
        // key instead of writing 0.
        val emparejadoAnterior =
            if (prefs.contains(CLAVE_EMPAREJADO_EN)) prefs.getLong(CLAVE_EMPAREJADO_EN, 0L) else null
        val editor = prefs.edit()
        // X39 mode stores only the mode. The server, fingerprint, tunnel, name and proxy keys keep
        // their current values.
        if (c.tunel == ModoTunel.X39) {
            editor.putString(CLAVE_MODO, "X39")
        } else {
            editor.putString(CLAVE_MODO, "PROPIO")
                .putString(CLAVE_SERVIDOR, c.electrum.trim())
                .putString(CLAVE_HUELLA, c.huellaServidor.orEmpty().trim().lowercase().filter { it.isLetterOrDigit() })
                .putString(CLAVE_TUNEL, c.tunel.name)
                .putString(CLAVE_NOMBRE_NODO, c.nombre.trim())
                .putString(CLAVE_PROXY, c.proxySocks5.orEmpty().trim())
            // A blank proxy leaves the stored local proxy address untouched rather than clearing
            // it.
            if (!c.proxySocks5.isNullOrBlank()) {
                editor.putString(CLAVE_PROXY_DIRECCION, c.proxySocks5.trim())
            }
        }
        // A package without tunnel data writes empty credentials, so datosTunel() returns null
        // afterwards, but emparejado_en is still set to now.
        if (paquete != null && c.tunel != ModoTunel.X39) {
            val datos = paquete.tunel
            editor.putString(CLAVE_TUNEL_CLAVE_NODO, datos?.clavePublicaNodo ?: "")
                .putString(CLAVE_TUNEL_ENDPOINT, datos?.endpoint ?: "")
                .putString(CLAVE_TUNEL_IPS, (datos?.ipsPermitidas ?: emptyList()).joinToString(","))
                .putString(CLAVE_TUNEL_MOVIL, datos?.direccionMovil ?: "")
                .putLong(CLAVE_EMPAREJADO_EN, System.currentTimeMillis() / 1000)
        }
        // commit() writes synchronously and returns false if the disk rejected it. The snapshot
        // taken above is then written back, keys that were absent are removed again, and the
        // caller gets an exception.
        if (!editor.commit()) {
            val restaurar = prefs.edit()
            for ((clave, valor) in anteriores) {
                if (valor == null) {
                    restaurar.remove(clave)
                    continue
                }
                restaurar.putString(clave, valor)
            }
            if (emparejadoAnterior == null) {
                restaurar.remove(CLAVE_EMPAREJADO_EN)
            } else {
                restaurar.putLong(CLAVE_EMPAREJADO_EN, emparejadoAnterior)
            }
            restaurar.commit()
            throw IllegalStateException("no se pudo guardar la configuraci\u00f3n del nodo en las preferencias (el disco no acept\u00f3 la escritura; se conserva la anterior)")
        }
    }

    @Throws(IOException::class)
    override fun borrar() {
        borrarConfigNodo()
    }

    /**
     * These setters use apply(), which is asynchronous and reports no disk failure, unlike
     * guardar.
     */
    var servidor: String
        get() = prefs.getString(CLAVE_SERVIDOR, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_SERVIDOR, v.trim()).apply() }

    var red: Red
        get() {
            val porDefecto = Redes.porDefecto()
            // An unparsable or disallowed stored value falls back to the default on read and is
            // not rewritten.
            val guardado = prefs.getString(CLAVE_RED, porDefecto.name)
                ?.let { runCatching { Red.valueOf(it) }.getOrNull() }
            return if (guardado != null && Redes.permitida(guardado)) guardado else porDefecto
        }
        set(v) { Redes.exigir(v); prefs.edit().putString(CLAVE_RED, v.name).apply() }

    /** URL final que recibe Electrum; si no trae esquema, asume `ssl://`. */
    fun urlServidor(): String {
        val s = servidor
        if (s.isEmpty()) return ""
        return if ("://" in s) s else "ssl://$s"
    }

    /** Modo de acceso a la red, resuelto por [NodoX39.resolverModo] con lo guardado, el servidor y la red. */
    var modoNodo: ModoNodo
        get() {
            // The result also depends on the stored server and network, so changing either can
            // change the mode without writing CLAVE_MODO.
            val guardado = prefs.getString(CLAVE_MODO, null)
            return NodoX39.resolverModo(guardado, servidor, red)
        }
        set(v) { prefs.edit().putString(CLAVE_MODO, v.name).apply() }

    /** Endpoint del proxy SOCKS5 (`host:port`). Vacío = sin proxy. */
    var proxySocks5: String
        get() = prefs.getString(CLAVE_PROXY, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_PROXY, v.trim()).apply() }

    /** Dirección `host:port` del SOCKS5 local; por defecto 127.0.0.1:9050. */
    val proxyDireccion: String
        get() = prefs.getString(CLAVE_PROXY_DIRECCION, null)?.ifBlank { null } ?: NodoX39.PROXY_POR_DEFECTO

    /**
     * Fingerprints are normalised to lowercase letters and digits, e.g. "AB:cd 01" becomes
     * "abcd01", the same as in guardar.
     */
    var huellaServidor: String
        get() = prefs.getString(CLAVE_HUELLA, "") ?: ""
        @Throws(IOException::class)
        set(v) { prefs.edit().putString(CLAVE_HUELLA, v.trim().lowercase().filter { it.isLetterOrDigit() }).apply() }

    /** Modo de túnel guardado; por defecto NINGUNO. */
    var tunel: ModoTunel
        get() = ModoTunel.valueOf(prefs.getString(CLAVE_TUNEL, "NINGUNO") ?: "NINGUNO")
        set(v) { prefs.edit().putString(CLAVE_TUNEL, v.name).apply() }

    var nombreNodo: String
        get() = prefs.getString(CLAVE_NOMBRE_NODO, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_NOMBRE_NODO, v.trim()).apply() }

    /** TCP va en claro; el usuario decide si lo permite. */
    fun servidorSinCifrar(): Boolean = urlServidor().startsWith("tcp://")
    fun hayServidor(): Boolean = servidor.isNotEmpty()

    // ── Emparejamiento ──────────────────

    var tunelClavePublicaNodo: String
        get() = prefs.getString(CLAVE_TUNEL_CLAVE_NODO, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_TUNEL_CLAVE_NODO, v.trim()).apply() }

    var tunelEndpoint: String
        get() = prefs.getString(CLAVE_TUNEL_ENDPOINT, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_TUNEL_ENDPOINT, v.trim()).apply() }

    /**
     * Stored comma-separated, with blanks dropped on read: "a, b,,c" gives [a, b, c], and an empty
     * value gives an empty list.
     */
    var tunelIpsPermitidas: List<String>
        get() = (prefs.getString(CLAVE_TUNEL_IPS, "") ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        set(v) { prefs.edit().putString(CLAVE_TUNEL_IPS, v.joinToString(",")).apply() }

    var tunelDireccionMovil: String
        get() = prefs.getString(CLAVE_TUNEL_MOVIL, "") ?: ""
        set(v) { prefs.edit().putString(CLAVE_TUNEL_MOVIL, v.trim()).apply() }

    /** Epoch (s) de cuándo se emparejó; 0 = sin emparejar. */
    var emparejadoEn: Long
        get() = prefs.getLong(CLAVE_EMPAREJADO_EN, 0L)
        set(v) { prefs.edit().putLong(CLAVE_EMPAREJADO_EN, v).apply() }

    /** Credenciales del túnel si hay emparejamiento completo; null = todavía no. */
    fun datosTunel(): DatosTunel? {
        // The public key and endpoint are required. An empty IP list or mobile address still
        // yields credentials.
        if (tunelClavePublicaNodo.isEmpty() || tunelEndpoint.isEmpty()) return null
        return DatosTunel(
            clavePublicaNodo = tunelClavePublicaNodo,
            endpoint = tunelEndpoint,
            ipsPermitidas = tunelIpsPermitidas,
            direccionMovil = tunelDireccionMovil.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Borra SOLO el emparejamiento (`tunel_*`, `emparejado_en`). Conserva modo-nodo, servidor,
     * tunel y proxy. [borrarConfigNodo] es el "quitar servidor" completo y delega en este.
     */
    fun borrarEmparejamiento() {
        // Only the pairing keys are removed, in one asynchronous apply().
        prefs.edit()
            .remove(CLAVE_TUNEL_CLAVE_NODO)
            .remove(CLAVE_TUNEL_ENDPOINT)
            .remove(CLAVE_TUNEL_IPS)
            .remove(CLAVE_TUNEL_MOVIL)
            .remove(CLAVE_EMPAREJADO_EN)
            .apply()
    }

    companion object {
        private const val CLAVE_SERVIDOR = "servidor_electrum"
        private const val CLAVE_NOMBRE_NODO = "nombre_nodo"
        private const val CLAVE_HUELLA = "huella_servidor"
        private const val CLAVE_MODO = "modo_nodo"
        private const val CLAVE_PROXY = "proxy_socks5"
        private const val CLAVE_PROXY_DIRECCION = "proxy_socks5_direccion"
        private const val CLAVE_TUNEL = "tunel"
        private const val CLAVE_RED = "red"
        private const val CLAVE_TUNEL_CLAVE_NODO = "tunel_clave_publica_nodo"
        private const val CLAVE_TUNEL_ENDPOINT = "tunel_endpoint"
        private const val CLAVE_TUNEL_IPS = "tunel_ips_permitidas"
        private const val CLAVE_TUNEL_MOVIL = "tunel_direccion_movil"
        private const val CLAVE_EMPAREJADO_EN = "emparejado_en"
    }
}

// Funciones de la CONFIG DEL NODO sobre [Ajustes].

/** La config del servidor guardada; null si no hay servidor. */
fun Ajustes.configNodo(): ConfigNodo? {
    // Without a server there is no config, even if a fingerprint or tunnel is stored.
    val url = urlServidor()
    if (url.isEmpty()) return null
    return ConfigNodo(
        red = red,
        electrum = url,
        huellaServidor = huellaServidor.takeIf { it.isNotBlank() },
        tunel = tunel,
        nombre = nombreNodo,
        proxySocks5 = proxySocks5.takeIf { it.isNotBlank() },
    )
}

/** Guarda la config del nodo; no toca el modo ni el emparejamiento. */
@Throws(IOException::class)
fun Ajustes.guardarConfigNodo(c: ConfigNodo) {
    // Each assignment is its own apply(), so this is not one atomic write. The mode and pairing
    // keys are never written.
    servidor = c.electrum
    huellaServidor = c.huellaServidor.orEmpty()
    tunel = c.tunel
    nombreNodo = c.nombre
    proxySocks5 = c.proxySocks5.orEmpty()
}

/**
 * "Quitar servidor". Borra CONFIG y EMPAREJAMIENTO juntos y vuelve a modo PROPIO sin túnel.
 */
@Throws(IOException::class)
fun Ajustes.borrarConfigNodo() {
    // Every field is reset through its own setter, and the pairing keys are cleared last.
    modoNodo = ModoNodo.PROPIO
    servidor = ""
    huellaServidor = ""
    tunel = ModoTunel.NINGUNO
    nombreNodo = ""
    proxySocks5 = ""
    borrarEmparejamiento()
}
