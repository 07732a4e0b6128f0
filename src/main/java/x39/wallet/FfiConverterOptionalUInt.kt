/*
 * Encodes a nullable UInt in a RustBuffer, with the present case handed to FfiConverterUInt. read
 * treats any flag byte other than 0 as present. Size is 1 byte for null, otherwise 1 plus
 * FfiConverterUInt's size.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 1-byte flag (0 absent, 1 present) followed by the value when present.
 */
public object FfiConverterOptionalUInt: FfiConverterRustBuffer<kotlin.UInt?> {
    override fun read(buf: ByteBuffer): kotlin.UInt? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUInt.read(buf)
    }

    override fun allocationSize(value: kotlin.UInt?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterUInt.allocationSize(value)

    override fun write(value: kotlin.UInt?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUInt.write(value, buf)
        }
    }
}
