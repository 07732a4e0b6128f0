package x39.wallet.android

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import x39.wallet.Red

/**
 * Emparejamiento de la billetera con su nodo.
 *
 * Define el FORMATO —versión 1— del paquete de emparejamiento en JSON estricto
 * y la validación minuciosa de todo lo que traiga: el paquete ayuda a conectar
 * Electrum y el túnel, pero:
 *
 *   - NUNCA contiene claves privadas, semillas, mnemónicos ni passphrases. Si
 *     lee algo así, rechaza el paquete ENTERO.
 *   - La huella SPKI del certificado Electrum ANCLA la conexión (fija el nodo):
 *     con ssl:// es obligatoria; con tcp:// queda prohibida.
 *   - La versión, la red, los formatos, las IPs de la malla y las fechas se
 *     validan estrictamente. Una versión desconocida se rechaza como desconocida.
 *   - La vigencia máxima del paquete son 24 h.
 */
object Emparejamiento {

    const val VERSION = 1
    const val VIGENCIA_MAX_S = 24 * 60 * 60L     // 24 h máximo, sin excepciones
    const val ADELANTO_MAX_S = 5 * 60L           // tolerancia de reloj al emitir
    const val MAX_BYTES = 16 * 1024
    const val NOMBRE_MAX = 64
    private const val PALABRAS_SEMILLA = 12     // palabras de un mnemónico BIP39 corto

    /** Campos del paquete; cualquier otro se rechaza. */
    private val CAMPOS = setOf("v", "red", "electrum", "huella_spki_sha256", "tunel",
        "nombre", "emitido", "caduca")
    private val CAMPOS_TUNEL =
        setOf("clave_publica_nodo", "endpoint", "ips_permitidas", "direccion_movil")

    private const val B58 = "[1-9A-HJ-NP-Za-km-z]"   // alfabeto Base58

    // El nombre de un campo ya huele a secreto.
    private val NOMBRE_PRIVADO = Regex(
        "(?i)priv|secret|secreto|semilla|seed|mnemo|xprv|tprv|vprv|wif|passphrase|contrase|interface")
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val BASE64_32 = Regex("^[A-Za-z0-9+/]{43}=$")
    private val NOMBRE_HOST = Regex("^[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?$")
    private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
    private val PUERTO = Regex("^[0-9]{1,5}$")
    private val PEM_PRIVADA = Regex("(?i)PRIVATE[ _-]?KEY")
    /**
     * The lookarounds make the match a whole Base58 run, so a piece inside a longer Base58 string
     * does not count.
     */
    private val XPRV = Regex("(?<![1-9A-HJ-NP-Za-km-z])[xtyzuvYZUV]prv[1-9A-HJ-NP-Za-km-z]{100,120}(?![1-9A-HJ-NP-Za-km-z])")
    /**
     * Total length is 51 or 52 characters: one prefix character plus 50 or 51.
     */
    private val WIF = Regex("(?<![1-9A-HJ-NP-Za-km-z])[5KLc9][1-9A-HJ-NP-Za-km-z]{50,51}(?![1-9A-HJ-NP-Za-km-z])")
    private val FECHA_FORMA = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z$")

