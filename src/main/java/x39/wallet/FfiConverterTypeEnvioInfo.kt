/*
 * Serializes EnvioInfo by handing each of its 19 fields to a per-type converter: strings, Red,
 * unsigned integers, a Double, EstadoEnvio and booleans. read rebuilds the object positionally,
 * write emits the same sequence, and allocationSize sums each converter's estimate. The three
 * methods share one field order. The layout carries no field names or tags, so any mismatch shifts
 * every later field.
 */
package x39.wallet

import java.nio.ByteBuffer

object FfiConverterTypeEnvioInfo: FfiConverterRustBuffer<EnvioInfo> {
    /**
     * Arguments are passed positionally, so their order must match both the EnvioInfo constructor
     * and write; each call consumes bytes from buf's current position.
     */
    override fun read(buf: ByteBuffer): EnvioInfo {
        return EnvioInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeRed.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeEstadoEnvio.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * This is an upper bound rather than the exact size. Each of the six String fields reserves 4
     * bytes plus 3 per char, so a 36-char id alone accounts for 112 bytes.
     */
    override fun allocationSize(value: EnvioInfo) = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`txid`) +
            FfiConverterTypeRed.allocationSize(value.`red`) +
            FfiConverterString.allocationSize(value.`destino`) +
            FfiConverterULong.allocationSize(value.`importeSat`) +
            FfiConverterULong.allocationSize(value.`comisionSat`) +
            FfiConverterULong.allocationSize(value.`vbytes`) +
            FfiConverterDouble.allocationSize(value.`satVb`) +
            FfiConverterString.allocationSize(value.`cambio`) +
            FfiConverterULong.allocationSize(value.`cambioSat`) +
            FfiConverterString.allocationSize(value.`reemplazaA`) +
            FfiConverterTypeEstadoEnvio.allocationSize(value.`estado`) +
            FfiConverterString.allocationSize(value.`motivo`) +
            FfiConverterUInt.allocationSize(value.`intentosDifusion`) +
            FfiConverterULong.allocationSize(value.`firmadaEn`) +
            FfiConverterULong.allocationSize(value.`actualizadaEn`) +
            FfiConverterBoolean.allocationSize(value.`puedeReintentar`) +
            FfiConverterBoolean.allocationSize(value.`puedeCancelar`) +
            FfiConverterBoolean.allocationSize(value.`puedeReemplazar`)
    )

    override fun write(value: EnvioInfo, buf: ByteBuffer) {
        // Write order mirrors read exactly. Each String goes out as its actual UTF-8 length plus
        // bytes, usually fewer than allocationSize reserved.
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`txid`, buf)
        FfiConverterTypeRed.write(value.`red`, buf)
        FfiConverterString.write(value.`destino`, buf)
        FfiConverterULong.write(value.`importeSat`, buf)
        FfiConverterULong.write(value.`comisionSat`, buf)
        FfiConverterULong.write(value.`vbytes`, buf)
        FfiConverterDouble.write(value.`satVb`, buf)
        FfiConverterString.write(value.`cambio`, buf)
        FfiConverterULong.write(value.`cambioSat`, buf)
        FfiConverterString.write(value.`reemplazaA`, buf)
        // estado sits between reemplazaA and motivo; moving it here without moving it in read
        // misaligns every field after it.
        FfiConverterTypeEstadoEnvio.write(value.`estado`, buf)
        FfiConverterString.write(value.`motivo`, buf)
        FfiConverterUInt.write(value.`intentosDifusion`, buf)
        FfiConverterULong.write(value.`firmadaEn`, buf)
        FfiConverterULong.write(value.`actualizadaEn`, buf)
        // The three flags come last, in the order read expects: puedeReintentar, puedeCancelar,
        // puedeReemplazar.
        FfiConverterBoolean.write(value.`puedeReintentar`, buf)
        FfiConverterBoolean.write(value.`puedeCancelar`, buf)
        FfiConverterBoolean.write(value.`puedeReemplazar`, buf)
    }
}
