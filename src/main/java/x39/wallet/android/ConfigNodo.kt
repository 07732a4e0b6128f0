/*
 * Holds a node's connection settings and checks them: invalida() walks its rules in order and
 * returns only the first failing reason, or null when all pass. host() and cifrado() read parts of
 * the electrum URL, and esOnion() builds on host(). The companion's literal-IP checks back
 * proxyBienFormado(), which invalida() uses to accept only an IP:port proxy.
 */
package x39.wallet.android

import x39.wallet.Red

/**
 * Configuración del nodo: red, servidor Electrum, huella, túnel, nombre y proxy SOCKS5.
 */
data class ConfigNodo(
    val red: Red,
    /** Servidor Electrum, como `ssl://host:puerto` o `tcp://host:puerto`. */
    val electrum: String,
    /** Huella del certificado del servidor; solo se comprueba con `ssl://`. */
    val huellaServidor: String?,
    /** Cómo llega hasta el servidor. */
    val tunel: ModoTunel,
    /** Nombre que se difunde. */
    val nombre: String,
    /** Proxy SOCKS5 como "IP:puerto"; un `.onion` no se alcanza sin él. */
    val proxySocks5: String? = null,
) {
    /** Cifrado = SSL. */
    fun cifrado(): Boolean = electrum.startsWith("ssl://")

    /** Si esta configuración apunta al servidor público de signet. */
    fun esPublicoDeSignet(): Boolean = red == Red.SIGNET && electrum == Redes.SERVIDOR_PUBLICO_SIGNET

    /**
     * Parte el host del puerto de la URL `ssl://host:puerto`. Respeta las IPs IPv6:
     * si arranca por `[`, el host es lo que está entre corchetes (`[2001:db8::1]:50002` →
     * `[2001:db8::1]`); un host desnudo o IPv4 se parte en el último `:`.
     */
    fun host(): String {
        val rest = electrum.substringAfter("://")
        return if (rest.startsWith("[")) rest.substringBefore("]") + "]" else rest.substringBeforeLast(':')
    }

    /** `.onion`: solo se alcanza por un proxy SOCKS5. */
    fun esOnion(): Boolean = host().lowercase().endsWith(".onion")

    /** Motivo por el que este nodo no sirve, o `null` si es válido. */
    fun invalida(): String? = when {
        electrum.isBlank() -> "sin servidor Electrum"
        !electrum.startsWith("ssl://") && !electrum.startsWith("tcp://") ->
            "el servidor debe empezar por ssl:// o tcp://"
        host().isBlank() || !electrum.substringAfterLast(':').all { it.isDigit() } ||
            electrum.substringAfterLast(':').toIntOrNull() !in 1..65535 ->
            "el servidor debe ser host:puerto (puerto entre 1 y 65535)"
        // La huella solo tiene sentido sobre SSL.
        !cifrado() && !huellaServidor.isNullOrBlank() -> "la huella solo se comprueba con ssl://"
        // Sin proxy un `.onion` no se alcanza.
        esOnion() && proxySocks5.isNullOrBlank() ->
            "un servidor .onion solo se alcanza por un proxy SOCKS5 (Orbot): activa el proxy"
        proxySocks5 != null && !proxyBienFormado(proxySocks5) ->
            "el proxy SOCKS5 debe ser IP:puerto (por ejemplo 127.0.0.1:9050), no un nombre: " +
                "un nombre habría que resolverlo en este aparato"
        // Checked last, so any earlier problem is reported instead of this one.
        tunel == ModoTunel.PROPIO -> "el túnel propio todavía no está disponible"
        else -> null
    }

    companion object {
        private val IPV4 =
            Regex("""^(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)(?:\.(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)){3}$""")
        private val GRUPO_IPV6 = Regex("""^[0-9a-fA-F]{1,4}$""")

        /** IPv4 literal, octetos 0‑255. */
        fun esIpv4Literal(h: String): Boolean = IPV4.matches(h)

        /** IPv6 literal, validada por sintaxis. */
        fun esIpv6Literal(h: String): Boolean {
            if (h.length !in 2..45) return false
            if (h.count { it == ':' } < 2 || ":::" in h) return false
            // `::` aparece como mucho una vez; cada grupo es vacío o de hasta 4 hex, y el último
            // puede ser una IPv4 (direcciones mapeadas).
            val halves = h.split("::")
            // More than one "::" is rejected; "1::2::3" splits into three parts.
            if (halves.size > 2) return false
            val groups = h.split(':')
            return groups.withIndex().all { (i, g) ->
                g.isEmpty() || GRUPO_IPV6.matches(g) || (i == groups.lastIndex && IPV4.matches(g))
            }
        }

        /** `IP:puerto` literal donde el puerto es 1‑65535,
            parseado sobre el ÚLTIMO `:` (IPv6 entre corchetes). */
        fun proxyBienFormado(p: String): Boolean {
            val s = p.trim()
            val port = s.substringAfterLast(':', "").toIntOrNull() ?: return false
            if (port !in 1..65535) return false
            return if (s.startsWith("[")) {
                val ip = s.substringAfter("[").substringBefore("]", "")
                // The ']' must be followed directly by ':' and no ':' may appear after that:
                // "[::1]:9050" gives ip "::1", "]:" at index 4, and no ':' from index 6.
                ip.isNotEmpty() && s.indexOf("]:") == ip.length + 1 && s.indexOf(':', ip.length + 3) == -1 &&
                    esIpv6Literal(ip)
            } else esIpv4Literal(s.substringBeforeLast(':', ""))
        }
    }
}
