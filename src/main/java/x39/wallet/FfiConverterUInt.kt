/*
 * Maps UInt to the native signed Int bit for bit, so 4294967295 lowers to -1; buffers hold four
 * bytes in the buffer's own byte order.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }

    override fun allocationSize(value: UInt) = 4UL
}
