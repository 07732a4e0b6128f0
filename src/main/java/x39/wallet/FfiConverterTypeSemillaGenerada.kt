/*
 * Passes a SemillaGenerada as a Long handle instead of its contents; buffers hold that handle as
 * eight bytes.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypeSemillaGenerada : FfiConverter<SemillaGenerada, Long> {
    override fun lower(value: SemillaGenerada): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): SemillaGenerada = SemillaGenerada(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): SemillaGenerada = lift(buf.getLong())

    override fun allocationSize(value: SemillaGenerada) = 8UL

    override fun write(
        value: SemillaGenerada,
        buf: ByteBuffer,
    ) {
        // Each write obtains a handle through uniffiCloneHandle via lower.
        buf.putLong(lower(value))
    }
}
