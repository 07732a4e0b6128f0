package x39.wallet.android

import x39.wallet.Red

/**
 * La identidad fija del nodo X-39: la IP del nodo detrás del túnel y sus puertos.
 */
object NodoX39 {
    const val FRASE_PRIVACIDAD =
        "El servidor Electrum que uses ve las direcciones de tu billetera. Con tu propio nodo no las ve nadie más."

    const val HOST = "10.39.0.3"
    const val PUERTO_MAINNET = 50001
    const val PUERTO_SIGNET = 60601

    /** Longitud del prefijo de la red del túnel (`10.39.0.0/24`). */
    const val RED_TUNEL_BITS = 24

    /** Proxy SOCKS5 por defecto. */
    const val PROXY_POR_DEFECTO = "127.0.0.1:9050"

    const val MENSAJE_TUNEL =
        "Túnel apagado. Activa el X39 Túnel; la billetera no se conecta por otra vía."
    const val MENSAJE_NODO_NO_RESPONDE = "túnel activo pero el nodo X-39 no responde"
    const val MENSAJE_TUNEL_DESCONOCIDO =
        "el nodo X-39 no responde y no se pudo saber si el túnel está activo"

    const val NOMBRE = "Nodo X-39"

    /** Consulta del estado del túnel. */
    @Volatile
    var tunelActivo: (() -> Boolean)? = null

    fun mensajeFallo(estado: EstadoTunel): String = when (estado) {
        EstadoTunel.SIN_TUNEL -> MENSAJE_TUNEL
        EstadoTunel.CON_RUTA -> MENSAJE_NODO_NO_RESPONDE
        EstadoTunel.DESCONOCIDO -> MENSAJE_TUNEL_DESCONOCIDO
    }

    /** La IP del nodo en bytes de red (una copia nueva en cada lectura). */
    val IP_NODO: ByteArray get() = byteArrayOf(10, 39, 0, 3)

    /** Primera IP de la red del túnel (`10.39.0.0/24`), una copia nueva en cada lectura. */
    val RED_TUNEL: ByteArray get() = byteArrayOf(10, 39, 0, 0)

    /** ¿La ruta `destino/bits` cubre la IP del nodo? */
    fun rutaCubreNodo(destino: ByteArray, bits: Int): Boolean = prefijoCubre(destino, bits, IP_NODO)

    /** ¿La IP está dentro de la red del túnel (`10.39.0.0/24`)? */
    fun direccionEnRedTunel(ip: ByteArray): Boolean = prefijoCubre(RED_TUNEL, RED_TUNEL_BITS, ip)

    /** ¿El prefijo `prefijo/bits` cubre la IP? Comparación bit a bit. */
    fun prefijoCubre(prefijo: ByteArray, bits: Int, ip: ByteArray): Boolean {
        // Mixed lengths, such as IPv4 against IPv6, and bits outside 0..size*8 give false rather
        // than throwing.
        if (prefijo.size != ip.size || bits < 0 || bits > prefijo.size * 8) return false
        var restantes = bits
        for (i in prefijo.indices) {
            // Once the prefix bits are used up, the remaining bytes are ignored. bits = 0 covers
            // every IP of the same length.
            if (restantes <= 0) return true
            // Mask for the last partial byte. With 3 bits left, 0xff shl 5 is 0x1fe0, and masking
            // with 0xff gives 0xe0. Masking also drops the sign extension of toInt.
            val relleno = if (restantes >= 8) 0xff else (0xff shl (8 - restantes)) and 0xff
            if ((prefijo[i].toInt() and relleno) != (ip[i].toInt() and relleno)) return false
            restantes -= 8
        }
        return true
    }

    /** Servidor X-39 para `red` a través del túnel, o null si la red no tiene nodo X-39. */
    fun servidor(red: Red): String? = when (red) {
        Red.MAINNET -> "tcp://$HOST:$PUERTO_MAINNET"
        Red.SIGNET -> "tcp://$HOST:$PUERTO_SIGNET"
        else -> null
    }

    /** ¿Hay nodo X-39 para esta red? */
    fun disponible(red: Red): Boolean = servidor(red) != null

    /**
     * Config completa del nodo X-39 para `red` (o null si la red no tiene nodo X-39).
     * Sin huella SPKI.
     */
    fun config(red: Red): ConfigNodo? = servidor(red)?.let {
        ConfigNodo(red = red, electrum = it, huellaServidor = null, tunel = ModoTunel.X39, nombre = NOMBRE)
    }

    /**
     * Modo de nodo para esta red:
     *  - Sin nodo X-39 para la red → `PROPIO`.
     *  - Guardado → ese, si es un modo conocido.
     *  - Si no, `X39` cuando el servidor propio está vacío o es el del X-39 (sin esquema
     *    se entiende `ssl://`); `PROPIO` en otro caso.
     */
    fun resolverModo(guardado: String?, servidorPropio: String, red: Red): ModoNodo {
        // Checked first: a network without an X-39 node is PROPIO even if X39 was saved.
        if (!disponible(red)) return ModoNodo.PROPIO
        // A saved value wins only on an exact enum name. Anything else falls through to inference.
        guardado?.let { g -> ModoNodo.entries.firstOrNull { it.name == g }?.let { return it } }
        var host = servidorPropio.trim()
        if (host.isNotEmpty() && "://" !in host) host = "ssl://$host"
        return if (host.isEmpty() || host == servidor(red)) ModoNodo.X39 else ModoNodo.PROPIO
    }
}

/**
 * La línea corta que dice qué nodo se usa.
 */
fun ConfigNodo?.descripcionNodo(): String {
    if (this == null) return "sin configurar"
    // X39 tunnel mode wins. The host is shown only for other configs.
    if (tunel == ModoTunel.X39) return "X-39 por túnel"
    return "el tuyo (${host()})"
}
