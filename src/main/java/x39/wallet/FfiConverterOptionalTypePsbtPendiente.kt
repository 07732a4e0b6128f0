/*
 * Encodes a nullable PsbtPendiente in a RustBuffer, with the present case handed to
 * FfiConverterTypePsbtPendiente. read treats any flag byte other than 0 as present. Size is 1 byte
 * for null, otherwise 1 plus the record's own size.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 1-byte flag (0 absent, 1 present) followed by the value when present.
 */
public object FfiConverterOptionalTypePsbtPendiente: FfiConverterRustBuffer<PsbtPendiente?> {
    override fun read(buf: ByteBuffer): PsbtPendiente? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePsbtPendiente.read(buf)
    }

    override fun allocationSize(value: PsbtPendiente?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterTypePsbtPendiente.allocationSize(value)

    override fun write(value: PsbtPendiente?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePsbtPendiente.write(value, buf)
        }
    }
}
