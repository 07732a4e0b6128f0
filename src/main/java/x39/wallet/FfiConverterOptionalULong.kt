/*
 * Encodes a nullable ULong in a RustBuffer, with the present case handed to FfiConverterULong.
 * read treats any flag byte other than 0 as present. Size is 1 byte for null, otherwise 1 plus
 * FfiConverterULong's size.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 1-byte flag (0 absent, 1 present) followed by the value when present.
 */
public object FfiConverterOptionalULong: FfiConverterRustBuffer<kotlin.ULong?> {
    override fun read(buf: ByteBuffer): kotlin.ULong? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: kotlin.ULong?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterULong.allocationSize(value)

    override fun write(value: kotlin.ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterULong.write(value, buf)
        }
    }
}
