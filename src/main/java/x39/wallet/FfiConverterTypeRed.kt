/*
 * Writes each Red entry as its ordinal plus one in four bytes and reverses that on read.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypeRed : FfiConverterRustBuffer<Red> {
    override fun read(buf: ByteBuffer): Red = try {
        // An unmatched tag throws instead of returning a default.
        Red.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Red) = 4UL

    override fun write(
        value: Red,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.ordinal + 1)
    }
}
