/*
 * Serializes a PsbtPendiente as thirteen fields in one fixed order: two strings, a Red enum tag, a
 * string, four ULongs, a Double, a string, a ULong, a string and a final ULong. No field uses an
 * optional converter, so every field is always present in the buffer and allocationSize is the
 * plain sum of the parts.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypePsbtPendiente : FfiConverterRustBuffer<PsbtPendiente> {
    /**
     * Reads must mirror write exactly; swapping two ULong reads here would silently exchange
     * values rather than fail, since they go through the same converter.
     */
    override fun read(buf: ByteBuffer): PsbtPendiente =
        PsbtPendiente(
            id = FfiConverterString.read(buf),
            hashPsbt = FfiConverterString.read(buf),
            red = FfiConverterTypeRed.read(buf),
            destino = FfiConverterString.read(buf),
            importeSat = FfiConverterULong.read(buf),
            comisionSat = FfiConverterULong.read(buf),
            maxComisionSat = FfiConverterULong.read(buf),
            vbytes = FfiConverterULong.read(buf),
            satVb = FfiConverterDouble.read(buf),
            cambio = FfiConverterString.read(buf),
            cambioSat = FfiConverterULong.read(buf),
            reemplazaA = FfiConverterString.read(buf),
            caducaEnS = FfiConverterULong.read(buf),
        )

    /**
     * Used to size the buffer before write; it must cover the same fields write emits, or a total
     * that is too small makes write run past the buffer's end.
     */
    override fun allocationSize(value: PsbtPendiente) =
        (
            FfiConverterString.allocationSize(value.id) +
                FfiConverterString.allocationSize(value.hashPsbt) +
                FfiConverterTypeRed.allocationSize(value.red) +
                FfiConverterString.allocationSize(value.destino) +
                FfiConverterULong.allocationSize(value.importeSat) +
                FfiConverterULong.allocationSize(value.comisionSat) +
                FfiConverterULong.allocationSize(value.maxComisionSat) +
                FfiConverterULong.allocationSize(value.vbytes) +
                FfiConverterDouble.allocationSize(value.satVb) +
                FfiConverterString.allocationSize(value.cambio) +
                FfiConverterULong.allocationSize(value.cambioSat) +
                FfiConverterString.allocationSize(value.reemplazaA) +
                FfiConverterULong.allocationSize(value.caducaEnS)
        )

    override fun write(
        value: PsbtPendiente,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.hashPsbt, buf)
        FfiConverterTypeRed.write(value.red, buf)
        FfiConverterString.write(value.destino, buf)
        FfiConverterULong.write(value.importeSat, buf)
        FfiConverterULong.write(value.comisionSat, buf)
        FfiConverterULong.write(value.maxComisionSat, buf)
        FfiConverterULong.write(value.vbytes, buf)
        // The Double sits between the vbytes ULong and the cambio string, and its position is part
        // of the layout.
        FfiConverterDouble.write(value.satVb, buf)
        FfiConverterString.write(value.cambio, buf)
        FfiConverterULong.write(value.cambioSat, buf)
        FfiConverterString.write(value.reemplazaA, buf)
        FfiConverterULong.write(value.caducaEnS, buf)
    }
}
