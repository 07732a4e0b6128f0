/*
 * Serializes EstadoEnvio as a four-byte integer tag, numbering entries from one, and rejects
 * unknown tags on read.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypeEstadoEnvio : FfiConverterRustBuffer<EstadoEnvio> {
    override fun read(buf: ByteBuffer): EstadoEnvio = try {
        // Tag 2 reads as entries[1]; tag 0 or a tag beyond the last entry throws.
        EstadoEnvio.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: EstadoEnvio) = 4UL

    override fun write(
        value: EstadoEnvio,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.ordinal + 1)
    }
}
