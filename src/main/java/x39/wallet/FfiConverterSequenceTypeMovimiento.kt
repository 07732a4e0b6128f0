/*
 * Serializes a list of Movimiento as a 4-byte count followed by each element, encoded by
 * FfiConverterTypeMovimiento in list order; read expects that same layout.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMovimiento: FfiConverterRustBuffer<List<Movimiento>> {
    override fun read(buf: ByteBuffer): List<Movimiento> {
        val len = buf.getInt()
        return List<Movimiento>(len) {
            FfiConverterTypeMovimiento.read(buf)
        }
    }

    override fun allocationSize(value: List<Movimiento>): ULong {
        // The count costs 4 bytes, so an empty list needs exactly 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMovimiento.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Movimiento>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeMovimiento.write(it, buf)
        }
    }
}
