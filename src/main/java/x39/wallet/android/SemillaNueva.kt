/*
 * Holds a newly generated seed as its own byte array and zeroes that array on `close`. The
 * secondary constructor copies the bytes out of the native object, then wipes and closes that
 * object. Every accessor checks `cerrada` first, so calling one after `close` throws.
 */
package x39.wallet.android

import x39.wallet.SemillaGenerada
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/** Semilla recién generada; sus bytes se borran de memoria al cerrarla. */
class SemillaNueva(
    private val bytes: ByteArray,
) : AutoCloseable {
    /**
     * The native seed is emptied during construction, so it cannot be read again afterwards.
     */
    constructor(nativa: SemillaGenerada) : this(extraerYBorrar(nativa))

    /**
     * Volatile, so a `close` on one thread is seen by the checks on other threads.
     */
    @Volatile
    private var cerrada = false

    fun palabras(): CharArray {
        check(!cerrada) { "la semilla ya se ha borrado" }
        val decodificador = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // UTF-8 never decodes to more chars than it has bytes, so `bytes.size` is enough capacity.
        val intermedio = CharBuffer.allocate(bytes.size)
        decodificador.decode(ByteBuffer.wrap(bytes), intermedio, true)
        decodificador.flush(intermedio)
        (intermedio as Buffer).flip()
        // The caller owns this copy and is responsible for clearing it.
        val copia = CharArray(intermedio.remaining())
        intermedio.get(copia)
        // Borra el búfer intermedio para no dejar las palabras en memoria.
        (intermedio as Buffer).clear()
        // After `clear`, the whole capacity is zeroed, not just the decoded part.
        while (intermedio.hasRemaining()) {
            intermedio.put('\u0000')
        }
        return copia
    }

    fun comoMnemonico(): Mnemonico {
        check(!cerrada) { "la semilla ya se ha borrado" }
        // This passes the shared array itself, not a copy.
        return Mnemonico.deBytes(bytes, false)
    }

    override fun close() {
        // Repeated calls are harmless; only the first one zeroes the bytes.
        if (cerrada) return
        cerrada = true
        bytes.fill(0)
    }

    companion object {
        /**
         * Copia la semilla nativa a un array propio y después la borra y la
         * cierra; si algo falla, también se borra la copia.
         */
        internal fun extraerYBorrar(
            nativa: SemillaGenerada,
            destino: ((Int) -> ByteArray?)? = null,
        ): ByteArray {
            // Kept outside the `try` so that every failure path can wipe whatever copy already
            // exists.
            var propietario: ByteArray? = null
            try {
                val longitud = nativa.longitud().toInt()
                // For example, a length of 0 or 300 fails here, before any array is allocated.
                require(longitud in 1..256) { "longitud de semilla no válida" }
                // If `destino` is absent or returns null, a new array of the exact length is used.
                val local = destino?.invoke(longitud) ?: ByteArray(longitud)
                propietario = local
                repeat(local.size) { index -> local[index] = nativa.byteEn(index.toUInt()).toByte() }
                return local
            } catch (e: Throwable) {
                propietario?.fill(0)
                throw e
            } finally {
                // `close` runs even if `borrar` throws. A failure in either one wipes the copy, so
                // the caller gets the exception instead of the bytes.
                try {
                    nativa.borrar()
                } catch (e: Throwable) {
                    propietario?.fill(0)
                    throw e
                } finally {
                    try {
                        nativa.close()
                    } catch (e: Throwable) {
                        propietario?.fill(0)
                        throw e
                    }
                }
            }
        }
    }
}
