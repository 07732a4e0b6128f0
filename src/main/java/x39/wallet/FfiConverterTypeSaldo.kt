/*
 * Encodes a Saldo as four ULong values, confirmado, pendiente, inmaduro and total, in that order
 * with nothing between them. total is carried as its own field and is not recomputed from the
 * other three here.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * FfiConverter for converting between the Kotlin type [Saldo] and its
 * serialized RustBuffer representation.
 */
public object FfiConverterTypeSaldo : FfiConverterRustBuffer<Saldo> {
    /**
     * Read order must match write; all four fields share one converter, so a mismatch goes
     * unnoticed and swaps amounts.
     */
    override fun read(buf: ByteBuffer): Saldo =
        Saldo(
            confirmado = FfiConverterULong.read(buf),
            pendiente = FfiConverterULong.read(buf),
            inmaduro = FfiConverterULong.read(buf),
            total = FfiConverterULong.read(buf),
        )

    /**
     * Four times FfiConverterULong's size for one value; nothing here varies with the amounts.
     */
    override fun allocationSize(value: Saldo): ULong =
        (
            FfiConverterULong.allocationSize(value.confirmado) +
                FfiConverterULong.allocationSize(value.pendiente) +
                FfiConverterULong.allocationSize(value.inmaduro) +
                FfiConverterULong.allocationSize(value.total)
        )

    override fun write(
        value: Saldo,
        buf: ByteBuffer,
    ) {
        FfiConverterULong.write(value.confirmado, buf)
        FfiConverterULong.write(value.pendiente, buf)
        FfiConverterULong.write(value.inmaduro, buf)
        FfiConverterULong.write(value.total, buf)
    }
}
