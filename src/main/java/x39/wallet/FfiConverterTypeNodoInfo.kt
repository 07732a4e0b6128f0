/*
 * Encodes a NodoInfo as eight fields in a fixed sequence: three strings, a UInt height, a ULong
 * latency, a boolean, another string and a Red enum tag. read, allocationSize and write walk the
 * fields in the same order, so the byte layout depends on that sequence alone.
 */
package x39.wallet

import java.nio.ByteBuffer

public object FfiConverterTypeNodoInfo : FfiConverterRustBuffer<NodoInfo> {
    /**
     * Each read advances buf, so the call order here decides which bytes land in which field.
     */
    override fun read(buf: ByteBuffer): NodoInfo =
        NodoInfo(
            servidor = FfiConverterString.read(buf),
            versionServidor = FfiConverterString.read(buf),
            protocolo = FfiConverterString.read(buf),
            altura = FfiConverterUInt.read(buf),
            latenciaMs = FfiConverterULong.read(buf),
            cifrado = FfiConverterBoolean.read(buf),
            huellaVista = FfiConverterString.read(buf),
            red = FfiConverterTypeRed.read(buf),
        )

    /**
     * Gives the total bytes write will emit; the Red part adds a fixed four through
     * FfiConverterTypeRed.
     */
    override fun allocationSize(value: NodoInfo) =
        (
            FfiConverterString.allocationSize(value.servidor) +
                FfiConverterString.allocationSize(value.versionServidor) +
                FfiConverterString.allocationSize(value.protocolo) +
                FfiConverterUInt.allocationSize(value.altura) +
                FfiConverterULong.allocationSize(value.latenciaMs) +
                FfiConverterBoolean.allocationSize(value.cifrado) +
                FfiConverterString.allocationSize(value.huellaVista) +
                FfiConverterTypeRed.allocationSize(value.red)
        )

    override fun write(
        value: NodoInfo,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.servidor, buf)
        FfiConverterString.write(value.versionServidor, buf)
        FfiConverterString.write(value.protocolo, buf)
        FfiConverterUInt.write(value.altura, buf)
        FfiConverterULong.write(value.latenciaMs, buf)
        FfiConverterBoolean.write(value.cifrado, buf)
        FfiConverterString.write(value.huellaVista, buf)
        FfiConverterTypeRed.write(value.red, buf)
    }
}
