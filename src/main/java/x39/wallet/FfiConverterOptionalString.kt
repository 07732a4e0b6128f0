/*
 * Encodes a nullable String in a RustBuffer, with the present case handed to FfiConverterString.
 * read treats any flag byte other than 0 as present. Example: null takes 1 byte, "ab" takes 1 plus
 * FfiConverterString's size for it.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 1-byte flag (0 absent, 1 present) followed by the value when present.
 */
public object FfiConverterOptionalString: FfiConverterRustBuffer<kotlin.String?> {
    override fun read(buf: ByteBuffer): kotlin.String? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: kotlin.String?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterString.allocationSize(value)

    override fun write(value: kotlin.String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
