/*
 * Passes a Billetera as a Long handle: lift wraps a handle in a new Billetera, lower takes
 * uniffiCloneHandle, and read and write store that handle as 8 bytes.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypeBilletera: FfiConverter<Billetera, Long> {
    override fun lift(value: Long): Billetera {
        return Billetera( UniffiWithHandle, value)
    }

    override fun lower(value: Billetera): Long {
        return value.uniffiCloneHandle()
    }

    override fun read(buf: ByteBuffer): Billetera {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Billetera) = 8UL

    override fun write(value: Billetera, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
