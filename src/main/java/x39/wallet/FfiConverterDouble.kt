/*
 * Passes a Double unchanged through the FFI. Inside a buffer it takes 8 bytes, through putDouble
 * and getDouble, in the big-endian order those buffers are set to.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value

    override fun read(buf: ByteBuffer): Double = buf.getDouble()

    override fun lower(value: Double): Double = value

    override fun allocationSize(value: Double) = 8UL

    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
