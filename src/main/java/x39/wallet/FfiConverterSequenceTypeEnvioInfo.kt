/*
 * Encodes a list of EnvioInfo in a RustBuffer, each element through FfiConverterTypeEnvioInfo.
 * read builds exactly as many elements as the count says. Size is 4 plus every element's size, so
 * an empty list takes 4 bytes.
 */
package x39.wallet

import java.nio.ByteBuffer

/**
 * A 4-byte Int count followed by each element in list order.
 */
public object FfiConverterSequenceTypeEnvioInfo: FfiConverterRustBuffer<List<EnvioInfo>> {
    override fun read(buf: ByteBuffer): List<EnvioInfo> {
        val len = buf.getInt()
        return List<EnvioInfo>(len) {
            FfiConverterTypeEnvioInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<EnvioInfo>): ULong =
        4UL + value.map { FfiConverterTypeEnvioInfo.allocationSize(it) }.sum()

    override fun write(value: List<EnvioInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeEnvioInfo.write(it, buf) }
    }
}
