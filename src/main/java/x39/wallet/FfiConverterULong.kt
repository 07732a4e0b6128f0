/*
 * Maps ULong to the native signed Long bit for bit, so values of 2^63 and above lower to
 * negatives; buffers hold eight bytes in the buffer's byte order.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }

    override fun allocationSize(value: ULong) = 8UL
}
