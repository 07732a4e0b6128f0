/*
 * Maps UByte to the signed Byte used natively by keeping the same bits, so 255 lowers to -1 and
 * lifts back to 255.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    /**
     * Keeps only the low eight bits of the Int, so 256 lifts to 0.
     */
    fun lift(value: Int): UByte {
        return value.toByte().toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }

    override fun allocationSize(value: UByte): ULong = 1UL
}
