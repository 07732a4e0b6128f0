package io.livekit.android.sample

import java.security.MessageDigest
import java.util.Base64
import kotlin.math.min

/**
 * QR animado por partes.
 *
 * Un texto se parte en [PARTES] trozos (por defecto), cada uno autocontenido:
 * `X39QP2:<etiqueta>:<i>/<t>:<datos>`.
 *
 * - La **etiqueta** = SHA-256 (base64url, sin padding) del texto completo:
 *   todas las partes deben llevar la misma etiqueta, y el ensamblado
 *   completo debe recomputarla ([Recolector.Mezcla] si no).
 * - El [Recolector] consume partes en cualquier orden, tolerando duplicados
 *   idénticos.
 */
object QrPartes {
    const val PARTES = 12
    const val PREFIJO = "X39QP2:"
    private const val ETIQUETA_LEN = 43 // base64url(SHA-256) sin padding

    private fun sha256(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.ISO_8859_1))

    private fun etiqueta(secreto: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(secreto))

    /** Trocea el texto en exactamente [n] partes autocontenidas. */
    fun trocear(texto: String, n: Int = PARTES): List<String> {
        // Ceiling division makes n parts cover the whole text: 100 chars with n=12 gives 9 per
        // part, with 1 left for the last.
        val tamano = (texto.length + n - 1) / n
        val etq = etiqueta(texto)
        return (0 until n).map { i ->
            val inicio = min(i * tamano, texto.length)
            val fin = min((i + 1) * tamano, texto.length)
            "$PREFIJO$etq:${i + 1}/$n:${texto.substring(inicio, fin)}"
        }
    }

    class Mezcla : Exception("partes de dos identidades distintas")

    /** Acumulador del receptor. Cualquier inconsistencia entre partes
     *  (etiqueta, total) o un ensamblado que no recomputa su etiqueta es
     *  [Mezcla]; nada parcial se devuelve. */
    class Recolector {
        private var etiqueta: String? = null
        private var total: Int = 0
        private val trozos = HashMap<Int, String>()

        @Throws(Mezcla::class)
        fun anadir(parte: String): String? {
            require(parte.startsWith(PREFIJO)) { "no es una parte X39QP2:" }
            val resto = parte.substring(PREFIJO.length)
            // Limit 3 keeps any ':' inside the data; the base64url label never contains one.
            val partes = resto.split(":", limit = 3)
            require(partes.size == 3) { "parte mal formada" }
            val (etq, posIn, datos) = partes
            require(etq.length == ETIQUETA_LEN) { "etiqueta de longitud incorrecta" }
            val pos = posIn.split("/")
            require(pos.size == 2) { "posición mal formada: $posIn" }
            val i = pos[0].toIntOrNull()
            val t = pos[1].toIntOrNull()
            require(i != null && t != null && t in 1..64 && i in 1..t) {
                "posición fuera de rango: $posIn"
            }
            // The first accepted part fixes the label and total for every later part in this
            // collector.
            if (etiqueta == null) {
                etiqueta = etq
                total = t
            }
            if (etq != etiqueta || t != total) throw Mezcla()
            val previo = trozos[i]
            // A repeated index is accepted only with identical data.
            if (previo != null && previo != datos) throw Mezcla()
            trozos[i] = datos
            // Indices are checked to lie in 1..total, so a full map means every part is present.
            if (trozos.size < total) return null // aún faltan partes
            val secreto = (1..total).joinToString("") { trozos.getValue(it) }
            // A 43-character label decodes to the 32 digest bytes.
            val esperada = Base64.getUrlDecoder().decode(etq)
            if (!MessageDigest.isEqual(sha256(secreto), esperada)) throw Mezcla()
            return secreto
        }

        val leidas get() = trozos.size
        val totales get() = total
    }
}
