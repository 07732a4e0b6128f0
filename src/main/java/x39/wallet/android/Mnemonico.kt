package x39.wallet.android

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * La frase de recuperación en UTF-8, fuera del montón de Java (un ByteBuffer directo) y nunca
 * como String. [usar] la presta; [close] la borra.
 */
class Mnemonico private constructor(private val bytes: ByteBuffer) : AutoCloseable {

    @Volatile
    private var cerrado = false

    /** Presta la frase a [f]: cada uso recibe una vista nueva, desde el principio de la frase. */
    fun <T> usar(f: (ByteBuffer) -> T): T {
        check(!cerrado) { "el mnemónico ya se ha borrado" }
        return f(bytes.duplicate())
    }

    override fun close() {
        if (cerrado) return
        cerrado = true
        borrar(bytes)
    }

    companion object {
        private val LONGITUDES = setOf(12, 15, 18, 21, 24)

        /**
         * La frase tecleada: palabras de letras separadas por blancos, en minúsculas y con un
         * espacio entre palabras. [chars] se borra siempre.
         */
        fun deChars(chars: CharArray): Mnemonico {
            val limpio = CharArray(chars.size)
            try {
                var n = 0
                var palabras = 0
                var i = 0
                while (i < chars.size) {
                    while (i < chars.size && chars[i].isWhitespace()) i++
                    if (i >= chars.size) break
                    if (palabras > 0) limpio[n++] = ' '
                    while (i < chars.size && !chars[i].isWhitespace()) {
                        require(chars[i].isLetter()) { "la frase solo lleva letras" }
                        limpio[n++] = chars[i++].lowercaseChar()
                    }
                    palabras++
                }
                require(palabras in LONGITUDES) { "la frase debe tener 12, 15, 18, 21 o 24 palabras" }
                val salida = ByteBuffer.allocateDirect(n * 4)
                val r = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(limpio, 0, n), salida, true)
                if (r.isError) {
                    borrar(salida)
                    throw IllegalArgumentException("mnemónico no codificable en UTF-8")
                }
                salida.flip()
                return Mnemonico(salida)
            } finally {
                limpio.fill('\u0000')
                chars.fill('\u0000')
            }
        }

        /** Copia [origen] (UTF-8) a un búfer directo; con [borrarOrigen] lo borra después. */
        fun deBytes(origen: ByteArray, borrarOrigen: Boolean): Mnemonico {
            val b = ByteBuffer.allocateDirect(origen.size).put(origen)
            if (borrarOrigen) origen.fill(0)
            b.flip()
            return Mnemonico(b)
        }

        /** Se queda con [b] (directo, entre position y limit); lo borra al cerrarse. */
        fun deBufferDirecto(b: ByteBuffer): Mnemonico {
            if (!b.isDirect) {
                borrar(b)
                throw IllegalArgumentException("hace falta un ByteBuffer directo")
            }
            return Mnemonico(b)
        }

        /** Pone a cero toda la capacidad de [b]. */
        fun borrar(b: ByteBuffer) {
            b.clear()
            for (i in 0 until b.capacity()) b.put(i, 0)
        }
    }
}
