/*
 * Encodes DireccionInfo as its indice (UInt) then its direccion (String); read, write and
 * allocationSize must keep that field order.
 */
package x39.wallet

import java.nio.ByteBuffer

object FfiConverterTypeDireccionInfo: FfiConverterRustBuffer<DireccionInfo> {
    override fun read(buf: ByteBuffer): DireccionInfo {
        return DireccionInfo(
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The direccion share is 4 plus 3 bytes per char, e.g. 130 bytes for a 42-char direccion.
     */
    override fun allocationSize(value: DireccionInfo) = (
            FfiConverterUInt.allocationSize(value.`indice`) +
            FfiConverterString.allocationSize(value.`direccion`)
    )

    override fun write(value: DireccionInfo, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`indice`, buf)
        FfiConverterString.write(value.`direccion`, buf)
    }
}