    /**
     * A new formatter on every call, because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    private fun fechaUtc() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
    }

    /** Formatea un instante (epoch segundos) en UTC para mostrarlo. */
    fun formatearUtc(s: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(s * 1000)

    private fun esLetra(c: Char) =
        (c in 'a'..'z') || (c in 'A'..'Z') || "áéíóúñÁÉÍÓÚÑ".contains(c)

    private fun esDigito(c: Char) = c in '0'..'9'

    /**
     * ¿Hay una racha de [tope] palabras seguidas (como un mnemónico BIP39)?
     * Un token que lleva algún dígito no es palabra y corta la racha.
     */
    internal fun tieneRachaDePalabras(valor: String, tope: Int = PALABRAS_SEMILLA): Boolean {
        var racha = 0
        var i = 0
        while (i < valor.length) {
            // salta separadores y puntuación hasta el siguiente token
            while (i < valor.length && !esLetra(valor[i]) && !esDigito(valor[i])) i++
            if (i >= valor.length) break
            var palabra = true
            while (i < valor.length && (esLetra(valor[i]) || esDigito(valor[i]))) {
                if (esDigito(valor[i])) palabra = false
                i++
            }
            // A token with any digit resets the streak, so 11 words, then "a1", then 11 more words
            // never reaches 12; any 12 plain words in a row do, in any string value.
            racha = if (palabra) racha + 1 else 0
            if (racha >= tope) return true
        }
        return false
    }

    /** @return true si [valor] parece una clave privada o una semilla BIP39. */
    fun pareceClavePrivada(valor: String): Boolean =
        PEM_PRIVADA.containsMatchIn(valor) || XPRV.containsMatchIn(valor) ||
            WIF.containsMatchIn(valor) || tieneRachaDePalabras(valor)

    /**
     * Returning Nothing lets this be used after ?: and in expressions of any type.
     */
    private fun rechazo(motivo: String): Nothing = throw ErrorEmparejamiento(motivo)

    /** Recorre TODO el paquete y rechaza si algún valor (o una clave con pinta
     *  de secreto) parece material privado. */
    private fun buscarClavesPrivadas(nodo: Any?, ruta: String) {
        when (nodo) {
            is JSONObject -> {
                val claves = nodo.keys()
                while (claves.hasNext()) {
                    val clave = claves.next()
                    if (NOMBRE_PRIVADO.containsMatchIn(clave))
                        rechazo("el paquete trae un campo que parece una clave" +
                            " privada («$clave»): se rechaza entero")
                    buscarClavesPrivadas(nodo.opt(clave), "$ruta/$clave")
                }
            }
            is JSONArray -> for (i in 0 until nodo.length())
                buscarClavesPrivadas(nodo.opt(i), "$ruta[$i]")
            is String -> if (pareceClavePrivada(nodo))
                rechazo("el paquete trae un valor que parece una clave privada o una" +
                    " semilla (en $ruta): se rechaza entero")
        }
    }

    /** Lee un campo texto: ausente ⇒ null (si es opcional) o rechazo (si no); de
     *  otro tipo siempre rechazo, sin coerciones silenciosas. */
    private fun cadena(o: JSONObject, campo: String, obligatorio: Boolean = true): String? {
        // A JSON null counts the same as an absent field.
        if (!o.has(campo) || o.isNull(campo))
            if (obligatorio) rechazo("falta el campo «$campo»") else return null
        val v = o.opt(campo)
        if (v !is String) rechazo("el campo «$campo» debe ser texto")
        return v
    }

    /** Una fecha UTC estricta tipo 2026-01-31T12:00:00Z, como epoch segundos. */
    private fun fecha(texto: String, campo: String): Long {
        if (!FECHA_FORMA.matches(texto))
            rechazo("la fecha «$campo» debe tener exactamente la forma 2026-01-31T12:00:00Z (UTC)")
        val pos = ParsePosition(0)
        val d = fechaUtc().parse(texto, pos)
        // The regex has already fixed the shape; here non-lenient parsing refuses impossible dates
        // such as 2026-02-30, and the index check ensures the whole text was consumed.
        if (d == null || pos.index != texto.length)
            rechazo("la fecha «$campo» no es una fecha válida del calendario")
        // Date.time is in milliseconds; dividing by 1000 gives epoch seconds.
        return d.time / 1000
    }

    internal fun ipv4Valida(s: String): Boolean {
        val m = IPV4.matchEntire(s) ?: return false
        // At most 3 digits per octet keeps toInt from overflowing; 256 fails, and leading zeros
        // such as "010" pass.
        return (1..4).all { val p = m.groupValues[it].toInt(); p in 0..255 }
    }

    /**
     * Validación IPv6 sin heurística: grupos hexadecimales de 1 a 4 dígitos,
     * UN único «::» a lo sumo, y la cola IPv4 dotada solo al final. Los 8 grupos
     * exactos se exigen cuando no hay «::».
     */
    internal fun ipv6Valida(s: String): Boolean {
        // The length check rejects "" and ":", and ":::" is refused before counting, so the "::"
        // pairs counted below never overlap.
        if (s.length < 2 || s.contains(":::") || s.any {
            it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' && it != ':' && it != '.'
        }) return false
        val dobles = s.windowed(2).count { it == "::" }
        if (dobles > 1) return false
        fun grupos(texto: String): Int? {            // null si algún grupo es inválido
            if (texto.isEmpty()) return 0
            val partes = texto.split(':')
            var total = 0
            for ((i, p) in partes.withIndex()) when {
                // An empty part comes from a lone colon at either end of a side, e.g. ":1::"
                // splits its left side into "" and "1".
                p.isEmpty() -> return null           // ":" suelto ⇒ hay que usar "::"
                '.' in p ->
                    if (i != partes.lastIndex || !ipv4Valida(p)) return null else total += 2
                p.length !in 1..4 -> return null
                else -> total++
            }
            return total
        }
        if (dobles == 0) {
            val g = grupos(s)
            return g != null && g == 8
        }
        val (izq, der) = s.split("::", limit = 2)
        if (izq.contains('.')) return false          // la cola IPv4 solo va al final
        val a = grupos(izq); val b = grupos(der)
        // With "::" the explicit groups must total at most 7, so "::" stands for at least one
        // group; "1:2:3:4:5:6:7::8" has 8 and is refused, while a bare "::" gives 0 + 0 and
        // passes.
        return a != null && b != null && a + b <= 7  // «::» debe tapar al menos un grupo
    }

    /** Un CIDR: dirección IPv4 o IPv6 + «/prefijo». La IP no se canoniza. */
    internal fun cidrValido(s: String): Boolean {
        val barra = s.lastIndexOf('/')
        if (barra <= 0 || barra == s.lastIndex) return false
        val ip = s.substring(0, barra); val pre = s.substring(barra + 1)
        // At most 3 digits keeps toInt in range before the 0..32 or 0..128 check.
        if (pre.any { it !in '0'..'9' } || pre.length > 3) return false
        return if (':' in ip) ipv6Valida(ip) && pre.toInt() in 0..128
        else ipv4Valida(ip) && pre.toInt() in 0..32
    }

    /** Valida un «host:puerto» (host IPv4, IPv6 entre corchetes, o nombre). */
    internal fun hostPuerto(s: String, campo: String) {
        val host: String; val puerto: String
        if (s.startsWith("[")) {                          // [IPv6]:puerto
            val cierre = s.indexOf(']')
            // The closing bracket must be followed directly by ":" and at least one more
            // character.
            if (cierre < 0 || cierre + 1 >= s.length || s[cierre + 1] != ':')
                rechazo("«$campo» debe ser [IPv6]:puerto")
            host = s.substring(1, cierre); puerto = s.substring(cierre + 2)
            if (!ipv6Valida(host))
                rechazo("«$campo»: «$host» no es una dirección IPv6 válida")
        } else {                                         // IPv4 o nombre:puerto
            // The last colon splits the port, so a host that still holds a colon is caught just
            // below.
            val idx = s.lastIndexOf(':')
            if (idx <= 0 || idx == s.lastIndex) rechazo("«$campo» debe ser host:puerto")
            host = s.substring(0, idx); puerto = s.substring(idx + 1)
            if (':' in host)
                rechazo("«$campo»: una dirección IPv6 va entre corchetes: [IPv6]:puerto")
            // Any character other than digits and dots makes it a name; "1.2.3" is therefore
            // checked as IPv4 and fails.
            if (host.any { it !in '0'..'9' && it != '.' }) {     // tiene letras ⇒ nombre
                // 253 characters is the longest DNS name allowed.
                if (host.length > 253 || !NOMBRE_HOST.matches(host))
                    rechazo("«$campo»: «$host» no es un nombre de host válido")
            } else if (!ipv4Valida(host))
                rechazo("«$campo»: «$host» no es una dirección IPv4 válida")
        }
        // El host tampoco puede parecer una clave privada.
        if (pareceClavePrivada(host))
            rechazo("«$campo»: el host contiene algo que parece una clave privada" +
                ": se rechaza entero")
        // Up to 5 digits keeps toInt safe; 0 and 65536..99999 fail, and leading zeros such as
        // "00080" pass.
        if (!puerto.matches(PUERTO) || puerto.toInt() !in 1..65535)
            rechazo("«$campo»: el puerto debe estar entre 1 y 65535")
    }

    private fun tunel(o: JSONObject): DatosTunel {
        for (clave in o.keys()) if (clave !in CAMPOS_TUNEL)
            rechazo("campo desconocido en «tunel»: «$clave»")
        // The !! cannot fail: a required field either returns text or throws.
        val clave = cadena(o, "clave_publica_nodo")!!.trim()
        if (!BASE64_32.matches(clave)) rechazo("«tunel.clave_publica_nodo» debe ser" +
            " una clave pública de 32 bytes en base64")
        val endpoint = cadena(o, "endpoint")!!.trim()
        hostPuerto(endpoint, "tunel.endpoint")
        val lista = o.opt("ips_permitidas") as? JSONArray
            ?: rechazo("«tunel.ips_permitidas» debe ser una lista")
        if (lista.length() == 0) rechazo("«tunel.ips_permitidas» está vacía")
        val ips = ArrayList<String>(lista.length())
        for (i in 0 until lista.length()) {
            val ip = (lista.opt(i) as? String)
                ?: rechazo("«tunel.ips_permitidas» debe contener textos")
            // The trimmed value is both what gets validated and what gets stored.
            if (!cidrValido(ip.trim()))
                rechazo("«tunel.ips_permitidas»: «$ip» no es una red válida" +
                    " (forma A.B.C.D/n o IPv6/n)")
            ips.add(ip.trim())
        }
        val movil = cadena(o, "direccion_movil", obligatorio = false)?.trim()
        if (movil != null && !cidrValido(movil))
            rechazo("«tunel.direccion_movil» no es una dirección válida (forma A.B.C.D/32)")
        return DatosTunel(clave, endpoint, ips, movil)
    }

    // ── la validación completa ─────────────────────────────────────────

    fun analizar(texto: String, redBilletera: Red,
                 ahoraS: Long = System.currentTimeMillis() / 1000): PaqueteEmparejamiento {
        // The limit counts UTF-8 bytes, not characters, so 16384 bytes of multi-byte text holds
        // fewer characters.
        if (texto.toByteArray(Charsets.UTF_8).size > MAX_BYTES)
            rechazo("el paquete es demasiado grande (más de 16 KB)")
        try { JsonEstricto.comprobar(texto) }
        catch (e: JsonEstricto.Invalido) {
            rechazo("no es un paquete de emparejamiento (JSON inválido: ${e.message})")
        }
        val pkt = try {
            val tok = JSONTokener(texto)
            val v = tok.nextValue() as? JSONObject
                ?: rechazo("no es un paquete de emparejamiento (JSON inválido: no es un objeto)")
            if (tok.nextClean() != '\u0000')
                rechazo("no es un paquete de emparejamiento (JSON inválido: texto sobrante)")
            v
        } catch (e: JSONException) {
            rechazo("no es un paquete de emparejamiento (JSON inválido)")
        }

        // The secret scan runs before the unknown-field check, so a secret under an unknown or
        // nested key is rejected as private material and never merely as an unknown field.
        buscarClavesPrivadas(pkt, "")               // ANTES que la estructura: lo secreto gana

        for (clave in pkt.keys())
            if (clave !in CAMPOS) rechazo("campo desconocido: «$clave»")

        val version = pkt.opt("v")
        if (version !is Int)
            rechazo("falta la versión del paquete («v»)")           // Int estricto: no 1.0 ni "1"
        if (version != VERSION)
            rechazo("versión del paquete desconocida ($version); esta billetera entiende la $VERSION")

        val nombreRed = cadena(pkt, "red")!!.trim().lowercase(Locale.ROOT)
        val red = Red.values().firstOrNull { it.name.lowercase(Locale.ROOT) == nombreRed }
            ?: rechazo("red desconocida: «$nombreRed»")
        if (!Redes.permitida(red))
            rechazo("red no permitida en esta edición: $nombreRed")
        if (red != redBilletera)
            rechazo("el paquete es de $nombreRed y la billetera es de" +
                " ${redBilletera.name.lowercase(Locale.ROOT)}")

        val electrum = cadena(pkt, "electrum")!!.trim()
        if (!electrum.startsWith("ssl://") && !electrum.startsWith("tcp://"))
            rechazo("«electrum» debe empezar por ssl:// o tcp://")
        hostPuerto(electrum.substringAfter("://"), "electrum")
        val huella = cadena(pkt, "huella_spki_sha256", obligatorio = false)?.trim()?.lowercase(Locale.ROOT)
            .orEmpty()
        if (electrum.startsWith("ssl://")) {
            if (huella.isEmpty())
                rechazo("falta la huella SPKI del certificado (obligatoria con ssl://)")
            if (!HEX64.matches(huella))
                rechazo("la huella SPKI debe tener 64 caracteres hexadecimales")
        } else if (huella.isNotEmpty())
            rechazo("con tcp:// no hay certificado: el paquete no debe traer huella")

        // An absent tunnel is treated like an explicit null and yields no tunnel data.
        val tunel = pkt.opt("tunel") ?: JSONObject.NULL
        val datosTunel = if (tunel == JSONObject.NULL) null
            else tunel(tunel as? JSONObject ?: rechazo("«tunel» debe ser un objeto"))

        val nombre = cadena(pkt, "nombre")!!.trim()
        if (nombre.isEmpty()) rechazo("el nombre del nodo está vacío")
        if (nombre.any { it == '\n' || it == '\r' || it.isISOControl() })
            rechazo("el nombre del nodo no puede tener saltos de línea ni caracteres de control")
        if (nombre.length > NOMBRE_MAX)
            rechazo("el nombre del nodo es demasiado largo (máximo $NOMBRE_MAX caracteres)")

        val emitido = fecha(cadena(pkt, "emitido")!!, "emitido")
        val caduca = fecha(cadena(pkt, "caduca")!!, "caduca")
        if (caduca <= emitido) rechazo("«caduca» debe ser posterior a «emitido»")
        // Exactly 24 h (86400 s) is still accepted.
        if (caduca - emitido > VIGENCIA_MAX_S)
            rechazo("el paquete pretende valer más de 24 h: no se acepta")
        // Issuance up to 300 s after ahoraS is tolerated for clock drift.
        if (emitido > ahoraS + ADELANTO_MAX_S)
            rechazo("el paquete está emitido más de 5 min en el futuro" +
                " (${formatearUtc(emitido)}; se toleran 5 min de desajuste de reloj):" +
                " revisa el reloj del nodo o del móvil")
        // At the instant of expiry the packet is already expired.
        if (ahoraS >= caduca)
            rechazo("el paquete caducó el ${formatearUtc(caduca)}: pide uno nuevo en el nodo")

        return PaqueteEmparejamiento(red, electrum, huella, datosTunel, nombre, emitido, caduca)
    }
}
