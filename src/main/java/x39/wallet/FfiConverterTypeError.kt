/*
 * Maps the package's Exception variants to and from a buffer by an Int tag, from 1 for Semilla
 * through 15 for HuellaServidor. read takes the tag and then a message string, builds the matching
 * variant, and throws RuntimeException for any other tag. write and allocationSize deal only in
 * the 4-byte tag, using the same numbers as read.
 */
package x39.wallet

import java.nio.ByteBuffer

@Suppress("NAME_SHADOWING")
object FfiConverterTypeError : FfiConverterRustBuffer<Exception> {
    /**
     * The tag is consumed first. The branch chosen then reads one String, so buf must hold a
     * 4-byte length and the UTF-8 bytes after the tag.
     */
    override fun read(buf: ByteBuffer): Exception = when(buf.getInt()) {
            // Example: tag 1 followed by a String yields Semilla carrying that string; tags 2 to
            // 15 follow the same pattern.
            1 -> Exception.Semilla(
                FfiConverterString.read(buf),
                )
            2 -> Exception.Derivacion(
                FfiConverterString.read(buf),
                )
            3 -> Exception.Direccion(
                FfiConverterString.read(buf),
                )
            4 -> Exception.Fondos(
                FfiConverterString.read(buf),
                )
            5 -> Exception.Utxo(
                FfiConverterString.read(buf),
                )
            6 -> Exception.Firma(
                FfiConverterString.read(buf),
                )
            7 -> Exception.Fichero(
                FfiConverterString.read(buf),
                )
            8 -> Exception.Red(
                FfiConverterString.read(buf),
                )
            9 -> Exception.Envio(
                FfiConverterString.read(buf),
                )
            10 -> Exception.RedProhibida(
                FfiConverterString.read(buf),
                )
            11 -> Exception.RedServidor(
                FfiConverterString.read(buf),
                )
            12 -> Exception.Revision(
                FfiConverterString.read(buf),
                )
            13 -> Exception.Pendiente(
                FfiConverterString.read(buf),
                )
            14 -> Exception.EnvioEnCurso(
                FfiConverterString.read(buf),
                )
            // 15 is the highest tag; a 0, a negative value or 16 falls through to the else branch.
            15 -> Exception.HuellaServidor(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    // Only the Int that specifies the variant is counted; the message is not written.
    override fun allocationSize(value: Exception): ULong = 4UL

    /**
     * Each branch puts only the variant's tag, the inverse of read's numbering, and leaves the
     * buffer position just past those 4 bytes.
     */
    override fun write(value: Exception, buf: ByteBuffer) {
        when(value) {
            is Exception.Semilla -> {
                // Semilla is 1 here and in read; changing a number on one side only makes errors
                // decode as a different variant.
                buf.putInt(1)
                Unit
            }
            is Exception.Derivacion -> {
                buf.putInt(2)
                Unit
            }
            is Exception.Direccion -> {
                buf.putInt(3)
                Unit
            }
            is Exception.Fondos -> {
                buf.putInt(4)
                Unit
            }
            is Exception.Utxo -> {
                buf.putInt(5)
                Unit
            }
            is Exception.Firma -> {
                buf.putInt(6)
                Unit
            }
            is Exception.Fichero -> {
                buf.putInt(7)
                Unit
            }
            is Exception.Red -> {
                buf.putInt(8)
                Unit
            }
            is Exception.Envio -> {
                buf.putInt(9)
                Unit
            }
            is Exception.RedProhibida -> {
                buf.putInt(10)
                Unit
            }
            is Exception.RedServidor -> {
                buf.putInt(11)
                Unit
            }
            is Exception.Revision -> {
                buf.putInt(12)
                Unit
            }
            is Exception.Pendiente -> {
                buf.putInt(13)
                Unit
            }
            is Exception.EnvioEnCurso -> {
                buf.putInt(14)
                Unit
            }
            is Exception.HuellaServidor -> {
                // HuellaServidor takes the last tag, 15, matching the final branch of read.
                buf.putInt(15)
                Unit
            }
        }
    }

}
