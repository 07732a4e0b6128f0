/*
 * Checks a JSON text with a single-pass recursive-descent reader that only moves a cursor and
 * throws Invalido at the first problem; apart from object keys it builds no values. comprobar
 * requires the top value to be an object with nothing but whitespace after it. Lector.valor picks
 * objeto, lista, cadena, literal or numero from the first character, and each advances the shared
 * index i past what it consumed. Depth travels down as nivel, one more per object or list member.
 */
package x39.wallet.android

/**
 * Comprobación estricta del JSON de un paquete (RFC 8259) antes de que lo lea org.json, que es
 * permisivo: un único objeto, sin claves duplicadas, sin comentarios ni comillas simples, con
 * escapes y números válidos y un anidamiento acotado. Las posiciones cuentan desde 0.
 */
object JsonEstricto {
    class Invalido(mensaje: String) : Exception(mensaje)

    /**
     * The top object is level 0, so values nested up to 32 levels inside it pass and a value at
     * level 33 is rejected by valor.
     */
    private const val ANIDAMIENTO_MAX = 32

    fun comprobar(texto: String) {
        val l = Lector(texto)
        l.blancos()
        // Whitespace alone counts as empty text.
        if (l.i >= texto.length) throw Invalido("texto vacío")
        // Checked before valor, so a top-level array, string or literal is rejected even when well
        // formed.
        if (texto[l.i] != '{') throw Invalido("el paquete debe ser un objeto JSON")
        l.valor(0)
        l.blancos()
        if (l.i < texto.length) throw Invalido("texto sobrante tras el JSON (posición ${l.i})")
    }

    private class Lector(val s: String) {
        var i = 0

        fun blancos() {
            // Only the four JSON whitespace characters are skipped; any other space character
            // reaches valor and is rejected there as unexpected.
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        /**
         * Running off the end becomes Invalido rather than an index exception.
         */
        fun actual(): Char = if (i < s.length) s[i] else throw Invalido("fin inesperado del texto")

        fun valor(nivel: Int) {
            if (nivel > ANIDAMIENTO_MAX) throw Invalido("anidamiento excesivo")
            blancos()
            // literal checks the whole word, so "tru" or "nul" fail there.
            when (val c = actual()) {
                '{' -> objeto(nivel)
                '[' -> lista(nivel)
                '"' -> cadena()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                '-', in '0'..'9' -> numero()
                else -> throw Invalido("carácter inesperado «$c» en la posición $i")
            }
        }

        fun objeto(nivel: Int) {
            // Skips the '{' that valor already saw; the key set belongs to this object only, so
            // the same key in a nested object is allowed.
            i++
            val claves = HashSet<String>()
            blancos()
            if (actual() == '}') { i++; return }
            while (true) {
                blancos()
                if (actual() != '"') throw Invalido("se esperaba una clave entre comillas dobles en la posición $i")
                val k = cadena()
                // HashSet.add returns false on a repeat, which rejects {"a":1,"a":2}.
                if (!claves.add(k)) throw Invalido("clave duplicada: «$k»")
                blancos()
                if (actual() != ':') throw Invalido("se esperaba «:» en la posición $i")
                i++
                valor(nivel + 1)
                blancos()
                // After a ',' the loop expects another key, so a trailing comma as in {"a":1,}
                // fails at the quote check.
                when (actual()) {
                    ',' -> i++
                    '}' -> { i++; return }
                    else -> throw Invalido("se esperaba «,» o «}» en la posición $i")
                }
            }
        }

        fun lista(nivel: Int) {
            i++
            blancos()
            if (actual() == ']') { i++; return }
            // After a ',' another value is required, so [1,] fails in valor on ']'.
            while (true) {
                valor(nivel + 1)
                blancos()
                when (actual()) {
                    ',' -> i++
                    ']' -> { i++; return }
                    else -> throw Invalido("se esperaba «,» o «]» en la posición $i")
                }
            }
        }

        /** Una cadena, ya sin escapes (así "a" y "\u0061" son la misma clave). */
        fun cadena(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) throw Invalido("cadena sin cerrar")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    // Raw characters below U+0020 are rejected; they must be written as escapes.
                    c < ' ' -> throw Invalido("carácter de control sin escapar dentro de una cadena")
                    c != '\\' -> sb.append(c)
                    i >= s.length -> throw Invalido("escape incompleto")
                    else -> when (val e = s[i++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (i + 4 > s.length) throw Invalido("escape \\u incompleto")
                            val h = s.substring(i, i + 4)
                            if (!h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) throw Invalido("escape \\u inválido")
                            sb.append(h.toInt(16).toChar())
                            i += 4
                        }
                        else -> throw Invalido("escape inválido «$e»")
                    }
                }
            }
        }

        fun literal(palabra: String) {
            // Matches the word at offset i; "trueX" passes here, and in {"a":trueX} it then fails
            // in objeto, which expects ',' or '}'.
            if (!s.startsWith(palabra, i)) throw Invalido("literal inválido en la posición $i")
            i += palabra.length
        }

        private fun digitos(): Int {
            val ini = i
            while (i < s.length && s[i] in '0'..'9') i++
            return i - ini
        }

        fun numero() {
            val ini = i
            // valor only calls this on '-' or a digit, so s[i] is within range.
            if (s[i] == '-') i++
            if (i >= s.length || s[i] !in '0'..'9') throw Invalido("número inválido en la posición $ini")
            // Sin ceros a la izquierda: "0" vale, "01" no.
            if (s[i] == '0') {
                // A leading 0 must stand alone: "-0", "0.5" and "0e3" pass.
                i++
                if (i < s.length && s[i] in '0'..'9') throw Invalido("número inválido en la posición $ini")
            } else digitos()
            // "1." fails because the fraction is empty; ".5" never reaches this point, because
            // valor does not dispatch on '.'.
            if (i < s.length && s[i] == '.') {
                i++
                if (digitos() == 0) throw Invalido("número inválido (fracción vacía)")
            }
            // The exponent takes an optional sign and at least one digit: "1E-7" passes and "1e+"
            // fails.
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (digitos() == 0) throw Invalido("número inválido (exponente vacío)")
            }
        }
    }
}
