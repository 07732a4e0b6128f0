/*
 * Reads and writes a Movimiento as five fields in fixed order: the txid string, the two ULong
 * amounts, then an optional fee and an optional height, each handled by its own converter.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * FfiConverter for converting between the Kotlin type [Movimiento] and its
 * serialized RustBuffer representation.
 */
public object FfiConverterTypeMovimiento : FfiConverterRustBuffer<Movimiento> {
    /**
     * Fields are read in the exact order write emits them; reordering either side misaligns every
     * later field.
     */
    override fun read(buf: ByteBuffer): Movimiento =
        Movimiento(
            txid = FfiConverterString.read(buf),
            recibidoSat = FfiConverterULong.read(buf),
            enviadoSat = FfiConverterULong.read(buf),
            comisionSat = FfiConverterOptionalULong.read(buf),
            altura = FfiConverterOptionalUInt.read(buf),
        )

    /**
     * Sums each field's encoded size so the caller can size the buffer before write.
     */
    override fun allocationSize(value: Movimiento): ULong =
        (
            FfiConverterString.allocationSize(value.txid) +
                FfiConverterULong.allocationSize(value.recibidoSat) +
                FfiConverterULong.allocationSize(value.enviadoSat) +
                FfiConverterOptionalULong.allocationSize(value.comisionSat) +
                FfiConverterOptionalUInt.allocationSize(value.altura)
        )

    override fun write(
        value: Movimiento,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.txid, buf)
        FfiConverterULong.write(value.recibidoSat, buf)
        FfiConverterULong.write(value.enviadoSat, buf)
        FfiConverterOptionalULong.write(value.comisionSat, buf)
        FfiConverterOptionalUInt.write(value.altura, buf)
    }
}
