/*
 * Encodes a nullable EnvioInfo in a RustBuffer, with the present case handed to
 * FfiConverterTypeEnvioInfo. read treats any flag byte other than 0 as present. Size is 1 byte for
 * null, otherwise 1 plus the record's own size.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 1-byte flag (0 absent, 1 present) followed by the value when present.
 */
public object FfiConverterOptionalTypeEnvioInfo: FfiConverterRustBuffer<EnvioInfo?> {
    override fun read(buf: ByteBuffer): EnvioInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeEnvioInfo.read(buf)
    }

    override fun allocationSize(value: EnvioInfo?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypeEnvioInfo.allocationSize(value)

    override fun write(value: EnvioInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEnvioInfo.write(value, buf)
        }
    }
}
